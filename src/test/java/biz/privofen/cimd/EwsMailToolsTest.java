package biz.privofen.cimd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EwsMailToolsTest {

	@TempDir
	Path out;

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
		EwsFixture.write(inbox.resolve("1.eml"), EwsFixture.mail("Rechnung", null, "Rechnung Nr. 1.pdf", pdf, "info.txt", "i".getBytes()));
		EwsFixture.write(inbox.resolve("2.eml"), EwsFixture.mail("Ohne", null));

		EwsDownload.main(new String[] { "-user=u", "-pass=p", "-box=download@example.org", "-path=" + out, "-message=true",
				"-attachment=.*\\.pdf", "-messageForAttachment", "-moveto=erledigt", "-metadata" });

		assertEquals(List.of("ews_download_1.eml", "ews_download_1.txt", "ews_download_1A1_RechnungNr1.pdf",
				"ews_download_1A1_RechnungNr1_pdf.eml", "ews_download_1A1_RechnungNr1_pdf.txt", "ews_download_2.eml",
				"ews_download_2.txt"), names(out));
		assertArrayEquals(pdf, Files.readAllBytes(out.resolve("ews_download_1A1_RechnungNr1.pdf")));
		assertTrue(Files.readString(out.resolve("ews_download_1.eml")).contains("Subject: Rechnung"));
		assertTrue(Files.readString(out.resolve("ews_download_1A1_RechnungNr1_pdf.txt")).contains("attachmentName=Rechnung Nr. 1.pdf"));
		assertEquals(List.of("1.eml"), names(done));
		assertEquals(List.of("2.eml"), names(manual));
		assertEquals(List.of("erledigt", "manual"), names(inbox));
	}

	@Test
	void ewsCleanerDeletesOnlyConfirmedMessages() throws Exception {
		Path waiting = EwsFixture.folder("clean@example.org", "Inbox", "wartend");
		EwsFixture.write(waiting.resolve("a.eml"), EwsFixture.mail("A", null, "R-17.pdf", "a".getBytes(), "x.txt", "x".getBytes()));
		EwsFixture.write(waiting.resolve("b.eml"), EwsFixture.mail("B", null, "R-17.pdf", "a".getBytes(), "R-18.pdf", "b".getBytes()));
		EwsFixture.write(waiting.resolve("c.eml"), EwsFixture.mail("C", null));
		Path cfg = TestSupport.h2Config(out, "cleaner");
		TestSupport.sql("cleaner", "CREATE TABLE DMS(NR INT, EINGANG DATE)", "INSERT INTO DMS VALUES (17, DATE '2023-11-14')");

		String log = TestSupport.out(() -> EwsCleaner.main(new String[] { "-user=u", "-pass=p", "-box=clean@example.org", "-attachment=R-(\\d+)\\.pdf",
				"-cfg=" + cfg, "-sql=SELECT COUNT(*) FROM DMS WHERE NR = ##FILENAME_1## AND EINGANG = '##DATE_RECEIVED##' AND ##MESSAGE_COUNT## > 0" }));

		assertEquals(List.of("b.eml", "c.eml"), names(waiting));
		assertTrue(log.contains("(SQL) SELECT COUNT(*) FROM DMS WHERE NR = 18 AND EINGANG = '2023-11-14' AND 2 > 0"), log);
		assertFalse(log.contains("lösche: R-18.pdf"));
	}
}
