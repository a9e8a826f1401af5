package biz.privofen.cimd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import stubs.ExchangeStandIn;

/**
 * One Exchange stand-in for the whole test run, and the cimail.properties that points at it. It is
 * set up before CimailConfig, a singleton, first reads its file.
 */
final class EwsFixture {

	static final Path ROOT;
	static final Path CONFIG_DIR;
	static final ExchangeStandIn SERVER;
	static final String URL;

	static {
		try {
			ROOT = Files.createTempDirectory("ews-root");
			CONFIG_DIR = Files.createTempDirectory("ews-cfg");
			SERVER = ExchangeStandIn.start(ROOT, 0, "default@example.org");
			URL = "http://127.0.0.1:" + SERVER.port() + "/EWS/Exchange.asmx";
			Files.writeString(CONFIG_DIR.resolve("cimail.properties"), "emailConfig.ews_url=" + URL.replace(":", "\\:")
					+ "\nemailConfig.ews_user=tester\nemailConfig.ews_pass=secret\n");
			System.setProperty("ci.ciwfl_props", CONFIG_DIR.toString());
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private EwsFixture() {
	}

	/** The folder of a mailbox, created with the given subfolders. */
	static Path folder(String mailbox, String... path) throws IOException {
		return Files.createDirectories(ROOT.resolve(mailbox).resolve(Path.of("", path)));
	}

	/** A small valid PDF. */
	static byte[] pdf() throws IOException {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			doc.addPage(new PDPage());
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** A mail with a text or HTML body; parts are MimeBodyParts or name/bytes pairs as attachments. */
	static MimeMessage mail(String subject, String html, Object... parts) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom("sender@example.org");
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date(1_699_963_200_000L));
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(null == html ? "Text" : html, null == html ? "text/plain; charset=UTF-8" : "text/html; charset=UTF-8");
		mp.addBodyPart(body);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] instanceof MimeBodyPart part) {
				mp.addBodyPart(part);
			} else {
				MimeBodyPart file = new MimeBodyPart();
				file.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) parts[i + 1], "application/octet-stream")));
				file.setFileName((String) parts[i++]);
				mp.addBodyPart(file);
			}
		}
		msg.setContent(mp);
		msg.saveChanges();
		return msg;
	}

	/** The mail as a message/rfc822 part, to be attached as an item. */
	static MimeBodyPart attached(MimeMessage msg) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(msg, "message/rfc822");
		return part;
	}

	static void write(Path file, MimeMessage msg) throws Exception {
		try (OutputStream out = Files.newOutputStream(file)) {
			msg.writeTo(out);
		}
	}
}
