// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc.aq;

import oracle.sql.ANYDATA;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

public class AQMessage
{
  private final AQMessageProperties props;
  private Datum payload;
  private byte[] messageId;

  AQMessage(AQMessageProperties props)
  {
    this.props = props;
  }

  public AQMessageProperties getMessageProperties() { return props; }
  public void setPayload(STRUCT s) { payload = s; }
  public void setPayload(ANYDATA a) { payload = a; }
  // read by the stand-in's enqueue
  public Datum getPayload() { return payload; }
  public byte[] getMessageId() { return messageId; }
  // set by the stand-in's enqueue
  public void setMessageId(byte[] id) { messageId = id; }
}
