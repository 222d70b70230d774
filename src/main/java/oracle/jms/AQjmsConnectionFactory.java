package oracle.jms;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

/**
 * Factory of non-XA connections. It is also the ObjectFactory named by the references of all the
 * factories: the referenced class is rebuilt with its public no-argument constructor.
 */
public class AQjmsConnectionFactory
  implements ConnectionFactory, Referenceable, ObjectFactory
{
  String jdbc_conn_str;
  Properties jdbc_info;
  DataSource data_source;
  String hostname;
  String oracle_sid;
  int portno;
  String jdbc_driver;
  boolean compliant = true;

  AQjmsConnectionFactory(String hostname, String oracle_sid, int portno, String driver)
    throws JMSException
  {
    this.hostname = hostname;
    this.oracle_sid = oracle_sid;
    this.portno = portno;
    this.jdbc_driver = driver;
  }

  AQjmsConnectionFactory(String jdbcurl, Properties info) throws JMSException
  {
    jdbc_conn_str = jdbcurl;
    jdbc_info = info;
  }

  AQjmsConnectionFactory(DataSource ds) throws JMSException
  {
    data_source = ds;
  }

  AQjmsConnectionFactory(String jdbcurl) throws JMSException
  {
    jdbc_conn_str = jdbcurl;
  }

  public AQjmsConnectionFactory()
  {
  }

  public Connection createConnection() throws JMSException
  {
    return createAllConnection(30, null, null);
  }

  public Connection createConnection(String user, String password) throws JMSException
  {
    return createAllConnection(30, user, password);
  }

  /**
   * Sources in the order of the XA factories: JDBC URL, DataSource, then host, SID and port. On
   * the URL path with properties, a user or password given replaces those of a copy.
   */
  AQjmsConnection createAllConnection(int type, String user, String password)
    throws JMSException
  {
    AQjmsDBConnMgr mgr;

    if (jdbc_conn_str != null)
    {
      if (jdbc_info == null)
        mgr = new AQjmsDBConnMgr(jdbc_conn_str, user, password, false);
      else
      {
        Properties props = jdbc_info;
        if (user != null || password != null)
        {
          props = (Properties) jdbc_info.clone();
          overrideCredentials(props, user, password);
        }
        mgr = new AQjmsDBConnMgr(jdbc_conn_str, props, false);
      }
    }
    else if (data_source != null)
      mgr = new AQjmsDBConnMgr(data_source, user, password);
    else
      mgr = new AQjmsDBConnMgr(hostname, oracle_sid, portno, user, password, jdbc_driver, false);

    AQjmsConnection conn = new AQjmsConnection(mgr, type);
    conn.setCompliant(compliant);
    return conn;
  }

  /** The user and password keys of props become the arguments; a null one removes its key */
  static void overrideCredentials(Properties props, String user, String password)
  {
    props.remove("user");
    props.remove("password");
    if (user != null)
      props.put("user", user);
    if (password != null)
      props.put("password", password);
  }

  public Reference getReference()
  {
    return new Reference(getClass().getName(), "oracle.jms.AQjmsConnectionFactory", null);
  }

  public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env)
    throws Exception
  {
    if (!(obj instanceof Reference))
      return null;
    return Class.forName(((Reference) obj).getClassName()).getConstructor().newInstance();
  }
}
