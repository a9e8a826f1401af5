/*
 * Runs EwsDownload and EwsCleaner against the Exchange server started by EwsFixture, whose
 * mailboxes are folders of .eml files under EwsFixture.ROOT. Each test lays out its mailbox
 * folders and messages, calls the tool's main, then checks the files written to the temp directory
 * and which .eml files were left in place, moved or deleted. The server and its root are static
 * and shared by the whole run, so what one test leaves in a mailbox folder stays there for later
 * tests.
 */
package biz.privofen.cimd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EwsMailToolsTest {

	@TempDir
	Path out;

	/**
	 * Sorted names, folders included, so listings compare regardless of order.
	 */
	private static List<String> names(Path dir) throws Exception {
		try (Stream<Path> list = Files.list(dir)) {
			return list.map(p -> p.getFileName().toString()).sorted().toList();
		}
	}

	@Test
	void ewsDownloadWritesMessagesAttachmentsAndMoves() throws Exception {
		Path inbox = EwsFixture.folder("download@example.org", "Inbox");
		Path done = EwsFixture.folder("download@example.org", "Inbox", "erledigt");
		Path manual = EwsFixture.folder("download@example.org", "Inbox", "manual");
		byte[] pdf = EwsFixture.pdf();
		// Mail 1 has a PDF whose name holds spaces and a dot, a text file that -attachment=.*\.pdf
		// must skip, and an inline attached mail; mail 2 has no attachment.
		EwsFixture.write(inbox.resolve("1.eml"), EwsFixture.mail("Rechnung", null, "Rechnung Nr. 1.pdf", pdf, "info.txt", "i".getBytes(),
				inlineItem()));
		EwsFixture.write(inbox.resolve("2.eml"), EwsFixture.mail("Ohne", null));

		EwsDownload.main(new String[] { "-user=u", "-pass=p", "-box=download@example.org", "-path=" + out, "-message=true",
				"-attachment=.*\\.pdf", "-messageForAttachment", "-moveto=erledigt", "-metadata" });

		// Each mail is saved as .eml plus a .txt; the PDF becomes ..._1A1_ with spaces and dots
		// dropped from its base name, and -messageForAttachment saves the mail again under that
		// attachment's name. Mail 2, without a match, is still saved.
		assertEquals(List.of("ews_download_1.eml", "ews_download_1.txt", "ews_download_1A1_RechnungNr1.pdf",
				"ews_download_1A1_RechnungNr1_pdf.eml", "ews_download_1A1_RechnungNr1_pdf.txt", "ews_download_2.eml",
				"ews_download_2.txt"), names(out));
		assertArrayEquals(pdf, Files.readAllBytes(out.resolve("ews_download_1A1_RechnungNr1.pdf")));
		assertTrue(Files.readString(out.resolve("ews_download_1.eml")).contains("Subject: Rechnung"));
		assertTrue(Files.readString(out.resolve("ews_download_1A1_RechnungNr1_pdf.txt")).contains("attachmentName=Rechnung Nr. 1.pdf"));
		// The mail with a matching PDF goes to erledigt, mail 2 goes to manual, so the inbox keeps
		// only the two folders.
		assertEquals(List.of("1.eml"), names(done));
		assertEquals(List.of("2.eml"), names(manual));
		assertEquals(List.of("erledigt", "manual"), names(inbox));
	}

	private static MimeBodyPart inlineItem() throws Exception {
		MimeBodyPart item = EwsFixture.attached(EwsFixture.mail("Innen", null));
		item.setDisposition(Part.INLINE);
		return item;
	}

	@Test
	void ewsCleanerDeletesOnlyConfirmedMessages() throws Exception {
		Path waiting = EwsFixture.folder("clean@example.org", "Inbox", "wartend");
		// a: one confirmed PDF plus a text file; b: R-17 and R-18, but DMS has no row 18; c: no
		// attachment; d: a confirmed PDF plus an inline mail item.
		EwsFixture.write(waiting.resolve("a.eml"), EwsFixture.mail("A", null, "R-17.pdf", "a".getBytes(), "x.txt", "x".getBytes()));
		EwsFixture.write(waiting.resolve("b.eml"), EwsFixture.mail("B", null, "R-17.pdf", "a".getBytes(), "R-18.pdf", "b".getBytes()));
		EwsFixture.write(waiting.resolve("c.eml"), EwsFixture.mail("C", null));
		EwsFixture.write(waiting.resolve("d.eml"), EwsFixture.mail("D", null, "R-17.pdf", "a".getBytes(), inlineItem()));
		Path cfg = TestSupport.h2Config(out, "cleaner");
		// The DMS row confirms only number 17 and only for the date the query's ##DATE_RECEIVED##
		// is expected to yield.
		TestSupport.sql("cleaner", "CREATE TABLE DMS(NR INT, EINGANG DATE)", "INSERT INTO DMS VALUES (17, DATE '2023-11-14')");

		// (x)? is an optional second group; ##FILENAME_1## takes group 1, e.g. 18 from R-18.pdf.
		String log = TestSupport.out(() -> EwsCleaner.main(new String[] { "-user=u", "-pass=p", "-box=clean@example.org", "-attachment=R-(\\d+)(x)?\\.pdf",
				"-cfg=" + cfg, "-sql=SELECT COUNT(*) FROM DMS WHERE NR = ##FILENAME_1## AND EINGANG = '##DATE_RECEIVED##' AND ##MESSAGE_COUNT## > 0" }));

		// a and d are deleted; b stays because R-18 is unconfirmed, c because it has nothing
		// matching.
		assertEquals(List.of("b.eml", "c.eml"), names(waiting));
		// The logged SQL for b shows every placeholder filled: 18 from the name, the receive date
		// and 2 for ##MESSAGE_COUNT##.
		assertTrue(log.contains("(SQL) SELECT COUNT(*) FROM DMS WHERE NR = 18 AND EINGANG = '2023-11-14' AND 2 > 0"), log);
		assertFalse(log.contains("lösche: R-18.pdf"));

		Path inbox = EwsFixture.folder("clean@example.org", "Inbox");
		EwsFixture.write(inbox.resolve("e.eml"), EwsFixture.mail("E", null, "R-17.pdf", "a".getBytes()));
		// A -folder that does not exist must abort with IllegalStateException and leave the inbox
		// mail untouched.
		assertThrows(IllegalStateException.class, () -> EwsCleaner.main(new String[] { "-user=u", "-pass=p", "-box=clean@example.org",
				"-folder=fehlt", "-attachment=R-(\\d+)\\.pdf", "-cfg=" + cfg, "-sql=SELECT COUNT(*) FROM DMS WHERE NR = ##FILENAME_1##" }));
		assertTrue(Files.exists(inbox.resolve("e.eml")));
	}

	@Test
	void ewsDownloadWithoutBoxHandlesTheWholeOwnInbox() throws Exception {
		Path inbox = EwsFixture.folder("default@example.org", "Inbox");
		Path manual = EwsFixture.folder("default@example.org", "Inbox", "manual");
		MimeMessage mail = EwsFixture.mail("Ohne", null);
		// 55 copies of one mail; the counts below check that each one is handled, not just part of
		// them.
		for (int i = 0; i < 55; i++) {
			EwsFixture.write(inbox.resolve(i + ".eml"), mail);
		}

		EwsDownload.main(new String[] { "-user=u", "-pass=p", "-path=" + out, "-message=true" });

		assertEquals(55, names(out).size());
		assertEquals(55, names(manual).size());
		assertEquals(List.of("manual"), names(inbox));
	}

	@Test
	void ewsCleanerWithoutBoxHandlesTheWholeOwnFolder() throws Exception {
		Path stack = EwsFixture.folder("default@example.org", "Inbox", "stapel");
		MimeMessage mail = EwsFixture.mail("R", null, "R-17.pdf", "a".getBytes());
		for (int i = 0; i < 55; i++) {
			EwsFixture.write(stack.resolve(i + ".eml"), mail);
		}
		Path cfg = TestSupport.h2Config(out, "stapel");
		TestSupport.sql("stapel", "CREATE TABLE DMS(NR INT)", "INSERT INTO DMS VALUES (17)");

		EwsCleaner.main(new String[] { "-user=u", "-pass=p", "-folder=stapel", "-attachment=R-(\\d+)\\.pdf", "-cfg=" + cfg,
				"-sql=SELECT COUNT(*) FROM DMS WHERE NR = ##FILENAME_1##" });

		// All 55 mails carry the confirmed R-17.pdf, so every one must be deleted.
		assertEquals(List.of(), names(stack));
	}

	@Test
	void ewsToolsRefuseARunWithoutUserOrOauth2() throws Exception {
		// Folders a run would write to or move into exist, so any partial work before the check
		// would show up below.
		Path inbox = EwsFixture.folder("nouser@example.org", "Inbox");
		EwsFixture.folder("nouser@example.org", "Inbox", "manual");
		EwsFixture.folder("nouser@example.org", "Inbox", "wartend");
		EwsFixture.write(inbox.resolve("1.eml"), EwsFixture.mail("Ohne", null));

		Exception download = assertThrows(IllegalStateException.class,
				() -> EwsDownload.main(new String[] { "-pass=p", "-box=nouser@example.org", "-path=" + out, "-message=true" }));
		Exception cleaner = assertThrows(IllegalStateException.class, () -> EwsCleaner.main(new String[] { "-pass=p",
				"-box=nouser@example.org", "-attachment=.*", "-cfg=" + out.resolve("db.properties"), "-sql=SELECT 1" }));

		// Both tools refuse with the same message before writing any file or moving any mail.
		assertEquals("one option must be set: username or oauth2", download.getMessage());
		assertEquals(download.getMessage(), cleaner.getMessage());
		assertEquals(List.of(), names(out));
		assertEquals(List.of("1.eml", "manual", "wartend"), names(inbox));
	}
}
