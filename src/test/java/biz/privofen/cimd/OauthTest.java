/*
 * Checks the OAuth path of OauthToken and EwsDownload against the EwsFixture server, with each
 * tool started through run. run reuses the current java binary and classpath, points
 * ci.ciwfl_props at the fixture configuration, and returns the child's combined stdout and stderr.
 * The test first fetches a token from the fixture's token address, then checks the error for an
 * incomplete environment, then downloads a mail and its PDF with -oauth2=true.
 */
package biz.privofen.cimd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tools read the OAuth settings from the environment, so they run here in a JVM of their own.
 */
class OauthTest {

	@TempDir
	Path out;

	private static String run(Map<String, String> env, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dci.ciwfl_props=" + EwsFixture.CONFIG_DIR, "-cp", System.getProperty("java.class.path")));
		cmd.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
		// Inherited CIMAIL_OAUTH variables are dropped first, so only the given map counts; the
		// missing-APPID check depends on this.
		builder.environment().keySet().removeIf(k -> k.startsWith("CIMAIL_OAUTH"));
		builder.environment().putAll(env);
		Process process = builder.start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		System.out.print(text);
		return text;
	}

	@Test
	void tokenFromTheTokenAddressSignsEwsDownload() throws Exception {
		Map<String, String> env = Map.of("CIMAIL_OAUTH_TENANT", "firma", "CIMAIL_OAUTH_APPID", "app-1", "CIMAIL_OAUTH_SECRET", "geheim",
				"CIMAIL_OAUTH_ADDRESS", "http://127.0.0.1:" + EwsFixture.SERVER.port() + "/{{tenant}}/oauth2/v2.0/token");
		String token = run(env, "biz.privofen.cimd.OauthToken");
		// The 36-character run of hex digits and dashes is the UUID-format token; the secret is
		// printed masked.
		assertTrue(token.matches("(?s).*\\[tenant\\] firma\\R\\[appid\\] app-1\\R\\[secret\\] \\*\\*\\*\\R[0-9a-f-]{36}\\R"), token);

		String missing = run(Map.of("CIMAIL_OAUTH_TENANT", "firma"), "biz.privofen.cimd.OauthToken");
		assertTrue(missing.contains("ENV is missing: CIMAIL_OAUTH_APPID"), missing);

		Path inbox = EwsFixture.folder("oauth@example.org", "Inbox");
		EwsFixture.write(inbox.resolve("1.eml"), EwsFixture.mail("Mit Token", null, "a.pdf", EwsFixture.pdf()));
		run(env, "biz.privofen.cimd.EwsDownload", "-oauth2=true", "-box=oauth@example.org", "-path=" + out, "-message=true", "-attachment=.*\\.pdf");
		try (Stream<Path> list = Files.list(out)) {
			assertEquals(List.of("ews_download_1.eml", "ews_download_1A1_a.pdf"), list.map(p -> p.getFileName().toString()).sorted().toList());
		}
	}
}
