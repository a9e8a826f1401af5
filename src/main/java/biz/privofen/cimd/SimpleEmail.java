/*
 * Collects sender, content type, one attachment and a BCC list through setters, then builds and
 * sends a MIME message in one call to sent. The message is always multipart: a text part with the
 * set content type, then the file if one was added. Setter state stays between calls, so a second
 * sent reuses sender, attachment and BCC. Address encoding, MIME and transport failures are
 * rethrown as CapiException.InteruptedCallException.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail over SMTP. The session is built on the system properties, so mail.smtp.port and
 * the like apply.
 */
public class SimpleEmail {

    /**
     * Written into mail.smtp.host on each send.
     */
    private final String server;
    /**
     * setContentType replaces it, e.g. with "text/html; charset=\"UTF-8\"" for an HTML body.
     */
    private String contentType = "text/plain; charset=\"UTF-8\"";
    /**
     * Null means the message gets no From header from this class.
     */
    private InternetAddress from = null;
    /**
     * Only one file is kept; a second addAttachment replaces the first.
     */
    private File attachment = null;
    /**
     * Null or empty means no BCC header is set.
     */
    private String bcc = null;

    public SimpleEmail(String server) {
        this.server = server;
    }

    public void setContentType(String value) {
        this.contentType = value;
    }

    public void setFrom(String address, String label) {
        try {
            // The label is encoded as UTF-8, which can throw UnsupportedEncodingException, an
            // IOException.
            this.from = new InternetAddress(address, label, "UTF-8");
        } catch (IOException ex) {
            throw new CapiException.InteruptedCallException(ex);
        }
    }

    public void addAttachment(File file) {
        this.attachment = file;
    }

    public void setBcc(String value) {
        this.bcc = value;
    }

    /**
     * @param recipients addresses separated by spaces
     * @throws CapiException.InteruptedCallException when the mail cannot be sent
     */
    public void sent(String recipients, String subject, String body) {
        Properties props = new Properties();
        props.putAll(System.getProperties());
        // Put after the copy of the system properties, so the constructor's server wins over any
        // mail.smtp.host given there.
        props.put("mail.smtp.host", server);
        Session session = Session.getInstance(props);
        try {
            MimeMessage message = new MimeMessage(session);
            if (null != from) {
                message.setFrom(from);
            }
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients, false));
            if (null != bcc && !bcc.isEmpty()) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
            }
            message.setSubject(subject, "UTF-8");

            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(body, contentType);
            multipart.addBodyPart(text);
            if (null != attachment) {
                MimeBodyPart file = new MimeBodyPart();
                // attachFile takes the part's file name from the file.
                file.attachFile(attachment);
                multipart.addBodyPart(file);
            }
            message.setContent(multipart);

            Transport.send(message);
            // Reached only when Transport.send returned without an exception.
            System.out.println("gesendet: " + recipients);
        } catch (MessagingException | IOException ex) {
            throw new CapiException.InteruptedCallException(ex);
        }
    }
}
