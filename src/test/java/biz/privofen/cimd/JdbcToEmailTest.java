/*
 * Runs JdbcToEmail.main end to end against a GreenMail SMTP server and a named in-memory H2
 * database, both set up afresh before each test. setUp fills two tables, writes the attachment,
 * the mail template and the main query into the temp folder, and builds the argument list that
 * both tests share. The first test checks what arrives by SMTP; the second appends -demo=true and
 * expects console output and no delivery.
 */
package biz.privofen.cimd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class JdbcToEmailTest {

	@TempDir
	Path dir;

	private GreenMail smtp;
	private String[] args;

	@BeforeEach
	void setUp() throws Exception {
		// Port 0 lets the system pick a free port. The real port is only known after start, so it
		// is handed on through the mail.smtp.port property, which tearDown clears again.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));

		Path cfg = TestSupport.h2Config(dir, "mail");
		// DROP ALL OBJECTS is needed because the H2 database outlives each test
		// (DB_CLOSE_DELAY=-1). The second row names fehlt.pdf, a file that is never written, and
		// has an empty BCC.
		TestSupport.sql("mail", "DROP ALL OBJECTS", "CREATE TABLE M(ABSENDER VARCHAR(40), NACHNAME VARCHAR(20), VORNAME VARCHAR(20), "
				+ "EMPFAENGER VARCHAR(80), BCC VARCHAR(40), ATTACHMENT VARCHAR(20), KUNDE INT)",
				"CREATE TABLE K(ID INT, FIRMA VARCHAR(20))", "INSERT INTO K VALUES (7, 'Muster AG')",
				"INSERT INTO M VALUES ('chef@example.org', 'Meier', 'Eva', 'a@example.org; b@example.org', 'archiv@example.org', 'r7.pdf', 7)",
				"INSERT INTO M VALUES ('chef@example.org', 'Meier', 'Eva', 'c@example.org', '', 'fehlt.pdf', 7)");
		Files.write(dir.resolve("r7.pdf"), new byte[] { '%', 'P', 'D', 'F', 7 });
		Files.writeString(dir.resolve("mail.vm"), "<p>Hallo $vorname von $firma</p>");
		// Descending order puts 'r7.pdf' before 'fehlt.pdf', so the row whose attachment exists
		// comes first in the result.
		Files.writeString(dir.resolve("main.sql"), "SELECT * FROM M ORDER BY ATTACHMENT DESC");
		// The subject takes $kunde and $nachname from the row. -plussql runs with the row's KUNDE
		// value (7), and the FIRMA it returns feeds $firma in the template.
		args = new String[] { "-server=127.0.0.1", "-sql=file://" + dir.resolve("main.sql"), "-subject=Rechnung $kunde für $nachname",
				"-email=" + dir.resolve("mail.vm"), "-cfg=" + cfg, "-source=" + dir, "-pluscfg=" + cfg,
				"-plussql=SELECT FIRMA FROM K WHERE ID = ?", "-plusarg=KUNDE" };
	}

	@AfterEach
	void tearDown() {
		smtp.stop();
		System.clearProperty("mail.smtp.port");
	}

	@Test
	void sendsOneMailPerRowWithAttachment() throws Exception {
		JdbcToEmail.main(args);
		MimeMessage[] received = smtp.getReceivedMessages();
		// one mail, delivered to two recipients and the BCC
		assertEquals(3, received.length);
		MimeMessage mail = received[0];
		assertEquals("Rechnung 7 für Meier", mail.getSubject());
		assertEquals("\"Meier, Eva\" <chef@example.org>", mail.getFrom()[0].toString());
		assertEquals("[a@example.org, b@example.org]", Arrays.toString(mail.getRecipients(Message.RecipientType.TO)));
		// The BCC address appears in no header, so its delivery shows only as the GreenMail user
		// created for it.
		assertNotNull(smtp.getUserManager().getUser("archiv@example.org"));
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		assertEquals("<p>Hallo Eva von Muster AG</p>", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
		assertEquals("r7.pdf", parts.getBodyPart(1).getFileName());
		assertArrayEquals(new byte[] { '%', 'P', 'D', 'F', 7 }, IOUtils.toByteArray(parts.getBodyPart(1).getInputStream()));
	}

	@Test
	void demoSendsNothing() throws Exception {
		String[] demo = Arrays.copyOf(args, args.length + 1);
		demo[args.length] = "-demo=true";
		String out = TestSupport.out(() -> JdbcToEmail.main(demo));
		// In demo mode the tool prints the space-separated recipients and the rendered subject
		// instead of sending.
		assertTrue(out.contains("Demo-Modus: keine E-Mail an a@example.org b@example.org - Rechnung 7 für Meier"), out);
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
