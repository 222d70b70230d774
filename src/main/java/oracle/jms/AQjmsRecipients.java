/*
 * Converts an array of agents into a SYS.AQ$_RECIPIENTS collection, with one element per agent in
 * the same order.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * A recipient list, mapped to SYS.AQ$_RECIPIENTS (a collection of SYS.AQ$_AGENT).
 */
public class AQjmsRecipients implements ORAData
{
  private AQjmsAgent[] agents;

  public AQjmsRecipients(AQjmsAgent[] agents)
  {
    this.agents = agents;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // A null array yields SQL null rather than an empty collection. Null entries inside the array
    // become null elements.
    if (agents == null)
      return null;
    Datum[] elems = new Datum[agents.length];
    for (int i = 0; i < agents.length; i++)
      elems[i] = (agents[i] == null ? null : agents[i].toDatum(c));
    return new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_RECIPIENTS", c), c, elems);
  }
}
