package com.telvefen.jsp.beans.schema;

import com.telvefen.jsp.util.Globals;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

//=========================================================================
/**
 * Base class for database entities, with identity allocation and connection factory support.
 */
public abstract class DBEntity
//=========================================================================
{
    //=====================================================================
    /**
     * Callback invoked with a newly allocated identity.
     */
    public interface IdentityCreationCallback
    //=====================================================================
    {
	/**
	 * Create the new object.
	 * @param con	Open SQL Connection
	 * @param nId	Allocated identity.
	 */
	public void createId(Connection con, int nId)
	    throws SQLException;
    };
    //=====================================================================
    public abstract static class HashedIdentityCreator implements IdentityCreationCallback
    //=====================================================================
    {
	/**
	 * One generator shared by every subclass instance. It supplies the extra salt added on each
	 * retry after a key clash.
	 */
	private static final SecureRandom sm_cRandom = new SecureRandom();
	/**
	 * Create a Key from input data.
	 * @param strExtra	Source data.
	 * @return		Hash Key value.
	 */
	public abstract String genId(String strExtra);

	/**
	 * Return true if Key already in use.
	 * @param strId		Key to test.
	 */
	public abstract boolean exists(Connection con, String strId)
	    throws SQLException;

	/**
	 * Create the new object.
	 * @param con	Open SQL Connection
	 * @param strId 	Allocated identity.
	 */
	public abstract void createId(Connection con, String strId)
	    throws SQLException;
	
	/**
	 * Initialise with internally-generated key and call derived class to actually create the object.
	 * This happens in a loop until an id is found that isn't already in use.
	 * @param con	Open SQL Connection
	 * @param nId	Integer id which can be used as seed.
	 */
	public void createId(Connection con, int nId)
	    throws SQLException
	{
	    // The integer id from PxIdentity is only a seed here. The stored key is the hashed string
	    // that genId returns.
	    String strExtra = Integer.toString(nId);
	    // Loops until a key is free. Each clash appends another random double to the seed text,
	    // for example "42" becomes "420.731...", so the next hash differs. There is no retry
	    // limit.
	    for(;;)
	    {
		String strId = genId(strExtra);
		// Checking and then inserting are two separate steps, so a row added between them can
		// still make the insert fail. That SQLException then propagates out of this method.
		if(!exists(con, strId))
		{
		    createId(con, strId);
		    break;
		}
		strExtra += Double.toString(sm_cRandom.nextDouble());
	    }
	}
    };
    //=========================================================================
    /**
     * Interface for instances that provide database connections.
     */
    public interface DBConnectionFactory
    //=========================================================================
    {
	/**
	 * Get new database connection.
	 * @return	New connection.
	 */
	public Connection getNewConnection()
	    throws SQLException;
    };
    //=========================================================================
    /**
     * Implementation of factory which creates connections via DriverManager.
     */
    private static class DriverManagerFactory implements DBConnectionFactory
    {
	private String m_strConnection;
	private String m_strUser;
	private String m_strPass;
	//---------------------------------------------------------------------
	/**
	 * Create from components required to create a connection.
	 * @param strConnection	Connection string
	 * @param strUser	User name.
	 * @param strPass	Password.
	 */
	public DriverManagerFactory(String strConnection, String strUser, String strPass)
	//---------------------------------------------------------------------
	{
	    m_strConnection = strConnection;
	    m_strUser = strUser;
	    m_strPass = strPass;
	}
	//---------------------------------------------------------------------
	/**
	 * Get new database connection.
	 * @return	New connection.
	 */
	public Connection getNewConnection()
	    throws SQLException
	//---------------------------------------------------------------------
	{
	    return DriverManager.getConnection(m_strConnection, m_strUser, m_strPass);
	}
	//---------------------------------------------------------------------
    };
    //=========================================================================
    /**
     * Trivial implementation of the provider.
     */
    private static class DataSourceFactory implements DBConnectionFactory
    {
	private DataSource m_cSource;
	//---------------------------------------------------------------------
	public DataSourceFactory(DataSource ds)
	{
	    m_cSource = ds;
	}
	//---------------------------------------------------------------------
	/**
	 * Get new database connection.
	 * @return	New connection.
	 */
	public Connection getNewConnection()
	    throws SQLException
	//---------------------------------------------------------------------
	{
	    return m_cSource.getConnection();
	}
	//---------------------------------------------------------------------
    };
    //=========================================================================

    // size of db key
    public static final int DB_KEY_SIZE = 12;

    // database connection for this object. may be null.
    protected Connection m_con;

    // cached connection for pessimistic locking of the Identities table.
    private static Connection sm_cIdConnection;
    /**
     * Wall-clock time, in milliseconds, after which the cached identity connection is closed and
     * reopened.
     */
    private static long sm_liConnectionExpireTime;
    /**
     * 60000 ms = 60 s. A connection is reused for at most one minute from when it was opened,
     * however busy it is.
     */
    private static final long ConnectionLifetime = 60000L; // 60 secs

    // provider of connections for identity allocation.
    private static DBConnectionFactory sm_cFactory;

    //---------------------------------------------------------------------
    /**
     * Mechanism for allocating a new id for a specified db table.
     * Pessimistic locking. The IdentityCreationCallback is invoked after the lock is
     * released, with the allocated value and the caller's connection.
     * Use this method if you want to create a new row and you're not sure what
     * use you want to put the id to.
     * @param con		Connection to use.
     * @param strTableName	Name of table to allocate id from.
     * @param cCB		Callback to create new record.
     * @return 			The new allocated id.
     */
    protected static int nextId(Connection con, String strTableName, IdentityCreationCallback cCB)
    	throws SQLException
    //---------------------------------------------------------------------
    {
	// Stays unassigned only on paths that throw. The compiler needs the throw on the missing-row
	// branch.
	int iId;
	boolean bAbort = true;
	// Every caller synchronizes on the same Class object, so all id allocations in this class
	// loader run one at a time. They also share the single static connection.
	synchronized(DBEntity.class)
	{
	    // The separate identity connection lets the counter update be committed on its own, apart
	    // from the caller's transaction.
	    Connection cDB = getConnection();
	    try
	    {
		// Increments before reading, so the value read is the one this call has reserved. With an
		// IdentIncrement of 1 and a NextIdent of 41, this call gets 42.
		PreparedStatement stmt = cDB.prepareStatement("update PxIdentity set NextIdent=NextIdent+IdentIncrement where TableName=?");
		try
		{
		    stmt.setString(1, strTableName);
		    stmt.executeUpdate();
		}
		finally
		{
		    stmt.close();
		}

		stmt = cDB.prepareStatement("select NextIdent from PxIdentity where TableName=?");
		try
		{
		    stmt.setString(1, strTableName);
		    ResultSet rs = stmt.executeQuery();
		    try
		    {
			if(rs.next())
			{
			    iId = rs.getInt(1);
			}
			else
			{
			    // Every table passed in needs a PxIdentity row. Without one, the update changes
			    // nothing and allocation fails here.
			    throw new SQLException("Unable to read identity row for table " + strTableName);
			}
		    }
		    finally
		    {
			rs.close();
		    }
		}
		finally
		{
		    stmt.close();
		}

		// getConnection tries to turn off auto-commit. When that worked, the commit ends the lock
		// on the counter row. When it didn't, each statement has already committed.
		if(!cDB.getAutoCommit())
		{
		    cDB.commit();
		}
		bAbort = false;
	    }
	    finally
	    {
		// Any failure before bAbort is cleared rolls back the increment so the counter row is not
		// left locked.
		if(bAbort && !cDB.getAutoCommit())
		{
		    cDB.rollback();
		}
	    }
	}
	// The callback runs outside the synchronized block and on the caller's connection. Row
	// creation therefore neither holds the global lock nor shares the identity transaction.
	if(cCB != null)
	{
	    cCB.createId(con, iId);
	}
	return iId;
    }
    //---------------------------------------------------------------------
    /**
     * Mechanism for allocating a new id for a specified db table.
     * Pessimistic locking. Returns the newly-allocated id.
     * @param con		Connection to use.
     * @param strTableName	Name of table to allocate id from.
     * @return 		The new allocated id.
     */
    protected static int nextId(Connection con, String strTableName)
    	throws SQLException
    //---------------------------------------------------------------------
    {
	return nextId(con, strTableName, null);
    }
    //---------------------------------------------------------------------
    /**
     * Common implementation of checking for the existence of a key in a table.
     * @param con		Db connection.
     * @param strTable		Table.
     * @param strColumn		Column.
     * @param strValue		Key to look for.
     * @return			True if exists, false otherwise.
     */
    public static boolean exists(Connection con, String strTable, String strColumn, String strValue)
    	throws SQLException
    //---------------------------------------------------------------------
    {
	boolean bRet = false;
	// The table and column names are joined straight into the SQL text. Only the value is a bound
	// parameter.
	PreparedStatement stmt = con.prepareStatement("select count(" + strColumn + ") from " + strTable + " where " + strColumn + "=?");
	try
	{
	    stmt.setString(1, strValue);
	    ResultSet rs = stmt.executeQuery();
	    try
	    {
		if(rs.next())
		{
		    // count() always returns one row. Any count above zero means the key is in use.
		    bRet = rs.getInt(1) != 0;
		}
	    }
	    finally
	    {
		rs.close();
	    }
	}
	finally
	{
	    stmt.close();
	}
	return bRet;
    }
    //---------------------------------------------------------------------
    /**
     * Create a key from arbitrary human-readable data (passwords, filenames, misc data, etc)
     * as a hash string.
     * @param strData		Data to hash.
     * @return			Hashed representation of this data.
     */
    public static String GenHashKey(String strData)
    //---------------------------------------------------------------------
    {
	return Globals.GenHashString(strData, DB_KEY_SIZE);
    }

    //---------------------------------------------------------------------
    /**
     * Create entity, specifying database connection so that common methods can be included in derived
     * classes for retrieving like entities.
     * @param con		Connection to database.
     */
    protected DBEntity(Connection con)
    //---------------------------------------------------------------------
    {
        m_con = con;
    }
    //---------------------------------------------------------------------
    /**
     * Same database handle as another entity.
     * @param rhs	Entity to get db from.
     */
    protected DBEntity(DBEntity rhs)
    //---------------------------------------------------------------------
    {
	m_con = rhs.m_con;
    }

    //---------------------------------------------------------------------
    /**
     * Return a DB connection factory from servlet context info.
     * If a datasource was specified as an init parameter, that will
     * be used. Otherwise, the one created from the DB params is used.
     * @param ctx		Servlet context.
     * @return	Factory Instance.
     * @exception Exception		Unable to create a connection or a factory
     */
    public static DBConnectionFactory getDBFactoryFromContext(ServletContext ctx)
        throws Exception
    //---------------------------------------------------------------------
    {
	// A data source name takes priority. The driver parameters are read only when no name is
	// given.
	String strDSN = ctx.getInitParameter(Globals.strDataSourcePropName);
	if(strDSN != null)
	{
	    return getDataSourceFactory(strDSN);
        }
        else
        {
	    String strDriverName = ctx.getInitParameter(Globals.strDBDriverClassPropName);
	    String strConnectString = ctx.getInitParameter(Globals.strDBConnectionPropName);
	    String strDBUser = ctx.getInitParameter(Globals.strDBUserPropName);
	    String strDBPassword = ctx.getInitParameter(Globals.strDBPasswordPropName);

	    {
		// loads and registers the JDBC driver
		Class.forName(strDriverName);
		return new DriverManagerFactory(strConnectString, strDBUser, strDBPassword);
	    }
        }
    }
    //---------------------------------------------------------------------
    /**
     * Get cached connection for Identity purposes. Handles re-creation if necessary.
     * @return		Identity table connection.
     * @exception	SQLException	Unable to connect.
     */
    private static Connection getConnection()
	throws SQLException
    //---------------------------------------------------------------------
    {
	// Called only inside the nextId lock, so the static fields are never reset by two threads at
	// once.
	long liTimeNow = System.currentTimeMillis();
	if(sm_cIdConnection != null)
	{
	    if(sm_cIdConnection.isClosed())
	    {
		// connection was closed externally.
		sm_cIdConnection = null;
	    }
	    else if(sm_liConnectionExpireTime < liTimeNow)
	    {
		// force closure
		try {
		    sm_cIdConnection.close();
		} catch(SQLException e) {
		    // probably timed-out and closed externally.
		}
		sm_cIdConnection = null;
	    }
	}
	if(sm_cIdConnection == null)
	{
	    // recreate
	    sm_cIdConnection = sm_cFactory.getNewConnection();
	    sm_liConnectionExpireTime = liTimeNow + ConnectionLifetime;
	    try {
		// A failure to turn off auto-commit is ignored. nextId checks getAutoCommit and then
		// commits or rolls back only when auto-commit is off.
		sm_cIdConnection.setAutoCommit(false);
	    }
	    catch(SQLException ex) { }
	}
	return sm_cIdConnection;
    }
    //---------------------------------------------------------------------------------------------------------
    public static DBConnectionFactory getDataSourceFactory(String strDataSource)
        throws Exception
    //---------------------------------------------------------------------------------------------------------
    {
        if(strDataSource == null)
            throw new Exception("DataSource name expected");

        // A bare name such as "Pics" is looked up as "java:comp/env/jdbc/Pics". Any name
        // containing a slash is used exactly as given.
        if(strDataSource.indexOf('/') < 0)
            strDataSource = "java:comp/env/jdbc/" + strDataSource;

        InitialContext ctx = new InitialContext();
        DataSource ds = (DataSource)ctx.lookup(strDataSource);
        if(ds == null)
            throw new Exception("Unable to find DataSource: " +strDataSource);

        return new DataSourceFactory(ds);
    }
    //---------------------------------------------------------------------
    /**
     * Set provider for database connections.
     * Must be set before any objects are created that will call nextId.
     * @param factory		Connection factory.
     */
    public static void setIdentityConnectionFactory(DBConnectionFactory factory)
    //---------------------------------------------------------------------
    {
	sm_cFactory = factory;
    }
    //---------------------------------------------------------------------
    public static DBConnectionFactory getIdentityConnectionFactory()
    //---------------------------------------------------------------------
    {
	return sm_cFactory;
    }
}
