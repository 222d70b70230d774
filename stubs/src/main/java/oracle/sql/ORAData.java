// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ORAData
{
  Datum toDatum(Connection c) throws SQLException;
}
