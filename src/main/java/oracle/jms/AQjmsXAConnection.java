package oracle.jms;

import java.sql.Connection;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/** <p> A JMS connection represents a Java client's active connection
 * to the Java Message Service provider. An XAConnection can be used
 * to provide access to the JTA XA Resource through the XASession so
 * that this resource can participate in a XA transaction. AQjmsXAConnection 
 * creates AQjmsXASessions, which in turn are used to create producers 
 * and consumers to send and receive messages in transactions involving 
 * multiple XA resources.</p>
 *
 * @see AQjmsXASession
 *<pre> <i>// create a topic connection factory</i>
 * AQjmsXATopicConnectionFactory tcf1 = (AQjmsTopicConnectionFactory) AQjmsFactory.getXATopicConnectionFactory(url);
 * <i>// create a topic connection</i>
 * XATopicConnection tcon = tcf1.createTopicConnection();
 * <i>// create a topic session</i>
 * XATopicSession tses = tcon.createTopicSession();
 * <i>// lookup a topic</i>
 * Topic topic1 = (Topic)jndicontext.lookup("JNDI name");
 * <i>// create a publisher</i>
 * TopicPublisher (TopicPublisher)tses.createPublisher(topic1);
 * <i>// create a message</i>
 * TextMessage message = tses.createTextMessage();
 * message.setText("Hello world");
 * <i>// send two copies of the message</i>
 * publisher.publish(message,AQjmsConstants.PERSISTENT,9,0);
 * publisher.publish(message,AQjmsConstants.PERSISTENT,8,0);</i>
 *</pre>
 *
 */
public class AQjmsXAConnection extends AQjmsConnection
  implements XAConnection, XAQueueConnection, XATopicConnection
{

  private XADataSource m_xaDS;
  /**
   * Null unless the DataSource constructor set it. Sessions consult it only when their JDBC
   * connection has no XA connection.
   */
  private AQjmsXAResourceFactory m_xaresFactory;

  /**
   * conn_type is 10 for a queue connection, 20 for a topic connection, and any other value, such
   * as 30 from the factories, for a plain XAConnection. The session methods below check it.
   */
  AQjmsXAConnection(String hostname, String oracle_sid, int portno,
                 String user, String passwd, String driver, int conn_type)
                 throws JMSException
  {
     // create a DBConnMgr object for the connection
     connMgr = new AQjmsDBConnMgr(hostname, oracle_sid, portno,
                    user, passwd, driver, true);
     // set the type of connection
     initialize(conn_type);
  }

  // Connect using a java.util.Properties
  AQjmsXAConnection(String jdbcurl, Properties info, int conn_type) throws JMSException
  {
    connMgr = new AQjmsDBConnMgr(jdbcurl, info, true);
    // set the type of connection
    initialize(conn_type);
  }

  // Connect with a URL, user id and password
  AQjmsXAConnection(String jdbcurl, String userid, String passwd, int conn_type)
    throws JMSException
  {
    connMgr = new AQjmsDBConnMgr(jdbcurl, userid, passwd, true);
    // set the type of connection
    initialize(conn_type);
  }

  AQjmsXAConnection(DataSource dataSource,
                    AQjmsXAResourceFactory xaResFactory,
                    String userid,  String passwd,
                    int conn_type) throws JMSException
  {
    // Only this DataSource path records an XA resource factory for the sessions. Every other
    // constructor leaves m_xaresFactory null.
    connMgr = new AQjmsDBConnMgr(dataSource, userid, passwd);
    m_xaresFactory = xaResFactory;
    // set the type of connection
    initialize(conn_type);
  }

  // Connect an XADataSource
  AQjmsXAConnection(XADataSource dataSource,  String userid,  String passwd, int conn_type)  
    throws JMSException
  {
    connMgr = new AQjmsDBConnMgr(dataSource, userid, passwd);

    // set the type of connection
    initialize(conn_type);
  }

  /** Create an XA Session
   * <P>Creates a new XASession object..
   * 
   * @return The newly created XASession object
   *
   * @exception JMSException An internal Error Has Occurred.
   */
  public synchronized XASession createXASession() throws JMSException
  {
    // Unlike the queue and topic variants, any connection type may create this session. It is
    // built with type 30, which its getQueueSession and getTopicSession both reject.
    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnection:createXASession", 
                           "enter");

    // The closed check comes before getConnection, so no DB connection is taken for a closed
    // connection.
    if (isClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    // Stays null until the session constructor returns. The finally block uses this to tell a
    // failed attempt from a success.
    AQjmsXASession session = null;
    AQjmsGeneralDBConnection gedb_conn;
    // JDBC connection
    Connection con;

    // On success the session takes over gedb_conn. On any failure, runtime exceptions included,
    // the finally block closes it so it is not leaked.
    gedb_conn = connMgr.getConnection(false);

    try
    {
      // The connection id is taken once, from the first session's JDBC connection. The method is
      // synchronized, so two sessions created at once on this connection cannot both find it null.
      con = gedb_conn.getDBConnection();

      // get the connection id
      if( connection_id == null )
        setConnectionID(con);

      // create and return the XASession
      session = new AQjmsXASession(this, 30, gedb_conn, m_xaresFactory);
    }
    catch(JMSException e)
    {
      AQjmsOracleDebug.traceEx(1, 
                               "AQjmsXAConnection.createXASession", 
                               e);
      // Rethrown unchanged after tracing. The finally block still releases the DB connection.
      throw e;
    }
    finally
    {
      try
      {
         // An exception from close is swallowed so it cannot replace the one already propagating.
         if(session == null && gedb_conn != null)
            gedb_conn.close();
      }
      catch(Exception e)
      {
         // ignore
      }
    }

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnection:createXASession",
                           "exit");

    return session;
  }

  /** Create an XAQueueSession
   * <P>Creates a new XAQueueSession object.
   *
   * @return The newly created  XAQueueSession object
   *
   * @exception JMSException An internal Error Has Occurred.
   */
  public synchronized XAQueueSession createXAQueueSession() throws JMSException
  {
    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnection:createXAQueueSession",
                           "enter");

    if(isClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    // Throw an Invalid Connection if the connection_type
    // is not a queue connection.
    if( conn_type != 10 )
    {
      // Only a type 10 connection may create a queue session. The error names what this connection
      // is: 20 is reported as a topic connection, anything else as a plain XAConnection.
      AQjmsError.throwEx(107,
        (conn_type == 20)?"XATopicConnection":"XAConnection");
    }

    AQjmsXASession session = null;
    AQjmsGeneralDBConnection gedb_conn; 
    // JDBC connection
    Connection con;

    // Same ownership rule as createXASession: the DB connection is closed in finally unless a
    // session was built.
    gedb_conn = connMgr.getConnection(false);
    try
    {
      con = gedb_conn.getDBConnection();

      // get the connection id
      if( connection_id == null )
        setConnectionID(con);

      // create and return the XAQueueSession
      session = new AQjmsXASession(this, 10, gedb_conn, m_xaresFactory);
    }
    catch(JMSException e)
    {
       AQjmsOracleDebug.traceEx( 1, 
                            "AQjmsXAConnection.createXAQueueSession",
                             e);
       // throw the exception
       throw e;
    }
    finally
    {
      try
      {
         if(session == null && gedb_conn != null)
            gedb_conn.close();
      }
      catch(Exception e)
      {
         // ignore
      }
    } 

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnection:createXAQueueSession",
                           "exit");

    return session;
  }

  /** Create an XA TopicSession.
   * <P>Creates a new XATopicSession object.
   * 
   * @return The newly created XATopicSession object
   *
   * @exception JMSException An internal Error Has Occurred.
   */
  public synchronized XATopicSession createXATopicSession() throws JMSException
  {
    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnection:createXATopicSession",
                           "enter");

    if(isClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    // Throw an Invalid Connection if the connection_type
    // is not a topic connection.
    if( conn_type != 20 )
    {
       // Mirror of the queue check: only type 20 passes, and 10 is reported as a queue connection.
       AQjmsError.throwEx(107,
         (conn_type == 10)?"XAQueueConnection":"XAConnection");
    }

    AQjmsXASession session = null;
    // JDBC connection
    Connection con;

    // Same ownership rule: closed in finally unless the session was built.
    AQjmsGeneralDBConnection gedb_conn = connMgr.getConnection(false);
    try
    {
      con = gedb_conn.getDBConnection();

      // get the connection id
      if( connection_id == null )
        setConnectionID(con);

      // create and return the XATopicSession
      session = new AQjmsXASession(this, 20, gedb_conn, m_xaresFactory);
    }
    catch(JMSException e)
    {
       AQjmsOracleDebug.traceEx( 1, 
                            "AQjmsXAConnection.createXATopicSession", 
                            e);
       // throw the exception
       throw e;
    }
    finally
    {
      try
      {
         if(session == null && gedb_conn != null)
            gedb_conn.close();
      }
      catch(Exception e)
      {
         // ignore
      }
    } 

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnection:createXATopicSession",
                           "exit");

    return session;
  }

}
