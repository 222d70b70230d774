// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.driver.StandIn;

// URLs jdbc:oracle:thin:@<db> or jdbc:oracle:oci:@<db>; each distinct <db> is one in-memory database.
// Any password, but a user name is needed.
public class OracleDriver implements Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    return StandIn.connect(url, info == null ? null : info.getProperty("user"));
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 19;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
