/*
 * Carries a message header, the text length, and the text as an inline part and a LOB part. It
 * builds a SYS.AQ$_JMS_TEXT_MESSAGE STRUCT from them in that attribute order.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Container of a text message, mapped to SYS.AQ$_JMS_TEXT_MESSAGE
 * (header, text_len, text_vc, text_lob).
 */
public class AQjmsTextMessage_C implements ORAData
{
  private AQjmsMessageHeaderExt header;
  private Integer textLen;
  private String textVc;
  private String textLob;

  public AQjmsTextMessage_C(AQjmsMessageHeaderExt h, Integer textLen, String textVc,
                            String textLob)
  {
    this.header = h;
    this.textLen = textLen;
    this.textVc = textVc;
    this.textLob = textLob;
  }

  public void setHeader(AQjmsMessageHeaderExt h)
  {
    this.header = h;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // The header is turned into its own Datum on the same connection first, and a null header
    // becomes a null attribute. setHeader can swap the header before this runs.
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_JMS_TEXT_MESSAGE", c), c,
                      new Object[] { header == null ? null : header.toDatum(c), textLen,
                                     textVc, textLob });
  }
}
