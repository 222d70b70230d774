package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Container of a bytes message, mapped to SYS.AQ$_JMS_BYTES_MESSAGE
 * (header, bytes_len, bytes_raw, bytes_lob). The stream, map and object containers share the
 * layout and only use another type name.
 */
public class AQjmsBytesMessage_C implements ORAData
{
  private final String sqlType;
  private AQjmsMessageHeaderExt header;
  private Integer bytesLen;
  private byte[] bytesRaw;
  private byte[] bytesLob;

  public AQjmsBytesMessage_C(AQjmsMessageHeaderExt h, Integer bytesLen, byte[] bytesRaw,
                             byte[] bytesLob)
  {
    this("SYS.AQ$_JMS_BYTES_MESSAGE", h, bytesLen, bytesRaw, bytesLob);
  }

  AQjmsBytesMessage_C(String sqlType, AQjmsMessageHeaderExt h, Integer bytesLen,
                      byte[] bytesRaw, byte[] bytesLob)
  {
    this.sqlType = sqlType;
    this.header = h;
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
    return new STRUCT(StructDescriptor.createDescriptor(sqlType, c), c,
                      new Object[] { header == null ? null : header.toDatum(c), bytesLen,
                                     bytesRaw, bytesLob });
  }
}
