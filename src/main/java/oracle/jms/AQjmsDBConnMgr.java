/*
 * Records one source of database connections at construction (a URL with properties, a DataSource
 * or an XADataSource) and opens a new connection from it on each getConnection call. open() picks
 * the DataSource first, then DriverManager when not XA, else an XA connection whose logical
 * Connection is used. The driver name and upper-cased user name come from the URL and user when
 * possible; otherwise they are filled in from the first opened connection's metadata and kept.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.xa.client.OracleXADataSource;

/**
 * Remembers where a JMS connection gets its database connections from (a URL, a DataSource or an
 * XADataSource) and opens a new one for each session.
 */
class AQjmsDBConnMgr
{
  private String url;
  private Properties info;
  private String user;
  private String passwd;
  private DataSource data_source;
  private XADataSource xa_data_source;
  private boolean xa;

  // known from the URL or the user given, else read from the first connection
  private String driver;
  private String user_name;

  AQjmsDBConnMgr(String hostname, String oracle_sid, int portno,
                 String user, String passwd, String driver, boolean xa)
  {
    // E.g. driver thin, host localhost, port 1521 and SID EXAMPLE give
    // jdbc:oracle:thin:@localhost:1521:EXAMPLE.
    this("jdbc:oracle:" + driver + ":@" + hostname + ":" + portno + ":" + oracle_sid,
         user, passwd, xa);
  }

  AQjmsDBConnMgr(String url, Properties info, boolean xa)
  {
    this(url, info == null ? null : info.getProperty("user"),
         info == null ? null : info.getProperty("password"), xa);
    // The caller's Properties replace the ones the delegate built, so extra connection properties
    // are kept, not only user and password.
    if (info != null)
      this.info = info;
  }

  AQjmsDBConnMgr(String url, String user, String passwd, boolean xa)
  {
    this.url = url;
    this.xa = xa;
    setUser(user, passwd);
    info = new Properties();
    if (user != null)
      info.setProperty("user", user);
    if (passwd != null)
      info.setProperty("password", passwd);
    driver = driverOf(url);
  }

  // A plain DataSource gives no XA connection
  AQjmsDBConnMgr(DataSource ds, String user, String passwd)
  {
    data_source = ds;
    setUser(user, passwd);
  }

  AQjmsDBConnMgr(XADataSource ds, String user, String passwd)
  {
    xa_data_source = ds;
    setUser(user, passwd);
  }

  private void setUser(String user, String passwd)
  {
    this.user = user;
    this.passwd = passwd;
    // E.g. a user given as admin is reported as ADMIN; with no user the name stays null until open
    // reads it.
    if (user != null)
      user_name = user.toUpperCase();
  }

  /**
   * Opens a new database connection on each call.
   */
  AQjmsGeneralDBConnection getConnection(boolean unused) throws JMSException
  {
    // The boolean argument is ignored; SQL failures are traced and reported as error 112.
    try
    {
      return open();
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(1, "AQjmsDBConnMgr.getConnection", e);
      AQjmsError.throwEx(112, e);
      return null;
    }
  }

  private AQjmsGeneralDBConnection open() throws SQLException
  {
    XAConnection xa_conn = null;
    Connection conn;

    if (data_source != null)
      conn = (user == null) ? data_source.getConnection()
                            : data_source.getConnection(user, passwd);
    else if (xa_data_source == null && !xa)
      conn = DriverManager.getConnection(url, info);
    else
    {
      if (xa_data_source != null)
        xa_conn = (user == null) ? xa_data_source.getXAConnection()
                                 : xa_data_source.getXAConnection(user, passwd);
      else
      {
        // XA without an XADataSource: a driver XA data source is built from the URL and
        // credentials on every open.
        OracleXADataSource xads = new OracleXADataSource();
        xads.setURL(url);
        xads.setUser(user);
        xads.setPassword(passwd);
        xa_conn = xads.getXAConnection();
      }
      conn = xa_conn.getConnection();
    }

    // Metadata is read only while something is still unknown, so later opens skip it.
    if (driver == null || user_name == null)
    {
      DatabaseMetaData md = conn.getMetaData();
      if (driver == null)
        driver = driverOf(md.getURL());
      if (user_name == null && md.getUserName() != null)
        user_name = md.getUserName().toUpperCase();
    }
    // xa_conn stays null on the two non-XA paths.
    return new AQjmsGeneralDBConnection(conn, xa_conn);
  }

  // "thin" from jdbc:oracle:thin:@...
  private static String driverOf(String url)
  {
    String prefix = "jdbc:oracle:";
    // end is the colon after the sub-protocol: this gives thin from jdbc:oracle:thin:@host, and
    // null for a non-Oracle URL or one with no second colon.
    int end = (url == null || !url.startsWith(prefix)) ? -1 : url.indexOf(':', prefix.length());
    return (end < 0) ? null : url.substring(prefix.length(), end);
  }

  String getDriver()
  {
    return driver;
  }

  String getUserName()
  {
    return user_name;
  }
}
