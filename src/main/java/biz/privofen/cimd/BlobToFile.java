/*
 * Command-line tool that runs an SQL query and writes the BLOBs it returns into files. main parses
 * the required cfg, sql and target options, exits with status 0 after help, and otherwise passes
 * them to the constructor. The constructor loads a DatabaseConfig from cfg and hands an anonymous
 * Query to DatabaseCommand.execute. In useResult, column 1 is the file name and column 2 the BLOB.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobToFile {

	public static void main(String[] args) throws Exception {
		ArgsProcessor proc = ArgsProcessor
				.createFor(
						"BlobToFile [options] -cfg=<path to properties> -sql=<sql-code> -target=<target path>", args)
				.withRequired("cfg", ArgsProcessor.ArgType.ABC, "die Datenbankkonfiguration")
				.withRequired("sql", ArgsProcessor.ArgType.ABC, "die SQL-Abfrage")
				.withRequired("target", ArgsProcessor.ArgType.ABC, "das Ausgabeverzeichnis").build(System.out);
		// build has already printed the help text; exiting here skips the query.
		if (proc.hasHelpBeenShown()) {
			System.exit(0);
		} else {
			startTool(proc);
		}
	}

	private static void startTool(ArgsProcessor proc) {
		System.out.println("=====  BLOB-TO-FILE  =====");
		String cfgPath = proc.getString("cfg");
		String sql = proc.getString("sql");
		String target = proc.getString("target");
		new BlobToFile(cfgPath, sql, target);
		System.out.println("=====  Finish. Bye!  =====");
	}

	public BlobToFile(String cfgPath, String sql, String target) {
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
				// The name is resolved against target, so a name like "a/b.bin" lands in a
				// subdirectory of target, which must already exist.
				File f = new File(target, fname);
				Blob blob = rs.getBlob(2);
				// Copies in 4096-byte chunks. An IOException ends the export with an error.
				try (InputStream in = blob.getBinaryStream(); OutputStream out = new FileOutputStream(f)) {
					byte[] buff = new byte[4096];
					int len = 0;
					while ((len = in.read(buff)) != -1) {
						out.write(buff, 0, len);
					}
					System.out.println("schreibe: " + f.getAbsolutePath());
				} catch (IOException ex) {
					// Wrapped unchecked because useResult may only declare SQLException.
					throw new UncheckedIOException(ex);
				}
			}

		});
	}

}
