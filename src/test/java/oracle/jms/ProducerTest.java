/*
 * Tests AQjmsProducer's send, publish, buffered and bulk paths against a database opened by
 * StandInBase, checking results in two ways: the headers the producer fills into the caller's
 * Message and the row it leaves in AQ_MESSAGES, read back by message ID. Each test calls open
 * first, which sets the shared conn, s and destination fields, and closeConnection releases conn
 * afterwards. Expected errors are compared as strings built by fails, so one assertion covers the
 * exception class, its code and its chain of linked codes.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.After;
import org.junit.Test;

public class ProducerTest extends StandInBase
{
  /**
   * Lets fails take lambdas whose bodies throw checked exceptions, which Runnable would not allow.
   */
  interface Op { void run() throws Exception; }

  private Connection conn;
  private Session s;
  private Queue tq;
  private Topic tt, tn;
  /**
   * Single recipient agent; BOB is the RECIPIENTS column text expected for a row published with
   * it.
   */
  private final AQjmsAgent[] bob = {new AQjmsAgent("BOB", null, 0)};
  private static final String BOB = "SYS.AQ$_RECIPIENTS(SYS.AQ$_AGENT('BOB', NULL, 0))";

  /**
   * Replaces conn, s and the three destinations, so it must run before any helper that uses s;
   * transacted decides whether sends wait for commit.
   */
  private void open(boolean transacted) throws Exception
  {
    conn = ((ConnectionFactory) AQjmsFactory.getXAConnectionFactory(url, "scott", "tiger")).createConnection();
    s = conn.createSession(transacted, Session.AUTO_ACKNOWLEDGE);
    tq = s.createQueue("TQ");
    tt = s.createTopic("TT");
    tn = s.createTopic("TN");
  }

  /**
   * JUnit runs this before StandInBase.closeDatabase, so the JMS connection closes before the
   * admin connection.
   */
  @After
  public void closeConnection() throws Exception
  {
    if (conn != null)
      conn.close();
  }

  private AQjmsProducer producer(Destination d) throws Exception
  {
    return (AQjmsProducer) s.createProducer(d);
  }

  private Message text() throws Exception
  {
    return s.createTextMessage("hello");
  }

  private Message[] texts(int n) throws Exception
  {
    Message[] m = new Message[n];
    for (int i = 0; i < n; i++)
      m[i] = text();
    return m;
  }

  /**
   * Condition text for the QUEUE column, for example inQueue("TT") gives QUEUE = 'SCOTT.TT'.
   */
  private static String inQueue(String name)
  {
    return "QUEUE = 'SCOTT." + name + "'";
  }

  /** The row of the message sent as m */
  private static String rowOf(Message m) throws Exception
  {
    // JMS message IDs begin with "ID:", so dropping three characters leaves the hex digits that
    // the MSGID column is matched against as a hex literal.
    return "MSGID = X'" + m.getJMSMessageID().substring(3) + "'";
  }

  /** Exception class, error code and the codes of the linked JMSExceptions, or "none" */
  private static String fails(Op op)
  {
    try
    {
      op.run();
    }
    catch (JMSException e)
    {
      String s = e.getClass().getSimpleName() + " " + e.getErrorCode();
      // Walks the linked chain only while each link is a JMSException, so a chain ending in a
      // SQLException adds no code for that link; for example an outer 204 linking a 242 gives
      // "AQjmsException 204/242".
      for (Exception l = e.getLinkedException(); l instanceof JMSException; l = ((JMSException) l).getLinkedException())
        s += "/" + ((JMSException) l).getErrorCode();
      return s;
    }
    catch (Exception e)
    {
      // Non-JMS exceptions are reported by class name alone, such as
      // "UnsupportedOperationException".
      return e.getClass().getSimpleName();
    }
    return "none";
  }

  /** m's row in d has priority prio and ttl in whole seconds; m's headers were filled in */
  private void check(Message m, Destination d, int mode, int prio, long ttl, long t0, boolean truncated)
    throws Exception
  {
    String where = rowOf(m) + " and QUEUE = '" + d + "'";
    // The row keeps EXPIRATION in whole seconds, or -1 when ttl is 0 or negative: ttl 2500 expects
    // "prio 2", and ttl -1 or 0 expects "prio -1".
    assertEquals(prio + " " + (ttl > 0 ? ttl / 1000 : -1), column("PRIORITY || ' ' || EXPIRATION", where));
    long ts = m.getJMSTimestamp();
    assertTrue(ts >= t0 && ts <= System.currentTimeMillis());
    // With truncated, the header expiration is the timestamp plus ttl cut to whole seconds (2500
    // gives ts + 2000); without it, ts + 2500. No positive ttl means expiration 0.
    assertEquals(ttl > 0 ? ts + (truncated ? ttl / 1000 * 1000 : ttl) : 0, m.getJMSExpiration());
    // prio is the stored priority, and the header must carry that same value; across these tests
    // it is 9 minus the JMS priority set, so JMS priority 8 expects 1 and the JMS default 4
    // expects 5.
    assertEquals(prio, m.getJMSPriority());
    assertEquals(mode, m.getJMSDeliveryMode());
    assertSame(d, m.getJMSDestination());
  }

  @Test // settings reach the send, destination getters by producer type, closed producer refuses work
  public void settings() throws Exception
  {
    open(false);
    AQjmsProducer p = producer(tq);
    assertFalse(p.getDisableMessageID() || p.getDisableMessageTimestamp());
    p.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    p.setPriority(8);
    p.setTimeToLive(3000);
    // The check below still reads a message ID and timestamp from m, so these flags must not stop
    // the producer filling those headers.
    p.setDisableMessageID(true);
    p.setDisableMessageTimestamp(true);
    Message m = text();
    long t0 = System.currentTimeMillis();
    p.send(m);
    check(m, tq, DeliveryMode.NON_PERSISTENT, 1, 3000, t0, true);
    // A non-persistent JMS send still stores delivery mode 1 in the row.
    assertEquals("1", column("DELIVERY_MODE", rowOf(m)));
    p.setTransformation("TO_TEXT");
    BytesMessage b = s.createBytesMessage();
    b.writeBytes(new byte[] {1, 2});
    p.send(b);
    assertEquals("TO_TEXT", column("TRANSFORMATION", rowOf(b)));

    QueueSender sender = ((QueueSession) s).createSender(tq);
    TopicPublisher pub = ((TopicSession) s).createPublisher(tt);
    assertSame(tq, sender.getQueue());
    assertSame(tt, pub.getTopic());
    assertSame(tq, p.getDestination());
    // A producer made without a destination reports null, not an exception.
    assertNull(producer(null).getDestination());
    // Each typed getter is refused on the other kind of producer, and getQueue is also refused on
    // a producer from plain createProducer even though getDestination answers.
    assertEquals("AQjmsException 107", fails(() -> ((AQjmsProducer) sender).getTopic()));
    assertEquals("AQjmsException 107", fails(() -> p.getQueue()));

    p.close();
    // A second close must be accepted without error.
    p.close();
    assertEquals("IllegalStateException 131", fails(() -> p.send(text())));
    assertEquals("IllegalStateException 131", fails(() -> p.setPriority(1)));
    // Closing the session must also close the sender made from it.
    s.close();
    assertEquals("IllegalStateException 131", fails(() -> sender.getQueue()));
  }

  @Test // every send overload to a queue stores a row and fills the caller's headers
  public void sendToQueue() throws Exception
  {
    open(false);
    AQjmsProducer p = producer(tq);
    Message[] m = texts(5);
    long t0 = System.currentTimeMillis();
    p.send(m[0]);
    p.send(m[1], DeliveryMode.NON_PERSISTENT, 7, 2500);
    p.send(tq, m[2]);
    p.send(tq, m[3], DeliveryMode.PERSISTENT, 0, 60000);
    p.send((Destination) tq, m[4], DeliveryMode.NON_PERSISTENT, 9, 0);
    assertEquals(5, count(inQueue("TQ")));
    // Expected values per overload: JMS priorities 7, 0 and 9 become 2, 9 and 0, unset ones stay
    // at 5; ttl -1 means the overload had no ttl argument.
    int[] mode = {2, 1, 2, 2, 1}, prio = {5, 2, 5, 9, 0};
    long[] ttl = {-1, 2500, -1, 60000, 0};
    for (int i = 0; i < 5; i++)
      check(m[i], tq, mode[i], prio[i], ttl[i], t0, true);
  }

  @Test // with useJdbcAQ on the thin driver the send goes through OracleConnection.enqueue
  public void jdbcAQ() throws Exception
  {
    // Read when the connection is opened, so it is set before open and cleared in finally to keep
    // later tests on the default path.
    System.setProperty("oracle.jms.useJdbcAQ", "true");
    try
    {
      open(false);
      AQjmsProducer p = producer(tq);
      Message m = text(), r = text();
      long t0 = System.currentTimeMillis();
      p.send(m, DeliveryMode.PERSISTENT, 3, 2500);
      // On this path the header expiration keeps the full 2500 ms (truncated false), and JMS
      // priority 3 is stored as 6.
      check(m, tq, DeliveryMode.PERSISTENT, 6, 2500, t0, false);
      // Row visibility 2 and delivery mode 1, which the conversions in SupportTest map to
      // ON_COMMIT and PERSISTENT.
      assertEquals("2 1", column("VISIBILITY || ' ' || DELIVERY_MODE", rowOf(m)));
      p.publish(tn, r, bob);
      assertEquals(BOB, column("RECIPIENTS", rowOf(r) + " and " + inQueue("TN")));
    }
    finally
    {
      System.clearProperty("oracle.jms.useJdbcAQ");
    }
  }

  @Test // every publish overload, with and without recipients; connection id stamped; 24033 ignored
  public void publish() throws Exception
  {
    open(false);
    AQjmsProducer p = (AQjmsProducer) ((TopicSession) s).createPublisher(tt);
    Message[] m = texts(8);
    long t0 = System.currentTimeMillis();
    p.publish(m[0]);
    p.publish(m[1], DeliveryMode.NON_PERSISTENT, 6, 4000);
    p.publish(tt, m[2]);
    p.publish(tt, m[3], DeliveryMode.PERSISTENT, 1, 0);
    p.publish(m[4], bob);
    p.publish(tt, m[5], bob);
    p.publish(m[6], bob, DeliveryMode.PERSISTENT, 2, 1000);
    p.publish(tt, m[7], bob, DeliveryMode.NON_PERSISTENT, 0, 5000);
    assertEquals(8, count(inQueue("TT")));
    // Priority 6 becomes 3, 1 becomes 8, 2 becomes 7 and 0 becomes 9; the rest keep 5.
    int[] mode = {2, 1, 2, 2, 2, 2, 2, 1}, prio = {5, 3, 5, 8, 5, 5, 7, 9};
    long[] ttl = {-1, 4000, -1, 0, -1, -1, 1000, 5000};
    String id = "'" + ((AQjmsConnection) conn).getConnectionID() + "'";
    for (int i = 0; i < 8; i++)
    {
      check(m[i], tt, mode[i], prio[i], ttl[i], t0, true);
      // Only the four overloads given bob, m[4] to m[7], store recipients.
      assertEquals(i < 4 ? null : BOB, column("RECIPIENTS", rowOf(m[i])));
      String data = column("USER_DATA", rowOf(m[i]));
      assertTrue(data, data.contains("'JMS_OracleConnectionID'") && data.contains(id));
    }
    AQjmsProducer n = (AQjmsProducer) ((TopicSession) s).createPublisher(tn);
    // TN has no subscriber, so publishing without recipients stores no row yet does not throw.
    n.publish(text());
    assertEquals(0, count(inQueue("TN")));
    n.publish(text(), bob);
    assertEquals(1, count(inQueue("TN")));
  }

  @Test // buffered sends are visible at once, even before commit; 242 without temporary LOBs
  public void buffered() throws Exception
  {
    open(true);
    // No destination, so each buffered call names its own.
    AQjmsProducer p = producer(null);
    Message[] m = texts(4);
    // An ordinary send in a transacted session, so its row counts only after the commit below.
    p.send((Destination) tq, m[3]);
    p.bufferSend(tq, m[0], 5, 0);
    p.bufferPublish(tt, m[1], 5, 0);
    // A topic given through the Destination overload of bufferSend is stored in TT, giving the
    // count of 2 below.
    p.bufferSend((Destination) tt, m[2], 5, 0);
    assertEquals(1, count(inQueue("TQ")));
    assertEquals(2, count(inQueue("TT")));
    for (int i = 0; i < 3; i++)
    {
      // Buffered rows have visibility 1 and delivery mode 2, which SupportTest maps to IMMEDIATE
      // and BUFFERED; the headers report NON_PERSISTENT.
      assertEquals("1 2", column("VISIBILITY || ' ' || DELIVERY_MODE", rowOf(m[i])));
      assertEquals(DeliveryMode.NON_PERSISTENT, m[i].getJMSDeliveryMode());
    }
    s.commit();
    // The commit adds only m[3]; m[0] was already counted.
    assertEquals(2, count(inQueue("TQ")));
    System.setProperty("oracle.jms.useTemporaryLobs", "false");
    try
    {
      assertEquals("AQjmsException 204/242", fails(() -> p.bufferSend(tq, text(), 5, 0)));
    }
    finally
    {
      System.clearProperty("oracle.jms.useTemporaryLobs");
    }
  }

  @Test // send(Destination) goes to a queue or a topic; refused when the producer has a destination
  public void sendToDestination() throws Exception
  {
    open(false);
    AQjmsProducer free = producer(null);
    free.send((Destination) tq, text());
    free.send((Destination) tt, text());
    free.send((Destination) tt, text(), DeliveryMode.PERSISTENT, 4, 0);
    producer(tt).send(text());
    assertEquals(1, count(inQueue("TQ")));
    assertEquals(3, count(inQueue("TT")));
    // The same destination is refused when the producer already has one; this is a plain Java
    // exception, not a JMSException.
    assertEquals("UnsupportedOperationException", fails(() -> producer(tq).send((Destination) tq, text())));
    assertEquals("UnsupportedOperationException", fails(() -> free.send(text())));
    assertEquals("UnsupportedOperationException", fails(() -> free.bulkSend(texts(1))));
  }

  @Test // every bulkSend overload to a queue and a topic; failed elements give 207s inside 204, the others are committed
  public void bulkSend() throws Exception
  {
    open(false);
    AQjmsProducer p = producer(tq), free = producer(null);
    Message[] a = texts(2), b = texts(2), c = texts(2), d = texts(2);
    p.bulkSend(a);
    // Per-element arrays: b[0] gets JMS priority 0 and ttl 0, giving "9 -1"; b[1] gets priority 7
    // and ttl 2500, giving "2 2".
    p.bulkSend(b, new int[] {1, 2}, new int[] {0, 7}, new long[] {0, 2500});
    free.bulkSend(tt, c);
    // Null arrays fall back to defaults, and the delivery-mode default shows as '2' (PERSISTENT)
    // in USER_DATA.
    producer(tt).bulkSend(d, null, new int[] {1, 1}, null);
    assertEquals(4, count(inQueue("TQ")));
    assertEquals(4, count(inQueue("TT")));
    for (Message[] m : new Message[][] {a, b, c, d})
      for (Message x : m)
        assertEquals(1, count(rowOf(x) + " and QUEUE = '" + x.getJMSDestination() + "'"));
    assertEquals("9 -1", column("PRIORITY || ' ' || EXPIRATION", rowOf(b[0])));
    assertEquals("2 2", column("PRIORITY || ' ' || EXPIRATION", rowOf(b[1])));
    // Unlike single sends, the bulk header expiration keeps the full 2500 ms.
    assertEquals(b[1].getJMSTimestamp() + 2500, b[1].getJMSExpiration());
    assertEquals("8", column("PRIORITY", rowOf(d[1])));
    assertTrue(column("USER_DATA", rowOf(d[1])).contains("'JMS_OracleConnectionID'"));
    assertTrue(column("USER_DATA", rowOf(d[1])).contains("'JMS_OracleDeliveryMode', 12, '2'"));
    // The priority array is shorter than the message array; the count of 5 after one more send
    // shows that this failed call stored nothing.
    assertEquals("AQjmsException 204", fails(() -> p.bulkSend(texts(2), null, new int[] {1}, null)));
    p.send(text());
    assertEquals(5, count(inQueue("TQ")));
    Message[] e = texts(4);
    // Only e[1] and e[3] get an over-long JMS_OracleExcpQ value, so one 207 is linked for each of
    // them.
    for (int i = 1; i < 4; i += 2)
      e[i].setStringProperty("JMS_OracleExcpQ", String.join("", Collections.nCopies(300, "X")));
    assertEquals("AQjmsException 204/207/207", fails(() -> p.bulkSend(e)));
    assertEquals(1, count(rowOf(e[0])));
    assertEquals(1, count(rowOf(e[2])));
    // Failed elements get no message ID, while e[0] and e[2] are stored.
    assertNull(e[1].getJMSMessageID());
    assertNull(e[3].getJMSMessageID());
  }

  @Test // error paths the producer checks itself: 101, 107, 108, 133, 143, 125, 166, 127, 201, 154
  public void errors() throws Exception
  {
    open(false);
    AQjmsProducer p = producer(tq), pub = (AQjmsProducer) ((TopicSession) s).createPublisher(tt);
    // Queue and Topic each have one abstract method, so lambdas give destinations that are not the
    // provider's own classes.
    Queue fq = () -> "TQ";
    Topic ft = () -> "TT";
    assertEquals("AQjmsException 101", fails(() -> p.setDeliveryMode(5)));
    // The refused mode leaves the default PERSISTENT in place.
    assertEquals(DeliveryMode.PERSISTENT, p.getDeliveryMode());
    assertEquals("AQjmsException 107", fails(() -> pub.send(text())));
    assertEquals("AQjmsException 107", fails(() -> p.publish(text())));
    assertEquals("AQjmsException 107", fails(() -> pub.bulkSend(texts(1))));
    assertEquals("AQjmsException 108", fails(() -> p.send(s.createBytesMessage())));
    assertEquals("AQjmsException 133", fails(() -> p.send(null)));
    assertEquals("AQjmsException 133", fails(() -> pub.publish(null)));
    // The cast compiles and runs, so tt's class implements Queue; the send is still refused.
    assertEquals("InvalidDestinationException 143", fails(() -> p.send((Queue) tt, text())));
    assertEquals("InvalidDestinationException 125", fails(() -> p.send(fq, text())));
    assertEquals("InvalidDestinationException 166", fails(() -> p.publish(ft, text())));
    assertEquals("InvalidDestinationException 127", fails(() -> producer(null).send((Destination) null, text())));
    assertEquals("AQjmsException 204/201", fails(() -> pub.publish(text(), new AQjmsAgent[] {null})));
    assertEquals("AQjmsException 204/154", fails(() -> p.send(tq, text(), 2, 4, 0, 5, null, false)));
    // No row at all may exist after every refused call above.
    assertEquals(0, count("1 = 1"));
  }
}
