/*
 * Parses a MIME mail from a stream or file and keeps its subject, senders and content type. A
 * multipart body is walked depth first, and each part is recorded as an EmlPart. Text parts and
 * base64-decoded parts are streamed to the Handler. Nested multiparts are entered with the level
 * raised by one and the parent set to the enclosing part's id. The id counter and the part list
 * are never reset, so a second read on the same object continues the numbering.
 */
package biz.privofen.cimd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class EmlFile
{
	private String subject;
	private String from[];
	private String contentClass;
	private String contentType;
	private List<EmlPart> parts = new LinkedList<>();
	
	private int partId = 0;
	private Handler handler = null;

	public EmlFile(Handler handler)
	{
		this.handler = handler;
	}
	
	public void read(InputStream source) throws MessagingException, IOException
	{
		// all mail within a Session
		Properties props = new Properties();
		// getDefaultInstance returns the shared default session, so these empty properties matter
		// only on its first call in the JVM.
		Session mailSession = Session.getDefaultInstance(props, null);

		MimeMessage message = new MimeMessage(mailSession, source);

		subject = message.getSubject();

		// a message without a From header has no sender
		Address[] adr = Objects.requireNonNullElse(message.getFrom(), new Address[0]);
		from = new String[adr.length];
		for (int idx = 0; idx < adr.length; idx++)
		{
			from[idx] = adr[idx].toString();
		}

		contentClass = message.getContent().toString();
		contentType = message.getContentType();

		// Only a multipart content type is walked; a single-part mail yields no parts and never
		// reaches the handler.
		if (contentType.contains("multipart"))
		{
			createPart((Multipart) message.getContent(), 0, 0);
		}
	}
	
	public void read(String path) throws MessagingException, IOException
	{
		try (InputStream in = new FileInputStream(path))
		{
			read(in);
		}
	}
	
	private void createPart(Multipart multiPart, int level, int parent) throws MessagingException, IOException
	{
		int numberOfParts = multiPart.getCount();
		for (int partCount = 0; partCount < numberOfParts; partCount++)
		{
			MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);

			// Incremented before use, so the first part gets id 1, and the top-level parent value
			// 0 matches no part.
			partId++;
			EmlPart emlPart = new EmlPart(level, partId, parent);

			parts.add(emlPart);

			String contentType = part.getContentType();
			// Escapes carriage returns and line feeds as literal text and collapses other
			// whitespace runs. A folded header thus becomes one line that the name pattern can
			// match.
			contentType = contentType.replaceAll("\\r", "\\\\r").replaceAll("\\n", "\\\\n").replaceAll("[\\s]+", " ");
			emlPart.guessFilename(part.getFileName(), contentType);
			
			emlPart.disposition = part.getDisposition();

			emlPart.classname = part.getContent().getClass().getName();
			// Dispatch is by the runtime class name of the content; any other type is only
			// reported on standard error.
			if ("javax.mail.internet.MimeMultipart".equals(emlPart.classname))
			{
				int newLevel = level + 1;
				createPart((Multipart) part.getContent(), newLevel, emlPart.id);
			}
			else if ("java.lang.String".equals(emlPart.classname) && null != handler)
			{
				handler.toProcess(emlPart, part.getInputStream());
			}
			else if ("com.sun.mail.util.BASE64DecoderStream".equals(emlPart.classname) && null != handler)
			{
				handler.toProcess(emlPart, part.getInputStream());
			}
			else
			{
				System.err.println("?? " + emlPart.classname);
			}
		}
	}
	
	public class EmlPart
	{
		int level;
		int id;
		int parent;
		String contentType;
		String disposition;
		String guessFilename;
		String classname;

		public EmlPart(int level, int partId, int parent)
		{
			this.level = level;
			this.id = partId;
			this.parent = parent;
		}

		public String getIdent()
		{
			// A part with level 1, id 3 and parent 1 gives 1-3-1.
			return String.format("%d-%d-%d", level, id, parent);
		}

		/**
		 * The part's own file name wins. Otherwise the name comes from a quoted name= at the end
		 * of the content type, so text/plain; name="a.txt" gives a.txt.
		 */
		public void guessFilename(String origFilename, String contenType) throws UnsupportedEncodingException
		{
			contentType = contenType;

			if (null != origFilename)
			{
				guessFilename = decode(origFilename);
			}
			else if (null != contenType)
			{
				Pattern p = Pattern.compile(".* name=\"(.*)\"$");
				Matcher m = p.matcher(contentType);
				if (m.find())
				{
					String n = m.group(1);
					n = decode(n);
					guessFilename = n;
				}
			}
		}
		
		/**
		 * Only values starting with =? are decoded as MIME encoded words; others are returned
		 * unchanged.
		 */
		private String decode(String value) throws UnsupportedEncodingException
		{
			if (null != value && value.startsWith("=?"))
			{
				return MimeUtility.decodeText(value);
			}
			return value;
		}
		
		public String getGuessFilename()
		{
			return this.guessFilename;
		}

		@Override
		public String toString()
		{
			return String.format("EmlPart {level=%d, id=%d, parent=%d, classname=%s, contentType=%s, disposition=%s, guessFilename=%s}",
					level, id, parent, classname, contentType, disposition, guessFilename);
		}
	}
	
	public interface Handler
	{
		void toProcess(EmlPart part, InputStream is);
	}
}
