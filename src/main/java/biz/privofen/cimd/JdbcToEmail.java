/*
 * Reads rows from a database query and sends one HTML email per row, with a file attachment and a
 * body built from a template. main parses the options, startTool turns them into constructor
 * arguments, and the constructor runs the main query, with useResult reading the current row on
 * each call. For each row whose attachment file exists, the row's columns, plus the columns of an
 * optional extra lookup, supply the subject placeholders, the template values and the sender label
 * in send. In demo mode the email is prepared but not passed to the server.
 */
package biz.privofen.cimd;

import static biz.privofen.cimd.ArgsProcessor.ArgType.ABC;
import static biz.privofen.cimd.ArgsProcessor.ArgType.ONOFF;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

public class JdbcToEmail {
    
    /**
     * Counts the calls of useResult for the printed row prefix; it is an instance field so the
     * anonymous Query can change it.
     */
    private int rowIndex = 0;

    public static void main(String[] args) throws Exception {

        ArgsProcessor proc = ArgsProcessor.createFor("JdbcToEail [options] -server=<smtp-server> -sql=<sql-code> -subject=<subject> -email=<path/to/email.file>", args)
                .withRequired("server", ABC, "Der SMTP-Server")
                .withRequired("sql", ABC, "Die SQL-Abfrage")
                .withRequired("subject", ABC, "Die Betreffzeile der Email")
                .withRequired("email", ABC, "Der Pfad zur Email-Datei")
                .withOptional("cfg", ABC, "Der Pfad zur Config-Datei")
                .withOptional("pluscfg", ABC, "Der Pfad zur einer zus\u00e4tzlichen Config-Datei")
                .withOptional("fromcols", ABC, "Die Spalten, die extrahiert werden sollen")
                .withOptional("plussql", ABC, "SQL-Code f\u00fcr eine zus\u00e4tzliche Abfrage")
                .withOptional("source", ABC, "Absender der Email")
                .withOptional("plusarg", ABC, "??")
                .withOptional("demo", ONOFF, "Demo-Modus an/aus")
                .build(System.out);
        // When only the help text was shown, the program ends with exit code 0 without reading any
        // option.
        if (proc.hasHelpBeenShown()) {
            System.exit(0);
        } else {
            startTool(proc);
        }
    }

    /**
     * Turns the parsed options into constructor arguments; an optional text option with an empty
     * value stays null, so the constructor can tell a given option from a missing one.
     */
    private static void startTool(ArgsProcessor proc) {

        String server = null;
        String cfgPath = null;
        String sql = null;
        PlusDesc plusDesc = null;
        String[] fromCols = null;
        String subject = null;
        String emailPath = null;
        String source = null;
        boolean demo = true;

        server = proc.getString("server");
        sql = takeQueryFromParam("SQL", proc.getString("sql"));
        subject = proc.getString("subject");
        emailPath = proc.getString("email");
        File emailFile = new File(emailPath);
        if (!emailFile.exists()) {
            emailPath = "Fehler: Vorlage \"" + emailPath + "\" nicht gefunden.";
        }

        var cfg = proc.getString("cfg");
        if (!cfg.isEmpty()) {
            cfgPath = cfg;
        }

        var pluscfg = proc.getString("pluscfg");
        // Any one of pluscfg, plussql or plusarg creates the PlusDesc. The fields that were not
        // given stay null, and without plussql there is no extra lookup per row.
        if (!pluscfg.isEmpty()) {
            if (null == plusDesc) {
                plusDesc = new PlusDesc();
            }
            plusDesc.cfg = pluscfg;
        }

        var plussql = proc.getString("plussql");
        if (!plussql.isEmpty()) {
            if (null == plusDesc) {
                plusDesc = new PlusDesc();
            }
            plusDesc.sql = takeQueryFromParam("PLUS-SQL", plussql);
        }

        var plusarg = proc.getString("plusarg");
        if (!plusarg.isEmpty()) {
            if (null == plusDesc) {
                plusDesc = new PlusDesc();
            }
            plusDesc.arg = plusarg;
        }

        var fromcols = proc.getString("fromcols");
        if (!fromcols.isEmpty()) {
            // Spaces around the commas are dropped: "NACHNAME, VORNAME" gives NACHNAME and VORNAME.
            fromCols = fromcols.split("\\s*,\\s*");
        }
        
        var srce = proc.getString("source");
        if (!srce.isEmpty()) {
            source = srce;
        }
        
        // demo starts as true but is always overwritten here by the demo option.
        demo = proc.getBoolean("demo");
        
        System.out.println("=====  JDBC-TO-EMAIL  =====");
        new JdbcToEmail(server, cfgPath, sql, plusDesc, fromCols, subject, emailPath, source, demo);
        System.out.println("=====  Finish. Bye!  =====");
    }

    private static String takeQueryFromParam(String title, String value) {

        Objects.requireNonNull(value);
        String result;

        if (value.startsWith("file://")) {
            File file = new File(value.substring(7));
            if (file.exists()) {
                var sqlResource = ResourceText.fromFile(file);
                result = sqlResource.text();
                System.out.println("----- " + title + " \"" + file.getAbsolutePath() + "\" -----");
                System.out.println(result);
                System.out.println("----- EOF -----");
            } else {
                throw new IllegalArgumentException("Fehler: Datei \"" + value + "\" existiert nicht.");
            }
        } else {
            System.out.println(title + " \"" + value + "\"");
            result = value;
        }

        return result;
    }
    
    /**
     * Does all the work in the constructor: prints the settings, reads the extra database settings
     * only when a PlusDesc exists, then runs sql on the main database. Each row needs the columns
     * ABSENDER and ATTACHMENT, and the attachment is looked up as ATTACHMENT inside the source
     * directory.
     */
    public JdbcToEmail(String server, 
                       String cfgPath, 
                       String sql, 
                       PlusDesc plusDesc,
                       String[] fromCols,
                       String subject, 
                       String emailPath, 
                       String source,
                       boolean demo) {

        DatabaseConfig db = new DatabaseConfig(cfgPath);
        System.out.println("server.....: " + server);
        System.out.println("db.driver..: " + db.driver);
        System.out.println("db.url.....: " + db.url);
        
        // plusDb is final and set on both branches so the anonymous Query below can capture it.
        final DatabaseConfig plusDb;
        if (null != plusDesc) {
            plusDb = new DatabaseConfig(plusDesc.cfg); 
            System.out.println("plus.driver: " + plusDb.driver);
            System.out.println("plus.url...: " + plusDb.url);
        } else {
            plusDb = null;
        }
        
        System.out.println("subject....: " + subject);
        System.out.println("email......: " + emailPath);
        System.out.println("source.....: " + (null == source ? "kein Anhang" : source));
        System.out.println("demo.......: " + demo);

        
        DatabaseCommand cmd = new DatabaseCommand(db);
        cmd.execute(new DatabaseCommand.Query() {
            
            @Override
            public String getSql() { return sql; }

            @Override
            public void useResult(ResultSet rs) throws SQLException {

                String absender = rs.getString("ABSENDER");
                String attachmentName = rs.getString("ATTACHMENT");

                // With source null, File(null, name) resolves the attachment name alone, relative
                // to the working directory.
                File attachmentFile = new File(source, attachmentName);
                System.out.println("[" + rowIndex + "] " + absender + " - " + attachmentFile.getAbsolutePath());
                
                if (attachmentFile.exists()) {

                    // Row values go in first, then the extra lookup's values, so an extra column
                    // with the same name overwrites the row's value.
                    Map<String, String> emailValues = new LinkedHashMap<>();
                    emailValues.putAll(readRsValues(rs));
                    
                    // The extra lookup runs only when plussql was given; plusarg names the row
                    // column whose value fills its single parameter, and without plusarg that
                    // parameter is set to null.
                    if (null != plusDesc && null != plusDesc.sql) {
                        String argValue = null;
                        if (null != plusDesc.arg) {
                            argValue = rs.getString(plusDesc.arg);
                        }
                        emailValues.putAll(readPlusValues(plusDesc, plusDb, argValue));
                    }
                    
                    send(server, fromCols, subject, emailPath, emailValues, attachmentFile, demo);                    
                } else {
                    System.out.println("\tAnlage nicht gefunden. Keine E-Mail!");
                }
                
                rowIndex++;
            }
        });
    }
    
    /**
     * Builds and sends one email. Each value is printed, substituted into the subject and added to
     * the template under its lower-case column name. The sender address comes from ABSENDER, the
     * display name from FromLabel, and BCC and recipients from the BCC and EMPFAENGER columns,
     * with an empty string when such a column is absent.
     */
    private void send(String server, String[] fromCols, String subject, String path, Map<String, String> values, File attachment, boolean demo) {

        Objects.requireNonNull(path);
        Objects.requireNonNull(values);

        var templateFile = new File(path);
        var tpl = new VelocityTemplate(templateFile);
        
        for (var e : values.entrySet()) {
            System.out.printf("%20s = \"%s\"%n", e.getKey(), e.getValue());

            // placeholders in the subject are written as $<lower-case column name>
            if (-1 < subject.indexOf("$")) {
                // quoteReplacement keeps $ and \ in a value literal. Example: subject "Rechnung
                // $nr" with NR=42 gives "Rechnung 42".
                subject = subject.replaceAll("\\$" + e.getKey().toLowerCase(), Matcher.quoteReplacement(e.getValue()));
            }

            tpl.add(e.getKey().toLowerCase(), e.getValue());
        }

        SimpleEmail email = new SimpleEmail(server);
        email.setContentType("text/html; charset=\"UTF-8\"");
        var fromLabel = new FromLabel(values, fromCols).value;
        email.setFrom(values.get("ABSENDER"), fromLabel);
        email.addAttachment(attachment);
        email.setBcc(str(values, "BCC"));
        var empfaenger = new MultiValue(str(values, "EMPFAENGER"));
        var body = tpl.build();
        // im Demo-Modus wird alles vorbereitet, aber nichts an den Server gegeben
        if (demo) {
            System.out.println("\tDemo-Modus: keine E-Mail an " + empfaenger.toConcatenate(" ") + " - " + subject);
        } else {
            email.sent(empfaenger.toConcatenate(" "), subject, body);
        }
    }

    private String str(Map<String, String> values, String key) {
        String value = values.get(key);
        return null == value ? "" : value;
    }

    /**
     * Runs the extra query on its own connection, opened and closed on each call, with argValue as
     * its only parameter. Only the first result row is read, and no row gives an empty map. A
     * driver class that cannot be loaded is printed and also gives an empty map, while an
     * SQLException reaches the caller after the statement and connection are closed.
     */
    private Map<String, String> readPlusValues(PlusDesc plusDesc, DatabaseConfig plusCfg, String argValue) throws SQLException {

        Objects.requireNonNull(plusDesc);
        Map<String, String> result = new LinkedHashMap<>();

        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Loads the JDBC driver class named in the config before asking DriverManager for a
            // connection.
            Class.forName(plusCfg.driver);
            conn = DriverManager.getConnection(plusCfg.url, plusCfg.user, plusCfg.pass);
            stmt = conn.prepareStatement(plusDesc.sql);
            stmt.setString(1, argValue);
            var rs = stmt.executeQuery();
            if (rs.next()) {
                result.putAll(readRsValues(rs));
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }      
        }

        return result;
    }

    /**
     * Copies every column of the current row into a map keyed by the metadata column name, in
     * column order; SQL NULL becomes an empty string, and a repeated column name keeps the later
     * column's value.
     */
    private Map<String, String> readRsValues(ResultSet rs) throws SQLException {

        Map<String, String> result = new LinkedHashMap<>();
        ResultSetMetaData md = rs.getMetaData();
        int columnCount = md.getColumnCount();

        for (int i=1; i<=columnCount; i++) {
            String columnName = md.getColumnName(i);
            String columnValue = rs.getString(i);
            result.put(columnName, (null == columnValue ? "" : columnValue));
        }

        return result;
    }

    /**
     * Settings of the optional extra lookup: its database config path, its SQL with one parameter,
     * and the name of the row column that supplies that parameter.
     */
    private static class PlusDesc {
        
        String cfg;
        String sql;
        String arg;
    }
    
    /**
     * Builds the sender display name from row values: the given columns in order, present ones
     * joined by ", ". Example: NACHNAME=Meier and VORNAME=Anna give "Meier, Anna". With no columns
     * given, NACHNAME and VORNAME are used; if the given columns yield nothing, those defaults are
     * tried, and if they yield nothing too the label is empty.
     */
    public static class FromLabel {
        
        public final String value;
        
        public FromLabel(Map<String, String> values, String[] columnNames) {

            StringBuffer sb = new StringBuffer();
            
            boolean defaults = null == columnNames;
            if (defaults) {
                columnNames = new String[] { "NACHNAME", "VORNAME" };
            }
            
            for (String oneColumn : columnNames) {
                String oneValue = values.get(oneColumn);
                if (null != oneValue) {
                    if (0 < sb.length()) {
                        sb.append(", ");
                    }
                    sb.append(oneValue);
                }
            }
            
            // The recursion runs at most once, since the call with null columns takes the defaults
            // branch and never recurses.
            if (0 < sb.length()) {
                value = sb.toString();
            } else if (defaults) {
                value = "";
            } else {
                // fall back to the default name columns
                value = new FromLabel(values, null).value;
            }
            
        }
    }
}
