/*
 * Runs the command-line entry points of CimdInfo and DatabaseConfig and the ArgsProcessor builder,
 * and checks their console output, the files they write and the values they parse. DatabaseConfig
 * finds its file through the system property privofen.dbconfig, which tests set and clearProperty
 * removes after each test, so no path carries over to a later test. H2 config files come from
 * TestSupport.h2Config under the JUnit temp directory.
 */
package biz.privofen.cimd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildAndConfigTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearProperty() {
		System.clearProperty("privofen.dbconfig");
	}

	@Test
	void cimdInfoPrintsVersion() throws Exception {
		String out = TestSupport.out(() -> CimdInfo.main(new String[0]));
		// The version must be three dot-separated numbers with at most one trailing line break,
		// e.g. "cimd 1.4.0".
		assertTrue(out.matches("cimd \\d+\\.\\d+\\.\\d+\\R?"), out);
	}

	@Test
	void databaseConfigPrintsValuesOfNamedFile() throws Exception {
		Path cfg = TestSupport.h2Config(dir, "printed");
		System.setProperty("privofen.dbconfig", cfg.toString());
		String out = TestSupport.out(() -> DatabaseConfig.main(new String[0]));
		// The PATH line echoes the file named by the property.
		assertTrue(out.contains("  PATH = " + cfg), out);
		assertTrue(out.contains("DRIVER = org.h2.Driver"), out);
		assertTrue(out.contains("   URL = jdbc:h2:mem:printed"), out);
	}

	@Test
	void databaseConfigCreateKeepsExistingFileAsBackup() throws Exception {
		// The sub folder does not exist yet, so create has to make the parent directories.
		Path cfg = dir.resolve("sub/db.properties");
		System.setProperty("privofen.dbconfig", cfg.toString());
		DatabaseConfig.main(new String[] { "create" });
		assertTrue(Files.readString(cfg).contains("DRIVER="));
		Files.writeString(cfg, "USER=mine\n");
		// A second create must move the edited file to db.properties_0 and write a fresh template
		// in its place.
		DatabaseConfig.main(new String[] { "create" });
		assertEquals("USER=mine\n", Files.readString(dir.resolve("sub/db.properties_0")));
		assertTrue(Files.readString(cfg).contains("URL="));
	}

	@Test
	void databaseConfigCheckConnectsOrPrintsError() throws Exception {
		System.setProperty("privofen.dbconfig", TestSupport.h2Config(dir, "checked").toString());
		String ok = TestSupport.out(() -> DatabaseConfig.main(new String[] { "check" }));
		assertTrue(ok.contains("verbunden: H2 "), ok);

		Path wrong = dir.resolve("wrong.properties");
		// Colons are escaped in properties syntax, so URL reads jdbc:h2:nowhere:x; the test
		// expects check to print the error instead of throwing.
		Files.writeString(wrong, "DRIVER=org.h2.Driver\nURL=jdbc\\:h2\\:nowhere\\:x\n");
		System.setProperty("privofen.dbconfig", wrong.toString());
		String failed = TestSupport.out(() -> DatabaseConfig.main(new String[] { "check" }));
		assertTrue(failed.contains("Fehler: "), failed);
	}

	@Test
	void argsProcessorRules() {
		// Swallows any usage or help output.
		PrintStream quiet = new PrintStream(new ByteArrayOutputStream());
		// -N must match the lower-case name n, 1,5 is read as 1.5, -map may repeat, only the first
		// = splits name from value so -s gives x=y, and -e= gives an empty string.
		String[] args = { "-N=1,5", "-flag=TRUE", "-map=a:1", "-map=b:2", "-s=x=y", "-e=" };
		ArgsProcessor proc = ArgsProcessor.createFor("usage", args)
				.withRequired("n", ArgsProcessor.ArgType.NUM, "number")
				.withOptional("flag", ArgsProcessor.ArgType.ONOFF, "flag")
				.withOptional("map", ArgsProcessor.ArgType.MAP, "map")
				.withOptional("s", ArgsProcessor.ArgType.ABC, "text")
				.withOptional("none", ArgsProcessor.ArgType.ONOFF, "absent")
				.withOptional("fla", ArgsProcessor.ArgType.ON, "switch named like the start of flag")
				.withOptional("e", ArgsProcessor.ArgType.ABC, "empty")
				.build(quiet);
		assertEquals(new BigDecimal("1.5"), proc.getNumber("n"));
		assertTrue(proc.getBoolean("flag"));
		assertFalse(proc.getBoolean("none"));
		assertEquals(Map.of("a", "1", "b", "2"), proc.getMap("map"));
		assertEquals("x=y", proc.getString("s"));
		// fla is a switch whose name is the start of flag; -flag=TRUE must not turn it on, so
		// names are matched whole.
		assertFalse(proc.getBoolean("fla"));
		assertEquals("", proc.getString("e"));

		IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
				() -> ArgsProcessor.createFor("usage", new String[0]).withRequired("sql", ArgsProcessor.ArgType.ABC, "sql").build(quiet));
		assertTrue(missing.getMessage().contains("missing required parameter \"sql\""));
		// A value that is not a number is rejected for a NUM option already at build.
		assertThrows(IllegalArgumentException.class,
				() -> ArgsProcessor.createFor("usage", new String[] { "-n=abc" }).withRequired("n", ArgsProcessor.ArgType.NUM, "n").build(quiet));

		ByteArrayOutputStream help = new ByteArrayOutputStream();
		// -HELP in capitals asks for help: the usage text and each declared option go to the given
		// stream, and hasHelpBeenShown reports it.
		ArgsProcessor shown = ArgsProcessor.createFor("the usage", new String[] { "-HELP" })
				.withRequired("sql", ArgsProcessor.ArgType.ABC, "die Abfrage").build(new PrintStream(help));
		assertTrue(shown.hasHelpBeenShown());
		assertTrue(help.toString().contains("the usage"));
		assertTrue(help.toString().contains("-sql"));
	}
}
