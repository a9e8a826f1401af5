/*
 * Checks EwsTaskExport and EwsUser against the Exchange server EwsFixture starts. The task test
 * builds a Tasks tree with nested sub folders and mails carrying attachments and an attached mail,
 * runs the export, then checks the numbered file names, the split into numbered output folders and
 * the properties written per item. The out-of-office test writes an oof.properties per mailbox and
 * reads EwsUser's one-line answer, then removes the EWS URL from the shared CimailConfig singleton
 * to check the error text, restoring it in finally so later tests still reach the server.
 */
package biz.privofen.cimd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EwsTaskAndUserTest {

	@TempDir
	Path out;

	/**
	 * Reads a written .property file back through a UTF-8 reader.
	 */
	private static Properties props(Path file) throws Exception {
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(file)) {
			props.load(in);
		}
		return props;
	}

	@Test
	void ewsTaskExportWritesTasksOfAllFolders() throws Exception {
		Path tasks = EwsFixture.folder("tasks@example.org", "Tasks");
		Path project = EwsFixture.folder("tasks@example.org", "Tasks", "Projekt");
		Path exported = EwsFixture.folder("tasks@example.org", "Tasks", "Projekt", "Exportiert");
		byte[] pdf = EwsFixture.pdf();
		MimeMessage inner = EwsFixture.mail("Innere Mail", "<p>innen</p>", "innen.pdf", pdf);
		// The subject holds the numbers 0700-12 and 1020-5 that must show up as modellnr and
		// teilenr; attached are plan.pdf and a mail with its own PDF.
		MimeMessage task = EwsFixture.mail("Aufgabe 0700-12 Teil 1020-5", "<p>Aufgabe</p>", "plan.pdf", pdf, EwsFixture.attached(inner));
		// The comma-separated Keywords header must come out as category_1 and category_2.
		task.setHeader("Keywords", "Rot, Blau");
		EwsFixture.write(tasks.resolve("t1.eml"), task);
		EwsFixture.write(project.resolve("t2.eml"), EwsFixture.mail("Projekt", "<b>P</b>", "LIESMICH", pdf));
		EwsFixture.write(project.resolve("t3.eml"), EwsFixture.mail("Anderes", "<b>A</b>"));
		// Neither t3, which fails -filter, nor t4, in Exportiert, appears in the output.
		EwsFixture.write(exported.resolve("t4.eml"), EwsFixture.mail("Alt", "<b>alt</b>"));

		// With these settings the two exported tasks land in folders 0 and 1.
		EwsTaskExport.main(new String[] { "-url=" + EwsFixture.URL, "-user=u", "-pass=p", "-box=tasks@example.org", "-target=" + out,
				"-page=1", "-cluster=2", "-eml=true", "-filter=(Aufgabe|Projekt).*" });

		Path first = out.resolve("0");
		try (Stream<Path> list = Files.list(first)) {
			// Names start with the task number, attachments add their index, e.g. -000, and parts
			// of the attached mail nest further as -001-000; spaces and dashes in the subject
			// become underscores.
			assertEquals(List.of("0001-000_plan.pdf", "0001-000_plan.property", "0001-001-000_innen.pdf", "0001-001-000_innen.property",
					"0001-001_Innere_Mail.eml", "0001-001_Innere_Mail.html", "0001-001_Innere_Mail.property",
					"0001_Aufgabe_0700_12_Teil_1020_5.eml", "0001_Aufgabe_0700_12_Teil_1020_5.html",
					"0001_Aufgabe_0700_12_Teil_1020_5.property"), list.map(p -> p.getFileName().toString()).sorted().toList());
		}
		assertEquals("<p>Aufgabe</p>", Files.readString(first.resolve("0001_Aufgabe_0700_12_Teil_1020_5.html")));
		assertArrayEquals(pdf, Files.readAllBytes(first.resolve("0001-001-000_innen.pdf")));
		Properties props = props(first.resolve("0001_Aufgabe_0700_12_Teil_1020_5.property"));
		assertEquals("0700-12", props.getProperty("modellnr"));
		assertEquals("1020-5", props.getProperty("teilenr"));
		assertEquals("Rot", props.getProperty("category_1"));
		assertEquals("Blau", props.getProperty("category_2"));
		// A part of the attached mail shares the anchor of its task, and the task's attachment
		// inherits modellnr.
		assertEquals(props.getProperty("anchor"), props(first.resolve("0001-001-000_innen.property")).getProperty("anchor"));
		assertEquals("0700-12", props(first.resolve("0001-000_plan.property")).getProperty("modellnr"));
		try (Stream<Path> list = Files.list(out.resolve("1"))) {
			// LIESMICH has no extension, so it is written without one.
			assertEquals(List.of("0002-000_LIESMICH", "0002-000_LIESMICH.property", "0002_Projekt.eml", "0002_Projekt.html",
					"0002_Projekt.property"), list.map(p -> p.getFileName().toString()).sorted().toList());
		}
		assertArrayEquals(pdf, Files.readAllBytes(out.resolve("1/0002-000_LIESMICH")));
		assertEquals(List.of("0", "1"), Files.list(out).map(p -> p.getFileName().toString()).sorted().toList());
	}

	private static String oof(String mailbox, String settings) throws Exception {
		Files.writeString(EwsFixture.folder(mailbox).resolve("oof.properties"), settings);
		// Runs EwsUser with -show=oof for the mailbox and returns its trimmed console line.
		return TestSupport.out(() -> EwsUser.main(new String[] { "-email=" + mailbox, "-show=oof" })).trim();
	}

	@Test
	void ewsUserReadsOutOfOfficeState() throws Exception {
		// The answer is "mailbox (EWS URL): oof=" followed by the state.
		assertEquals("on@example.org (" + EwsFixture.URL + "): oof=true", oof("on@example.org", "state=Enabled"));
		assertTrue(oof("off@example.org", "state=Disabled").endsWith("oof=false"));
		// Scheduled counts as on only when the current time lies between start and end.
		assertTrue(oof("now@example.org", "state=Scheduled\nstart=2000-01-01T00:00:00Z\nend=2999-01-01T00:00:00Z").endsWith("oof=true"));
		assertTrue(oof("past@example.org", "state=Scheduled\nstart=2000-01-01T00:00:00Z\nend=2000-02-01T00:00:00Z").endsWith("oof=false"));

		CimailConfig cfg = CimailConfig.getDefault();
		String url = cfg.getString(CimailConfig.EWS_URL);
		// Removing the URL from the singleton changes it for every later test, hence the restore
		// in finally.
		cfg.removeKey(CimailConfig.EWS_URL, url);
		try {
			String missing = TestSupport.out(() -> EwsUser.main(new String[] { "-email=on@example.org" }));
			assertTrue(missing.contains("Konfiguration zum EWS fehlt :("), missing);
		} finally {
			cfg.setString(CimailConfig.EWS_URL, url);
		}
	}
}
