/*
 * Command-line tool that runs an SQL query and writes the CLOBs it returns into text files. It
 * parses the required cfg, sql and target options, exits with status 0 after help, and otherwise
 * hands an anonymous Query to DatabaseCommand.execute over a DatabaseConfig loaded from cfg. In
 * useResult, column 1 gives the file name under target and column 2 the CLOB.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ClobToFile {

	public static void main(String[] args) throws Exception {
		ArgsProcessor proc = ArgsProcessor
				.createFor(
						"ClobToFile [options] -cfg=<path to properties> -sql=<sql-code> -target=<target path>", args)
				.withRequired("cfg", ArgsProcessor.ArgType.ABC, "die Datenbankkonfiguration")
				.withRequired("sql", ArgsProcessor.ArgType.ABC, "die SQL-Abfrage")
				.withRequired("target", ArgsProcessor.ArgType.ABC, "das Ausgabeverzeichnis").build(System.out);
		if (proc.hasHelpBeenShown()) {
			System.exit(0);
		} else {
			startTool(proc);
		}
	}

	private static void startTool(ArgsProcessor proc) {
		System.out.println("=====  CLOB-TO-FILE  =====");
		String cfgPath = proc.getString("cfg");
		String sql = proc.getString("sql");
		String target = proc.getString("target");
		new ClobToFile(cfgPath, sql, target);
		System.out.println("=====  Finish. Bye!  =====");
	}

	public ClobToFile(String cfgPath, String sql, String target) {
		DatabaseConfig db = new DatabaseConfig(cfgPath);
		System.out.println("db.driver: " + db.driver);
		System.out.println("db.url...: " + db.url);
		System.out.println("target...: " + target);
		DatabaseCommand cmd = new DatabaseCommand(db);
		cmd.execute(new DatabaseCommand.Query() {
			@Override
			public String getSql() {
				return sql;
			}

			@Override
			public void useResult(ResultSet rs) throws SQLException {
				String fname = rs.getString(1);
				// The target directory must already exist; otherwise FileWriter fails and the
				// IOException is rethrown unchecked.
				File f = new File(target, fname);
				Clob clob = rs.getClob(2);

				// Write the file. An IOException ends the export with an error.
				try (Reader r = clob.getCharacterStream(); FileWriter writer = new FileWriter(f)) {
					int i;
					while ((i = r.read()) != -1)
						writer.write(i);
					writer.close();
					System.out.println("schreibe: " + f.getAbsolutePath());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}

			}

		});
	}
}
