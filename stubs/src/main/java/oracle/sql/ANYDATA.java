// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.sql;

import java.sql.SQLException;

public class ANYDATA extends Datum
{
  private final Datum datum;

  private ANYDATA(Datum d)
  {
    datum = d;
  }

  public static ANYDATA convertDatum(Datum d) throws SQLException
  {
    return new ANYDATA(d);
  }

  public Datum getDatum()
  {
    return datum;
  }
}
