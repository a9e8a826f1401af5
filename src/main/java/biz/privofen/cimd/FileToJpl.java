/*
 * Walks a source directory tree and, for each file that passes the include and exclude filters,
 * builds a Properties set from the fixed "set" values, a sibling metadata file and the filename's
 * regex groups. It then replaces values that name other properties, strips surrounding quotes and
 * applies the configured editors, in that order. Next it maps property names to JPL fields and
 * passes the source file, the JPL text and an output folder to the inherited move method. The
 * configuration maps and flags are shared by every file's pass, and constructing a FileToJpl runs
 * the whole job.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileToJpl extends JplTool {

    /** Variable und Wert aus Programmstart verbinden */
    private final Map<String, String> constants;

    /** Variablennamen einer Quelle in ein JPL-Feld übersetzen */
    private final Map<String, String> translate;

    /** Wert der Variable verändern vor dem Übersetzen */
    private final Map<String, String> editors;

    /** in diesem Ordner wird die .jpl-Datei geschrieben */
    private final File targetPath;

    /**
     * Programmstart.
     *
     * @param args verwendete Argumente
     * @throws Exception Fehler
     */
    public static void main(String[] args) throws Exception {
        // The options mcd, me, mc and the three no* switches fall back to defaults when absent,
        // while depth gets no default here.
        ArgsProcessor proc = ArgsProcessor
                .createFor("FileToJpl [options] -source=<root/directory> -target<target/directory> -name=<key:value>", args)
                .withRequired("source", ArgsProcessor.ArgType.FILE, "im Wurzelverzeichnis werden Eigenschaften gelesen")
                .withRequired("target", ArgsProcessor.ArgType.FILE, "ins Zielverzeichnis werden JPL-Dateien geschrieben")
                .withRequired("name", ArgsProcessor.ArgType.MAP, "ordnet einer Variable einen Eigenschaftsnamen zu")
                .withOptional("edit", ArgsProcessor.ArgType.MAP, "weist einer Variable eine Bearbeitung zu")
                .withOptional("set", ArgsProcessor.ArgType.MAP, "weist einer Variable einen festen Wert zu")
                .withOptional("include", ArgsProcessor.ArgType.ABC, "Filter-RegEx zum Inkludieren bestimmter Dateien")
                .withOptional("exclude", ArgsProcessor.ArgType.ABC, "Filter-RegEx zum Excludieren bestimmter Dateien")
                .withOptional("mcd", ArgsProcessor.ArgType.ABC_WITH_EMPTY, "Trenner zwischen Name und Zähler bei Mehrfach-Eigenschaften").useWhenMissing("mcd", "_")
                .withOptional("me", ArgsProcessor.ArgType.ABC, "die Dateinamenerweiterung bei den Metadaten-Dateien, die gelesen wird").useWhenMissing("me", "property")
                .withOptional("mc", ArgsProcessor.ArgType.ABC, "die Zeichensatz-Codierung in den Metadaten-Dateien").useWhenMissing("mc", "UTF-8")
                .withOptional("noZeichNr", ArgsProcessor.ArgType.ON, "kein \"zeich_nr\" in der JPL-Datei ausgeben").useWhenMissing("noZeichNr", "false")
                .withOptional("noDokuArt", ArgsProcessor.ArgType.ON, "kein \"dokuart\" in der JPL-Datei ausgeben").useWhenMissing("noDokuArt", "false")
                .withOptional("noStatus", ArgsProcessor.ArgType.ON, "kein \"logi_vezeichnis\" in der JPL-Datei ausgeben").useWhenMissing("noStatus", "false")
                .withOptional("depth", ArgsProcessor.ArgType.NUM, "maximale Ordnertiefe vom Wurzelverzeichnis durchsuchen")
                .verboseOff()
                .build(System.out);
        // Nothing is processed when the help text was printed.
        if (proc.hasHelpBeenShown()) {
            // pass
        } else {
            startTool(proc);
        }
    }

    private static void startTool(ArgsProcessor proc) {
        File sourcePath = proc.getFile("source");
        File targetPath = proc.getFile("target");
        Map<String, String> translate = proc.getMap("name");
        Map<String, String> editors = proc.getMap("edit");
        Map<String, String> constants = proc.getMap("set");
        boolean withZeichNr = !proc.getBoolean("noZeichNr");
        boolean withDokuArt = !proc.getBoolean("noDokuArt");
        boolean withStatus = !proc.getBoolean("noStatus");
        String includeRegex = proc.getString("include");
        String excludeRegex = proc.getString("exclude");
        String mcd = proc.getString("mcd");
        String mc = proc.getString("mc");
        String me = proc.getString("me");
        // A depth of 0 is turned into Integer.MAX_VALUE, meaning no limit; with depth 2, root
        // files run at index 0, subfolders at index 1, and folders one level deeper get index 2
        // and are skipped.
        int folderDepth = proc.getNumber("depth").intValue();
        folderDepth = (0 == folderDepth) ? Integer.MAX_VALUE : folderDepth;
        System.out.println("=====  FILE-TO-JPL  =====");
        System.out.println("path....: " + sourcePath.getAbsolutePath() + " (depth " + folderDepth + ")");
        System.out.println("include.: " + includeRegex);
        System.out.println("exclude.: " + excludeRegex);
        System.out.println("names...: (" + translate.size() + ")");
        System.out.println("editors.: (" + editors.size() + ")");
        // The instance is discarded because the constructor itself walks and converts all files.
        new FileToJpl(sourcePath, includeRegex, excludeRegex, constants, translate, editors, targetPath, mcd, me, mc, withZeichNr, withDokuArt, withStatus, folderDepth);
        System.out.println("=====  Finish. Bye!  =====");
    }

    /**
     * These defaults stay in place only when the constructor receives null for mcd, me or mc.
     */
    private String metadataExtension = "property";
    private String metadataEncoding = "UTF-8";
    private String multiCounterDelimiter = "_";
    private final boolean withZeichNr;
    private final boolean withDokuArt;
    private final boolean withStatus;
    private final int folderDepth;

    /**
     * Every field must be assigned before the final call, because the traversal starts inside the
     * constructor and reads them for every file.
     */
    public FileToJpl(File sourcePath, String includeRegex, String excludeRegex, Map<String, String> constants, Map<String, String> translate,
                     Map<String, String> editors, File targetPath, String mcd, String me, String mc, boolean withZeichNr, boolean withDokuArt,
                     boolean withStatus, int folderDepth) {
        this.constants = constants;
        this.translate = translate;
        this.targetPath = targetPath;
        this.editors = editors;
        this.withZeichNr = withZeichNr;
        this.withDokuArt = withDokuArt;
        this.withStatus = withStatus;
        this.folderDepth = folderDepth;
        if (null != mcd) {
            multiCounterDelimiter = mcd;
        }
        if (null != me) {
            metadataExtension = me;
        }
        if (null != mc) {
            metadataEncoding = mc;
        }
        workWithDirectory(sourcePath, includeRegex, excludeRegex, 0);
    }

    /**
     * Recurses into subfolders with folderIndex plus one, so folderDepth limits how many levels
     * below the root are visited.
     */
    private void workWithDirectory(File directory, String includeRegex, String excludeRegex, int folderIndex) {
        if (folderIndex < folderDepth) {
            // listFiles returns null for a non-directory or an I/O error, and then this folder is
            // silently skipped.
            File[] files = directory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        int newFolderIndex = folderIndex + 1;
                        workWithDirectory(files[i], includeRegex, excludeRegex, newFolderIndex);
                    } else {
                        String filename = files[i].getName();
                        // An empty include regex accepts every name, while a non-empty one must
                        // match the whole filename because String.matches is used.
                        boolean include = includeRegex.isEmpty() || filename.matches(includeRegex);
                        // Exclusion only applies when an exclude regex is non-null and non-empty,
                        // and it wins over inclusion.
                        boolean exclude = ((null != excludeRegex) && !excludeRegex.isEmpty()) ? filename.matches(excludeRegex) : false;
                        if (include && !exclude) {
                            File f = files[i];
                            // The order of these steps matters: fixed values come first so
                            // metadata can override them, reference lookup runs before quote
                            // stripping, and the editors see the already cleaned values.
                            Properties props = createProps(f);
                            // The include regex is reused here, so its capture groups become
                            // FILENAME_1, FILENAME_2 and so on.
                            setupFileProps(f, includeRegex, props);
                            applyPropsToConstants(props);
                            cleanupProps(props);
                            applyEditors(props);
                            JplContent jpl = generateJpl(files[i], props);
                            // Without a target folder the output goes next to the source file.
                            File out = (null == targetPath) ? directory : targetPath;
                            // fehlerhafte JPL-Inhalte werden übersprungen
                            if (null != jpl) {
                                try {
                                    String jpltext = jpl.getText();
                                    move(f, jpltext, out);
                                } catch (IOException ex) {
                                    System.out.println("Fehler! Dateioperation fehlgeschlagen: " + ex.getMessage());
                                }
                            }
                        }

                    }
                } // for files
            } // if files != null
        } // end if < folderDepth
    }

    /**
     * Editors are looked up by property name and rewrite the value only when the syntax is
     * recognised. For example, substr(3,6) turns "ABC12345" into "123", and an end index beyond
     * the value's length throws StringIndexOutOfBoundsException.
     */
    private void applyEditors(Properties props) {
        for (Map.Entry e : props.entrySet()) {
            Object k = e.getKey();
            Object v = e.getValue();
            if (k instanceof String && v instanceof String && editors.containsKey(k)) {
                String editor = editors.get(k);
                String value = (String) v;
                if ((null != editor) && editor.matches("substr\\(\\d+,\\d+\\)")) {
                    Pattern substrPattern = Pattern.compile("substr\\((\\d+),(\\d+)\\)");
                    Matcher substrMatcher = substrPattern.matcher(editor);
                    if (substrMatcher.matches()) {
                        int beginIndex = Integer.parseInt(substrMatcher.group(1));
                        int endIndex = Integer.parseInt(substrMatcher.group(2));
                        value = value.substring(beginIndex, endIndex);
                    }
                } else if ((null != editor) && editor.matches("^regex\\(\\'.+\\',\\d+\\)$")) {
                    Pattern regexPattern = Pattern.compile("^regex\\(\\'(.+)\\',(\\d+)\\)$");
                    Matcher regexMatcher = regexPattern.matcher(editor);
                    if (regexMatcher.matches()) {
                        String regexStr = regexMatcher.group(1);
                        int groupNr = Integer.parseInt(regexMatcher.group(2));
                        Pattern editorPattern = Pattern.compile(regexStr);
                        Matcher editorMatcher = editorPattern.matcher(value);
                        if (editorMatcher.find()) {
                            value = editorMatcher.group(groupNr);
                        }
                    }
                } else {
                    // An unrecognised editor only logs a message and leaves the value as it was.
                    System.out.println("Fehler! Editor unbekannt: " + editor);
                }
                // The property is written back only when the editor actually changed the value.
                if (!v.equals(value)) {
                    String key = (String) k;
                    props.setProperty(key, value);
                }
            }
        }
    }

    /**
     * One leading and one trailing double quote are removed independently, so "\"abc\"" and
     * "\"abc" both become abc.
     */
    private void cleanupProps(Properties props) {
        for (Map.Entry e : props.entrySet()) {
            Object k = e.getKey();
            Object v = e.getValue();
            if (k instanceof String && v instanceof String) {
                String value = (String) v;
                value = value.replaceFirst("^\"", "");
                value = value.replaceFirst("\"$", "");
                if (!v.equals(value)) {
                    String key = (String) k;
                    props.setProperty(key, value);
                }
            }
        }
    }

    /**
     * Logs all properties, then collects header data and fields from every translate entry. It
     * returns null, which the caller skips, when dokuart, status or zeich_nr is still missing.
     */
    private JplContent generateJpl(File file, Properties props) {
        JplContent x = null;
        System.out.println(file.getName());
        for (Object k : props.keySet()) {
            System.out.println("\t[" + k + "]=" + props.getProperty((String) k));
        }
        String dokuart = null;
        JplContent.Status status = null;
        String zeichNr = null;
        Map<String, String> fields = new HashMap<>();
        for (String translateKey : translate.keySet()) {
            Map<String, String> lines = findJplCouples(translateKey, translate.get(translateKey), props);
            for (String jplKey : lines.keySet()) {
                String jplValue = lines.get(jplKey);
                System.out.println("\t(JPL) " + jplKey + " = \"" + jplValue + "\"");
                if ("dokuart".equals(jplKey)) {
                    dokuart = jplValue;
                } else if ("logi_verzeichnis".equals(jplKey)) {
                    if ("Freigabe".equals(jplValue)) {
                        status = JplContent.Status.Freigabe;
                    } else if ("Archiv".equals(jplValue)) {
                        status = JplContent.Status.Archiv;
                    } else {
                        // Any status other than Freigabe or Archiv throws, and nothing in
                        // workWithDirectory catches this exception.
                        throw new IllegalArgumentException("[status] unknown: " + jplValue);
                    }
                } else if ("zeich_nr".equals(jplKey)) {
                    zeichNr = jplValue;
                } else if (null != jplValue && 0 < jplValue.indexOf("][")) {
                    JumpValue jumpValue = new JumpValue(jplValue);
                    if (jumpValue.find()) {
                        final String bezugName = jumpValue.getKey();
                        if (props.containsKey(bezugName)) {
                            final String bezugValue = (String) props.get(bezugName);
                            try {
                                int bezugCount = Integer.parseInt(bezugValue);
                                String useOne = jumpValue.get(bezugCount);
                                fields.put(jplKey, useOne);
                                System.out.println("\t(USE)\t" + bezugCount + " = \"" + useOne + "\"");
                            } catch (NumberFormatException ex) {
                                System.out.println("\t(ERR)\t" + ex.getMessage());
                            }
                        }
                    }
                } else {
                    fields.put(jplKey, jplValue);
                }
            } // for jpl keys
        } // for all translate fields
        // The no* switches run after the loop, so they replace values even when the properties
        // supplied them.
        if (!withZeichNr) {
            zeichNr = "NOZEICHNR";
        }
        if (!withDokuArt) {
            dokuart = "NODOKUART";
        }
        if (!withStatus) {
            status = JplContent.Status.NoStatus;
        }
        System.out.println("\t(NOW) zeich_nr = \"" + zeichNr + "\"");
        System.out.println("\t(NOW) dokuart = \"" + dokuart + "\"");
        System.out.println("\t(NOW) status = \"" + (null == status ? null : status.toString().toUpperCase()) + "\"");
        // All three header values are required before any field is set on the JplContent.
        if (null != dokuart && null != status && null != zeichNr) {
            x = new JplContent(dokuart, status, zeichNr, true);
            for (Map.Entry<String, String> e : fields.entrySet()) {
                x.set(e.getKey(), e.getValue());
            } // for all fields
        } else {
            System.err.println("content of JPL corrupt: dokuart=" + dokuart + ", status=" + status + ", zeich_nr=" + zeichNr);
        }
        return x;
    }

    /**
     * The fixed values are set first, so keys loaded from the metadata file override them.
     */
    private Properties createProps(File file) {
        Properties x = new Properties();
        // 1. vorgegebene Konstanten anwenden
        for (String k : constants.keySet()) {
            x.setProperty(k, constants.get(k));
        }
        // 2. Properties-Datei laden
        String propsName = file.getName().replaceFirst("(\\..[^\\.]+)?$", "." + metadataExtension);
        File propsFile = new File(file.getParentFile(), propsName);
        // A missing or unreadable metadata file is only logged, and the properties gathered so far
        // are still returned.
        if (propsFile.exists()) {
            try (FileInputStream in = new FileInputStream(propsFile);
                    InputStreamReader reader = new InputStreamReader(in, metadataEncoding)) {
                x.load(reader);
                System.out.println("props...: " + propsFile.getAbsolutePath());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            System.err.println("props not exists: " + propsFile.getAbsolutePath());
        }
        return x;
    }

    /**
     * Ersetzt jeden Wert, der selbst als Eigenschaftsname vorkommt, durch den Wert dieser Eigenschaft.
     *
     * @param props zu bearbeitende Eigenschaften
     */
    private void applyPropsToConstants(Properties props) {
        // Lookups are gathered in a cache and written after the scan, so each value is resolved
        // against the original entries and only one level deep. For example, ART=KUNDE with
        // KUNDE=4711 gives ART=4711.
        Map<String, String> cache = new HashMap<>();
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            if (e.getValue() instanceof String) {
                String pattern = (String) e.getValue();
                if (props.containsKey(pattern)) {
                    String name = (String) e.getKey();
                    cache.put(name, (String) props.get(pattern));
                }
            }
        }
        for (Map.Entry<String, String> e : cache.entrySet()) {
            System.out.println("+modify.: [" + e.getKey() + "] " + e.getValue());
            props.put(e.getKey(), e.getValue());
        }
    }

    /** Fügt Werte für Muster in "FILENAME" hinzu (z.B. {@code FILENAME_1}).
     *
     * @param file zu findender Quell-Dateiname
     * @param regex regulärer Ausdruck für Dateiname
     * @param props zu bearbeitende Einträge
     */
    private void setupFileProps(File file, String regex, Properties props) {
        // FILENAME is always set, while numbered entries need a pattern with groups and a match
        // found anywhere in the name. For example, the pattern "(\w+)_(\d+)\.pdf" on "plan_12.pdf"
        // gives FILENAME_1=plan and FILENAME_2=12.
        String filename = file.getName();
        props.setProperty("FILENAME", filename);
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(filename);
        int groupCount = m.groupCount();
        if (m.find() && (0 < groupCount)) {
            for (int i = 1; i <= groupCount; i++) {
                props.setProperty(String.format("FILENAME_%s", i), m.group(i));
            }
        }
    }

    /**
     * Returns JPL field names mapped to values for one translate entry, which is empty when
     * nothing in the properties matches.
     */
    private Map<String, String> findJplCouples(final String translateKey, final String translateValue, final Properties props) {
        Map<String, String> x = new HashMap<>();

        // Only targets dok_dat_feld_60 to dok_dat_feld_69 are multi-valued and get an index in
        // brackets.
        boolean multiField = translateValue.matches("dok_dat_feld_6[0-9]$");
        if (multiField) {
            boolean multiMatch = false;
            // Counters start at 1, stop at the first gap and never exceed 499. With delimiter "_",
            // KEY_1=a and KEY_2=b give dok_dat_feld_61[1]=a and dok_dat_feld_61[2]=b.
            for (int i = 1; i < 500; i++) {
                String propsKey = String.format("%s%s%d", translateKey, multiCounterDelimiter, i);
                if (!props.containsKey(propsKey)) {
                    break;
                } else {
                    String propsValue = props.getProperty(propsKey);
                    String jplKey = String.format("%s[%d]", translateValue, i);
                    x.put(jplKey, propsValue);
                    multiMatch = true;
                }
            }
            // Without numbered entries, a plain KEY property becomes element [1].
            if (!multiMatch) {
                if (props.containsKey(translateKey)) {
                    String propsValue = props.getProperty(translateKey);
                    String jplKey = String.format("%s[%d]", translateValue, 1);
                    x.put(jplKey, propsValue);
                }
            }
        } else {
            String jplValue = null;
            if (props.containsKey(translateKey)) {
                jplValue = props.getProperty(translateKey);
            } else if (-1 < translateKey.indexOf("##")) {
                boolean match = false;
                String resolvedKey = translateKey;
                for (Object k : props.keySet()) {
                    String searchKey = "##" + k + "##";
                    if (-1 < translateKey.indexOf(searchKey)) {
                        resolvedKey = resolvedKey.replace(searchKey, props.getProperty((String) k));
                        match = true;
                    }
                }
                jplValue = match ? resolvedKey : null;
            }
            if (null != jplValue) {
                x.put(translateValue, jplValue);
            }
        }
        return x;
    }

}
