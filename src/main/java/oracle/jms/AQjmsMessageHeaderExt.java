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

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getUserid()
  {
    return userid;
  }

  public void setUserid(String userid)
  {
    this.userid = userid;
  }

  public String getAppid()
  {
    return appid;
  }

  public void setAppid(String appid)
  {
    this.appid = appid;
  }

  public String getGroupid()
  {
    return groupid;
  }

  public void setGroupid(String groupid)
  {
    this.groupid = groupid;
  }

  public int getGroupseq()
  {
    return groupseq;
  }

  public void setGroupseq(int groupseq)
  {
    this.groupseq = groupseq;
  }

  public ARRAY getProperties()
  {
    return properties;
  }

  public void setProperties(ARRAY properties)
  {
    this.properties = properties;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_JMS_HEADER", c), c,
                      new Object[] { replyto == null ? null : replyto.toDatum(c), type,
                                     userid, appid, groupid, Integer.valueOf(groupseq),
                                     properties });
  }
}
