package oracle.jms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Layout of the enqueue statements. Statement 1 enqueues JMS messages, statement 2 ADT payloads
 * with a recipient list and statement 3 ADT payloads without one. A statement's text and the
 * positions of its parameters are both taken from the same list of names.
 */
class AQjmsInterOp
{
  // fixed positions 1-11, bound directly by the array enqueue
  static final String ARRAY_ENQUEUE_STMT =
    "begin jms_enqueue_array(queue_name => ?, messages => ?, msg_count => ?, "
    + "msg_properties => ?, enqueue_mode => ?, relative_msgid => ?, sequence_deviation => ?, "
    + "transformation => ?, msgids => ?, errors => ?, enqueued => ?); end;";

  private static final List<String> COMMON = Arrays.asList(
    "queue_name", "sender_name", "sender_addr", "sender_protocol", "original_msgid",
    "correlation", "visibility", "priority", "delay", "expiration", "sequence_deviation",
    "relative_msgid", "exception_queue", "payload_type", "msgid");

  private static final List<String> JMS_PARAMS = Arrays.asList(
    "recipients", "jms_message", "signature", "transformation", "gen_payload",
    "create_new_lob", "delivery_mode");

  private static final List<String> ADT_PARAMS = Arrays.asList(
    "recipients", "object_user_data", "transformation", "delivery_mode");

  // buffered messaging, and with it the delivery mode, needs database version 10 or later
  private static final int DELIVERY_MODE_VERSION = 10;

  private static List<String> getParams(int dbVersion, int stmtNum)
  {
    List<String> params = new ArrayList<String>(COMMON);
    if (stmtNum == 1)
      params.addAll(JMS_PARAMS);
    else if (stmtNum == 2 || stmtNum == 3)
      params.addAll(ADT_PARAMS);
    else
      return new ArrayList<String>();
    if (stmtNum == 3)
      params.remove("recipients");
    if (dbVersion < DELIVERY_MODE_VERSION)
      params.remove("delivery_mode");
    return params;
  }

  /** 1-based position of param in the statement, -1 when the statement has none */
  static int getEnqueueStmtIndex(int dbVersion, int stmtNum, String param)
  {
    int pos = getParams(dbVersion, stmtNum).indexOf(param);
    return (pos < 0) ? -1 : pos + 1;
  }

  /** The text of enqueue statement 1, 2 or 3 */
  static String getEnqueueStmtText(int dbVersion, int stmtNum)
  {
    StringBuilder text = new StringBuilder("begin ");
    text.append(stmtNum == 1 ? "jms_enqueue(" : "jms_enqueue_adt(");
    String sep = "";
    for (String param : getParams(dbVersion, stmtNum))
    {
      text.append(sep).append(param).append(" => ?");
      sep = ", ";
    }
    return text.append("); end;").toString();
  }
}
