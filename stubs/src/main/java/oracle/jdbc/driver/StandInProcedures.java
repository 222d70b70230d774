// Stand-in for the database's queue procedures (jms_enqueue*, jms_write_lob, enqueue), written for this project's tests and example.
package oracle.jdbc.driver;

import java.lang.reflect.Array;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import oracle.jdbc.aq.AQAgent;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQMessageProperties;
import oracle.sql.ANYDATA;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/** Each enqueue inserts one AQ_MESSAGES row on the caller's connection, or commits it at once when IMMEDIATE. */
final class StandInProcedures
{
  static final int NO_SUCH_QUEUE = 24010;
  static final int NO_RECIPIENTS = 24033;
  static final int RECIPIENTS_NOT_ALLOWED = 24039;
  static final int NO_SUCH_MESSAGE = 1403;
  private static final SecureRandom RANDOM = new SecureRandom();

  private StandInProcedures()
  {
  }

  static void run(String proc, Map<String, Object> in, Map<String, Object> out, Connection c, Connection h2,
                  String h2url) throws SQLException
  {
    switch (proc)
    {
      case "jms_write_lob":
        writeLob(in, h2);
        break;
      case "jms_enqueue_array":
        enqueueArray(in, out, c, h2, h2url);
        break;
      default:   // jms_enqueue, jms_enqueue_adt
        Map<String, Object> row = new LinkedHashMap<>();
        Object name = in.get("sender_name");
        Object addr = in.get("sender_addr");
        row.put("SENDER", name == null && addr == null ? null : agent(name, addr, in.get("sender_protocol")));
        row.put("RECIPIENTS", in.get("recipients"));
        row.put("PRIORITY", in.get("priority"));
        row.put("DELAY", in.get("delay"));
        row.put("EXPIRATION", in.get("expiration"));
        row.put("CORRELATION", in.get("correlation"));
        row.put("EXCEPTION_QUEUE", in.get("exception_queue"));
        row.put("VISIBILITY", num(in.get("visibility"), 2));
        row.put("DELIVERY_MODE", num(in.get("delivery_mode"), 1));
        row.put("SEQUENCE_DEVIATION", in.get("sequence_deviation"));
        row.put("RELATIVE_MSGID", in.get("relative_msgid"));
        row.put("TRANSFORMATION", in.get("transformation"));
        row.put("USER_DATA", in.containsKey("jms_message") ? in.get("jms_message") : in.get("object_user_data"));
        out.put("msgid", insert((String)in.get("queue_name"), row, c, h2, h2url));
    }
  }

  static void enqueue(Connection c, Connection h2, String h2url, String queue, AQEnqueueOptions o, AQMessage msg)
    throws SQLException
  {
    AQMessageProperties mp = msg.getMessageProperties();
    Map<String, Object> row = new LinkedHashMap<>();
    AQAgent s = mp.getSender();
    row.put("SENDER", s == null ? null : agent(s.getName(), s.getAddress(), s.getProtocol()));
    AQAgent[] list = mp.getRecipientList();
    Object[] agents = new Object[list == null ? 0 : list.length];
    for (int i = 0; i < agents.length; i++)
      agents[i] = agent(list[i].getName(), list[i].getAddress(), list[i].getProtocol());
    row.put("RECIPIENTS", new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_RECIPIENTS", c), c, agents));
    row.put("PRIORITY", mp.getPriority());
    row.put("DELAY", mp.getDelay());
    row.put("EXPIRATION", mp.getExpiration());
    row.put("CORRELATION", mp.getCorrelation());
    row.put("EXCEPTION_QUEUE", mp.getExceptionQueue());
    row.put("VISIBILITY", o.getVisibility() == AQEnqueueOptions.VisibilityOption.IMMEDIATE ? 1 : 2);
    // BUFFERED is only recorded as 2; the message is still inserted as a table row like a
    // persistent one, whereas the real database keeps buffered messages in memory.
    row.put("DELIVERY_MODE", o.getDeliveryMode() == AQEnqueueOptions.DeliveryMode.BUFFERED ? 2 : 1);
    AQEnqueueOptions.SequenceDeviationOption sd = o.getSequenceDeviation();
    row.put("SEQUENCE_DEVIATION", sd == AQEnqueueOptions.SequenceDeviationOption.BEFORE ? Integer.valueOf(2)
                                  : sd == AQEnqueueOptions.SequenceDeviationOption.TOP ? Integer.valueOf(3) : null);
    row.put("RELATIVE_MSGID", o.getRelativeMessageId());
    row.put("TRANSFORMATION", o.getTransformation());
    row.put("USER_DATA", msg.getPayload());
    msg.setMessageId(insert(queue, row, c, h2, h2url));
  }

  private static void enqueueArray(Map<String, Object> in, Map<String, Object> out, Connection c, Connection h2,
                                   String h2url) throws SQLException
  {
    Object msgs = ((ARRAY)in.get("messages")).getArray();
    Object props = in.get("msg_properties") == null ? null : ((ARRAY)in.get("msg_properties")).getArray();
    int n = num(in.get("msg_count"), Array.getLength(msgs));
    byte[][] ids = new byte[n][];
    Object[] errors = new Object[n];
    int done = 0;
    for (int i = 0; i < n; i++)
    {
      // SYS.AQ$_MESSAGE_PROPERTY(priority, delay, expiration, correlation, recipients, exception_queue,
      // sender_id, signature)
      Object prop = props == null ? null : datum(Array.get(props, i), c);
      Object[] p = prop == null ? new Object[8] : ((STRUCT)prop).getAttributes();
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("PRIORITY", p[0]);
      row.put("DELAY", p[1]);
      row.put("EXPIRATION", p[2]);
      row.put("CORRELATION", p[3]);
      row.put("RECIPIENTS", datum(p[4], c));
      row.put("EXCEPTION_QUEUE", p[5]);
      row.put("SENDER", p[6]);
      row.put("VISIBILITY", num(in.get("enqueue_mode"), 2) == 1 ? 1 : 2);
      row.put("DELIVERY_MODE", 1);
      row.put("SEQUENCE_DEVIATION", in.get("sequence_deviation"));
      row.put("RELATIVE_MSGID", in.get("relative_msgid"));
      row.put("TRANSFORMATION", in.get("transformation"));
      row.put("USER_DATA", Array.get(msgs, i));
      try
      {
        ids[i] = insert((String)in.get("queue_name"), row, c, h2, h2url);
        done++;
      }
      catch (SQLException e)
      {
        errors[i] = new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_JMS_ARRAY_ERROR_INFO", c), c,
                               new Object[] {i, e.getMessage()});
      }
    }
    out.put("msgids", new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_ARRAY_MSGIDS", c), c, ids));
    out.put("errors", done == n ? null
            : new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_ARRAY_ERRORS", c), c, errors));
    out.put("enqueued", done);
  }

  private static void writeLob(Map<String, Object> in, Connection h2) throws SQLException
  {
    Object lob = in.get("lob");
    try (PreparedStatement ps = h2.prepareStatement("update AQ_MESSAGES set LOB = ? where MSGID = ?"))
    {
      ps.setString(1, lob instanceof byte[] ? hex((byte[])lob) : (String)lob);
      ps.setBytes(2, (byte[])in.get("msgid"));
      if (ps.executeUpdate() == 0)
        throw error(NO_SUCH_MESSAGE, "no message with this id");
    }
  }

  /** Checks the queue and the recipients, then inserts the row; returns the new message id. */
  private static byte[] insert(String queue, Map<String, Object> row, Connection c, Connection h2, String h2url)
    throws SQLException
  {
    int dot = queue == null ? -1 : queue.indexOf('.');
    String owner = null, name = null, consumers = null;
    try (PreparedStatement ps = h2.prepareStatement(
           "select q.OWNER, q.NAME, t.RECIPIENTS from ALL_QUEUES q left join ALL_QUEUE_TABLES t"
           + " on t.OWNER = q.OWNER and t.QUEUE_TABLE = q.QUEUE_TABLE where upper(q.OWNER) = upper(?)"
           + " and upper(q.NAME) = upper(?)"))
    {
      ps.setString(1, dot < 0 ? null : queue.substring(0, dot));
      // A queue name without an owner binds null as the owner, which matches no row and gives
      // error 24010, whereas the real database looks the name up in the current user's schema.
      ps.setString(2, queue == null ? null : queue.substring(dot + 1));
      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next())
          throw error(NO_SUCH_QUEUE, "queue " + queue + " does not exist");
        owner = rs.getString(1);
        name = rs.getString(2);
        consumers = rs.getString(3);
      }
    }
    Object r = row.get("RECIPIENTS");
    boolean hasRecipients = r instanceof ARRAY && Array.getLength(((ARRAY)r).getArray()) > 0;
    if (hasRecipients && !"MULTIPLE".equalsIgnoreCase(consumers))
      throw error(RECIPIENTS_NOT_ALLOWED, "recipient list not allowed for single-consumer queue " + queue);
    if (!hasRecipients && "MULTIPLE".equalsIgnoreCase(consumers))
    {
      try (PreparedStatement ps = h2.prepareStatement(
             "select count(*) from ALL_QUEUE_SUBSCRIBERS where OWNER = ? and QUEUE_NAME = ?"))
      {
        ps.setString(1, owner);
        ps.setString(2, name);
        try (ResultSet rs = ps.executeQuery())
        {
          rs.next();
          if (rs.getInt(1) == 0)
            throw error(NO_RECIPIENTS, "no recipients for message on queue " + queue);
        }
      }
    }
    row.put("RECIPIENTS", hasRecipients ? render(r, c) : null);
    row.put("SENDER", row.get("SENDER") == null ? null : render(row.get("SENDER"), c));
    // The payload is stored as rendered text rather than as the object itself, and a Datum kind
    // that render does not handle keeps only its class name, so its value is lost, unlike a real
    // queue, which stores the payload.
    row.put("USER_DATA", render(row.get("USER_DATA"), c));
    byte[] id = new byte[16];
    // Message ids are 16 bytes from SecureRandom rather than ids the database assigns.
    RANDOM.nextBytes(id);
    row.put("MSGID", id);
    row.put("QUEUE", owner + "." + name);
    boolean immediate = (Integer)row.get("VISIBILITY") == 1;
    Connection target = immediate ? StandIn.open(h2url) : h2;
    try (PreparedStatement ps = target.prepareStatement("insert into AQ_MESSAGES(" + String.join(", ", row.keySet())
                                                        + ") values(" + "?, ".repeat(row.size() - 1) + "?)"))
    {
      int i = 1;
      for (Object v : row.values())
        ps.setObject(i++, v);
      ps.executeUpdate();
    }
    finally
    {
      if (immediate)
        target.close();
    }
    return id;
  }

  private static STRUCT agent(Object name, Object address, Object protocol) throws SQLException
  {
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_AGENT", null), null,
                      new Object[] {name, address, protocol});
  }

  private static Object datum(Object v, Connection c) throws SQLException
  {
    if (v instanceof CustomDatum)
      return ((CustomDatum)v).toDatum((OracleConnection)c);
    if (v instanceof ORAData)
      return ((ORAData)v).toDatum(c);
    return v;
  }

  /** STRUCT -> TYPE(a1, ...), ARRAY -> TYPE(e1, ...), String quoted, byte[] hex, Number as is, null NULL. */
  static String render(Object v, Connection c) throws SQLException
  {
    v = datum(v, c);
    if (v == null)
      return "NULL";
    if (v instanceof ANYDATA)
      return render(((ANYDATA)v).getDatum(), c);
    if (v instanceof STRUCT)
      return ((STRUCT)v).getSQLTypeName() + list(((STRUCT)v).getAttributes(), c);
    if (v instanceof ARRAY)
      return ((ARRAY)v).getSQLTypeName() + list(((ARRAY)v).getArray(), c);
    if (v instanceof Datum)
      return v.getClass().getSimpleName() + "()";
    if (v instanceof byte[])
      return hex((byte[])v);
    if (v instanceof Number)
      return v.toString();
    return "'" + v.toString().replace("'", "''") + "'";
  }

  private static String list(Object array, Connection c) throws SQLException
  {
    StringJoiner j = new StringJoiner(", ", "(", ")");
    for (int i = 0, n = array == null ? 0 : Array.getLength(array); i < n; i++)
      j.add(render(Array.get(array, i), c));
    return j.toString();
  }

  private static String hex(byte[] b)
  {
    StringBuilder s = new StringBuilder(b.length * 2);
    for (byte x : b)
      s.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16)))
       .append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
    return s.toString();
  }

  private static int num(Object v, int dflt)
  {
    return v == null ? dflt : ((Number)v).intValue();
  }

  private static SQLException error(int code, String msg)
  {
    return new SQLException(code + ": " + msg, "99999", code);
  }
}
