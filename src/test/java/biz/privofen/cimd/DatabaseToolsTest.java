/*
 * Exercises RunThisSql, ClobToFile, BlobToFile, FileToJdbc and JdbcToJpl against named in-memory
 * H2 databases. Each test writes a config with TestSupport.h2Config, creates tables through
 * TestSupport.sql, runs the tool's main with -cfg pointing at that file, and then reads the
 * database or the written files back. rows connects by the same database name via
 * TestSupport.h2Url.
 */
package biz.privofen.cimd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseToolsTest {

	@TempDir
	Path dir;

	/**
	 * Each row becomes its column values joined by "|", with SQL NULL appended as "null", e.g.
	 * "4|Eva|null|Bonn".
	 */
	private List<String> rows(String db, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (var conn = DriverManager.getConnection(TestSupport.h2Url(db), "sa", "");
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// JDBC columns count from 1, so the separator is put before every column but the
				// first.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	void runThisSqlInserts() throws Exception {
		Path cfg = TestSupport.h2Config(dir, "runsql");
		TestSupport.sql("runsql", "CREATE TABLE T(ID INT)");
		// One INSERT with two rows; the tool must report the update count as "bearbeitet: 2".
		String out = TestSupport.out(() -> RunThisSql.main(new String[] { "-sql=INSERT INTO T VALUES (1), (2)", "-cfg=" + cfg }));
		assertTrue(out.contains("bearbeitet: 2"), out);
		assertEquals(List.of("1", "2"), rows("runsql", "SELECT ID FROM T ORDER BY ID"));
	}

	@Test
	void clobAndBlobToFile() throws Exception {
		Path cfg = TestSupport.h2Config(dir, "lobs");
		TestSupport.sql("lobs", "CREATE TABLE L(NAME VARCHAR(20), C CLOB, B BLOB)",
				"INSERT INTO L VALUES ('a.txt', 'Grüße\nzwei', X'00FF10'), ('b.txt', 'b', X'41')");
		// The first column names the file under -target and the second gives its content.
		ClobToFile.main(new String[] { "-cfg=" + cfg, "-sql=SELECT NAME, C FROM L", "-target=" + dir });
		// The CLOB text is expected in the platform default charset, so the umlauts are read back
		// with that charset.
		assertEquals("Grüße\nzwei", Files.readString(dir.resolve("a.txt"), java.nio.charset.Charset.defaultCharset()));
		assertEquals("b", Files.readString(dir.resolve("b.txt")));
		// BlobToFile writes to the same names, so a.txt is overwritten with the three raw BLOB
		// bytes.
		BlobToFile.main(new String[] { "-cfg=" + cfg, "-sql=SELECT NAME, B FROM L", "-target=" + dir });
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 0x10 }, Files.readAllBytes(dir.resolve("a.txt")));
	}

	@Test
	void fileToJdbcWithDefaultsDatesAndErrorFile() throws Exception {
		Path cfg = TestSupport.h2Config(dir, "csv");
		TestSupport.sql("csv", "CREATE TABLE P(ID INT, NAME VARCHAR(20), BORN DATE, CITY VARCHAR(20) NOT NULL)");
		Path source = Files.createDirectories(dir.resolve("in"));
		// Row 1 has an empty CITY that must take the default Berlin and a dd.MM.yyyy date
		// converted to 2001-03-05; row 2 passes its ISO date as is and keeps its apostrophe; row
		// 3's 31.02.2001 is no real date, so its insert fails.
		Files.writeString(source.resolve("a.csv"), "ID|NAME|BORN|CITY\n1|Anna|05.03.2001|\n2|O'Neil|1999-01-01|Köln\n3|Bob|31.02.2001|Ulm\n");
		// A second file in the source folder is read too; its empty BORN is stored as NULL and its
		// header line is not inserted.
		Files.writeString(source.resolve("b.csv"), "ID|NAME|BORN|CITY\n4|Eva||Bonn\n");
		Path errors = dir.resolve("errors.txt");
		FileToJdbc.main(new String[] { "-source=" + source, "-delimiter=|", "-targetTableName=P", "-cfg=" + cfg,
				"-errorFile=" + errors, "-defaultValues=CITY:Berlin", "-datefields=BORN:dd.MM.yyyy" });
		assertEquals(List.of("1|Anna|2001-03-05|Berlin", "2|O'Neil|1999-01-01|Köln", "4|Eva|null|Bonn"),
				rows("csv", "SELECT * FROM P ORDER BY ID"));
		String failed = Files.readString(errors);
		// The failed statement is logged with the values as they stood in the file, before any
		// date conversion.
		assertTrue(failed.startsWith("Es gab einen Fehler! SQL: INSERT INTO P(ID, NAME, BORN, CITY) values ('3', 'Bob', '31.02.2001', 'Ulm')"), failed);
		// Splitting on the marker gives one more piece than it occurs, so this asserts exactly one
		// failure.
		assertEquals(1, failed.split("Es gab einen Fehler").length - 1);
	}

	@Test
	void jdbcToJplCopiesFilesWithJpl() throws Exception {
		Path cfg = TestSupport.h2Config(dir, "jpl");
		// The quotes in the title must be escaped in the JPL; missing.pdf has no file under the
		// source folder.
		TestSupport.sql("jpl", "CREATE TABLE D(DATEI VARCHAR(20), TITLE VARCHAR(20), NR INT)",
				"INSERT INTO D VALUES ('Doc.pdf', 'Ein \"Titel\"', 7), ('missing.pdf', 'x', 8)");
		// The file sits two levels below -source and its name differs in case from Doc.pdf, so the
		// lookup must search sub folders and ignore case.
		Path source = Files.createDirectories(dir.resolve("src/a/b"));
		Files.writeString(source.resolve("doc.PDF"), "pdf");
		Path target = Files.createDirectories(dir.resolve("out"));
		JdbcToJpl.main(new String[] { "-sql=SELECT * FROM D", "-file=datei", "-source=" + dir.resolve("src"), "-target=" + target,
				"-cfg=" + cfg, "-name=TITLE:dok_dat_feld[1]" });
		assertEquals("pdf", Files.readString(target.resolve("doc.PDF")));
		String jpl = Files.readString(target.resolve("doc.jpl"));
		// TITLE is written under its -name mapping, NR keeps its column name, the -file column
		// DATEI is not written, and each line ends with the platform line separator.
		assertEquals("dok_dat_feld[1] = \"Ein \\\"Titel\\\"\"" + System.lineSeparator() + "NR = \"7\"" + System.lineSeparator(), jpl);
		// Without -separator no numbered sub folder is made.
		assertFalse(Files.exists(target.resolve("1")));

		// -file in capitals works as well; with -separator the output goes to a sub folder named
		// by that prefix plus 1.
		JdbcToJpl.main(new String[] { "-sql=SELECT * FROM D", "-file=DATEI", "-source=" + dir.resolve("src"), "-target=" + target,
				"-cfg=" + cfg, "-separator=teil" });
		assertTrue(Files.exists(target.resolve("teil1/doc.jpl")));
	}
}
