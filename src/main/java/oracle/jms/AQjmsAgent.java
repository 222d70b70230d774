/*
 * Value holder for an agent that the JDBC driver can bind as a struct through toDatum.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * A JMS agent (name, address, protocol), mapped to SYS.AQ$_AGENT.
 */
public class AQjmsAgent implements ORAData
{
  private String name;
  private String address;
  private int protocol;

  public AQjmsAgent(String name, String address, int protocol)
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  public String getName()
  {
    return name;
  }

  public String getAddress()
  {
    return address;
  }

  public int getProtocol()
  {
    return protocol;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // The attribute order must follow the type's fields: name, address, then protocol boxed as an
    // Integer; the descriptor is looked up on the given connection at each call.
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_AGENT", c), c,
                      new Object[] { name, address, Integer.valueOf(protocol) });
  }
}
