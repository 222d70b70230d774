// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class STRUCT extends Datum
{
  private final StructDescriptor desc;
  private final Object[] attributes;

  public STRUCT(StructDescriptor d, Connection c, Object[] attributes) throws SQLException
  {
    this.desc = d;
    this.attributes = attributes;
  }

  public String getSQLTypeName()
  {
    return desc.getName();
  }

  public Object[] getAttributes()
  {
    return attributes;
  }
}
