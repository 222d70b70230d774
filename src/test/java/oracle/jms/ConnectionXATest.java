/*
 * Tests the XA connection factories and the connections, sessions and XAResources they hand out,
 * against the database at url. One test builds factories from every source: URL with properties or
 * user and password, host with SID, DataSource with or without a resource factory, XADataSource,
 * and a JNDI name. It checks each session's user, queue names and XAResource class. Other tests
 * cover references, the session kinds each connection allows, error codes 107, 114, 239 and 112,
 * cleanup after a failed resource, and two-phase work through the JDBC wrapper and the emulated
 * resource. rows() counts queue rows, so committed sends must show and uncommitted ones must not.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TransactionInProgressException;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.naming.InitialContext;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.xa.client.OracleXADataSource;

import org.junit.Test;

/**
 * url, count and xid are inherited from StandInBase.
 */
public class ConnectionXATest extends StandInBase
{
  /**
   * A throwing action, so checked exceptions can be expected without try blocks.
   */
  interface Call { void run() throws Exception; }

  private static Exception fails(Call c)
  {
    // Returns what the call throws and fails with AssertionError if it returns normally; only
    // Exception is caught, so an AssertionError inside the call passes through.
    try { c.run(); } catch (Exception e) { return e; }
    throw new AssertionError("no exception");
  }

  private static JMSException code(String code, Class<?> type, Call c)
  {
    Exception e = fails(c);
    // The type is checked before the cast, so type must be JMSException or a subclass.
    assertTrue(e.toString(), type.isInstance(e));
    assertEquals(code, ((JMSException) e).getErrorCode());
    return (JMSException) e;
  }

  /** The database connection is refused: 112, linking the driver's SQLException */
  private static void refused(Call c)
  {
    assertTrue(code("112", JMSException.class, c).getLinkedException() instanceof SQLException);
  }

  private static int xaCode(Call c)
  {
    // Any exception other than XAException fails the cast and so the test.
    return ((XAException) fails(c)).errorCode;
  }

  private static void send(Session s) throws Exception
  {
    s.createProducer(s.createQueue("SCOTT.TQ")).send(s.createTextMessage("hello"));
  }

  private int rows() throws Exception
  {
    // Compared before and after commit or rollback to see whether a send became visible.
    return count("QUEUE = 'SCOTT.TQ'");
  }

  private static String user(Session s) throws Exception
  {
    // The JDBC user of the session, showing whose credentials the factory used.
    return ((AQjmsSession) s).getDBConnection().getMetaData().getUserName();
  }

  private DataSource ds()
  {
    // Only URL and user are set; the tests still expect no-argument connections from factories on
    // this source to reach the database.
    OracleDataSource d = new OracleDataSource();
    d.setURL(url);
    d.setUser("scott");
    return d;
  }

  private XADataSource xds()
  {
    OracleXADataSource d = new OracleXADataSource();
    d.setURL(url);
    d.setUser("scott");
    return d;
  }

  private Properties props()
  {
    Properties p = new Properties();
    p.setProperty("user", "scott");
    p.setProperty("password", "tiger");
    return p;
  }

  /**
   * Property names and values read two at a time; they select an in-memory JNDI context shared by
   * all InitialContext instances, so the factory can see what the test binds.
   */
  private static final String[] JNDI = {"java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory",
    "org.osjava.sj.jndi.shared", "true"};

  // every source gives XA connections (with or without credentials) whose sessions reach the database with the right XAResource
  @Test
  public void xaFactorySources() throws Exception
  {
    Properties p = props();
    DataSource ds = ds();
    XADataSource xds = xds();
    List<XAResource> made = new ArrayList<>();
    // Makes an emulated resource and records it, so the test can check a session's resource is one
    // made here.
    AQjmsXAResourceFactory rf = s -> { made.add(new AQjmsEmulatedXAResource(s)); return made.get(made.size() - 1); };
    // The text after the last colon of url, used as the SID for the host-based factory.
    String sid = url.substring(url.lastIndexOf(':') + 1);
    Object[][] src;
    XAQueueConnectionFactory unbound;
    // Set only while the factories are built and cleared in finally; later sessions from the
    // "xads" factories still work, so the look-up result is kept.
    for (int i = 0; i < JNDI.length; i += 2)
      System.setProperty(JNDI[i], JNDI[i + 1]);
    try
    {
      new InitialContext().bind("xads", xds);
      // Each row holds a generic factory, a queue factory from the same source, and the resource
      // class their sessions must have. Null means the resource must be one rf made; the
      // URL-plus-rf row still expects the JDBC wrapper.
      src = new Object[][] {
        {AQjmsFactory.getXAConnectionFactory(url, p), AQjmsFactory.getXAQueueConnectionFactory(url, p), AQjmsXAResource.class},
        {AQjmsFactory.getXAConnectionFactory(url, "scott", "tiger"), AQjmsFactory.getXAQueueConnectionFactory(url, "scott", "tiger"), AQjmsXAResource.class},
        {AQjmsFactory.getXAConnectionFactory("localhost", sid, 1521, "thin"), AQjmsFactory.getXAQueueConnectionFactory("localhost", sid, 1521, "thin"), AQjmsXAResource.class},
        {AQjmsFactory.getXAConnectionFactory(ds), AQjmsFactory.getXAQueueConnectionFactory(ds), AQjmsEmulatedXAResource.class},
        {AQjmsFactory.getXAConnectionFactory(ds, rf), AQjmsFactory.getXAQueueConnectionFactory(ds, rf), null},
        {AQjmsFactory.getXAConnectionFactory(url, rf), AQjmsFactory.getXAQueueConnectionFactory(url, rf), AQjmsXAResource.class},
        {AQjmsFactory.getXAConnectionFactory(xds), AQjmsFactory.getXAQueueConnectionFactory(xds), AQjmsXAResource.class},
        {AQjmsFactory.getXAConnectionFactory("xads"), AQjmsFactory.getXAQueueConnectionFactory("xads"), AQjmsXAResource.class}};
      unbound = AQjmsFactory.getXAQueueConnectionFactory("NameNotBound");
    }
    finally
    {
      for (int i = 0; i < JNDI.length; i += 2)
        System.clearProperty(JNDI[i]);
    }
    for (Object[] s : src)
    {
      XAConnectionFactory f = (XAConnectionFactory) s[0];
      XAQueueConnectionFactory qf = (XAQueueConnectionFactory) s[1];
      // Explicit credentials must win over any user the source has.
      List<XASession> sessions = new ArrayList<>(Arrays.asList(f.createXAConnection("adams", "x").createXASession(),
        qf.createXAQueueConnection("adams", "x").createXAQueueSession()));
      for (XASession x : sessions)
        assertEquals("ADAMS", user(x));
      if (s == src[2] || s == src[5])   // host, and URL with a resource factory: no user of their own
      {
        refused(() -> f.createXAConnection().createXASession());
        refused(() -> qf.createXAQueueConnection().createXAQueueSession());
      }
      else
        sessions.addAll(Arrays.asList(f.createXAConnection().createXASession(), qf.createXAQueueConnection().createXAQueueSession()));
      // Each session must strip the owner from the queue name and carry the expected resource.
      for (XASession x : sessions)
      {
        assertEquals("TQ", x.createQueue("SCOTT.TQ").getQueueName());
        XAResource r = x.getXAResource();
        assertTrue(s[2] == null ? made.contains(r) : s[2] == r.getClass());
      }
    }
    refused(() -> unbound.createXAQueueConnection("u", "p").createXAQueueSession());
    // Without credentials, the properties factory connects as the user in its Properties; a null
    // password with a user still connects as that user.
    assertEquals("SCOTT", user(((XAConnectionFactory) src[0][0]).createXAConnection().createXASession()));
    assertEquals("ADAMS", user(((XAConnectionFactory) src[0][0]).createXAConnection("adams", null).createXASession()));
    // The caller's Properties must come back unchanged.
    assertEquals(props(), p);
  }

  // the references of both XA factories rebuild a factory of the same class
  @Test
  public void references() throws Exception
  {
    for (Object f : new Object[] {AQjmsFactory.getXAConnectionFactory(url, props()), AQjmsFactory.getXAQueueConnectionFactory(url, props())})
      assertEquals(f.getClass(), NamingManager.getObjectInstance(((Referenceable) f).getReference(), null, null, null).getClass());
  }

  // session kinds each connection type allows (107) and a closed connection (114)
  @Test
  public void xaSessionKinds() throws Exception
  {
    XAQueueConnectionFactory qf = AQjmsFactory.getXAQueueConnectionFactory(url, "scott", "tiger");
    // c30 comes from createXAConnection on a queue factory, c10 from createXAQueueConnection, and
    // c20 is built directly with type 20.
    XAQueueConnection c30 = (XAQueueConnection) qf.createXAConnection("scott", "tiger");
    XATopicConnection x30 = (XATopicConnection) AQjmsFactory.getXAConnectionFactory(url, props()).createXAConnection();
    XAQueueConnection c10 = qf.createXAQueueConnection();
    AQjmsXAConnection c20 = new AQjmsXAConnection(url, "scott", "tiger", 20);
    // createXASession gives session type 30 even on the queue connection c10; only the
    // kind-specific creators give 10 or 20.
    assertEquals(30, ((AQjmsSession) c30.createXASession()).sess_type);
    assertEquals(30, ((AQjmsSession) c10.createXASession()).sess_type);
    assertEquals(10, ((AQjmsSession) c10.createXAQueueSession()).sess_type);
    assertEquals(20, ((AQjmsSession) c20.createXATopicSession()).sess_type);
    // Each call asks for a kind its connection does not allow, including a topic view of a queue
    // session; every one must fail with 107.
    for (Call c : new Call[] {() -> c30.createXAQueueSession(), () -> ((XATopicConnection) c30).createXATopicSession(),
        () -> x30.createXATopicSession(), () -> ((XATopicSession) c10.createXAQueueSession()).getTopicSession(),
        () -> ((XATopicConnection) c10).createXATopicSession(), () -> c20.createXAQueueSession()})
      code("107", JMSException.class, c);
    // After close every creator fails with 114, including createXATopicSession, which gave 107
    // before; so the closed check comes first.
    c10.close();
    for (Call c : new Call[] {() -> c10.createXASession(), () -> c10.createXAQueueSession(), () -> ((XATopicConnection) c10).createXATopicSession()})
      code("114", IllegalStateException.class, c);
  }

  // a session whose XAResource cannot be made fails and closes the database connection it took
  @Test
  public void failedSessionReleasesConnection() throws Exception
  {
    DataSource ods = ds();
    List<Connection> handed = new ArrayList<>();
    // Forwards every call to the real DataSource and records each Connection it returns.
    DataSource ds = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class}, (p, m, a) -> {
      Object r = m.invoke(ods, a);
      if (r instanceof Connection)
        handed.add((Connection) r);
      return r;
    });
    // Always fails, so session creation fails after the JDBC connection is taken.
    AQjmsXAResourceFactory bad = s -> { throw new XAException(XAException.XAER_RMERR); };
    XAQueueConnection qc = AQjmsFactory.getXAQueueConnectionFactory(ds, bad).createXAQueueConnection();
    AQjmsXAConnection tc = new AQjmsXAConnection(ds, bad, null, null, 20);
    for (Call c : new Call[] {() -> qc.createXASession(), () -> qc.createXAQueueSession(), () -> tc.createXATopicSession()})
      assertTrue(((JMSException) fails(c)).getLinkedException() instanceof XAException);
    // One connection per failed session, and all of them closed.
    assertEquals(3, handed.size());
    for (Connection c : handed)
      assertTrue(c.isClosed());
  }

  // an XA session gives itself as the session of its kind (107 otherwise) and refuses local commit/rollback (239)
  @Test
  public void xaSessionViews() throws Exception
  {
    XAQueueConnection qc = AQjmsFactory.getXAQueueConnectionFactory(url, props()).createXAQueueConnection();
    AQjmsXASession s30 = (AQjmsXASession) qc.createXASession();
    XAQueueSession s10 = qc.createXAQueueSession();
    XATopicSession s20 = new AQjmsXAConnection(url, "scott", "tiger", 20).createXATopicSession();
    // Each XA session returns itself from the getter of its own kind.
    assertSame(s30, s30.getSession());
    assertSame(s10, s10.getQueueSession());
    assertSame(s20, s20.getTopicSession());
    for (Call c : new Call[] {() -> s30.getQueueSession(), () -> s30.getTopicSession(),
        () -> ((XATopicSession) s10).getTopicSession(), () -> ((XAQueueSession) s20).getQueueSession()})
      code("107", JMSException.class, c);
    // Local commit and rollback are refused with 239 on XA sessions, generic and queue alike.
    code("239", TransactionInProgressException.class, () -> s30.commit());
    code("239", TransactionInProgressException.class, () -> s10.rollback());
  }

  // two-phase commit, rollback and recover through the JDBC-wrapped XAResource
  @Test
  public void xaTransaction() throws Exception
  {
    XAConnectionFactory f = AQjmsFactory.getXAConnectionFactory(url, "scott", "tiger");
    XASession s = f.createXAConnection().createXASession();
    XAResource r = s.getXAResource();
    Xid x1 = xid(1), x2 = xid(2), x3 = xid(3);
    r.start(x1, XAResource.TMNOFLAGS);
    send(s);
    r.end(x1, XAResource.TMSUCCESS);
    // After prepare the send is still invisible (0 rows), and it shows only after commit.
    assertEquals(XAResource.XA_OK, r.prepare(x1));
    assertEquals(0, rows());
    r.commit(x1, false);
    assertEquals(1, rows());
    r.start(x2, XAResource.TMNOFLAGS);
    send(s);
    r.end(x2, XAResource.TMSUCCESS);
    // Rollback without prepare drops the second send, so the count stays 1.
    r.rollback(x2);
    assertEquals(1, rows());
    r.start(x3, XAResource.TMNOFLAGS);
    send(s);
    r.end(x3, XAResource.TMSUCCESS);
    r.prepare(x3);
    // A prepared, uncommitted branch must appear in a full recovery scan, with the start and end
    // flags together.
    assertTrue(Arrays.asList(r.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)).contains(x3));
    r.commit(x3, false);
    assertEquals(2, rows());
    XAResource jdbc = ((AQjmsXAResource) r).getWrappedXARes();
    // isSameRM is true for another wrapper of the same JDBC resource and for that resource itself,
    // and false for null.
    assertTrue(r.isSameRM(new AQjmsXAResource(null, jdbc)));
    assertTrue(r.isSameRM(jdbc));
    assertFalse(r.isSameRM(null));
    List<String> calls = new ArrayList<>();
    // Logs each method name and returns 42 for int results, true for boolean ones, and null
    // otherwise.
    XAResource fake = (XAResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XAResource.class}, (p, m, a) -> {
      calls.add(m.getName());
      return m.getReturnType() == int.class ? 42 : m.getReturnType() == boolean.class ? (Object) true : null;
    });
    XAResource w = new AQjmsXAResource((AQjmsXASession) s, fake);
    assertTrue(w.setTransactionTimeout(5));
    assertEquals(42, w.getTransactionTimeout());
    w.forget(x1);
    assertTrue(w.isSameRM(r));
    // The wrapper must forward these four calls in order and return the fake's results;
    // isSameRM(r) is true only because the fake says so.
    assertEquals(Arrays.asList("setTransactionTimeout", "getTransactionTimeout", "forget", "isSameRM"), calls);
  }

  // the emulated XAResource commits or rolls back the session's work and keeps to one branch at a time
  @Test
  public void emulatedXA() throws Exception
  {
    // A factory on a plain DataSource with no resource factory gives the emulated resource.
    XASession s = AQjmsFactory.getXAQueueConnectionFactory(ds()).createXAConnection("scott", "tiger").createXASession();
    XAResource r = s.getXAResource();
    Xid x1 = xid(1), x2 = xid(2);
    r.start(x1, XAResource.TMNOFLAGS);
    send(s);
    // Starting the active branch again is XAER_PROTO, and ending an unknown xid is XAER_NOTA.
    assertEquals(XAException.XAER_PROTO, xaCode(() -> r.start(x1, XAResource.TMNOFLAGS)));
    assertEquals(XAException.XAER_NOTA, xaCode(() -> r.end(x2, XAResource.TMSUCCESS)));
    r.end(x1, XAResource.TMSUCCESS);
    // A new branch cannot start while x1 is ended but unfinished. x1 is rejoined with TMJOIN
    // instead, and both sends commit together (2 rows).
    assertEquals(XAException.XAER_PROTO, xaCode(() -> r.start(x2, XAResource.TMNOFLAGS)));
    r.start(x1, XAResource.TMJOIN);
    send(s);
    r.end(x1, XAResource.TMSUCCESS);
    assertEquals(XAResource.XA_OK, r.prepare(x1));
    assertEquals(0, rows());
    // Committing an unknown xid is XAER_NOTA.
    assertEquals(XAException.XAER_NOTA, xaCode(() -> r.commit(x2, false)));
    r.commit(x1, false);
    assertEquals(2, rows());
    // After x1 commits, a new branch may start; its rollback leaves 2 rows.
    r.start(x2, XAResource.TMNOFLAGS);
    send(s);
    r.end(x2, XAResource.TMSUCCESS);
    r.rollback(x2);
    assertEquals(2, rows());
  }

  // non-XA connections from the XA factories: auto-committed sends, or commit/rollback when transacted
  @Test
  public void nonXAConnections() throws Exception
  {
    DataSource ds = ds();
    Properties p = props();
    // XA queue factories from a URL and from a DataSource also serve plain queue connections.
    QueueConnectionFactory[] qfs = {(QueueConnectionFactory) AQjmsFactory.getXAQueueConnectionFactory(url, p),
      (QueueConnectionFactory) AQjmsFactory.getXAQueueConnectionFactory(ds)};
    int n = 0;
    for (QueueConnectionFactory qf : qfs)
    {
      QueueConnection qc = qf.createQueueConnection("adams", "x");
      QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      qs.createSender(qs.createQueue("SCOTT.TQ")).send(qs.createTextMessage("a"));
      // Non-transacted: each send is counted at once, so n tracks the rows.
      assertEquals(++n, rows());
      assertEquals("ADAMS", user(qs));
      code("107", JMSException.class, () -> ((TopicConnection) qc).createTopicSession(false, Session.AUTO_ACKNOWLEDGE));
      qc.close();
      // A closed connection refuses new sessions with 114.
      code("114", IllegalStateException.class, () -> qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE));
    }
    assertEquals("ADAMS", user(qfs[0].createQueueConnection("adams", null).createQueueSession(false, Session.AUTO_ACKNOWLEDGE)));
    assertEquals(props(), p);
    // A plain connection from the XADataSource factory with no credentials is refused with 112.
    refused(() -> ((QueueConnectionFactory) AQjmsFactory.getXAQueueConnectionFactory(xds())).createQueueConnection()
      .createQueueSession(false, Session.AUTO_ACKNOWLEDGE));
    // Transacted: the send counts only after commit, and rollback drops the next one.
    Session ts = ((ConnectionFactory) AQjmsFactory.getXAConnectionFactory(ds)).createConnection().createSession(true, Session.SESSION_TRANSACTED);
    send(ts);
    assertEquals(n, rows());
    ts.commit();
    assertEquals(n + 1, rows());
    send(ts);
    ts.rollback();
    assertEquals(n + 1, rows());
  }
}
