/*
 * Tells whether one mailbox is out of office by asking Exchange Web Services once, while the
 * object is built. The constructor takes the connection settings from the default CimailConfig
 * through the inner EwsConfig, opens an ExchangeService with them, reads the mailbox's
 * out-of-office settings and closes the service again. The answer is kept in a field that
 * isOutOfOffce returns. main parses the command line and startTool prints the answer, or a notice
 * when no URL or user is configured, in which case no request is sent and the answer stays false.
 */
package biz.privofen.cimd;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.OofState;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.misc.availability.TimeWindow;
import microsoft.exchange.webservices.data.property.complex.availability.OofSettings;

/**
 * Reads the "out of office" state of a user from EWS, optionally as an
 * impersonated user.
 *
 */
public class EwsUser {

    private static final Logger LOG = Logger.getLogger(EwsUser.class.getName());

    // -------------------------------------------------------------------------

    /**
     * Tool zum komfortablen abrufen von EWS-Informationen
     *
     * @param args mögliche Argumente erfahren Sie mit dieser Option: -h oder
     * -?
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
        // Only email is required; when help is asked for, build prints the usage text and the
        // check below ends the run before any server contact.
        final ArgsProcessor proc = ArgsProcessor.createFor(
            "EwsUser [options] -email=<user_email_address>",
            args)
            .withRequired("email", ArgsProcessor.ArgType.ABC, "Die Email-Adresse des Benutzers")
            .withOptional("show", ArgsProcessor.ArgType.ABC, "RegEx zum Filtern von Informationen")
            .build(System.out)
            ;

        if( proc.hasHelpBeenShown() ) {
            System.exit(0);
        } else {
            startTool(proc);
        }
    }

    private static void startTool(final ArgsProcessor proc) {

        String email = proc.getString("email");
        String show = proc.getString("show");

        // The constructor does the whole query, so a failing request surfaces here as an
        // IllegalStateException and nothing is printed.
        EwsUser x = new EwsUser(email);

        // Checked again because the constructor skips the query without login data, and printing
        // the untouched false would look like a real answer.
        if( !x.config.hasLoginData() ) {
            System.out.println( "Konfiguration zum EWS fehlt :(" );
        } else {
            // A plain substring test: any show value containing oof, such as oof or noofs, selects
            // the one-line form that also names the server URL; any other value, or none, gives
            // the two-line form.
            if( (null != show) && (-1 < show.indexOf("oof")) ) {
                System.out.println( x.email + " ("+x.config.eurl+"): oof=" + x.outOfOffice );
            } else {
                System.out.println( "e-mail_address: " + email );
                System.out.println( "out of office : " + x.outOfOffice );
            }
        }
    }

    // =========================================================================

    private final EwsConfig config;
    private final String    email;

    private boolean         outOfOffice = false;

    public EwsUser( String email ) {
        this.email = Objects.requireNonNull(email);

        config = new EwsConfig();

        // without login data startTool reports the missing configuration
        if( config.hasLoginData() ) {
            // openService reads the email field for impersonation, so this call must stay after
            // that field is assigned above.
            ExchangeService  service = openService(config.eurl, config.user, config.pass, config.impersonatedUser, config.domain, config.version);

            if( null == service ) {
                LOG.severe("connection not possible: url=" + config.eurl + ", user="+config.user);
            } else {
                // The finally block closes the service even when readOutOfOffice throws, and that
                // exception then leaves the constructor.
                try {
                    outOfOffice = readOutOfOffice(service, email);
                } finally {
                    service.close();
                }
            }
        }
    }

    /**
     * A null version uses the library's default constructor; otherwise the text must be exactly
     * the name of an ExchangeVersion constant, because valueOf throws IllegalArgumentException for
     * any other name and that exception leaves this method.
     */
    private ExchangeService openService( String url, String user, String pass, boolean impersonatedUser, String domain, String version ) {
        ExchangeService x = null;

        try {
            if( null == version ) { x = new ExchangeService(); }
            else { x = new ExchangeService( ExchangeVersion.valueOf(version) ); }

            x.setUrl( new URI(url) );
            x.setUseDefaultCredentials(false);
            ExchangeCredentials credentials = new WebCredentials(user, pass, domain);
            x.setCredentials( credentials );

            if( impersonatedUser ) {
                // With impersonation the configured account works on behalf of the mailbox named
                // by the SMTP address in the email field.
                x.setImpersonatedUserId( new ImpersonatedUserId(ConnectingIdType.SmtpAddress, email) );
            }

            LOG.info("EWS URL = " + url);
        } catch( URISyntaxException ex ) {
            LOG.log(Level.SEVERE, "connection not available", ex);
        }

        return x;
    }

    /**
     * Scheduled counts only while now lies strictly inside the window, Enabled always counts, any
     * other state gives false. For a window from 09:00 to 17:00, a call at 12:00 finds start
     * before and end after now, so true; at exactly 17:00 the end compares equal and the result is
     * false.
     */
    private boolean readOutOfOffice( ExchangeService service, String email ) {
        boolean x = false;
        try {

            OofSettings oofSettings = service.getUserOofSettings(email);
            OofState oofState = oofSettings.getState();

            if( oofState == OofState.Scheduled ) {

                Date current = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                TimeWindow userduration = oofSettings.getDuration();

                LOG.info("Actual Date " + formatter.format(current));
                LOG.info("User Duration: " + userduration.getStartTime() + " - " + userduration.getEndTime());

                x = userduration.getStartTime().compareTo(current) < 0 && userduration.getEndTime().compareTo(current) > 0;

            } else {
                x = (oofState == OofState.Enabled);
            }

            LOG.info("value \"out of office\" = " + x + ", email = " + email);
        } catch( Exception ex ) {
            // a failed query is no answer: it must not read as "not out of office"
            throw new IllegalStateException("value \"out of office\" not reachable", ex);
        }

        return x;
    }

    // =========================================================================

    /**
     * Rückgabe ob der aktuelle Benutzer "out of office" gemeldet ist.<br/>
     * Als Ermittlungsgrundlage wird die mit dem Konstruktor übergebene
     * Emailadresse verwendet.
     *
     * @return Rückgabe ob der aktuelle Benutzer "out of office" gemeldet ist
     */
    public boolean isOutOfOffce() {
        return outOfOffice;
    }

    // =========================================================================
    // =========================================================================

    private class EwsConfig {
        /**
         * Read once in the constructor and never changed afterwards.
         */
        private final String eurl;
        private final String user;
        private final String pass;
        private final boolean impersonatedUser;
        private final String domain;
        private final String version;

        // ---- token

        private char[] secret = "SECRET_KEY_PLACEHOLDER".toCharArray();

        // ---- init

        public EwsConfig() {
            final CimailConfig cfg = CimailConfig.getDefault();

            eurl             = cfg.getString( CimailConfig.EWS_URL );
            user             = cfg.getString( CimailConfig.EWS_USER );
            // The secret field is initialized before this constructor body runs, so lookForEwsPass
            // can already pass it to CimailConfig as the key for the encrypted entry.
            pass             = lookForEwsPass( cfg );
            impersonatedUser = cfg.getBoolean( CimailConfig.EWS_IMPERSONATED_USER);
            domain           = cfg.getString( CimailConfig.EWS_DOMAIN );
            version          = cfg.getString( CimailConfig.EXCHANGE_SERVER_VERSION );
        }

        private String lookForEwsPass( final CimailConfig cfg ) {
            final String x;

            // The encrypted entry wins whenever its key exists, even if a plain EWS_PASS is set
            // too.
            if( cfg.containsKey(CimailConfig.EWS_PASS_CRYPTED) ) {
                x = cfg.getSecretString( secret, CimailConfig.EWS_PASS_CRYPTED, null );
                LOG.info( "use encrypted password" );
            } else {
                x = cfg.getString( CimailConfig.EWS_PASS );
                LOG.warning( "use unencrypted password" );
            }

            return x;
        }

        /**
         * A URL of only spaces counts as missing; password, domain and version are not checked
         * here.
         */
        public boolean hasLoginData() {
            return (null != eurl) && (0 < eurl.trim().length())
                && (null != user) && (0 < user.trim().length())
            ;
        }
    }

}
