package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.sql.XAConnection;

/**
 * One session's database connection: the JDBC connection and, when it came from an XA data
 * source, the XA connection it belongs to.
 */
class AQjmsGeneralDBConnection
{
  private final Connection db_conn;
  private final XAConnection xa_conn;

  AQjmsGeneralDBConnection(Connection db_conn, XAConnection xa_conn)
  {
    this.db_conn = db_conn;
    this.xa_conn = xa_conn;
  }

  Connection getDBConnection()
  {
    return db_conn;
  }

  // null without XA
  XAConnection getXAConnection()
  {
    return xa_conn;
  }

  void close() throws JMSException
  {
    try
    {
      try
      {
        if (db_conn != null)
          db_conn.close();
      }
      finally
      {
        if (xa_conn != null)
          xa_conn.close();
      }
    }
    catch (SQLException e)
    {
      throw new AQjmsException(e);
    }
  }
}
