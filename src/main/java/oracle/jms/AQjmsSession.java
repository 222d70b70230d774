/*
 * A session that owns one database connection, taken from the general connection holder with
 * autocommit switched off. It creates messages, producers and destinations; destinations are
 * resolved by querying the queue catalog. Producers fetch their enqueue statements from it, and
 * these are prepared once on first use and reused. Closing a transacted session first rolls back
 * its open work. Then its children close, and after them the cached statements and the connection
 * holder. Every consumer-side operation checks for closing, then throws.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.jdbc.OracleCallableStatement;

/**
 * A session on its own JDBC connection (autocommit off). It creates messages, producers and
 * destinations, and caches the enqueue statements the producers run. A non-transacted session
 * commits after each send (forceCommit); a transacted one waits for commit/rollback, an XA one
 * for the transaction manager. Consumers are not supported.
 */
public class AQjmsSession extends AQjmsObject implements Session, QueueSession, TopicSession
{
  AQjmsConnection jms_conn;
  int sess_type;        /* 10 queue, 20 topic, 30 both */
  long oci_aq_cntxt;    /* native enqueue context; never set here */

  /**
   * Owns db_conn; localClose closes it after the cached statements.
   */
  private final AQjmsGeneralDBConnection gedb;
  private final Connection db_conn;
  /**
   * Reported only while the session is not transacted.
   */
  private final int ack_mode;
  private final boolean transacted;
  /**
   * The major version, read once in the constructor. It picks the enqueue statement text and
   * decides hasGenMsgSupport.
   */
  private final int db_version;

  // cached statements: enqueue statements 1-3 at 0-2, the array enqueue at 3
  private final OracleCallableStatement[] stmts = new OracleCallableStatement[4];

  /**
   * Joins each queue to its queue table to get the table name, payload object type and recipients
   * mode. Binds owner first, then queue name.
   */
  private static final String DEST_QUERY =
    "select q.QUEUE_TABLE, t.OBJECT_TYPE, t.RECIPIENTS from ALL_QUEUES q join ALL_QUEUE_TABLES t"
    + " on t.OWNER = q.OWNER and t.QUEUE_TABLE = q.QUEUE_TABLE where q.OWNER = ? and q.NAME = ?";

  /**
   * Autocommit is switched off before any use, so enqueued work is committed only by an explicit
   * commit. SQLExceptions during setup are wrapped in AQjmsException.
   */
  AQjmsSession(AQjmsConnection conn, int ack, boolean transacted, int type,
               AQjmsGeneralDBConnection gedb) throws JMSException
  {
    super("Session", conn);
    this.jms_conn = conn;
    this.ack_mode = ack;
    this.transacted = transacted;
    this.sess_type = type;
    this.gedb = gedb;
    this.db_conn = gedb.getDBConnection();
    try
    {
      db_conn.setAutoCommit(false);
      db_version = db_conn.getMetaData().getDatabaseMajorVersion();
    }
    catch (SQLException e)
    {
      throw new AQjmsException(e);
    }
    // Registration comes last, so a session whose setup threw is never added to the connection's
    // children.
    conn.attach(this);
  }

  /* ---- members the producer and the XA classes use ---- */

  Connection getDBConnection() throws JMSException
  {
    return db_conn;
  }

  AQjmsConnection getJmsConnection()
  {
    return jms_conn;
  }

  boolean getCompliant()
  {
    return jms_conn.getCompliant();
  }

  String getDriver()
  {
    return jms_conn.connMgr.getDriver();
  }

  int getDBVersion()
  {
    return db_version;
  }

  boolean hasGenMsgSupport()
  {
    // True for major version 10 and above: 11 gives true, 9 gives false.
    return db_version >= 10;
  }

  /** XA sessions are transacted: their work waits for the transaction manager. */
  boolean isInTransaction(boolean enqueue)
  {
    // The argument is ignored; the answer depends only on the transacted flag.
    return transacted;
  }

  void forceCommit() throws JMSException
  {
    try
    {
      // Commits everything pending on this connection, not only the most recent send.
      db_conn.commit();
    }
    catch (SQLException e)
    {
      throw new AQjmsException(e);
    }
  }

  boolean toUseTempLobs()
  {
    return AQjmsConstants.useTemporaryLobs();
  }

  // The native enqueue needs a library that is not part of this code: no context, no handles.
  boolean hasOciAQContext()
  {
    return oci_aq_cntxt != 0;
  }

  long[] getOCIHandles()
  {
    return null;
  }

  /**
   * The message is ignored: every message gets slot 0, which is statement text number 1.
   */
  OracleCallableStatement getEnqueueStmt(Message m) throws SQLException
  {
    return cachedStmt(0);
  }

  OracleCallableStatement getAdtStmt() throws SQLException
  {
    return cachedStmt(1);
  }

  OracleCallableStatement getAdtNoRecplStmt() throws SQLException
  {
    return cachedStmt(2);
  }

  OracleCallableStatement getArrayEnqueueStmt(String adtType) throws SQLException
  {
    // adtType is ignored, so all payload types share the one array-enqueue statement in slot 3.
    return cachedStmt(3);
  }

  /**
   * Slots 0 to 2 hold statement text i+1 for this database version, and slot 3 holds the array
   * text. For example, getAdtStmt asks for i=1 and gets text 2. The method is synchronized, so two
   * producers cannot prepare the same slot twice.
   */
  private synchronized OracleCallableStatement cachedStmt(int i) throws SQLException
  {
    if (stmts[i] == null)
      stmts[i] = (OracleCallableStatement) db_conn.prepareCall(i == 3
          ? AQjmsInterOp.ARRAY_ENQUEUE_STMT : AQjmsInterOp.getEnqueueStmtText(db_version, i + 1));
    return stmts[i];
  }

  /**
   * Clears every slot holding s, so the next request prepares a new statement. It closes s even
   * when s was not cached.
   */
  synchronized void destroyStmt(OracleCallableStatement s) throws SQLException
  {
    for (int i = 0; i < stmts.length; i++)
      if (stmts[i] == s)
        stmts[i] = null;
    s.close();
  }

  /** Does nothing: this session has no consumers. */
  void restartConsumers()
  {
  }

  /* ---- messages ---- */

  public Message createMessage() throws JMSException
  {
    checkClosed("createMessage");
    return new AQjmsMessage();
  }

  public TextMessage createTextMessage() throws JMSException
  {
    checkClosed("createTextMessage");
    return new AQjmsTextMessage();
  }

  public TextMessage createTextMessage(String text) throws JMSException
  {
    TextMessage m = createTextMessage();
    m.setText(text);
    return m;
  }

  public BytesMessage createBytesMessage() throws JMSException
  {
    checkClosed("createBytesMessage");
    return new AQjmsBytesMessage();
  }

  public MapMessage createMapMessage() throws JMSException
  {
    checkClosed("createMapMessage");
    return new AQjmsMapMessage();
  }

  public StreamMessage createStreamMessage() throws JMSException
  {
    checkClosed("createStreamMessage");
    return new AQjmsStreamMessage();
  }

  public ObjectMessage createObjectMessage() throws JMSException
  {
    checkClosed("createObjectMessage");
    return new AQjmsObjectMessage();
  }

  public ObjectMessage createObjectMessage(Serializable object) throws JMSException
  {
    ObjectMessage m = createObjectMessage();
    m.setObject(object);
    return m;
  }

  public AQjmsAdtMessage createAdtMessage(Object payload) throws JMSException
  {
    checkClosed("createAdtMessage");
    AQjmsAdtMessage m = new AQjmsAdtMessage();
    m.setAdtPayload(payload);
    return m;
  }

  /* ---- producers and destinations ---- */

  public MessageProducer createProducer(Destination dest) throws JMSException
  {
    checkClosed("createProducer");
    return new AQjmsProducer(this, toDest(dest), 30);
  }

  public QueueSender createSender(Queue queue) throws JMSException
  {
    checkClosed("createSender");
    return new AQjmsProducer(this, toDest(queue), 10);
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException
  {
    checkClosed("createPublisher");
    return new AQjmsProducer(this, toDest(topic), 20);
  }

  private static AQjmsDestination toDest(Destination dest) throws JMSException
  {
    if (dest != null && !(dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    return (AQjmsDestination) dest;
  }

  public Queue createQueue(String name) throws JMSException
  {
    checkClosed("createQueue");
    return lookupDest(name);
  }

  public Topic createTopic(String name) throws JMSException
  {
    checkClosed("createTopic");
    return lookupDest(name);
  }

  // "OWNER.NAME" or "NAME" (owner = the connection's user); the catalog tells queue or topic.
  private AQjmsDestination lookupDest(String qname) throws JMSException
  {
    int dot = qname.indexOf('.');
    // "hr.jobs_q" gives owner HR and name JOBS_Q. "jobs_q" has dot -1, so the owner is the
    // connection's user and substring(0) keeps the whole name. "a.b.c" gives owner A and name B.C.
    // Both parts are upper-cased, even when the given name is mixed-case.
    String owner = (dot < 0 ? jms_conn.getUserName() : qname.substring(0, dot)).toUpperCase();
    String name = qname.substring(dot + 1).toUpperCase();
    try (PreparedStatement ps = db_conn.prepareStatement(DEST_QUERY))
    {
      ps.setString(1, owner);
      ps.setString(2, name);
      try (ResultSet rs = ps.executeQuery())
      {
        // No catalog row means the queue does not exist or is not visible to this user.
        if (!rs.next())
          AQjmsError.throwInvalidDestEx(AQjmsError.NO_SUCH_DEST);
        // The multiple-recipients flag is true only when the column equals MULTIPLE exactly; null
        // or any other value gives false.
        return new AQjmsDestination(owner, name, rs.getString(1), rs.getString(2),
                                    "MULTIPLE".equals(rs.getString(3)));
      }
    }
    catch (SQLException e)
    {
      throw new AQjmsException(e);
    }
  }

  /* ---- transactions ---- */

  public boolean getTransacted() throws JMSException
  {
    checkClosed("getTransacted");
    return transacted;
  }

  public int getAcknowledgeMode() throws JMSException
  {
    checkClosed("getAcknowledgeMode");
    // A transacted session reports SESSION_TRANSACTED, whatever acknowledge mode was passed in.
    return transacted ? Session.SESSION_TRANSACTED : ack_mode;
  }

  /**
   * Synchronized on the session, like preClose, so a commit and a rollback at close never
   * interleave.
   */
  public synchronized void commit() throws JMSException
  {
    endTransaction("commit", true);
  }

  public synchronized void rollback() throws JMSException
  {
    endTransaction("rollback", false);
  }

  private void endTransaction(String op, boolean commit) throws JMSException
  {
    checkClosed(op);
    // A non-transacted session rejects commit and rollback with an illegal-state error.
    if (!transacted)
      AQjmsError.throwIllegalStateEx(AQjmsError.NOT_TRANSACTED, op);
    try
    {
      if (commit)
        db_conn.commit();
      else
        db_conn.rollback();
    }
    catch (SQLException e)
    {
      throw new AQjmsException(e);
    }
  }

  @Override
  protected synchronized void preClose() throws JMSException
  {
    // Closing never commits: open work of a transacted session is rolled back.
    if (transacted)
    {
      try
      {
        db_conn.rollback();
      }
      catch (SQLException e)
      {
        throw new AQjmsException(e);
      }
    }
  }

  @Override
  protected void localClose() throws JMSException
  {
    // A failing close is only traced, so the remaining statements and the connection still get
    // closed. Each slot is cleared either way.
    for (int i = 0; i < stmts.length; i++)
    {
      try
      {
        if (stmts[i] != null)
          stmts[i].close();
      }
      catch (SQLException e)
      {
        AQjmsOracleDebug.traceEx(5, "AQjmsSession.localClose", e);
      }
      stmts[i] = null;
    }
    // Runs after the statements are closed, because they belong to this connection.
    gedb.close();
  }

  /* ---- consumer side: not supported ---- */

  private <T> T unsupported(String op) throws JMSException
  {
    checkClosed(op);
    AQjmsError.throwEx(AQjmsError.NOT_SUPPORTED, op);
    return null;
  }

  public MessageConsumer createConsumer(Destination d) throws JMSException
  {
    return unsupported("createConsumer");
  }

  public MessageConsumer createConsumer(Destination d, String selector) throws JMSException
  {
    return unsupported("createConsumer");
  }

  public MessageConsumer createConsumer(Destination d, String selector, boolean noLocal)
    throws JMSException
  {
    return unsupported("createConsumer");
  }

  public TopicSubscriber createDurableSubscriber(Topic t, String name) throws JMSException
  {
    return unsupported("createDurableSubscriber");
  }

  public TopicSubscriber createDurableSubscriber(Topic t, String name, String selector,
                                                 boolean noLocal) throws JMSException
  {
    return unsupported("createDurableSubscriber");
  }

  public QueueBrowser createBrowser(Queue q) throws JMSException
  {
    return unsupported("createBrowser");
  }

  public QueueBrowser createBrowser(Queue q, String selector) throws JMSException
  {
    return unsupported("createBrowser");
  }

  public QueueReceiver createReceiver(Queue q) throws JMSException
  {
    return unsupported("createReceiver");
  }

  public QueueReceiver createReceiver(Queue q, String selector) throws JMSException
  {
    return unsupported("createReceiver");
  }

  public TopicSubscriber createSubscriber(Topic t) throws JMSException
  {
    return unsupported("createSubscriber");
  }

  public TopicSubscriber createSubscriber(Topic t, String selector, boolean noLocal)
    throws JMSException
  {
    return unsupported("createSubscriber");
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    return unsupported("createTemporaryQueue");
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException
  {
    return unsupported("createTemporaryTopic");
  }

  public void unsubscribe(String name) throws JMSException
  {
    unsupported("unsubscribe");
  }

  public void recover() throws JMSException
  {
    unsupported("recover");
  }

  public MessageListener getMessageListener() throws JMSException
  {
    return unsupported("getMessageListener");
  }

  public void setMessageListener(MessageListener listener) throws JMSException
  {
    unsupported("setMessageListener");
  }

  /**
   * Throws an unchecked exception because Session.run declares no JMSException. It skips the
   * closed check.
   */
  public void run()
  {
    throw new UnsupportedOperationException("run");
  }
}
