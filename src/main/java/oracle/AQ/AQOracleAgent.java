package oracle.AQ;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * An agent of the older AQ API, mapped to SYS.AQ$_AGENT (name, address, protocol). Used for the
 * elements of a recipient list.
 */
public class AQOracleAgent implements ORAData
{
  private String name;
  private String address;
  private int protocol;

  /**
   * @deprecated use oracle.jms.AQjmsAgent
   */
  @Deprecated
  public AQOracleAgent(String name, String address, int protocol) throws SQLException
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_AGENT", c), c,
                      new Object[] { name, address, Integer.valueOf(protocol) });
  }
}
