// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
  private final String name;

  private ArrayDescriptor(String name)
  {
    this.name = name;
  }

  public static ArrayDescriptor createDescriptor(String typeName, Connection c) throws SQLException
  {
    return new ArrayDescriptor(typeName);
  }

  public String getName()
  {
    return name;
  }
}
