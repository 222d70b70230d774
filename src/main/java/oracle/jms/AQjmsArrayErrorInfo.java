/*
 * Value holder for one failed array-enqueue entry, bound to the database as a struct through
 * toDatum.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * The failure of one message of an array enqueue, mapped to SYS.AQ$_JMS_ARRAY_ERROR_INFO
 * (position, message).
 */
public class AQjmsArrayErrorInfo implements ORAData
{
  private int position;
  private String msg;

  public AQjmsArrayErrorInfo(int position, String msg)
  {
    this.position = position;
    this.msg = msg;
  }

  public int getErrorPosition()
  {
    return position;
  }

  public String getErrorMsg()
  {
    return msg;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // Attributes go in type order, the position first as an Integer, then the message text; the
    // descriptor is resolved on c at each call.
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_JMS_ARRAY_ERROR_INFO", c), c,
                      new Object[] { Integer.valueOf(position), msg });
  }
}
