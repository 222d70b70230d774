// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc.aq;

public abstract class AQFactory
{
  public static AQMessageProperties createAQMessageProperties()
  {
    return new AQMessageProperties();
  }

  public static AQAgent createAQAgent()
  {
    return new AQAgent();
  }

  public static AQMessage createAQMessage(AQMessageProperties props)
  {
    return new AQMessage(props);
  }
}
