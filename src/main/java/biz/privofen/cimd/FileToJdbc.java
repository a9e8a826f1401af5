/*
 * Loads delimited text files into a database table, one INSERT per data line. startTool gathers
 * the files of a source folder, or a single file, and readFileAndRunSql takes each file's first
 * line as column names, fills every later line with default values, builds an INSERT and runs it
 * through RunThisSql with the configuration path. A failed statement is appended with its error
 * message to the error file given to the constructor, and work goes on with the next line. Table
 * and column names must fit a name pattern, values are quoted, and date columns can become JDBC
 * date escapes.
 */
package biz.privofen.cimd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileToJdbc {

    /** a table or column name: plain, or in brackets or double quotes, parts joined by dots */
    private static final String NAME_PART = "([\\p{L}_][\\p{L}\\p{N}_$#@]*|\\[[^\\]]+\\]|\"[^\"]+\")";
    /**
     * For example dbo.[Order Lines] matches as a plain part followed by a bracketed one, while a
     * name holding a semicolon or a space outside brackets or quotes does not.
     */
    private static final String NAME = "\\s*" + NAME_PART + "(\\." + NAME_PART + ")*\\s*";

    /**
     * Created on the first failure and then only appended to.
     */
    private String errorFilePath;

    public FileToJdbc(String errorFile) {
        this.errorFilePath = errorFile;
    }

    public static void main(String[] args) {

        final ArgsProcessor proc = ArgsProcessor.createFor
            ( "FileToJdbc [options] -source=<path/to/source/folder> -delimiter=<delimiter in File> -targetTableName=<name of the targettable> -errorFile=<path/to/errorfile>"
            , args)
            .withRequired("source", ArgsProcessor.ArgType.ABC, "die Quelldatei")
            .withRequired("delimiter", ArgsProcessor.ArgType.ABC, "der Trenner zwischen den Spalten in der Datei")
            .withRequired("targetTableName", ArgsProcessor.ArgType.ABC, "der Name der Tabelle, in die die Daten geschrieben werden sollen")
            .withRequired("cfg", ArgsProcessor.ArgType.ABC, "Pfad zur Config-Datei")
            .withRequired("errorFile", ArgsProcessor.ArgType.ABC, "Pfad zur Datei um die Fehler zu protokollieren")
            .withOptional("defaultValues", ArgsProcessor.ArgType.MAP, "Standardwerte von Spalten, wenn diese in der Datei leer sind")
            .withOptional("datefields", ArgsProcessor.ArgType.MAP, "Liste von Spalten, die ein Datum enthalten und deren Formatierung")
            .build(System.out)
            ;

        if( proc.hasHelpBeenShown() ) {
            System.exit(0);
        } else {
            startTool(proc);
        }

    }

    private static void startTool(final ArgsProcessor proc) {

        // ---- get arguments

        String source = proc.getString("source");
        String delimiter = proc.getString("delimiter");
        String targetTableName = proc.getString("targetTableName");
        String cfg = proc.getString("cfg");
        String errorFile = proc.getString("errorFile");
        Map<String,String> defaultValues = proc.getMap("defaultValues");
        Map<String,String> datefields = proc.getMap("datefields");

        System.out.println("=====  FILE-TO-JDBC  =====");

        System.out.println("source          : " + source);
        System.out.println("delimiter       : " + delimiter);
        System.out.println("targetTableName : " + targetTableName);
        System.out.println("cfg             : " + cfg);
        System.out.println("errorFile       : " + errorFile);
        System.out.println("defaultValues   : " + defaultValues);
        System.out.println("datefields      : " + datefields);

        FileToJdbc fileToJdbc = new FileToJdbc(errorFile);

        // A missing source throws IllegalArgumentException here, before any file is read.
        File[] files = fileToJdbc.getFilesFromDirectory(source);

        // A RuntimeException from a line with too many fields or a rejected name is not caught
        // inside and ends the whole run, including the files still waiting.
        Arrays.stream(files).forEach((currentFile) -> {
            fileToJdbc.readFileAndRunSql(currentFile, delimiter, targetTableName, cfg, defaultValues, datefields);
        });

        System.out.println( "=====  Finish. Bye!  =====" );
    }

    // =========================================================================

    public File[] getFilesFromDirectory(String directoryName) {
        File dir = new File(directoryName);
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Subdirectories are skipped, not searched.
                return !pathname.getName().equals(".")
                        && !pathname.getName().equals("..")
                        && pathname.isFile();
            }
        };

        // a single source file is read alone
        File[] files = dir.isFile() ? new File[] { dir } : dir.listFiles(fileFilter);
        // Null when the path is neither a file nor a readable directory.
        if (null == files) {
            throw new IllegalArgumentException("Quelle nicht gefunden: " + directoryName);
        }
        return files;
    }

    public void readFileAndRunSql(File source, String delimiter, String targetTableName, String cfg, Map<String, String> defaultValues, Map<String, String> datefields) {
        // FileReader decodes with the platform's default charset.
        try ( BufferedReader csvReader = new BufferedReader(new FileReader(source)); ) {
            String row;
            String[] headerline = null;
            while ((row = csvReader.readLine()) != null) {
                // Pattern.quote makes the delimiter literal, so a pipe splits on pipes rather than
                // acting as regex alternation; split also drops trailing empty fields, so a;b;;
                // gives two fields, which replaceNullColumnsWithDefaultValues pads again.
                String[] currentLine = row.split(Pattern.quote(delimiter));
                // headerline is local, so every file supplies its own column names in its first
                // line.
                if (headerline == null) {
                    headerline = currentLine;
                } else {//work on other lines
                    checkLineSize(headerline, currentLine);
                    String[] betterValues = replaceNullColumnsWithDefaultValues(headerline, currentLine, defaultValues);
                    String sql = this.createSQL(targetTableName, headerline, betterValues, datefields);
                    this.runSQL(cfg, sql);
                }
            }
        } catch (FileNotFoundException e) {
            System.err.println("Datei konnte nicht gefunden werden: " + source.getName());
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Es gab Fehler beim Auslesen der Datei: " + source.getName());
            e.printStackTrace();
        }
    }

    /**
     * Each statement gets its own RunThisSql; a failure is logged to the error file and does not
     * stop the caller.
     */
    public void runSQL(String cfgPath, String sql) {
        RunThisSql runThisSql = new RunThisSql(cfgPath, sql);
        DatabaseCommand.ReturnValue answer = runThisSql.getReturnValue();
        if( ! answer.isSuccess() ) {
            writeToErrorFile(answer, sql);
        }
    }

    private void writeToErrorFile(DatabaseCommand.ReturnValue returnValue, String notWorkingSql) {
        String content = "Es gab einen Fehler! SQL: " + notWorkingSql + " Fehlermeldung: " + returnValue.getMessage();
        System.out.println("Fehler wird in Errordatei geschrieben: " + content);
        try {
            // CREATE with APPEND creates the file if absent and otherwise adds to its end, one
            // line per failed statement.
            Files.write(Paths.get(errorFilePath), Arrays.asList(content), StandardCharsets.UTF_8, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (IOException e) {
            System.out.println("Es kann nicht in die Error-Datei geschrieben werden!");
            e.printStackTrace();
        }
    }

    /**
     * Fewer fields than headers are allowed; the missing ones are filled later.
     */
    private void checkLineSize(String[] headerline, String[] currentLine) {
        if (headerline.length < currentLine.length) {
            throw new RuntimeException("Diese Zeile hat zu viele Spalten: " + String.join(" ", currentLine));
        }
    }

    /** Table and column names go into the SQL as they are, so only plain names are taken. */
    private String checkName(String name) {
        if (!name.matches(NAME)) {
            throw new IllegalArgumentException("kein gültiger Name: " + name);
        }
        return name;
    }

    /**
     * Doubling single quotes keeps a value such as O'Brien inside its literal as 'O''Brien'.
     */
    private String escape(String input) {
        return input.replaceAll("'", "''");
    }

    private String createSQL(String tableName, String[] headerline, String[] currentLine, Map<String, String> datefields) {
        for (String name : headerline) {
            checkName(name);
        }
        String sql = "INSERT INTO " + checkName(tableName) + "(";
        sql += Stream.of(headerline).collect(Collectors.joining(", "));
        sql += ") values (";
        for (int i = 0; i < currentLine.length; i++) {
            String s = currentLine[i];
            sql += (0 < i ? ", " : "") + (s != null && !(s.isEmpty()) ? toSqlValue(s, datefields.get(headerline[i])) : null);
        }
        sql += ")";
        System.out.println(sql);
        return sql;
    }

    /**
     * A value of a date column that fits its SimpleDateFormat pattern becomes a JDBC date escape,
     * which every driver reads whatever the database's language; any other value goes in as text.
     */
    private String toSqlValue(String value, String datePattern) {
        // Parsing is not lenient, so a day 32 is rejected instead of rolling into the next month;
        // a value that fails is logged and stored as quoted text.
        if (null != datePattern) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(datePattern);
                in.setLenient(false);
                return "{d '" + new SimpleDateFormat("yyyy-MM-dd").format(in.parse(value)) + "'}";
            } catch (ParseException ex) {
                System.out.println("kein Datum nach \"" + datePattern + "\": " + value);
            }
        }
        return "'" + escape(value) + "'";
    }

    private String[] replaceNullColumnsWithDefaultValues(String headerline[], String[] currentLine, Map<String, String> defaultValues) {
        // Always as long as the header, so createSQL can take column names by the same index.
        String[] betterValues = new String[headerline.length];

        for (int i = 0; i < headerline.length; i++) {
            String currentVal = null;
            if (i < currentLine.length) {
                // Trimmed, so a field of only spaces counts as empty.
                currentVal = currentLine[i].trim();
            }
            if (currentVal == null || currentVal.isEmpty()) {//null Column
                String currentHeader = headerline[i];
                // defaultValues is null when the option was not given; a default is later quoted
                // and date-checked like any read value.
                if (defaultValues != null && defaultValues.containsKey(currentHeader)) {
                    betterValues[i] = defaultValues.get(currentHeader);
                } else {
                    betterValues[i] = null;
                }
            } else {
                betterValues[i] = currentVal;
            }
        }
        return betterValues;

    }

}
