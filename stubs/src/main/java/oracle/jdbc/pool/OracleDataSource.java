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
  private PrintWriter log;
  private int loginTimeout;

  public void setURL(String url) { this.url = url; }
  public void setUser(String user) { this.user = user; }
  public void setPassword(String password) { this.password = password; }

  public Connection getConnection() throws SQLException
  {
    return StandIn.connect(url, user);
  }

  public Connection getConnection(String user, String password) throws SQLException
  {
    return StandIn.connect(url, user);
  }

  public PrintWriter getLogWriter() { return log; }
  public void setLogWriter(PrintWriter out) { log = out; }
  public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
  public int getLoginTimeout() { return loginTimeout; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("not a wrapper for " + iface);
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return iface.isInstance(this);
  }
}
