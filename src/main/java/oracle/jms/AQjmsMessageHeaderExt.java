/*
 * Holds the header fields of an outgoing JMS message and turns them into a SYS.AQ$_JMS_HEADER
 * database object. Callers set the fields in any order through the setters. toDatum then builds
 * one STRUCT whose values follow the type's attribute order. It converts the reply-to agent to its
 * own datum, or to SQL null when none is set.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Header part of a JMS message container, mapped to SYS.AQ$_JMS_HEADER
 * (replyto, type, userid, appid, groupid, groupseq, properties).
 */
public class AQjmsMessageHeaderExt implements ORAData
{
  private AQjmsAgent replyto;
  private String type;
  private String userid;
  private String appid;
  private String groupid;
  /**
   * A primitive, so an unset group sequence reaches the database as 0, never as null.
   */
  private int groupseq;
  private ARRAY properties;   // SYS.AQ$_JMS_USERPROPARRAY

  public AQjmsMessageHeaderExt()
  {
  }

  public AQjmsAgent getReplyto()
  {
    return replyto;
  }

  public void setReplyto(AQjmsAgent replyto)
  {
    this.replyto = replyto;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public void setUserid(String userid)
  {
    this.userid = userid;
  }

  public void setAppid(String appid)
  {
    this.appid = appid;
  }

  public void setGroupid(String groupid)
  {
    this.groupid = groupid;
  }

  public void setGroupseq(int groupseq)
  {
    this.groupseq = groupseq;
  }

  public void setProperties(ARRAY properties)
  {
    this.properties = properties;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // The array's order must match the attribute order of SYS.AQ$_JMS_HEADER; swapping two entries
    // would store values under the wrong attributes. The descriptor is looked up on the given
    // connection on every call.
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_JMS_HEADER", c), c,
                      new Object[] { replyto == null ? null : replyto.toDatum(c), type,
                                     userid, appid, groupid, Integer.valueOf(groupseq),
                                     properties });
  }
}
