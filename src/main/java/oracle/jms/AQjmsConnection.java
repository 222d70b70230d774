/*
 * Hands out sessions and holds per-connection settings. All three create methods go through
 * newSession, which checks the closed state and the requested session type, then opens a fresh
 * database connection from connMgr. It fetches connection_id on the first session and passes the
 * database connection to the new session; on any failure that connection is closed again. The
 * client id, exception listener and compliant flag are only stored; start and stop only check for
 * close, the metadata is fixed, and connection consumers are refused.
 */
package oracle.jms;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A JMS connection: the source of database connections (connMgr) shared by its sessions, each of
 * which gets a database connection of its own. conn_type is 10 for a queue connection, 20 for a
 * topic connection and 30 for a plain one.
 */
public class AQjmsConnection extends AQjmsObject
  implements Connection, QueueConnection, TopicConnection
{
  /**
   * Shared by every session of this connection; each newSession call draws a new database
   * connection from it.
   */
  AQjmsDBConnMgr connMgr;
  int conn_type;
  // read from the database by the first session
  String connection_id;

  /**
   * Set by the connection factory right after construction; true by default.
   */
  private boolean compliant = true;
  private String client_id;
  private ExceptionListener exc_listener;

  public AQjmsConnection()
  {
    super("Connection", null);
  }

  AQjmsConnection(AQjmsDBConnMgr mgr, int type) throws JMSException
  {
    this();
    connMgr = mgr;
    initialize(type);
  }

  void initialize(int type) throws JMSException
  {
    conn_type = type;
  }

  /**
   * Reads one SYS_GUID value on the session's own database connection; a RAW value arrives as
   * byte[] and is stored as hex text, and any other type goes through String.valueOf.
   */
  void setConnectionID(java.sql.Connection c) throws JMSException
  {
    try (PreparedStatement st = c.prepareStatement("select sys_guid() from dual");
         ResultSet rs = st.executeQuery())
    {
      rs.next();
      Object id = rs.getObject(1);
      connection_id = (id instanceof byte[]) ? AQjmsMessage.toHex((byte[]) id) : String.valueOf(id);
    }
    catch (SQLException e)
    {
      throw new AQjmsException(e);
    }
  }

  String getConnectionID()
  {
    return connection_id;
  }

  String getUserName() throws JMSException
  {
    return connMgr.getUserName();
  }

  boolean getCompliant()
  {
    return compliant;
  }

  void setCompliant(boolean compliant)
  {
    this.compliant = compliant;
  }

  /**
   * Synchronized, like the queue and topic variants, so two threads cannot both see connection_id
   * as null and fetch it twice.
   */
  public synchronized Session createSession(boolean transacted, int ack) throws JMSException
  {
    return newSession(transacted, ack, 30);
  }

  public synchronized QueueSession createQueueSession(boolean transacted, int ack)
    throws JMSException
  {
    return newSession(transacted, ack, 10);
  }

  public synchronized TopicSession createTopicSession(boolean transacted, int ack)
    throws JMSException
  {
    return newSession(transacted, ack, 20);
  }

  /**
   * Same checks and ownership rule as AQjmsXAConnection.createXASession: a queue (10) or topic
   * (20) session needs a connection of that type; the database connection is closed unless the
   * session was built.
   */
  private AQjmsSession newSession(boolean transacted, int ack, int type) throws JMSException
  {
    // Error 114 for a closed connection is raised before any database connection is opened.
    if (isClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    // A plain session (30) is allowed on any connection, but a typed one must match: e.g.
    // createTopicSession on a queue connection (10) fails with error 107 naming QueueConnection.
    if (type != 30 && conn_type != type)
      AQjmsError.throwEx(107, (conn_type == 20) ? "TopicConnection"
                              : (conn_type == 10) ? "QueueConnection" : "Connection");

    AQjmsSession session = null;
    AQjmsGeneralDBConnection gedb_conn = connMgr.getConnection(false);
    try
    {
      // Only the first session pays for the id query; later sessions reuse the value.
      if (connection_id == null)
        setConnectionID(gedb_conn.getDBConnection());

      session = new AQjmsSession(this, ack, transacted, type, gedb_conn);
    }
    catch (JMSException e)
    {
      // Traced and rethrown unchanged; the finally block still runs.
      AQjmsOracleDebug.traceEx(1, "AQjmsConnection.newSession", e);
      throw e;
    }
    finally
    {
      try
      {
        // session is still null after any exception, checked or not, so the database connection is
        // closed. Errors from close are dropped so that the original exception propagates.
        if (session == null)
          gedb_conn.close();
      }
      catch (Exception e)
      {
        // ignore
      }
    }
    return session;
  }

  public String getClientID() throws JMSException
  {
    return client_id;
  }

  public void setClientID(String clientID) throws JMSException
  {
    client_id = clientID;
  }

  public ExceptionListener getExceptionListener() throws JMSException
  {
    return exc_listener;
  }

  public void setExceptionListener(ExceptionListener listener) throws JMSException
  {
    exc_listener = listener;
  }

  /**
   * Only rejects use after close; nothing is started or stopped here.
   */
  public void start() throws JMSException
  {
    checkClosed("start");
  }

  public void stop() throws JMSException
  {
    checkClosed("stop");
  }

  /**
   * Returns a new object on each call with constant values; the JMSX names listed are the four
   * properties reported.
   */
  public ConnectionMetaData getMetaData() throws JMSException
  {
    return new ConnectionMetaData()
    {
      public String getJMSVersion()
      {
        return "1.1";
      }

      public int getJMSMajorVersion()
      {
        return 1;
      }

      public int getJMSMinorVersion()
      {
        return 1;
      }

      public String getJMSProviderName()
      {
        return "oracle.jms";
      }

      public String getProviderVersion()
      {
        return "1.1";
      }

      public int getProviderMajorVersion()
      {
        return 1;
      }

      public int getProviderMinorVersion()
      {
        return 1;
      }

      public Enumeration getJMSXPropertyNames()
      {
        return Collections.enumeration(Arrays.asList("JMSXUserID", "JMSXAppID",
                                                     "JMSXGroupID", "JMSXGroupSeq"));
      }
    };
  }

  /**
   * Reported as unsupported through AQjmsError; the Queue and Topic overloads delegate here and
   * get the same error.
   */
  public ConnectionConsumer createConnectionConsumer(Destination dest, String selector,
      ServerSessionPool pool, int maxMessages) throws JMSException
  {
    AQjmsError.throwEx(AQjmsError.NOT_SUPPORTED, "createConnectionConsumer");
    return null;
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String selector,
      ServerSessionPool pool, int maxMessages) throws JMSException
  {
    return createConnectionConsumer((Destination) queue, selector, pool, maxMessages);
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String selector,
      ServerSessionPool pool, int maxMessages) throws JMSException
  {
    return createConnectionConsumer((Destination) topic, selector, pool, maxMessages);
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name,
      String selector, ServerSessionPool pool, int maxMessages) throws JMSException
  {
    AQjmsError.throwEx(AQjmsError.NOT_SUPPORTED, "createDurableConnectionConsumer");
    return null;
  }
}
