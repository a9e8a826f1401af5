/*
 * Holds the database connection settings plus an LDAP path and an output file name. They start as
 * built-in defaults, and each one a properties file supplies overrides its default. The file path
 * comes from the privofen.dbconfig system property or from the constructor. A missing path or file
 * keeps the defaults. main writes a template file, checks the database with these settings or
 * prints them.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

public class DatabaseConfig 
{
	// System-Property mit dem Pfad zur Konfigurationsdatei
	private static final String DPKEY = "privofen.dbconfig";
	
	/**
	 * Property names read by readPath; writeTemplate writes the same keys.
	 */
	public class Key 
	{
		public static final String URL = "URL";
		public static final String USER = "USER";
		public static final String PASS = "PASS";
		public static final String DRIVER = "DRIVER";
		public static final String LDAP = "LDAP";
		public static final String OUTPUT = "OUTPUT";
	}

	/**
	 * Null when no file was named; printData then reports that the defaults are in use.
	 */
	private final String path;
	public String url = "jdbc:sqlserver://db-server.example\\D3:49298;databaseName=D3P";
	public String user = "d3view";
	public String pass = "<PASSWORD>";
	public String driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public String ldap = "/mnt/cis-d3-app/d3p-cfg/d3ldap.cfg;C:\\Temp\\d3ldap.cfg";
	public String output = "/tmp/Aktenplan_D3P_YYMMDD.xlsx";
	
	public static void main(String[] args)
	{
		DatabaseConfig cfg = new DatabaseConfig();
		// Without an argument the default branch prints the settings. create writes to the
		// configured path or, without one, to dbconfig.properties in the temp directory.
		switch (0 == args.length ? "" : args[0])
		{
			case "create":
				if(null != cfg.path)
				{
					cfg.writeTemplate(cfg.path);
				}
				else
				{				
					String tmp = System.getProperty("java.io.tmpdir");
					String sep = System.getProperty("file.separator");
					// The temp directory may or may not end in a separator, so one is added only
					// when missing.
					if (!tmp.endsWith(sep))
					{
						tmp += sep;
					}
					cfg.writeTemplate(tmp + "dbconfig.properties");
				}				
				break;
			case "check":
				CheckDatabase x = new CheckDatabase(cfg);
				x.printResult(System.out);
				break;
			default:
				cfg.printData(System.out);
				break;
		}
	}

	public DatabaseConfig()
	{
		this.path = System.getProperty(DPKEY);
		readPath();
	}
	
	public DatabaseConfig(String path)
	{
		this.path = path;
		readPath();
	}

	/**
	 * Each key absent from the file keeps its current value. A read error is printed, not thrown.
	 */
	private void readPath()
	{
		if (null != path)
		{
			File f = new File(path);
			if (f.exists())
			{
				try (FileInputStream in = new FileInputStream(path))
				{
					Properties props = new Properties();
					props.load(in);
					
					driver = props.getProperty(Key.DRIVER, driver);
					url = props.getProperty(Key.URL, url);
					user = props.getProperty(Key.USER, user);
					pass = props.getProperty(Key.PASS, pass);
					ldap = props.getProperty(Key.LDAP, ldap);
					output = props.getProperty(Key.OUTPUT, output);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}				
			}
		}
	}
	
	public void printData(PrintStream out)
	{
		String info = (null == path) ? "STANDARD - KEINE DATEI \"" + DPKEY +"\" GELADEN -" : path;
		
		out.println("  PATH = " + info);
		out.println("DRIVER = " + driver);
		out.println("   URL = " + url);
		out.println("  USER = " + user);
		out.println("  PASS = " + pass);
		out.println("  LDAP = " + ldap);
		out.println("OUTPUT = " + output);
	}
	
	/**
	 * An existing file is first renamed to the first free name with a numeric suffix. For example,
	 * a.properties becomes a.properties_0, or a.properties_1 if _0 exists. Then the parent
	 * directories are created and the template is written.
	 */
	public void writeTemplate(final String path)
	{
		File f = new File(path);
		if (f.exists()) 
		{
			int count = 0;
			while(true)
			{
				String backupPath = f.getAbsolutePath() + "_" + count;
				if(!new File(backupPath).exists())
				{
					f.renameTo(new File(backupPath));
					System.out.println("backup written: " + backupPath);
					break;
				}
				count++;
			}
		}
		if(null != f.getParentFile() && !f.getParentFile().exists())
		{
			f.getParentFile().mkdirs();
		}
		Properties props = new Properties();
		
		props.setProperty(Key.DRIVER, "com.microsoft.sqlserver.jdbc.SQLServerDriver");			
		props.setProperty(Key.URL, "jdbc:sqlserver://127.0.0.1:1433;databaseName=D3T");			
		props.setProperty(Key.USER, "d3dbo");
		props.setProperty(Key.PASS, "geheim");
		props.setProperty(Key.LDAP, "C:/Temp/d3ldap.cfg");
		props.setProperty(Key.OUTPUT, "C:/Temp/Aktenplan_YYMMDD.xlsx");
		try (FileOutputStream out = new FileOutputStream(f))
		{
			props.store(out, 
					"Konfigurationsvorlage zum Skriptpacket von Beispielfirma\n" +
					"Wichitg: Doppelpunkt/Gleichzeichen in Werten maskieren");
			System.out.println("file written: " + path);
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}
	}
}
