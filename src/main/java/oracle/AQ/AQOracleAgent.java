package oracle.AQ;

import java.sql.SQLException;

import oracle.jms.AQjmsAgent;

/**
 * An agent of the older AQ API, mapped to SYS.AQ$_AGENT (name, address, protocol). Used for the
 * elements of a recipient list.
 */
public class AQOracleAgent extends AQjmsAgent
{
  /**
   * @deprecated use oracle.jms.AQjmsAgent
   */
  @Deprecated
  public AQOracleAgent(String name, String address, int protocol) throws SQLException
  {
    super(name, address, protocol);
  }
}
