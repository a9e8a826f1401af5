package biz.privofen.cimd;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;

/**
 * Opens one connection with the configured driver, URL, user and password and reports whether
 * that worked. No SQL is run.
 */
public class CheckDatabase 
{
	private final DatabaseConfig cfg;

	public CheckDatabase(DatabaseConfig cfg)
	{
		this.cfg = cfg;
	}

	public void printResult(PrintStream out)
	{
		out.println("DRIVER = " + cfg.driver);
		out.println("   URL = " + cfg.url);
		try
		{
			Class.forName(cfg.driver);
			try (Connection conn = DriverManager.getConnection(cfg.url, cfg.user, cfg.pass))
			{
				DatabaseMetaData md = conn.getMetaData();
				out.println("verbunden: " + md.getDatabaseProductName() + " " + md.getDatabaseProductVersion());
			}
		}
		catch (Exception ex)
		{
			out.println("Fehler: " + ex);
		}
	}
}
