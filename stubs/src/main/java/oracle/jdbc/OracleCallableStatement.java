// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public interface OracleCallableStatement extends CallableStatement
{
  void setORAData(int index, ORAData value) throws SQLException;

  void setCustomDatum(int index, CustomDatum value) throws SQLException;

  ARRAY getARRAY(int index) throws SQLException;

  ORAData getORAData(int index, ORADataFactory factory) throws SQLException;
}
