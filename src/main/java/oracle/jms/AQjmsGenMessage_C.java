/*
 * Holds the fields of any kind of JMS message and turns them into one database STRUCT of the
 * generic message type. The builder fills either the text group or the bytes group, according to
 * the message type, and leaves the other group null. toDatum writes the nine attributes in the
 * order the constructor takes them.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Container of any JMS message kind, mapped to SYS.AQ$_JMS_MESSAGE (header, senderid,
 * message_type, text_len, text_vc, text_lob, bytes_len, bytes_raw, bytes_lob). Message types:
 * 0 text, 1 bytes, 2 stream, 3 map, 4 object.
 */
public class AQjmsGenMessage_C implements ORAData
{
  private AQjmsMessageHeaderExt header;
  private AQjmsAgent senderId;
  private int messageType;
  private Integer textLen;
  private String textVc;
  private String textLob;
  private Integer bytesLen;
  private byte[] bytesRaw;
  private byte[] bytesLob;

  public AQjmsGenMessage_C(AQjmsMessageHeaderExt h, AQjmsAgent senderId, int messageType,
                           Integer textLen, String textVc, String textLob,
                           Integer bytesLen, byte[] bytesRaw, byte[] bytesLob)
  {
    this.header = h;
    this.senderId = senderId;
    this.messageType = messageType;
    this.textLen = textLen;
    this.textVc = textVc;
    this.textLob = textLob;
    this.bytesLen = bytesLen;
    this.bytesRaw = bytesRaw;
    this.bytesLob = bytesLob;
  }

  public void setHeader(AQjmsMessageHeaderExt h)
  {
    this.header = h;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // The order of the array must match the attribute order of the database type. The header and
    // the sender are converted with the same connection, and a null field stays SQL null. The
    // descriptor is looked up again on every call.
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_JMS_MESSAGE", c), c,
                      new Object[] { header == null ? null : header.toDatum(c),
                                     senderId == null ? null : senderId.toDatum(c),
                                     Integer.valueOf(messageType), textLen, textVc, textLob,
                                     bytesLen, bytesRaw, bytesLob });
  }
}
