/*
 * Runs JDBC work described by callback objects: getSql supplies the SQL, and useResult receives
 * each row or the update count. Every execute overload returns a ReturnValue instead of throwing.
 * All of them take their connection from giveConnection, which opens one connection and caches it.
 * With autoClosing on, that connection is closed after every call. With it off, the connection is
 * reused until closeSilently.
 */
package biz.privofen.cimd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseCommand
{
	/**
	 * Private, so callers implement only the public subinterfaces; the static type of the argument
	 * picks the execute overload.
	 */
	private interface Brief
	{
		String getSql();
	}

	public interface Modify extends Brief
	{
		void useResult(int rs);
	}
	
	public interface Query extends Brief
	{
		/**
		 * Called once per row with the cursor already on it; advancing the cursor here would skip
		 * rows in the caller's loop.
		 */
		void useResult(ResultSet rs) throws SQLException;
	}
	
	public interface FillableQuery extends Query
	{
		/**
		 * Binds one round's parameters and returns true to run it or false to stop; it is asked
		 * again after every round.
		 */
		boolean fillQuery(PreparedStatement ps) throws SQLException;
	}
	
	public interface FillableQueryChangeSql extends FillableQuery
	{
		/**
		 * Checked at the start of each round; the first round has no statement unless this returns
		 * true there.
		 */
		boolean changeSql();
	}

	/**
	 * success stays false unless the call finished, and message and exception are set only on
	 * failure.
	 */
	public class ReturnValue
	{
		private boolean success = false;
		private String message = null;
		private Exception exception = null;
		
		public Exception getException()
		{
			return exception;
		}

		public void setException(Exception exception)
		{
			this.exception = exception;
		}

		public boolean isSuccess()
		{
			return success;
		}
		
		public void setSuccess(boolean success)
		{
			this.success = success;
		}
		
		public String getMessage()
		{
			return message;
		}
		
		public void setMessage(String message)
		{
			this.message = message;
		}
	}

	private static final Logger LOG = Logger.getLogger(DatabaseCommand.class.getName());

	private final String driver;
	private final String url;
	private final String user;
	private final String pass;
	private boolean autoClosing = true;
	private Connection cacheConn = null;

	public DatabaseCommand(DatabaseConfig db)
	{
		if (null == db)
		{
			throw new IllegalStateException("database missing :(");
		}
		driver = db.driver;
		url = db.url;
		user = db.user;
		pass = db.pass;
	}
	
	public DatabaseCommand(String driver, String url, String user, String pass)
	{
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.pass = pass;
	}

	public void setAutoClosing(boolean value)
	{
		autoClosing = value;
	}
	
	/**
	 * Loads the driver and connects only when nothing is cached or the cached connection was
	 * closed, for example by close with autoClosing on.
	 */
	private Connection giveConnection() throws ClassNotFoundException, SQLException
	{
		if (null == cacheConn || cacheConn.isClosed())
		{
			Class.forName(driver);
			cacheConn = DriverManager.getConnection(url, user, pass);
		}
		return cacheConn;
	}
	
	/**
	 * Prints rather than throws; the field keeps the closed object, which giveConnection replaces
	 * on the next call.
	 */
	public void closeSilently()
	{
		if(null != cacheConn)
		{
			try 
			{
				cacheConn.close();
			} 
			catch (SQLException ex) 
			{
				ex.printStackTrace();
			}
		}					
	}
	
	/**
	 * An SQLException from isClosed counts as not connected.
	 */
	public boolean isConnected()
	{
		boolean instanced = (cacheConn != null);
		boolean opened = false;
		if(instanced)
		{
			try 
			{
				opened = !cacheConn.isClosed();
			} 
			catch (SQLException ex) 
			{
				// nur fangen
			}
		}
		return instanced && opened;
	}

	public ReturnValue execute(Query brief)
	{
		ReturnValue answer = new ReturnValue();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = giveConnection();
			stmt = conn.createStatement();
			String sql = brief.getSql();
			rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				brief.useResult(rs);
			}
			// Reached only after every row was consumed.
			answer.setSuccess(true);
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			ex.printStackTrace();
			answer.setMessage(ex.getMessage());
			answer.setException(ex);
			answer.setSuccess(false);
		}
		finally
		{
			close(rs, stmt, conn);
		}
		return answer;
	}

	/**
	 * Each close has its own try, so one failure does not skip the rest. The connection stays open
	 * when autoClosing is false, so the cache can reuse it.
	 */
	private void close(ResultSet rs, Statement stmt, Connection conn)
	{
		if (null != rs)
		{
			try
			{
				rs.close();
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
			}
		}
		if (null != stmt)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
			}
		}
		if (null != conn && autoClosing)
		{
			try
			{
				conn.close();
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Prepares the SQL once and reruns it with new parameters each round. For example, a brief
	 * that binds three ids and then returns false runs three queries, logs rounds 0 to 2 and then
	 * break at 3.
	 */
	public ReturnValue execute(FillableQuery brief)
	{
		ReturnValue answer = new ReturnValue();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = giveConnection();
			String sql = brief.getSql();
			stmt = conn.prepareStatement(sql);
			int loopIndex = 0;
			while (true)
			{
				boolean startQuery = brief.fillQuery(stmt);
				if (!startQuery)
				{
					break;
				}
				rs = stmt.executeQuery();

				int rsCount = 0;
				while (rs.next())
				{
					brief.useResult(rs);
					rsCount++;
				}
				// Clears this round's values so the next fillQuery starts without leftovers.
				stmt.clearParameters();

				LOG.log(Level.FINEST, "execute[{0}]: useResult, size={1}", new Object[]{loopIndex, rsCount});
				loopIndex++;
			}
			LOG.log(Level.FINEST, "execute[{0}]: break", new Object[]{loopIndex});
			answer.setSuccess(true);
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			ex.printStackTrace();
			answer.setMessage(ex.getMessage());
			answer.setException(ex);
			answer.setSuccess(false);
		}
		finally
		{
			close(rs, stmt, conn);
		}
		return answer;
	}

	public ReturnValue execute(FillableQueryChangeSql brief)
	{
		ReturnValue answer = new ReturnValue();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = giveConnection();
			while (true)
			{
				// A new SQL text takes effect in the same round, before fillQuery binds its
				// parameters.
				if (brief.changeSql())
				{
					// the statement of the round before is closed first
					close(null, stmt, null);
					stmt = conn.prepareStatement(brief.getSql());
				}
					
				boolean startQuery = brief.fillQuery(stmt);
				if (!startQuery)
				{
					break;
				}
				rs = stmt.executeQuery();

				while (rs.next())
				{
					brief.useResult(rs);
				}
				stmt.clearParameters();
			}
			answer.setSuccess(true);
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			ex.printStackTrace();
			answer.setMessage(ex.getMessage());
			answer.setException(ex);
			answer.setSuccess(false);
		}
		finally
		{
			close(rs, stmt, conn);
		}
		return answer;
	}

	/**
	 * Has no result set, so its finally block closes only the statement and, with autoClosing, the
	 * connection.
	 */
	public ReturnValue execute(Modify brief)
	{
		ReturnValue answer = new ReturnValue();
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = giveConnection();
			stmt = conn.createStatement();
			String sql = brief.getSql();
			brief.useResult(stmt.executeUpdate(sql));
			answer.setSuccess(true);
		}
		catch (ClassNotFoundException | SQLException ex)
		{
			ex.printStackTrace();
			answer.setMessage(ex.getMessage());
			answer.setException(ex);
			answer.setSuccess(false);
		}
		finally
		{
			if (null != stmt)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException ex)
				{
					ex.printStackTrace();
				}
			}
			if (null != conn && autoClosing)
			{
				try
				{
					conn.close();
				}
				catch (SQLException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return answer;
	}
}
