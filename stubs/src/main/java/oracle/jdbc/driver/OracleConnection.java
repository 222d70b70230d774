// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc.driver;

// Every connection the stand-in hands out implements this.
public interface OracleConnection extends oracle.jdbc.OracleConnection
{
}
