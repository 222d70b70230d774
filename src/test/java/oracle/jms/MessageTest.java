/*
 * Tests message bodies, properties and sending through an AQjmsProducer to queues TQ, BQ, SQ, MQ,
 * OQ, AQ and PQ. Rows are read back as the rendered USER_DATA text and the LOB column through
 * StandInBase helpers. open makes a non-transacted session and a producer with no destination
 * before each test, and close closes the connection after it. Stream, map and object bodies are
 * decoded from their hex bytes by body. The last tests use message objects with no connection to
 * check body and property rules.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MessageTest extends StandInBase
{
  interface Op { void run() throws Exception; }

  private Connection conn;
  private Session s;
  private AQjmsProducer p;

  @Before
  public void open() throws Exception
  {
    // An XA factory used as a plain ConnectionFactory, so each send is committed at once and its
    // row can be checked straight away.
    conn = ((ConnectionFactory)AQjmsFactory.getXAConnectionFactory(url, "scott", "tiger")).createConnection();
    s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // With no destination, each send names its queue.
    p = (AQjmsProducer)s.createProducer(null);
  }

  @After
  public void close() throws Exception { conn.close(); }

  private void send(String q, Message m) throws Exception
  {
    p.send(s.createQueue(q), m);
  }

  private String userData(String q) throws Exception
  {
    return column("USER_DATA", "queue = 'SCOTT." + q + "'");
  }

  /**
   * Catches any Throwable, errors included; the return after fail is never reached and is there
   * only so the method compiles.
   */
  private static Throwable fails(Op op)
  {
    try { op.run(); } catch (Throwable t) { return t; }
    fail("no exception");
    return null;
  }

  private static void fails(Class<?> c, Op op)
  {
    // An exact class match: a subclass of the expected exception fails the test.
    assertEquals(c, fails(op).getClass());
  }

  private static String code(Op op)
  {
    return ((JMSException)fails(op)).getErrorCode();
  }

  private static String hex(byte[] b)
  {
    // Upper-case hex, two digits per byte. The width 2n left-pads with zeros so leading zero bytes
    // stay; {1, 2, 3, -1} gives 010203FF.
    return String.format("%0" + 2 * b.length + "X", new BigInteger(1, b));
  }

  // the raw body of the newest row of q, deserialized
  private Object body(String q) throws Exception
  {
    // The greedy .* makes the group the last hex run before ", NULL)": the inline bytes just ahead
    // of the empty LOB attribute.
    String h = userData(q).replaceAll(".*, \\d+, ([0-9A-F]+), NULL\\)$", "$1");
    byte[] b = new BigInteger(h, 16).toByteArray();
    // toByteArray adds a zero sign byte when the first hex byte is 80 or more; keeping the last
    // h.length()/2 bytes drops it. For 4 hex bytes, 5 come back and the copy starts at index 1.
    b = Arrays.copyOfRange(b, b.length - h.length() / 2, b.length);
    return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
  }

  /**
   * A two-attribute SCOTT.PERSON value used by the ADT and type-check tests.
   */
  private static final ORAData person = c -> new STRUCT(StructDescriptor.createDescriptor("SCOTT.PERSON", c), c, new Object[] {"Ann", 30});

  // a message of another provider: headers and properties in maps, body given
  private static Message foreign(Class<?> kind, Map<String, Object> props, Object body)
  {
    Map<String, Object> h = new HashMap<>();
    // A one-element array so the handler can move the read position.
    int[] pos = {0};
    // Properties come from the map, and the text and bytes bodies from body. Any other setter
    // stores its argument under its name minus "set", for the matching getter to read.
    return (Message)Proxy.newProxyInstance(MessageTest.class.getClassLoader(), new Class[] {kind}, (px, m, a) -> {
      String n = m.getName();
      switch (n)
      {
        case "getPropertyNames": return Collections.enumeration(props.keySet());
        case "getObjectProperty": return props.get(a[0]);
        case "getText": return body;
        case "reset": pos[0] = 0; return null;
        case "readBytes":
          // Copies up to the buffer size from the position and returns -1 once nothing is left.
          byte[] b = (byte[])body, buf = (byte[])a[0];
          int k = Math.min(buf.length, b.length - pos[0]);
          if (k <= 0)
            return -1;
          System.arraycopy(b, pos[0], buf, 0, k);
          pos[0] += k;
          return k;
      }
      if (n.startsWith("set"))
      {
        h.put(n.substring(3), a[0]);
        return null;
      }
      Object v = h.get(n.substring(3));
      Class<?> r = m.getReturnType();
      // A missing value of a primitive type reads as false, 0L for long, and 0 otherwise.
      return v != null || !r.isPrimitive() ? v : r == boolean.class ? false : r == long.class ? (Object)0L : 0;
    });
  }

  // each body kind lands in its queue with its body
  @Test
  public void bodyKindsLandInTheirQueues() throws Exception
  {
    send("TQ", s.createTextMessage("hello"));
    BytesMessage b = s.createBytesMessage();
    b.writeBytes(new byte[] {1, 2, 3, -1});
    send("BQ", b);
    StreamMessage st = s.createStreamMessage();
    st.writeInt(1);
    send("SQ", st);
    MapMessage m = s.createMapMessage();
    m.setString("k", "v");
    send("MQ", m);
    send("OQ", s.createObjectMessage("obj"));
    // Text and bytes bodies are inline with their lengths, 5 and 4, and a null LOB.
    assertTrue(userData("TQ").startsWith("SYS.AQ$_JMS_TEXT_MESSAGE(") && userData("TQ").endsWith(", 5, 'hello', NULL)"));
    assertTrue(userData("BQ").startsWith("SYS.AQ$_JMS_BYTES_MESSAGE(") && userData("BQ").endsWith(", 4, 010203FF, NULL)"));
    assertTrue(userData("SQ").startsWith("SYS.AQ$_JMS_STREAM_MESSAGE("));
    assertTrue(userData("MQ").startsWith("SYS.AQ$_JMS_MAP_MESSAGE("));
    assertTrue(userData("OQ").startsWith("SYS.AQ$_JMS_OBJECT_MESSAGE("));
    // Stream, map and object bodies are stored serialized: a list, a map, and the object itself.
    assertEquals(Arrays.asList(1), body("SQ"));
    assertEquals(Collections.singletonMap("k", "v"), body("MQ"));
    assertEquals("obj", body("OQ"));
  }

  // foreign messages and header-only messages are converted; the caller's message gets the id
  @Test
  public void foreignAndHeaderOnlyMessagesAreConverted() throws Exception
  {
    Map<String, Object> props = new HashMap<>();
    props.put("color", "red");
    props.put("n", 5);
    props.put("JMSXGroupID", "g");
    props.put("JMSXUserID", "u");
    Message ft = foreign(TextMessage.class, props, "hi");
    ft.setJMSCorrelationID("c1");
    send("TQ", ft);
    String u = userData("TQ");
    // Both user properties and JMSXGroupID are carried over, while JMSXUserID is dropped.
    assertTrue(u, u.endsWith(", 2, 'hi', NULL)") && u.contains("'color', 12, 'red'") && u.contains("'n', 2, NULL, 5")
               && u.contains("'g', 0, ") && !u.contains("JMSXUserID"));
    assertEquals("c1", column("CORRELATION", "queue = 'SCOTT.TQ'"));
    // The foreign message gets an id of "ID:" plus the row's MSGID in hex, compared ignoring case.
    assertTrue(("ID:" + column("rawtohex(MSGID)", "queue = 'SCOTT.TQ'")).equalsIgnoreCase(ft.getJMSMessageID()));

    // The values are i*7 cut to a byte; the row must hold all 1500 bytes in order after the body
    // is copied through readBytes.
    byte[] data = new byte[1500];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)(i * 7);
    Message fb = foreign(BytesMessage.class, new HashMap<>(), data);
    send("BQ", fb);
    assertTrue(userData("BQ").endsWith(", 1500, " + hex(data) + ", NULL)"));
    assertNotNull(fb.getJMSMessageID());

    Message h = s.createMessage();
    h.setStringProperty("k", "v");
    send("TQ", h);
    u = userData("TQ");
    // A message with no body goes to the text queue as an empty text payload of length 0, marked
    // with the JMS_OracleHeaderOnly property.
    assertTrue(u, u.startsWith("SYS.AQ$_JMS_TEXT_MESSAGE(") && u.endsWith(", 0, NULL, NULL)")
               && u.contains("'JMS_OracleHeaderOnly', 12, 'yes'") && u.contains("'k', 12, 'v'"));
    assertTrue(("ID:" + column("rawtohex(MSGID)", "queue = 'SCOTT.TQ'")).equalsIgnoreCase(h.getJMSMessageID()));
  }

  // message-type check (108) and a transformation that changes the accepted type
  @Test
  public void messageTypeCheckAndTransformation() throws Exception
  {
    // A body that does not fit the queue's payload type fails with 108 before anything is
    // enqueued; the count of all rows stays 0.
    assertEquals("108", code(() -> send("BQ", s.createTextMessage("x"))));
    assertEquals("108", code(() -> send("TQ", s.createBytesMessage())));
    assertEquals("108", code(() -> send("TQ", ((AQjmsSession)s).createAdtMessage(person))));
    assertEquals(0, count("1 = 1"));
    BytesMessage b = s.createBytesMessage();
    b.writeBytes(new byte[] {7});
    // With TO_TEXT set, a bytes message is accepted on the text queue; the row records the
    // transformation and keeps the bytes payload.
    p.setTransformation("TO_TEXT");
    send("TQ", b);
    assertEquals("TO_TEXT", column("TRANSFORMATION", "queue = 'SCOTT.TQ'"));
    assertTrue(userData("TQ").startsWith("SYS.AQ$_JMS_BYTES_MESSAGE("));
  }

  // ORAData and CustomDatum payloads to an ADT queue and an ANYDATA queue
  @Test
  public void adtPayloads() throws Exception
  {
    AQjmsSession as = (AQjmsSession)s;
    CustomDatum old = c -> new STRUCT(StructDescriptor.createDescriptor("SCOTT.PERSON", c), c, new Object[] {"Bob", 40});
    // AQ and PQ both accept the same ADT message and render the same value.
    send("AQ", as.createAdtMessage(person));
    send("PQ", as.createAdtMessage(person));
    assertEquals("SCOTT.PERSON('Ann', 30)", userData("AQ"));
    assertEquals("SCOTT.PERSON('Ann', 30)", userData("PQ"));
    // A CustomDatum payload is accepted as well as ORAData.
    send("PQ", as.createAdtMessage(old));
    assertEquals("SCOTT.PERSON('Bob', 40)", userData("PQ"));
  }

  // long bodies go to the LOB column through jms_write_lob without temporary LOBs, inline with them
  @Test
  public void longBodies() throws Exception
  {
    // 5000 characters and 2500 bytes, long enough to leave the inline attribute.
    String big = String.join("", Collections.nCopies(5000, "x"));
    byte[] bb = new byte[2500];
    for (int i = 0; i < bb.length; i++)
      bb[i] = (byte)(i * 7);
    // Set only for these two sends; while off, the payload holds neither inline nor LOB text and
    // the body sits in the separate LOB column.
    System.setProperty("oracle.jms.useTemporaryLobs", "false");
    try
    {
      send("TQ", s.createTextMessage(big));
      BytesMessage b = s.createBytesMessage();
      b.writeBytes(bb);
      send("BQ", b);
    }
    finally
    {
      System.clearProperty("oracle.jms.useTemporaryLobs");
    }
    assertTrue(userData("TQ").endsWith(", 5000, NULL, NULL)"));
    assertEquals(big, column("LOB", "queue = 'SCOTT.TQ'"));
    assertTrue(userData("BQ").endsWith(", 2500, NULL, NULL)"));
    assertEquals(hex(bb), column("LOB", "queue = 'SCOTT.BQ'"));
    // With the property cleared, the text is in the payload's LOB attribute and the LOB column is
    // null.
    send("TQ", s.createTextMessage(big));
    assertTrue(userData("TQ").endsWith(", 5000, NULL, '" + big + "')"));
    assertNull(column("LOB", "queue = 'SCOTT.TQ'"));
  }

  // properties: conversion table, names, system properties, clearProperties
  @Test
  public void propertyRules() throws Exception
  {
    AQjmsMessage m = new AQjmsTextMessage();
    m.setIntProperty("i", 7);
    // An int reads as long or String but not as short or boolean; a float widens to double but not
    // to long.
    assertEquals(7L, m.getLongProperty("i"));
    assertEquals("7", m.getStringProperty("i"));
    fails(MessageFormatException.class, () -> m.getShortProperty("i"));
    fails(MessageFormatException.class, () -> m.getBooleanProperty("i"));
    m.setFloatProperty("f", 1.5f);
    assertEquals(1.5, m.getDoubleProperty("f"), 0);
    fails(MessageFormatException.class, () -> m.getLongProperty("f"));
    m.setStringProperty("s", "12");
    assertEquals(12, m.getIntProperty("s"));
    m.setStringProperty("x", "x");
    // A non-numeric String gives NumberFormatException, not a JMS exception.
    fails(NumberFormatException.class, () -> m.getIntProperty("x"));
    m.setBooleanProperty("b", true);
    assertEquals("true", m.getStringProperty("b"));
    fails(MessageFormatException.class, () -> m.getIntProperty("b"));
    m.setStringProperty("t", "TRUE");
    assertTrue(m.getBooleanProperty("t"));
    // A missing property reads as false or null, and as an int it throws NumberFormatException, as
    // parsing null does.
    assertFalse(m.getBooleanProperty("none"));
    assertNull(m.getStringProperty("none"));
    fails(NumberFormatException.class, () -> m.getIntProperty("none"));
    fails(MessageFormatException.class, () -> m.setObjectProperty("o", new Object()));
    // Rejected names: null, empty, leading digit, a non-identifier character, the words NULL and
    // and, and an unknown JMS prefix.
    for (String n : new String[] {null, "", "1a", "a-b", "NULL", "and", "JMSFoo"})
      fails(IllegalArgumentException.class, () -> m.setStringProperty(n, "v"));
    // JMSXUserID cannot be set by the client: 102.
    assertEquals("102", code(() -> m.setStringProperty("JMSXUserID", "u")));
    m.setStringProperty("JMSXGroupSeq", "5");
    // A JMSXGroupSeq given as a String is stored as an Integer.
    assertEquals(5, m.getObjectProperty("JMSXGroupSeq"));
    // JMS_OracleDelay sets the message's delay, and clearProperties resets it to 0 with the other
    // properties.
    m.setIntProperty("JMS_OracleDelay", 3);
    assertEquals(3, m.getDelay());
    assertTrue(m.propertyExists("i"));
    m.clearProperties();
    assertFalse(m.propertyExists("i") || m.getPropertyNames().hasMoreElements());
    assertEquals(0, m.getDelay());
  }

  // BytesMessage: write-only until reset, read-only after, readBytes and end of body, clearBody
  @Test
  public void bytesMessageRules() throws Exception
  {
    AQjmsBytesMessage b = new AQjmsBytesMessage();
    b.writeInt(7);
    // 4 bytes for the int, 2 length bytes plus 3 for the UTF text (é takes 2), and 3 raw bytes: 12
    // in all.
    b.writeUTF("h\u00e9");
    b.writeBytes(new byte[] {1, 2, 3});
    // A null object gives NullPointerException and a plain Object gives MessageFormatException.
    fails(NullPointerException.class, () -> b.writeObject(null));
    fails(MessageFormatException.class, () -> b.writeObject(new Object()));
    fails(MessageNotReadableException.class, b::readInt);
    fails(MessageNotReadableException.class, b::getBodyLength);
    b.reset();
    fails(MessageNotWriteableException.class, () -> b.writeInt(1));
    assertEquals(12, b.getBodyLength());
    assertEquals(7, b.readInt());
    assertEquals("h\u00e9", b.readUTF());
    byte[] buf = new byte[2];
    // A 2-byte buffer gets 2, then the last byte, then -1 at the end.
    assertEquals(2, b.readBytes(buf));
    assertEquals(1, b.readBytes(buf));
    assertEquals(3, buf[0]);
    assertEquals(-1, b.readBytes(buf));
    fails(MessageEOFException.class, b::readByte);
    b.reset();
    assertEquals(7, b.readInt());
    // After the int, 8 bytes remain (5 UTF plus 3 raw), and all fit the larger buffer.
    assertEquals(8, b.readBytes(new byte[20]));
    b.reset();
    // A short and a double use 10 of the 12 bytes, so an int finds only 2 and hits end of body.
    b.readShort();
    b.readDouble();
    fails(MessageEOFException.class, b::readInt);
    // clearBody empties the body and makes it writable again.
    b.clearBody();
    b.writeByte((byte)9);
    b.reset();
    assertEquals(1, b.getBodyLength());
    assertEquals(9, b.readByte());
  }

  // StreamMessage: conversions, readBytes in chunks, position kept on a failed conversion, end of stream
  @Test
  public void streamMessageRules() throws Exception
  {
    AQjmsStreamMessage st = new AQjmsStreamMessage();
    st.writeInt(42);
    st.writeBytes(new byte[] {1, 2, 3, 4});
    st.writeBoolean(true);
    st.writeString("x");
    fails(MessageFormatException.class, () -> st.writeObject(new Object()));
    fails(MessageNotReadableException.class, st::readInt);
    st.reset();
    fails(MessageNotWriteableException.class, () -> st.writeInt(1));
    // An int reads as its String form.
    assertEquals("42", st.readString());
    byte[] buf = new byte[3];
    // The first 3 of 4 bytes; readObject is refused while the value is open, and the next
    // readBytes gives the last byte.
    assertEquals(3, st.readBytes(buf));
    fails(MessageFormatException.class, st::readObject);
    assertEquals(1, st.readBytes(buf));
    assertEquals(4, buf[0]);
    // A failed readInt leaves the boolean for readBoolean; readLong on "x" throws
    // NumberFormatException and leaves it unread.
    fails(MessageFormatException.class, st::readInt);
    assertTrue(st.readBoolean());
    fails(NumberFormatException.class, st::readLong);
    st.reset();
    assertEquals(42L, st.readLong());
    buf = new byte[2];
    // With a 2-byte buffer the second call fills the buffer, so the value ends only on the third
    // call, with -1.
    assertEquals(2, st.readBytes(buf));
    assertEquals(2, st.readBytes(buf));
    assertEquals(-1, st.readBytes(buf));
    assertEquals("true", st.readString());
    assertEquals("x", st.readObject());
    fails(MessageEOFException.class, st::readObject);
    st.clearBody();
    st.writeShort((short)5);
    st.reset();
    // A short widens to int.
    assertEquals(5, st.readInt());
  }

  // MapMessage: conversions, missing names, getMapNames/itemExists, invalid values
  @Test
  public void mapMessageRules() throws Exception
  {
    AQjmsMapMessage m = new AQjmsMapMessage();
    m.setShort("s", (short)3);
    m.setString("n", "12");
    m.setBytes("b", new byte[] {1});
    m.setChar("c", 'z');
    // A short widens to long and String, "12" parses to int, and a char reads only as char.
    assertEquals(3L, m.getLong("s"));
    assertEquals("3", m.getString("s"));
    assertEquals(12, m.getInt("n"));
    assertEquals('z', m.getChar("c"));
    // Narrowing short to byte, bytes as String and char as int are refused.
    fails(MessageFormatException.class, () -> m.getByte("s"));
    fails(MessageFormatException.class, () -> m.getString("b"));
    fails(MessageFormatException.class, () -> m.getInt("c"));
    // Missing names read as null and false, as int throw NumberFormatException, and as char throw
    // NullPointerException.
    assertNull(m.getString("none"));
    assertFalse(m.getBoolean("none"));
    fails(NumberFormatException.class, () -> m.getInt("none"));
    fails(NullPointerException.class, () -> m.getChar("none"));
    assertTrue(m.itemExists("b") && !m.itemExists("none"));
    assertEquals(new HashSet<>(Arrays.asList("s", "n", "b", "c")), new HashSet<>(Collections.list(m.getMapNames())));
    fails(MessageFormatException.class, () -> m.setObject("o", new Object()));
    // An empty name is refused with IllegalArgumentException.
    fails(IllegalArgumentException.class, () -> m.setInt("", 1));
    m.clearBody();
    assertFalse(m.getMapNames().hasMoreElements());
  }

  // ObjectMessage keeps a copy made at set time; clearBody empties it and a TextMessage
  @Test
  public void objectAndTextMessageRules() throws Exception
  {
    AQjmsObjectMessage o = new AQjmsObjectMessage();
    ArrayList<Object> l = new ArrayList<>(Arrays.asList("a"));
    o.setObject(l);
    // Adding to the list after setObject does not change the body; once the list holds a plain
    // Object, setObject fails with MessageFormatException.
    l.add("b");
    assertEquals(Arrays.asList("a"), o.getObject());
    l.add(new Object());
    fails(MessageFormatException.class, () -> o.setObject(l));
    // clearBody sets both the object and the text body back to null.
    o.clearBody();
    assertNull(o.getObject());
    AQjmsTextMessage t = new AQjmsTextMessage();
    t.setText("hi");
    t.clearBody();
    assertNull(t.getText());
  }
}
