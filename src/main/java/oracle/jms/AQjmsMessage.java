/*
 * A JMS message with headers and properties but no body, and the base of the body kinds, which
 * override getMessageType, getBodyValue and makeCont. The property accessors share convert, which
 * carries out the JMS type conversion table that map and stream values also use. Two AQ properties
 * are kept in their own fields rather than in the property table. On send, the header extension is
 * built and cached in hdrExt, splitBody places the body inline or in a LOB, and a long body that
 * cannot use a temporary LOB is held back for writeLob. messageSendCallback then drops this
 * per-send state, so the next send rebuilds it from the current fields.
 */
package oracle.jms;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * A JMS message. Made by itself it has no body (header-only); the body kinds extend it.
 * Properties and map/stream values share one conversion table (convert).
 */
public class AQjmsMessage implements Message
{
  // target types of convert
  static final int T_BOOLEAN = 0, T_BYTE = 1, T_SHORT = 2, T_INT = 3, T_LONG = 4,
                   T_FLOAT = 5, T_DOUBLE = 6, T_CHAR = 7, T_STRING = 8, T_BYTES = 9;
  /**
   * Indexed by the T_ codes to name the target type in convert's error message, so its order must
   * follow those constants.
   */
  private static final String[] TYPE_NAMES = { "boolean", "byte", "short", "int", "long",
    "float", "double", "char", "String", "byte[]" };

  // message type codes of the generic container
  static final int TEXT = 0, BYTES = 1, STREAM = 2, MAP = 3, OBJECT = 4;

  /**
   * Text of up to 4000 chars (String length) and bytes of up to 2000 bytes go in the inline
   * attribute; anything longer goes to a LOB.
   */
  static final int TEXT_INLINE_MAX = 4000;
  static final int BYTES_INLINE_MAX = 2000;

  /**
   * Run by writeLob after the enqueue, to fill the LOB of a message that is already stored.
   */
  private static final String WRITE_LOB_STMT =
    "begin jms_write_lob(queue_table => ?, msgid => ?, lob => ?); end;";

  /**
   * Refused as property names, compared without regard to case; these are words of the JMS message
   * selector syntax.
   */
  private static final String[] RESERVED = { "NULL", "TRUE", "FALSE", "NOT", "AND", "OR",
    "BETWEEN", "LIKE", "IN", "IS", "ESCAPE" };

  // header fields
  private String msgId;
  private long timestamp;
  private String correlationId;
  private Destination replyTo;
  private Destination destination;
  private int deliveryMode = DeliveryMode.PERSISTENT;
  private boolean redelivered;
  private String type;
  private long expiration;
  private int priority = Message.DEFAULT_PRIORITY;

  // properties; JMS_OracleDelay and JMS_OracleExcpQ are kept in their own fields
  private Hashtable props = new Hashtable();
  /**
   * Kept outside props. A value of 0 means unset, so a delay of 0 reads as a missing property.
   */
  private int delay;
  /**
   * Null means unset, and the name is then left out of getPropertyNames.
   */
  private String excpQueue;
  private AQjmsAgent senderId;
  private AQjmsSignature signature;

  private boolean headerOnly;
  // set by reset() of bytes and stream messages (there is no receive side)
  boolean bodyReadOnly;

  // per-send state
  private AQjmsMessageHeaderExt hdrExt;
  /**
   * Set by splitBody when the body was left out of the container; lobBody then holds the body
   * until writeLob sends it.
   */
  private boolean writeLobLater;
  private Object lobBody;

  /** A message without body */
  public AQjmsMessage()
  {
    headerOnly = true;
  }

  /** For the body kinds */
  AQjmsMessage(boolean headerOnly)
  {
    this.headerOnly = headerOnly;
  }

  /** A body kind made from a header-only message: headers and properties are copied */
  AQjmsMessage(AQjmsMessage src)
  {
    // Copies field by field. The property table becomes a new Hashtable, so later property changes
    // on one message do not reach the other, but the destinations, the sender and the signature
    // remain shared references.
    msgId = src.msgId;
    timestamp = src.timestamp;
    correlationId = src.correlationId;
    replyTo = src.replyTo;
    destination = src.destination;
    deliveryMode = src.deliveryMode;
    redelivered = src.redelivered;
    type = src.type;
    expiration = src.expiration;
    priority = src.priority;
    props = new Hashtable(src.props);
    delay = src.delay;
    excpQueue = src.excpQueue;
    senderId = src.senderId;
    signature = src.signature;
    headerOnly = true;
  }

  public boolean isHeaderOnly()
  {
    return headerOnly;
  }

  public boolean isJMSBody()
  {
    return true;
  }

  void checkBodyWritable() throws JMSException
  {
    if (bodyReadOnly)
      throw new MessageNotWriteableException("message body is read-only");
  }

  // ---- header ----

  public String getJMSMessageID()
  {
    return msgId;
  }

  public void setJMSMessageID(String id)
  {
    msgId = id;
  }

  /** The id given by the database; the JMSMessageID is "ID:" followed by its hex digits */
  public void setJMSMessageID(byte[] id)
  {
    // For example, the bytes 0x0a 0xff give "ID:0AFF".
    msgId = (id == null) ? null : "ID:" + toHex(id);
  }

  public byte[] getJMSMessageIDAsBytes()
  {
    // Returns null for an id without the "ID:" prefix; fromHex also gives null for text of odd
    // length or with a character that is not hex. Ids set from bytes come back as the same bytes.
    if (msgId == null || !msgId.startsWith("ID:"))
      return null;
    return fromHex(msgId.substring(3));
  }

  public long getJMSTimestamp()
  {
    return timestamp;
  }

  public void setJMSTimestamp(long ts)
  {
    timestamp = ts;
  }

  public String getJMSCorrelationID()
  {
    return correlationId;
  }

  public void setJMSCorrelationID(String id)
  {
    correlationId = id;
  }

  public byte[] getJMSCorrelationIDAsBytes()
  {
    // ISO-8859-1 maps each byte to one char from 0 to 255 and back again, so any byte array
    // survives the trip through the String form unchanged.
    return correlationId == null ? null :
      correlationId.getBytes(StandardCharsets.ISO_8859_1);
  }

  public void setJMSCorrelationIDAsBytes(byte[] id)
  {
    correlationId = id == null ? null :
      new String(id, StandardCharsets.ISO_8859_1);
  }

  public Destination getJMSReplyTo()
  {
    return replyTo;
  }

  public void setJMSReplyTo(Destination d)
  {
    replyTo = d;
  }

  public Destination getJMSDestination()
  {
    return destination;
  }

  public void setJMSDestination(Destination d)
  {
    destination = d;
  }

  public int getJMSDeliveryMode()
  {
    return deliveryMode;
  }

  public void setJMSDeliveryMode(int mode)
  {
    deliveryMode = mode;
  }

  public boolean getJMSRedelivered()
  {
    return redelivered;
  }

  public void setJMSRedelivered(boolean r)
  {
    redelivered = r;
  }

  public String getJMSType()
  {
    return type;
  }

  public void setJMSType(String t)
  {
    type = t;
  }

  public long getJMSExpiration()
  {
    return expiration;
  }

  public void setJMSExpiration(long exp)
  {
    expiration = exp;
  }

  public int getJMSPriority()
  {
    return priority;
  }

  public void setJMSPriority(int p)
  {
    priority = p;
  }

  // ---- AQ message properties ----

  public int getDelay()
  {
    return delay;
  }

  public void setDelay(int d)
  {
    delay = d;
  }

  public String getExceptionQueue()
  {
    return excpQueue;
  }

  public void setExceptionQueue(String q)
  {
    excpQueue = q;
  }

  public AQjmsAgent getSenderID()
  {
    return senderId;
  }

  public void setSenderID(AQjmsAgent a)
  {
    senderId = a;
  }

  public AQjmsSignature getSignature()
  {
    return signature;
  }

  public void setSignature(AQjmsSignature s)
  {
    signature = s;
  }

  /** AQ priority (0 highest) from JMS priority (9 highest), and back */
  public static int toJMSPriority(int p)
  {
    // The mapping is its own inverse: 0 goes to 9, 9 to 0 and 4 to 5.
    return 9 - p;
  }

  // ---- properties ----

  public static boolean isSystemProperty(String name)
  {
    // Any name starting with "JMSX" or "JMS_"; null is not one.
    return name != null && (name.startsWith("JMSX") || name.startsWith("JMS_"));
  }

  public static boolean isSettableSystemProperty(String name)
  {
    // Only these four names may be set by users; setProperty refuses any other JMSX or JMS_ name.
    return "JMSXGroupID".equals(name) || "JMSXGroupSeq".equals(name)
      || "JMS_OracleExcpQ".equals(name) || "JMS_OracleDelay".equals(name);
  }

  static void checkName(String name)
  {
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("property name is null or empty");
    // The name must be a Java identifier: "1a" fails at its first character and "a-b" fails at the
    // '-'.
    boolean ok = Character.isJavaIdentifierStart(name.charAt(0));
    for (int i = 1; ok && i < name.length(); i++)
      ok = Character.isJavaIdentifierPart(name.charAt(i));
    // Compared without regard to case, so "and" or "Null" is refused as well.
    for (int i = 0; ok && i < RESERVED.length; i++)
      ok = !RESERVED[i].equalsIgnoreCase(name);
    // JMS header names are reserved
    if (ok && name.startsWith("JMS") && !isSystemProperty(name))
      ok = false;
    if (!ok)
      throw new IllegalArgumentException("invalid property name: " + name);
  }

  private void setProperty(String name, Object value) throws JMSException
  {
    checkName(name);
    // The name is checked before this, so a malformed system name fails with
    // IllegalArgumentException rather than with code 102.
    if (isSystemProperty(name) && !isSettableSystemProperty(name))
      AQjmsError.throwEx(AQjmsError.NOT_SUPPORTED, "setting property " + name);
    // The delay and the exception queue go to their own fields through convert, so the String "30"
    // sets a delay of 30. A null delay throws NumberFormatException, because convert parses null,
    // while a null exception queue clears it. JMSXGroupSeq is stored as an Integer and JMSXGroupID
    // as a String. Any other name keeps its value as given, and null removes it.
    if (name.equals("JMS_OracleDelay"))
      delay = ((Integer)convert(value, T_INT)).intValue();
    else if (name.equals("JMS_OracleExcpQ"))
      excpQueue = (String)convert(value, T_STRING);
    else if (value == null)
      props.remove(name);
    else if (name.equals("JMSXGroupSeq"))
      props.put(name, convert(value, T_INT));
    else if (name.equals("JMSXGroupID"))
      props.put(name, convert(value, T_STRING));
    else
      props.put(name, value);
  }

  /** Sets a provider property, past the user checks and the read-only state */
  public void setStringProperty2(String name, String value)
  {
    // Skips checkName and the system-name rule, so any key can be set this way, including
    // JMSXAppID, which getMessageHeaderExt reads.
    if (value == null)
      props.remove(name);
    else
      props.put(name, value);
  }

  private Object getProperty(String name)
  {
    // The two field-backed properties are answered from their fields; because a delay of 0 reads
    // as absent, propertyExists returns false for it.
    if ("JMS_OracleDelay".equals(name))
      return delay == 0 ? null : Integer.valueOf(delay);
    if ("JMS_OracleExcpQ".equals(name))
      return excpQueue;
    // Hashtable.get throws on a null key, which is why null is checked here.
    return name == null ? null : props.get(name);
  }

  public Hashtable getPropertiesHashtable()
  {
    // Returns the live table rather than a copy. Changes made through it skip the name and type
    // checks, and it never holds JMS_OracleDelay or JMS_OracleExcpQ.
    return props;
  }

  public void clearProperties() throws JMSException
  {
    // The field-backed properties are cleared as well, so none are left afterwards.
    props.clear();
    delay = 0;
    excpQueue = null;
  }

  public boolean propertyExists(String name) throws JMSException
  {
    return getProperty(name) != null;
  }

  public Enumeration getPropertyNames() throws JMSException
  {
    // Adds the field-backed names only when they are set, to match getProperty.
    ArrayList names = new ArrayList(props.keySet());
    if (delay != 0)
      names.add("JMS_OracleDelay");
    if (excpQueue != null)
      names.add("JMS_OracleExcpQ");
    return Collections.enumeration(names);
  }

  public boolean getBooleanProperty(String n) throws JMSException
  {
    // For a missing property, getProperty gives null and convert parses it: false for boolean,
    // NumberFormatException for the numeric getters and null for getStringProperty.
    return ((Boolean)convert(getProperty(n), T_BOOLEAN)).booleanValue();
  }

  public byte getByteProperty(String n) throws JMSException
  {
    return ((Byte)convert(getProperty(n), T_BYTE)).byteValue();
  }

  public short getShortProperty(String n) throws JMSException
  {
    return ((Short)convert(getProperty(n), T_SHORT)).shortValue();
  }

  public int getIntProperty(String n) throws JMSException
  {
    return ((Integer)convert(getProperty(n), T_INT)).intValue();
  }

  public long getLongProperty(String n) throws JMSException
  {
    return ((Long)convert(getProperty(n), T_LONG)).longValue();
  }

  public float getFloatProperty(String n) throws JMSException
  {
    return ((Float)convert(getProperty(n), T_FLOAT)).floatValue();
  }

  public double getDoubleProperty(String n) throws JMSException
  {
    return ((Double)convert(getProperty(n), T_DOUBLE)).doubleValue();
  }

  public String getStringProperty(String n) throws JMSException
  {
    return (String)convert(getProperty(n), T_STRING);
  }

  public Object getObjectProperty(String n) throws JMSException
  {
    return getProperty(n);
  }

  public void setBooleanProperty(String n, boolean v) throws JMSException
  {
    setProperty(n, Boolean.valueOf(v));
  }

  public void setByteProperty(String n, byte v) throws JMSException
  {
    setProperty(n, Byte.valueOf(v));
  }

  public void setShortProperty(String n, short v) throws JMSException
  {
    setProperty(n, Short.valueOf(v));
  }

  public void setIntProperty(String n, int v) throws JMSException
  {
    setProperty(n, Integer.valueOf(v));
  }

  public void setLongProperty(String n, long v) throws JMSException
  {
    setProperty(n, Long.valueOf(v));
  }

  public void setFloatProperty(String n, float v) throws JMSException
  {
    setProperty(n, Float.valueOf(v));
  }

  public void setDoubleProperty(String n, double v) throws JMSException
  {
    setProperty(n, Double.valueOf(v));
  }

  public void setStringProperty(String n, String v) throws JMSException
  {
    setProperty(n, v);
  }

  public void setObjectProperty(String n, Object v) throws JMSException
  {
    // Accepts Boolean, String and the six numeric wrappers that have a rank above 0. Any other
    // Number, such as BigDecimal, has rank 0 and is refused, and Character and byte[] are refused
    // too.
    if (v != null && !(v instanceof Boolean || v instanceof Number && rank(v) > 0
                       || v instanceof String))
      throw new MessageFormatException("invalid property type: " + v.getClass().getName());
    setProperty(n, v);
  }

  // ---- conversion table (JMS 1.1 3.5.4, StreamMessage and MapMessage) ----

  // order of the numeric types; 0 for other values
  private static int rank(Object v)
  {
    // The T_ code of the type serves as its rank, since T_BYTE to T_DOUBLE run from 1 to 6 in
    // widening order; T_BOOLEAN being 0 lets 0 mean not numeric.
    if (v instanceof Byte)
      return T_BYTE;
    if (v instanceof Short)
      return T_SHORT;
    if (v instanceof Integer)
      return T_INT;
    if (v instanceof Long)
      return T_LONG;
    if (v instanceof Float)
      return T_FLOAT;
    if (v instanceof Double)
      return T_DOUBLE;
    return 0;
  }

  /**
   * Converts a property, map or stream value to the target type. A String is parsed with the
   * target's valueOf (a null value too, as for a missing one: NumberFormatException, or false for
   * boolean). Conversions the table does not allow throw MessageFormatException.
   */
  static Object convert(Object v, int t) throws JMSException
  {
    // A null value takes the String path, so a missing value converts just as a null String does.
    if (v == null || v instanceof String)
    {
      String s = (String)v;
      switch (t)
      {
        case T_BOOLEAN: return Boolean.valueOf(s);
        case T_BYTE: return Byte.valueOf(s);
        case T_SHORT: return Short.valueOf(s);
        case T_INT: return Integer.valueOf(s);
        case T_LONG: return Long.valueOf(s);
        case T_FLOAT: return Float.valueOf(s);
        case T_DOUBLE: return Double.valueOf(s);
        case T_STRING: return s;
        // char has no conversion from String: a non-null String breaks out to the throw, and null
        // gives NullPointerException.
        case T_CHAR:
          if (s == null)
            throw new NullPointerException("null value read as char");
          break;
        // Reached only for T_BYTES: null gives null, and a String falls through to the throw.
        default:
          if (s == null)
            return null;
      }
    }
    else if (t == T_STRING)
    {
      // Every value except a byte[] converts to String through toString; for example, Integer 5
      // gives "5".
      if (!(v instanceof byte[]))
        return v.toString();
    }
    else if (v instanceof Boolean || v instanceof Character)
    {
      // Boolean and Character convert only to their own type, apart from the String case handled
      // above.
      if (t == (v instanceof Boolean ? T_BOOLEAN : T_CHAR))
        return v;
    }
    else if (v instanceof byte[])
    {
      if (t == T_BYTES)
        return v;
    }
    else
    {
      int r = rank(v);
      // Allows only widening, within the integer types up to T_LONG and within the floating types
      // up to T_DOUBLE. For example, a Short (rank 2) converts to short, int or long but not to
      // byte, float or char, and a Float converts only to float or double.
      if (r > 0 && t >= r && t <= (r <= T_LONG ? T_LONG : T_DOUBLE))
      {
        Number n = (Number)v;
        switch (t)
        {
          case T_BYTE: return Byte.valueOf(n.byteValue());
          case T_SHORT: return Short.valueOf(n.shortValue());
          case T_INT: return Integer.valueOf(n.intValue());
          case T_LONG: return Long.valueOf(n.longValue());
          case T_FLOAT: return Float.valueOf(n.floatValue());
          // Only T_DOUBLE can reach the default, since the range check above leaves no other
          // target.
          default: return Double.valueOf(n.doubleValue());
        }
      }
    }
    // Every disallowed pair ends here. A null v never gets this far, because each null case above
    // either returns or throws.
    throw new MessageFormatException("cannot convert " +
      (v instanceof byte[] ? "byte[]" : v.getClass().getSimpleName()) + " to " + TYPE_NAMES[t]);
  }

  /** The properties as SYS.AQ$_JMS_USERPROPARRAY of SYS.AQ$_JMS_USERPROPERTY */
  public static ARRAY convertHashtableToPropertyList(Hashtable h) throws SQLException
  {
    // A null table gives null, and an empty one gives an empty array.
    if (h == null)
      return null;
    StructDescriptor sd = StructDescriptor.createDescriptor("SYS.AQ$_JMS_USERPROPERTY", null);
    STRUCT[] list = new STRUCT[h.size()];
    int i = 0;
    for (Object o : h.entrySet())
    {
      Map.Entry e = (Map.Entry)o;
      Object v = e.getValue();
      String str = null;
      BigDecimal num = null;
      // A Boolean is stored as the number 1 or 0, and the numeric wrappers as decimals; a Float or
      // Double whose text is not a decimal, such as NaN or Infinity, falls back to its string
      // form. Any other value is stored as text.
      if (v instanceof Boolean)
        num = ((Boolean)v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
      else if (v instanceof Number)
      {
        try
        {
          num = new BigDecimal(v.toString());
        }
        catch (NumberFormatException nan)
        {
          str = v.toString();
        }
      }
      else
        str = v.toString();
      // type: how the value is stored; java_type: the property's Java type
      int javaType = v instanceof Boolean ? T_BOOLEAN : v instanceof String ? T_STRING : rank(v);
      // The second attribute tells which slot holds the value, and java_type keeps the property's
      // type code. For example, Integer 7 becomes (name, NUMERIC, null, 7, T_INT), while Double
      // NaN becomes (name, VARCHAR, "NaN", null, T_DOUBLE).
      list[i++] = new STRUCT(sd, null, new Object[] { e.getKey(),
        Integer.valueOf(str != null ? Types.VARCHAR : Types.NUMERIC), str, num,
        Integer.valueOf(javaType) });
    }
    return new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_USERPROPARRAY", null), null, list);
  }

  // ---- database form ----

  /** The JMS header part: type, reply-to, application and group */
  public AQjmsMessageHeaderExt getMessageHeaderExt() throws JMSException
  {
    AQjmsMessageHeaderExt h = new AQjmsMessageHeaderExt();
    h.setType(type);
    // Only a reply-to of this library's destination class is carried, using its complete name; any
    // other Destination is left out.
    if (replyTo instanceof AQjmsDestination)
      h.setReplyto(new AQjmsAgent(null, ((AQjmsDestination)replyTo).getCompleteName(), 0));
    h.setAppid((String)props.get("JMSXAppID"));
    h.setGroupid((String)props.get("JMSXGroupID"));
    Object seq = props.get("JMSXGroupSeq");
    // The group sequence is 0 when absent; convert accepts an Integer, or a String set through
    // setStringProperty2.
    h.setGroupseq(seq == null ? 0 : ((Integer)convert(seq, T_INT)).intValue());
    // Cached so that getMessageCont and getGenMessageCont reuse it until messageSendCallback
    // clears it; header changes made in between are not seen.
    hdrExt = h;
    return h;
  }

  /** Message type code of the generic container */
  int getMessageType()
  {
    // The base message reports BYTES and has no body; the body kinds override this.
    return BYTES;
  }

  /** The body as it is stored: a String for text, bytes for the other kinds, null when empty */
  Object getBodyValue() throws JMSException
  {
    // Null makes splitBody report a length of 0 and leave both slots empty.
    return null;
  }

  /** The container of this kind */
  ORAData makeCont(AQjmsMessageHeaderExt h, Integer len, Object inline, Object lob)
  {
    return new AQjmsBytesMessage_C(h, len, (byte[])inline, (byte[])lob);
  }

  // { length, inline value, lob value }; a long body without temporary LOBs is written later
  private Object[] splitBody(boolean useTempLob) throws JMSException
  {
    Object b = getBodyValue();
    // Reset first so that state from an earlier split does not carry into this one.
    writeLobLater = false;
    lobBody = null;
    if (b == null)
      return new Object[] { Integer.valueOf(0), null, null };
    boolean text = b instanceof String;
    int len = text ? ((String)b).length() : ((byte[])b).length;
    // For example, a 5000-char text is longer than 4000, so it goes to the LOB slot when temporary
    // LOBs are used; otherwise both slots are null and the text waits in lobBody. A 2000-byte body
    // stays inline.
    if (len <= (text ? TEXT_INLINE_MAX : BYTES_INLINE_MAX))
      return new Object[] { Integer.valueOf(len), b, null };
    if (useTempLob)
      return new Object[] { Integer.valueOf(len), null, b };
    writeLobLater = true;
    lobBody = b;
    return new Object[] { Integer.valueOf(len), null, null };
  }

  private AQjmsMessageHeaderExt header() throws JMSException
  {
    // Reuses the header built earlier in this send, or else builds and caches one.
    return hdrExt != null ? hdrExt : getMessageHeaderExt();
  }

  public ORAData getMessageCont(AQjmsSession sess, boolean useTempLob) throws JMSException
  {
    AQjmsMessageHeaderExt h = header();
    Object[] f = splitBody(useTempLob);
    return makeCont(h, (Integer)f[0], f[1], f[2]);
  }

  public AQjmsGenMessage_C getGenMessageCont(AQjmsSession sess, boolean useTempLob)
    throws JMSException
  {
    AQjmsMessageHeaderExt h = header();
    Object[] f = splitBody(useTempLob);
    int mt = getMessageType();
    // A text message fills the text attributes and leaves the bytes ones null; every other kind
    // does the reverse.
    if (mt == TEXT)
      return new AQjmsGenMessage_C(h, senderId, mt, (Integer)f[0], (String)f[1], (String)f[2],
                                   null, null, null);
    return new AQjmsGenMessage_C(h, senderId, mt, null, null, null,
                                 (Integer)f[0], (byte[])f[1], (byte[])f[2]);
  }

  public boolean getWriteLobLater()
  {
    // Read after the container is built: true means the caller must call writeLob with the id of
    // the enqueued message before messageSendCallback clears lobBody.
    return writeLobLater;
  }

  /** Writes a long body into the row of the enqueued message */
  public void writeLob(AQjmsSession sess, String queueTable, byte[] msgid, boolean isAnyData)
    throws JMSException
  {
    // Runs on the session's own connection, and try-with-resources closes the statement even when
    // the call fails.
    try (CallableStatement cs = sess.getDBConnection().prepareCall(WRITE_LOB_STMT))
    {
      cs.setString(1, queueTable);
      cs.setBytes(2, msgid);
      if (lobBody instanceof String)
        cs.setString(3, (String)lobBody);
      else
        cs.setBytes(3, (byte[])lobBody);
      cs.execute();
    }
    catch (SQLException e)
    {
      throw new AQjmsException(e);
    }
  }

  /** Called when a send is over: drops the per-send state */
  public void messageSendCallback()
  {
    // After this, the next container is built again from the current fields.
    hdrExt = null;
    writeLobLater = false;
    lobBody = null;
  }

  // ---- body ----

  public void acknowledge() throws JMSException
  {
  }

  public void clearBody() throws JMSException
  {
    // Only the read-only flag is reset here; each body kind drops its own content.
    bodyReadOnly = false;
  }

  static String toHex(byte[] b)
  {
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte x : b)
      sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
    return sb.toString().toUpperCase();
  }

  static byte[] fromHex(String s)
  {
    // Odd length, or any character that is not hex, gives null rather than an exception.
    if (s.length() % 2 != 0)
      return null;
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        return null;
      // For example, "7F" gives 127, and "80" gives -128 after the cast to byte.
      b[i] = (byte)(hi * 16 + lo);
    }
    return b;
  }
}
