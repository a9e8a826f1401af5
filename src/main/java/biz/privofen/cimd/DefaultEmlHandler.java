/*
 * Saves the MIME parts handed over by EmlFile as files in one directory, each name starting with
 * the prefix. If a regular expression filter is set, only parts whose guessed file name contains a
 * match are written. Parts without a guessed name are then skipped. After each write, partOnDisk
 * is called; it does nothing here and can be overridden.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class DefaultEmlHandler implements EmlFile.Handler
{
	private String directory = null;
	private String prefix = null;
	private String filter = null;
	private PrintStream out = null;
	
	public DefaultEmlHandler(String directory, String prefix)
	{
		this.directory = directory;
		this.prefix = prefix;
	}
	
	public void setFilter(String value)
	{
		this.filter = value;
	}
	
	public void setPrintStream(PrintStream ps)
	{
		this.out = ps;
	}
	
	@Override
	public void toProcess(EmlFile.EmlPart part, InputStream is)
	{
		logging("data received: " + part);
		
		boolean writePartToDisk = true;
		if(null != this.filter)
		{
			String filename = part.getGuessFilename();
			if (null != filename)
			{
			   Pattern p = Pattern.compile(this.filter);
			   Matcher m = p.matcher(filename);
			   // find matches anywhere in the name, so the filter pdf$ accepts report.pdf.
			   writePartToDisk = m.find();
			}
			else
			{
				writePartToDisk = false;
			}
		}
		
		if(writePartToDisk)
		{
			String outputFilename = createOutputFilename(part);
			writeToDisk(part, is, outputFilename);
		}
	}

	private void writeToDisk(EmlFile.EmlPart part, InputStream is, String outputFilename)
	{
		try
		{
			// An IOException is rethrown unchecked, so it also ends EmlFile.read for the remaining
			// parts.
			byte[] bytes = IOUtils.toByteArray(is);

			File f = new File(this.directory, outputFilename);
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(bytes);
			fos.close();

			logging("file written: " + f.getAbsolutePath());
			partOnDisk(part, f);
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	public void partOnDisk(EmlFile.EmlPart part, File f)
	{
		// Overwrite if needed
	}
	
	private String createOutputFilename(EmlFile.EmlPart part)
	{
		// guess filename
		String outputFilename = part.getGuessFilename();
		// The prefix may hold the placeholder ##partIdent##, which is replaced by the part ident
		// in both cases.
		if (null != outputFilename)
		{
			// only the name part, no directories from the mail
			outputFilename = this.prefix + new File(outputFilename).getName();
		}
		else
		{
			// The ident keeps nameless parts apart: prefix mail_ and ident 1-3-2 give
			// mail_1-3-2.txt.
			outputFilename = this.prefix + part.getIdent() + ".txt";
		}

		// add part.ident
		outputFilename = outputFilename.replaceAll("##partIdent##", part.getIdent());
		return outputFilename;
	}
	
	private void logging(String msg)
	{
		if(null != out)
		{
			out.println(msg);
		}
	}	

}
