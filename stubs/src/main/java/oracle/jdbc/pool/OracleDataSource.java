// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.driver.StandIn;

public class OracleDataSource implements DataSource
{
  protected String url;
  protected String user;
  protected String password;

  public void setURL(String url) { this.url = url; }
  public void setUser(String user) { this.user = user; }
  public void setPassword(String password) { this.password = password; }

  /**
   * Both getConnection forms ignore the password, so any password logs on, unlike the real data
   * source, where the database checks it.
   */
  public Connection getConnection() throws SQLException
  {
    return StandIn.connect(url, user);
  }

  public Connection getConnection(String user, String password) throws SQLException
  {
    return StandIn.connect(url, user);
  }

  public PrintWriter getLogWriter() { return null; }
  public void setLogWriter(PrintWriter out) { }
  public void setLoginTimeout(int seconds) { }
  public int getLoginTimeout() { return 0; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("unwrap");
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return false;
  }
}
