/*
 * Command-line tool that runs one SQL statement, given with -sql, against a database set up from
 * an optional config path. main parses the arguments and exits when help was shown; otherwise
 * startTool reads both values and constructs RunThisSql, whose constructor does all the work. It
 * builds the DatabaseConfig, prints driver and url, and executes the statement through
 * DatabaseCommand with an anonymous Modify callback.
 */
package biz.privofen.cimd;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

public class RunThisSql {

    public static void main(String[] args) throws Exception {
        // zwei args
        ArgsProcessor proc = ArgsProcessor
                .createFor("RunThisSql [options] -sql=<sql-code>"//banner
                        , args)//source-array
                .withRequired("sql", ArgsProcessor.ArgType.ABC, "die auszuführende SQL-Abfrage")
                .withOptional("cfg", ArgsProcessor.ArgType.ABC, "der Pfad zur Config-Datei")

                .build(System.out);

        if (proc.hasHelpBeenShown()) {
            // werte nix aus, denn die hilfe wurde gezeigt
            System.exit(0);
        } else {
            startTool(proc);
        }

    }// main

    private static void startTool(final ArgsProcessor proc)
            throws ClassNotFoundException, SQLException {
        String sql = proc.getString("sql");
        String cfgPath = proc.getString("cfg");
        System.out.println("=====  RUN-THIS-SQL  =====");
        new RunThisSql(cfgPath, sql);
        System.out.println("=====  Finish. Bye!  =====");
    }// startTool

///////////////////////////////////////////////////////////////////////////

    DatabaseCommand.ReturnValue returnValue = null;
    /**
     * Starts at -1; the callback stores the code it receives.
     */
    private final AtomicLong result = new AtomicLong(-1L);

    public RunThisSql(String cfgPath, final String sql)  {

        // erzeuge fertige datenbankkonfig
        final DatabaseConfig db = new DatabaseConfig(cfgPath);
        System.out.println("db.driver: " + db.driver);
        System.out.println("db.url...: " + db.url);

        // führe die sql aus
        DatabaseCommand cmd = new DatabaseCommand(db);
        returnValue = cmd.execute(new DatabaseCommand.Modify() {

            @Override
            public String getSql() {
                return sql;
            }// sql

            @Override
            public void useResult(final int code) {// result
                // Codes from 0 upward are printed as the processed count; negative codes are
                // printed as an error.
                if (-1 < code) {
                    System.out.println("bearbeitet: " + code);
                } else {
                    System.out.println("Fehler " + code);
                }

                // ergebnis merken
                RunThisSql.this.result.set(code);
            }

        });
    }// ctor

    public DatabaseCommand.ReturnValue getReturnValue() {
        return returnValue;
    }

}//(RunThisSql)
