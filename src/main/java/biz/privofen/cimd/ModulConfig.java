/*
 * Loads one named properties file from a series of directories into a Properties table whose
 * defaults are the JVM system properties, and answers lookups that prefer tenant- and
 * host-specific variants of a key. The constructor resolves the hostname before loading, so the
 * host suffix is fixed before any lookup. getString(key, mandant) builds up to four candidate
 * keys, takes the first one present and resolves reference values through further getString calls.
 * getBoolean and getSecretString build on getString, the latter decrypting a Base64 AES value with
 * a key from Secret. setString and removeKey change only the in-memory table, never a file.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Suchstrategie:
 * - lädt die datei aus user.dir, user.home, java.io.tmpdir und den pfaden
 *   ci.ciwfl_props, ci.ciwfl_props_or_1, ci.ciwfl_props_or_2
 * - schlüssel werden in der reihenfolge key.mandant.hostname, key.mandant,
 *   key.hostname, key gesucht
 */
public abstract class ModulConfig {

    private static final Logger LOG = Logger.getLogger(ModulConfig.class.getName());

    private static final String CI_CIWFL_PROPERTIES = "ci.ciwfl_props";
    private static final String CI_CIWFL_PROPERTIES_OR_1 = "ci.ciwfl_props_or_1";
    private static final String CI_CIWFL_PROPERTIES_OR_2 = "ci.ciwfl_props_or_2";

    /**
     * Sentinel assigned when the local hostname cannot be resolved; hostnameIsKnown compares
     * against it, so host-specific candidate keys are then left out.
     */
    private static final String UNKNOWN_HOSTNAME = "???";

    private final String filename;
    private final String hostname;
    /**
     * System properties act only as defaults: getProperty falls back to them, but
     * Hashtable.containsKey, used by getString and containsKey, sees only entries loaded from
     * files or added with setString.
     */
    private final Properties props = new Properties(System.getProperties());

    public ModulConfig(
            final String filename) {

        this.filename = filename;
        hostname = lookupForHostname();

        // hole systemtypische eigenschaften rein
        lookupForProperties();
    }

    private String lookupForHostname() {
        String x = null;

        try {
            InetAddress ia = InetAddress.getLocalHost();
            x = ia.getHostName();
        } catch (UnknownHostException ex) {
            // konnte nicht ermittelt werden
            LOG.log(Level.SEVERE, "Netzwerkname NICHT lesbar", ex);
        }

        // On UnknownHostException x is still null here, so the sentinel is used.
        x = null == x
                ? UNKNOWN_HOSTNAME : x;
        LOG.info("hostname \"" + x + "\" assigned");
        return x;
    }

    private void lookupForProperties() {

        // PRIVOFEN_HOME, if set, becomes the default for the first configurable directory.
        String envPrivofenHome = System.getenv("PRIVOFEN_HOME");
        if (null == envPrivofenHome) {
            envPrivofenHome = "D:\\C-Intact\\";
        }

        // Each of the three directory properties keeps a value given at JVM start and otherwise
        // gets a fixed default; setProperty makes that default visible JVM-wide, and through the
        // Properties defaults also here.
        System.setProperty(CI_CIWFL_PROPERTIES,
                System.getProperty(CI_CIWFL_PROPERTIES, envPrivofenHome));
        System.setProperty(CI_CIWFL_PROPERTIES_OR_1,
                System.getProperty(CI_CIWFL_PROPERTIES_OR_1, "E:\\C-Intact\\"));
        System.setProperty(CI_CIWFL_PROPERTIES_OR_2,
                System.getProperty(CI_CIWFL_PROPERTIES_OR_2, "F:\\C-Intact\\"));

        final String[] keys = new String[]{
            "user.dir", "user.home", "java.io.tmpdir",
            CI_CIWFL_PROPERTIES, CI_CIWFL_PROPERTIES_OR_1, CI_CIWFL_PROPERTIES_OR_2
        };

        // verarbeite in reihenfolge der schlüssel, spätere dateien überschreiben frühere
        boolean loaded = false;

        // No break after a successful load: keys missing from a later file survive from earlier
        // ones, so the table ends up as a merge of every file found.
        for (String k : keys) {
            String x = System.getProperty(k);
            LOG.fine(k + " = " + x);
            File f = new File(x, this.filename);
            if (f.exists()) {
                InputStream in = null;
                try {
                    in = new FileInputStream(f);
                    props.load(in);
                    LOG.info("props loaded, path = " + f.getAbsolutePath());
                    loaded = true;
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, "Eigenschaften NICHT lesbar", ex);
                } finally {
                    if (null != in) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }// finally
            }//if (f.exists()){
        }//for

        // Finding no file is not an error: the object still works, and lookups then find only keys
        // added later with setString. The warning lists every directory that was searched.
        if (!loaded) {
            StringBuffer warning = new StringBuffer();
            warning.append("Achtung! Keine ").append(this.filename).append(" geladen :(");
            warning.append(System.lineSeparator());
            for (String k : keys) {
                warning.append("   ").append(k).append(" = ").append(System.getProperty(k));
                warning.append(System.lineSeparator());
            }
            LOG.warning(warning.toString());
        }
    }

    /**
     * Erweiterte signatur für mandanten-übergreifende produkte
     */
    public String getString(final String key, final String mandant) {
        String x = null;

        // A null key gives null without any lookup.
        if (null != key) {
            // wir suchen nach spezifischen schlüsseln aus
            List<String> lookupFor = new LinkedList<>();

            // 1. mandant.host
            if (null != mandant && hostnameIsKnown()) {
                // For key db, mandant m1 and host srv the candidates are db.m1.srv, db.m1, db.srv
                // and db, tried in that order.
                lookupFor.add(String.format("%s.%s.%s", key, mandant, this.hostname));
            }

            if (null != mandant) {
                // 2. mandant
                lookupFor.add(String.format("%s.%s", key, mandant));
            }

            // 3. host
            if (hostnameIsKnown()) {
                lookupFor.add(String.format("%s.%s", key, this.hostname));
            }

            // 4. nicht modifiziert
            lookupFor.add(key);

            // erster vorhandener schlüssel gewinnt
            LOG.fine("lookup for: " + lookupFor);
            String k = null;
            for (String anykey : lookupFor) {
                if (props.containsKey(anykey)) {
                    k = anykey;
                    LOG.fine("use key: " + k);
                    break;
                }
            }

            // k is still null when none of the candidates exists; the result is then null.
            x = null == k
                    ? null
                    : this.props.getProperty(k);

            // verweise auf andere schlüssel ermöglichen
            if (null != x) {
                // A value of the form ~~filename~~otherKey, with this object's file name, is a
                // reference: the text after the prefix is looked up again through getString, so a
                // reference may lead to another reference.
                final String refank = "~~" + this.filename + "~~";
                if (x.startsWith(refank)) {
                    final String refkey = x.substring(refank.length());

                    // der verweis wird ohne mandant aufgelöst
                    x = getString(refkey);

                    LOG.info("follow reference:" + refkey);
                }
            }
        }

        return x;
    }

    public String getString(final String key) {
        return getString(key, null);
    }

    /**
     * A missing key gives false; Boolean.parseBoolean returns true only for true in any letter
     * case, so every other text also gives false.
     */
    public boolean getBoolean(String key) {
        final String value = getString(key);
        return null == value
                ? false
                : Boolean.parseBoolean(value);
    }

    private boolean hostnameIsKnown() {
        return !UNKNOWN_HOSTNAME.equals(this.hostname);
    }

    /**
     * Looks the value up like getString, Base64-decodes it and decrypts it with AES under the key
     * Secret derives from the char array; a missing key or any of the caught crypto or encoding
     * failures returns null after logging. Malformed Base64 throws IllegalArgumentException, which
     * is not among the caught types and propagates.
     */
    public String getSecretString(final char[] secret, String key, final String mandant) {
        String x = null;
        String secretValue = this.getString(key, mandant);

        if (null != secretValue) {
            try {
                Secret sec = new Secret(String.valueOf(secret));
                SecretKeySpec secretKeySpec = sec.secretKeySpec;

                // base64-kodierten AES-wert entschlüsseln
                byte[] crypted = Base64.getDecoder().decode(secretValue);
                final Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                byte[] cipherData = cipher.doFinal(crypted);
                // The decrypted bytes are read as UTF-8 text.
                x = new String(cipherData, Charset.forName("UTF-8"));

            } catch (NoSuchAlgorithmException | IOException | NoSuchPaddingException | InvalidKeyException |
                    IllegalBlockSizeException | BadPaddingException ex) {
                LOG.log(Level.SEVERE, "decrypt not works", ex);
            }
        }

        return x;

    }

    /**
     * A null key gives false instead of the NullPointerException that Hashtable.containsKey would
     * throw.
     */
    public boolean containsKey(final String key) {
        return null == key
                ? false
                : props.containsKey(key);
    }

    public void setString(String key, String value) {
        props.setProperty(key, value);
    }

    /**
     * Properties.remove(key, value) removes the entry only while the key maps to exactly this
     * value; otherwise the table is unchanged.
     */
    public void removeKey(String key, String value) {
        props.remove(key, value);
    }
}
