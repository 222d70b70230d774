// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor
{
  private final String name;

  private StructDescriptor(String name)
  {
    this.name = name;
  }

  public static StructDescriptor createDescriptor(String typeName, Connection c) throws SQLException
  {
    return new StructDescriptor(typeName);
  }

  public String getName()
  {
    return name;
  }
}
