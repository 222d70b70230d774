// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQMessage;

// getTypeMap() returns the connection's own java.util.Hashtable.
public interface OracleConnection extends Connection
{
  void enqueue(String queueName, AQEnqueueOptions opts, AQMessage msg) throws SQLException;
}
