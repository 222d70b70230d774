// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc.xa.client;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.driver.StandIn;
import oracle.jdbc.pool.OracleDataSource;

// XA connections over the in-memory database's own XA support (real two-phase commit and recover).
public class OracleXADataSource extends OracleDataSource implements XADataSource
{
  public XAConnection getXAConnection() throws SQLException
  {
    return StandIn.xaConnect(url, user);
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException
  {
    return StandIn.xaConnect(url, user);
  }
}
