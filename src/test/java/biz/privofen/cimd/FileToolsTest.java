/*
 * Tests FileSearcher, FileToJpl, PdfXmlAttachmentDetector, and EmlFile with DefaultEmlHandler on
 * files built in the JUnit temp directory. Inputs are made inline: plain files with .property
 * companions, PDFs built with PDFBox that may carry one embedded file, and a two-part mail written
 * with JavaMail. Each test then runs the tool and compares the written files or console lines.
 */
package biz.privofen.cimd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {

	@TempDir
	Path dir;

	@Test
	void fileSearcherFindsNameInAnyCase() throws Exception {
		// Three levels down and with a name that differs in case from the one searched for.
		Path file = Files.createDirectories(dir.resolve("a/b/c")).resolve("Target.TXT");
		Files.writeString(file, "x");
		// A second file that must not be reported.
		Files.writeString(Files.createDirectories(dir.resolve("d")).resolve("other.txt"), "y");
		String out = TestSupport.out(() -> FileSearcher.main(new String[] { "-path=" + dir, "-name=target.txt" }));
		assertTrue(out.contains(file.toString()), out);
		// The file field holds the match, or null when nothing matches.
		assertEquals(file.toFile(), new FileSearcher(dir.toString(), "TARGET.txt").file);
		assertNull(new FileSearcher(dir.toString(), "nothing.txt").file);
	}

	@Test
	void fileToJplRules() throws Exception {
		Path src = Files.createDirectories(dir.resolve("src/deep"));
		Path tgt = Files.createDirectories(dir.resolve("tgt"));
		Files.writeString(src.resolve("plan_7.pdf"), "pdf");
		// TITLE is quoted, author_1 and author_2 are numbered keys, KIND holds a choice text, and
		// CODE and LONG are raw values for -edit.
		Files.writeString(src.resolve("plan_7.property"), String.join("\n", "STATUS=Freigabe", "TITLE=\"Ein Titel\"",
				"author_1=Anna", "author_2=Bob", "COUNT=2", "KIND=COUNT(keine)[eins][zwei](viele)", "CODE=AB12-x", "LONG=ABCDEFGH", ""));
		Files.writeString(src.resolve("open_8.pdf"), "pdf");
		Files.writeString(src.resolve("open_8.property"), "TITLE=ohne Status\n");
		Files.writeString(src.resolve("notes.txt"), "txt");
		// The -include groups become FILENAME_1 and FILENAME_2, so FILENAME_2 gives 7 from
		// plan_7.pdf; -set makes a constant DA; author maps the numbered keys to indexed fields;
		// regex('(\d+)-',1) turns AB12-x into 12 and substr(2,5) turns ABCDEFGH into CDE.
		FileToJpl.main(new String[] { "-source=" + dir.resolve("src"), "-target=" + tgt, "-include=(\\w+)_(\\d+)\\.pdf",
				"-set=DA:AKTE", "-name=DA:dokuart", "-name=STATUS:logi_verzeichnis", "-name=TITLE:dok_dat_feld[1]",
				"-name=FILENAME_2:dok_dat_feld[2]", "-name=KIND:dok_dat_feld[3]", "-name=CODE:dok_dat_feld[4]",
				"-name=LONG:dok_dat_feld[5]", "-name=author:dok_dat_feld_61", "-edit=CODE:regex('(\\d+)-',1)",
				"-edit=LONG:substr(2,5)", "-noZeichNr" });
		List<String> jpl = Files.readAllLines(tgt.resolve("plan_7.jpl"));
		// dokuart and logi_verzeichnis must be the first two lines.
		assertEquals("dokuart = \"AKTE\"", jpl.get(0));
		assertEquals("logi_verzeichnis = \"Freigabe\"", jpl.get(1));
		// KIND's choice text is resolved with COUNT=2 and must yield zwei; quotes around TITLE's
		// value are not doubled.
		assertTrue(jpl.containsAll(List.of("dok_dat_feld[1] = \"Ein Titel\"", "dok_dat_feld[2] = \"7\"", "dok_dat_feld[3] = \"zwei\"",
				"dok_dat_feld[4] = \"12\"", "dok_dat_feld[5] = \"CDE\"", "dok_dat_feld_61[1] = \"Anna\"",
				"dok_dat_feld_61[2] = \"Bob\"")), jpl.toString());
		// The 2 leading lines plus the 7 checked ones, so -noZeichNr leaves out any
		// HOSTIMP_SUPPORT_NEW_VERSION or zeich_nr line.
		assertEquals(9, jpl.size(), jpl.toString());
		assertEquals("pdf", Files.readString(tgt.resolve("plan_7.pdf")));
		// open_8 matches -include but its property file has no STATUS, and the test expects no JPL
		// for it; notes.txt does not match at all.
		assertFalse(Files.exists(tgt.resolve("open_8.jpl")));
		assertFalse(Files.exists(tgt.resolve("notes.jpl")));

		// Without -noZeichNr a COUNT mapped to zeich_nr puts the HOSTIMP line and zeich_nr first,
		// ahead of dokuart and logi_verzeichnis, and the earlier plan_7.jpl is replaced.
		FileToJpl.main(new String[] { "-source=" + dir.resolve("src"), "-target=" + tgt, "-include=plan_7\\.pdf",
				"-name=STATUS:logi_verzeichnis", "-name=COUNT:zeich_nr", "-set=DA:AKTE", "-name=DA:dokuart" });
		assertEquals(List.of("HOSTIMP_SUPPORT_NEW_VERSION = \"1\"", "zeich_nr = \"2\"", "dokuart = \"AKTE\"", "logi_verzeichnis = \"Freigabe\""),
				Files.readAllLines(tgt.resolve("plan_7.jpl")));

		// A file without extension, with -source pointing straight at its folder.
		Files.writeString(src.resolve("LIESMICH"), "doc");
		Files.writeString(src.resolve("LIESMICH.property"), "STATUS=Archiv\nCOUNT=3\n");
		FileToJpl.main(new String[] { "-source=" + src, "-target=" + tgt, "-include=LIESMICH", "-name=STATUS:logi_verzeichnis",
				"-name=COUNT:zeich_nr", "-set=DA:AKTE", "-name=DA:dokuart" });
		assertEquals("doc", Files.readString(tgt.resolve("LIESMICH")));
		assertTrue(Files.readAllLines(tgt.resolve("LIESMICH.jpl")).contains("zeich_nr = \"3\""));
	}

	/**
	 * Builds a one-page PDF; when a name is given, the content is embedded and registered under
	 * that name in the document's embedded-files tree.
	 */
	private Path pdf(String name, String attachmentName, String content) throws Exception {
		Path path = dir.resolve(name);
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			if (null != attachmentName) {
				PDComplexFileSpecification fs = new PDComplexFileSpecification();
				fs.setFile(attachmentName);
				fs.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
				PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
				tree.setNames(Map.of(attachmentName, fs));
				PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
				names.setEmbeddedFiles(tree);
				doc.getDocumentCatalog().setNames(names);
			}
			doc.save(path.toFile());
		}
		return path;
	}

	@Test
	void pdfXmlAttachmentDetector() throws Exception {
		// Found by the .xml name, found by content opening with an XML declaration, not found for
		// plain text, and not found without any attachment.
		Path named = pdf("named.pdf", "factur-x.xml", "<data/>");
		Path content = pdf("content.pdf", "invoice.dat", "<?xml version=\"1.0\"?><data/>");
		Path other = pdf("other.pdf", "notes.txt", "just text");
		Path plain = pdf("plain.pdf", null, null);
		String out = TestSupport.out(() -> PdfXmlAttachmentDetector.main(new String[] { named.toString(), content.toString(), other.toString(), plain.toString() }));
		// 22 is the length of the prefix "found xml attachment: ", so only true or false is left
		// per file.
		assertEquals(List.of("true", "true", "false", "false"), out.lines().filter(l -> l.startsWith("found xml attachment: "))
				.map(l -> l.substring(22)).toList());
	}

	@Test
	void emlFileWritesParts() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("a@example.org"));
		message.setSubject("Rechnung");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Hallo", "UTF-8");
		multipart.addBodyPart(text);
		MimeBodyPart pdf = new MimeBodyPart();
		// Six bytes, so the written size shows the attachment was decoded back to its raw bytes.
		pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { '%', 'P', 'D', 'F', 0, 1 }, "application/pdf")));
		pdf.setFileName("rechnung.pdf");
		multipart.addBodyPart(pdf);
		message.setContent(multipart);
		Path eml = dir.resolve("mail.eml");
		try (FileOutputStream out = new FileOutputStream(eml.toFile())) {
			message.writeTo(out);
		}

		Path all = Files.createDirectories(dir.resolve("all"));
		new EmlFile(new DefaultEmlHandler(all.toString(), "m_")).read(eml.toString());
		// Without a filter every part is written: the unnamed text part under a name built from
		// its position, the PDF under its own name, each with the prefix.
		assertEquals("Hallo", Files.readString(all.resolve("m_0-1-0.txt")));
		assertEquals(6, Files.readAllBytes(all.resolve("m_rechnung.pdf")).length);

		Path pdfs = Files.createDirectories(dir.resolve("pdfs"));
		DefaultEmlHandler handler = new DefaultEmlHandler(pdfs.toString(), "m_");
		// With the filter only names matching \.pdf$ are written, so pdfs holds the single PDF.
		handler.setFilter("\\.pdf$");
		new EmlFile(handler).read(eml.toString());
		assertEquals(List.of("m_rechnung.pdf"), Files.list(pdfs).map(p -> p.getFileName().toString()).toList());
	}
}
