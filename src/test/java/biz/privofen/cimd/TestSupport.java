package biz.privofen.cimd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers for the tests: captured console output and database properties files for H2.
 */
final class TestSupport {

	interface Call {
		void run() throws Exception;
	}

	private TestSupport() {
	}

	/** Runs the call and returns what it printed to System.out. */
	static String out(Call call) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			call.run();
		} finally {
			System.setOut(old);
		}
		String text = buffer.toString(StandardCharsets.UTF_8);
		old.print(text);
		return text;
	}

	/** Writes a database properties file for an in-memory H2 database that lives as long as the JVM. */
	static Path h2Config(Path dir, String name) throws IOException {
		Path cfg = dir.resolve(name + ".properties");
		Files.writeString(cfg, "DRIVER=org.h2.Driver\nURL=" + h2Url(name).replace(":", "\\:") + "\nUSER=sa\nPASS=\n");
		return cfg;
	}

	static String h2Url(String name) {
		return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
	}

	/** Runs SQL on the H2 database of that name. */
	static void sql(String name, String... statements) throws Exception {
		try (var conn = java.sql.DriverManager.getConnection(h2Url(name), "sa", ""); var stmt = conn.createStatement()) {
			for (String s : statements) {
				stmt.execute(s);
			}
		}
	}
}
