/*
 * Creates queue connections. Each constructor hands its way of reaching the database to the
 * parent: host, SID, port and driver; a JDBC URL with or without properties; or a DataSource. Both
 * create methods delegate to createAllConnection with type 10, one without credentials and one
 * with them.
 */
package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.sql.DataSource;

/**
 * Factory of non-XA queue connections (type 10).
 */
public class AQjmsQueueConnectionFactory extends AQjmsConnectionFactory
  implements QueueConnectionFactory
{
  AQjmsQueueConnectionFactory(String hostname, String oracle_sid, int portno, String driver)
    throws JMSException
  {
    super(hostname, oracle_sid, portno, driver);
  }

  AQjmsQueueConnectionFactory(String jdbcurl, Properties info) throws JMSException
  {
    super(jdbcurl, info);
  }

  AQjmsQueueConnectionFactory(DataSource ds) throws JMSException
  {
    super(ds);
  }

  AQjmsQueueConnectionFactory(String jdbcurl) throws JMSException
  {
    super(jdbcurl);
  }

  public AQjmsQueueConnectionFactory()
  {
  }

  public QueueConnection createQueueConnection() throws JMSException
  {
    // 10 is the queue type, the same code the session keeps in sess_type for queue sessions.
    return createAllConnection(10, null, null);
  }

  public QueueConnection createQueueConnection(String user, String password) throws JMSException
  {
    return createAllConnection(10, user, password);
  }
}
