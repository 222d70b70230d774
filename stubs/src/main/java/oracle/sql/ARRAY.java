// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ARRAY extends Datum
{
  private final ArrayDescriptor desc;
  private final Object elements;

  // elements: any Java array, kept as given
  public ARRAY(ArrayDescriptor d, Connection c, Object elements) throws SQLException
  {
    this.desc = d;
    this.elements = elements;
  }

  public Object getArray() throws SQLException
  {
    return elements;
  }

  public String getSQLTypeName()
  {
    return desc.getName();
  }
}
