/*
 * Reads rows from a database query and, for each row, copies the file named in one column from a
 * source directory to a target directory together with a JPL file holding the row's other columns
 * as name = "value" lines. The constructor runs the query; useResult checks the columns on its
 * first call, adopt builds the JPL text and picks out the file name, and moveFileCreateJpl finds
 * the file and hands it to move from JplTool. With a separator name, the target is split into
 * numbered subfolders of 5000 files each.
 */
package biz.privofen.cimd;

import static biz.privofen.cimd.ArgsProcessor.ArgType.ABC;
import static biz.privofen.cimd.ArgsProcessor.ArgType.MAP;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcToJpl extends JplTool {
    
    public static void main(String[] args) throws Exception {

        ArgsProcessor proc = ArgsProcessor.createFor("JdbcToJpl [options] -sql=<sql-code> -file=<file's column name> -source=<path/to/source/directory> -target=<path/to/target/directory", args)
                .withRequired("sql", ABC, "die SQL-Abfrage")
                .withRequired("file", ABC, "der Spaltenname f\u00fcr die Nutzdatei")
                .withRequired("source", ABC, "das Quellverzeichnis der Datei")
                .withRequired("target", ABC, "das Zielverzeichnis der Datei")
                .withOptional("cfg", ABC, "Pfad zur Config-Datei")
                .withOptional("separator", ABC, "Name des Unterordner-Trenners. Im Ausgabeverzeichnis target wird je 5.000 Einheiten Nutzdokument/JPL-Datei ein Unterordner <separator<nummer>> angelegt")
                .withOptional("name", MAP, "ordnet einer Variable einen Namen zu")
                .build(System.out);
        
        if (proc.hasHelpBeenShown()) {
            System.exit(0);
        } else {
            startTool(proc);
        }
    }

    /**
     * Unlike the cfg option in JdbcToEmail, cfg is passed on even when empty; an empty separator
     * becomes null, which puts every file straight into target.
     */
    private static void startTool(ArgsProcessor proc) {

        String sql = proc.getString("sql");
        String fileColumnName = proc.getString("file");
        String source = proc.getString("source");
        String target = proc.getString("target");
        String cfgPath = proc.getString("cfg");
        String separator = proc.getString("separator");
        separator = separator.isEmpty() ? null : separator;
        Map<String, String> translate = proc.getMap("name");

        System.out.println("=====  JDBC-TO-JPL  =====");
        new JdbcToJpl(cfgPath, sql, fileColumnName, source, target, translate, separator);
        System.out.println("=====  Finish. Bye!  =====");
    }
    
    private final Map<String, String> translate;
    private final String fileColumnName;
    private final String source;
    private final String target;
    private final String separatorName;

    /**
     * Read from the metadata on the first call of useResult and reused for every later row.
     */
    private String[] columnNames = null;
    private int rowIndex = 0;

    public JdbcToJpl(String cfgPath, 
                     String sql, 
                     String fileColumnName, 
                     String source, 
                     String target, 
                     Map<String, String> translate,
                     String separatorName) {
        
        this.fileColumnName = fileColumnName;
        this.source = source;
        this.translate = translate;
        this.target = target;
        this.separatorName = separatorName;

        DatabaseConfig db = new DatabaseConfig(cfgPath);
        System.out.println("db.driver: " + db.driver);
        System.out.println("db.url...: " + db.url);
        System.out.println("source...: " + source);
        System.out.println("target...: " + target + " (" + separatorName + ")");

        DatabaseCommand cmd = new DatabaseCommand(db);

        // AtomicLong serves as a mutable counter the anonymous Query can change, since captured
        // locals must be effectively final.
        AtomicLong separator = new AtomicLong(0);
        AtomicLong counter = new AtomicLong(0);

        cmd.execute(new DatabaseCommand.Query() {
            
            @Override
            public String getSql() { return sql; }

            @Override
            public void useResult(ResultSet rs) throws SQLException {

                // The file column is compared case-insensitively; a query without it fails on its
                // first row with a RuntimeException.
                if (null == columnNames) {
                    boolean match = false;
                    ResultSetMetaData md = rs.getMetaData();
                    int columnCount = md.getColumnCount();
                    columnNames = new String[columnCount];
                    for (int idx=0; idx<columnCount; idx++) {
                        columnNames[idx] = md.getColumnName(idx+1);
                        if (fileColumnName.equalsIgnoreCase(columnNames[idx])) {
                            match = true;
                        }
                    }
                    if (!match) {
                        throw new RuntimeException("Spalte mit Datei fehlt :(");
                    }
                }

                StringBuffer jpl = new StringBuffer();
                String filenameToMove = adopt(rs, jpl);
                if (null != filenameToMove) {
                    moveFileCreateJpl(counter, separator, filenameToMove, jpl.toString());
                } else {
                    System.out.println("Fehler: Info zu Datei fehlt!");
                }
                
                rowIndex++;
            }
        });
    }

    /**
     * Appends one line per column except the file column, using the name from translate when it
     * has an exact entry for the column, and the masked value in quotes; returns the file column's
     * value. SQL NULL becomes an empty string.
     */
    private String adopt(ResultSet rs, StringBuffer jpl) throws SQLException {

        String n, v;
        String filenameToMove = null;

        for (var columnName : columnNames) {

            n = translate.containsKey(columnName) ? translate.get(columnName) : columnName;
            v = rs.getString(columnName);
            v = null == v ? "" : v;

            System.out.println("[" + rowIndex + "] " + n + " = \"" + v + "\" (" + v.length() + ")");

            if (fileColumnName.equalsIgnoreCase(columnName)) {
                filenameToMove = v;
            } else {
                var mv = new MaskValue(v);
                jpl.append(n).append(" = ").append("\"").append(mv.getMaskValue()).append("\"").append(System.lineSeparator());
            }
        }

        return filenameToMove;
    }

    /**
     * Only a file that FileSearcher finds in source is counted and copied, so a missing file takes
     * no place in the 5000-file subfolders.
     */
    private void moveFileCreateJpl(AtomicLong counter, AtomicLong separator, String filenameToMove, String jplContent) {

        var fileSearcher = new FileSearcher(source, filenameToMove);

        if (null != fileSearcher.file) {

            try {
                File targetFolder;
                
                // a new subfolder is started every 5000 files
                long cnt = counter.getAndAdd(1);
                // cnt is the count before this file, so the first file raises separator to 1 and
                // the 5001st to 2. Example with separatorName "teil": files 1 to 5000 go to
                // target/teil1, file 5001 to target/teil2.
                if (0 == (cnt % 5000)) {
                    separator.addAndGet(1);
                }

                if (null == separatorName) {
                    targetFolder = new File(target);
                } else {
                    long sep = separator.get();
                    targetFolder = new File(target, String.format("%s%d", separatorName, sep));
                    // mkdir creates only this one folder, so target itself must already exist.
                    if (!targetFolder.exists()) {
                        targetFolder.mkdir();
                    }
                }

                move(fileSearcher.file, jplContent, targetFolder);
            } catch (IOException ex) {
                System.out.println("Fehler: Dateioperation fehlgeschlagen: " + ex.getMessage());
            }
        } else {
            System.out.println("Fehler: Datei \"" + filenameToMove + "\" in \"" + source + "\" nicht gefunden!");
        }
    }
}
