/*
 * Static entry points that build XA connection factories and XA queue connection factories from
 * each kind of connection source: host, SID, port and driver; a JDBC URL with Properties or with a
 * user and password; a DataSource, with or without an XA resource factory; a URL with a resource
 * factory; an XADataSource; or a JNDI name. Each method only forwards its arguments to the
 * matching constructor, so all checking and connecting happen there. The queue methods mirror the
 * general ones one for one, so an overload added to one group usually needs its twin in the other.
 */
package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * The public start of the library: one static method per constructor of the XA factories.
 */
public class AQjmsFactory
{
  /**
   * Private so the class is never instantiated; everything is reached through the static methods.
   */
  private AQjmsFactory()
  {
  }

  /**
   * Builds JDBC connection properties. A null user or password is left out rather than stored, so
   * the result may be empty; for example, credentials("u", null) holds only the key "user".
   */
  private static Properties credentials(String user, String password)
  {
    Properties info = new Properties();
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    return info;
  }

  public static XAConnectionFactory getXAConnectionFactory(String host, String sid, int port,
      String driver) throws JMSException
  {
    return new AQjmsXAConnectionFactory(host, sid, port, driver);
  }

  public static XAConnectionFactory getXAConnectionFactory(String url, Properties info)
    throws JMSException
  {
    return new AQjmsXAConnectionFactory(url, info);
  }

  public static XAConnectionFactory getXAConnectionFactory(String url, String user,
      String password) throws JMSException
  {
    // The user and password reach the factory only as "user" and "password" entries of a
    // Properties, the same form that the URL-and-Properties overload takes.
    return new AQjmsXAConnectionFactory(url, credentials(user, password));
  }

  public static XAConnectionFactory getXAConnectionFactory(DataSource ds) throws JMSException
  {
    // Behaves as the overload that takes a DataSource and a resource factory, called with a null
    // resource factory.
    return new AQjmsXAConnectionFactory(ds, null);
  }

  public static XAConnectionFactory getXAConnectionFactory(DataSource ds,
      AQjmsXAResourceFactory factory) throws JMSException
  {
    return new AQjmsXAConnectionFactory(ds, factory);
  }

  public static XAConnectionFactory getXAConnectionFactory(String url,
      AQjmsXAResourceFactory factory) throws JMSException
  {
    return new AQjmsXAConnectionFactory(url, factory);
  }

  public static XAConnectionFactory getXAConnectionFactory(XADataSource ds) throws JMSException
  {
    return new AQjmsXAConnectionFactory(ds);
  }

  // JNDI name of an XADataSource
  public static XAConnectionFactory getXAConnectionFactory(String jndiName) throws JMSException
  {
    // A lone String argument is taken as a JNDI name, never as a URL. A JDBC URL has to go through
    // the overloads that also take Properties, a user and password, or a resource factory.
    return new AQjmsXAConnectionFactory(jndiName);
  }

  public static XAQueueConnectionFactory getXAQueueConnectionFactory(String host, String sid,
      int port, String driver) throws JMSException
  {
    return new AQjmsXAQueueConnectionFactory(host, sid, port, driver);
  }

  public static XAQueueConnectionFactory getXAQueueConnectionFactory(String url, Properties info)
    throws JMSException
  {
    return new AQjmsXAQueueConnectionFactory(url, info);
  }

  public static XAQueueConnectionFactory getXAQueueConnectionFactory(String url, String user,
      String password) throws JMSException
  {
    // Same conversion of the credentials as in the XAConnectionFactory version above.
    return new AQjmsXAQueueConnectionFactory(url, credentials(user, password));
  }

  public static XAQueueConnectionFactory getXAQueueConnectionFactory(DataSource ds)
    throws JMSException
  {
    // As for the general factory, a null resource factory is passed on.
    return new AQjmsXAQueueConnectionFactory(ds, null);
  }

  public static XAQueueConnectionFactory getXAQueueConnectionFactory(DataSource ds,
      AQjmsXAResourceFactory factory) throws JMSException
  {
    return new AQjmsXAQueueConnectionFactory(ds, factory);
  }

  public static XAQueueConnectionFactory getXAQueueConnectionFactory(String url,
      AQjmsXAResourceFactory factory) throws JMSException
  {
    return new AQjmsXAQueueConnectionFactory(url, factory);
  }

  public static XAQueueConnectionFactory getXAQueueConnectionFactory(XADataSource ds)
    throws JMSException
  {
    return new AQjmsXAQueueConnectionFactory(ds);
  }

  // JNDI name of an XADataSource
  public static XAQueueConnectionFactory getXAQueueConnectionFactory(String jndiName)
    throws JMSException
  {
    // As above, a single String is a JNDI name.
    return new AQjmsXAQueueConnectionFactory(jndiName);
  }
}
