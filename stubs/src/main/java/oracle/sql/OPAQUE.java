// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.sql;

public class OPAQUE extends Datum
{
}
