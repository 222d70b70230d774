package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.naming.Reference;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * AQjmsXAConnectionFactory is an implementation of javax.jms.XAConnectionFactory.
 *
 * <p>This class is the factory to create AQjmsXAConnections.
 * You need to instantiate an AQjmsXAConnectionFactory as described below
 * and then use it per the JMS specification.
 *
 * <p>There are three ways to instantiate an AQjmsXAConnectionFactory.
 * 1. By using the constructor and passing the parameters that are 
 *    to be used to establish all future connections.
 * 2. By using the no-parameter constructor.
 * 3. By using the Properties.
 *
 * <p>If you use the first option then you cannot override the parameters
 * when you start establishing the connections by using the
 * createXAConnection(user, password) calls.
 *
 * <p>If you use the second option then you are assumed to have 
 * called AQjmsConnectionFactory.setUsername() and 
 * AQjmsConnectionFactory.setPassword() prior to 
 * AQjmsXAConnectionFactory.createXAConnection() in which
 * case the username/password that was set is used to establish 
 * a connection.
 *
 * <p>If you use the third option, then you use the createXAConnection() call
 * and all the information is picked up from the properties.
 *
 * <p>The following code shows example usage.
 * <pre> <i>// create a XA ConnectionFactory</i>
 * XAConnectionFactory factory1 = 
 *      AQjmsFactory.getXAConnectionFactory("dbhost.example","aqdb","user","pswd", "propagation");
 * <i>// create two XA queue connections (with different parameters)</i>
 * XAConnection con1 = factory1.createXAConnection("foo1","foo");
 * XAConnection con2 = factory1.createXAConnection("foo2","foo");
 * <i>// create two XA sessions</i>
 * XASession sess1 = con1.createXASession();
 * XASession sess2 = con2.createXASession();
 * <i>// get the Xaresources out of the session</i>
 * XAResource resource1 = sess1.getXAResource();
 * XAResource resource2 = sess2.getXAResource();
 * <i>// now enlist this resource in a transaction</i></pre>
 *
 *
 * @see javax.jms.XAConnectionFactory
 */
public class AQjmsXAConnectionFactory extends AQjmsConnectionFactory
  implements XAConnectionFactory
{
  /**
   * Set by the XADataSource constructors. createXAConnection prefers it over data_source but not
   * over a JDBC URL.
   */
  private XADataSource m_xaDS = null;
  /**
   * Passed on only to connections built from data_source.
   */
  private AQjmsXAResourceFactory m_xaresFactory = null;

  AQjmsXAConnectionFactory(String hostname, String oracle_sid, int portno, String driver)
             throws JMSException
  {
    super(hostname, oracle_sid, portno, driver);
  }

  AQjmsXAConnectionFactory(String jdbcurl, Properties jdbc_properties)
             throws JMSException
  {
    super(jdbcurl, jdbc_properties);
  }

  AQjmsXAConnectionFactory(DataSource dataSource, AQjmsXAResourceFactory xaresFactory)
    throws JMSException
  {
    super(dataSource);
    m_xaresFactory = xaresFactory;
  }

  AQjmsXAConnectionFactory(String jdbcurl, AQjmsXAResourceFactory xaresFactory) throws JMSException
  {
    super(jdbcurl);
    m_xaresFactory = xaresFactory;                
  }

  AQjmsXAConnectionFactory(XADataSource ds) throws JMSException
  {
    m_xaDS = ds;
  }

  // Looks up the XA data source by name
  AQjmsXAConnectionFactory(String dataSourceName) throws JMSException
  {
    // A null lookup result leaves m_xaDS null, so createXAConnection falls through to data_source
    // or the host settings.
    m_xaDS = (XADataSource) AQjmsUtil.lookupObject(dataSourceName, XADataSource.class);
    AQjmsOracleDebug.trace(5, "AQjmsXAConnectionFactory - constructor", 
                           "XA data source name: " + dataSourceName);
  }

  /**
   * Settings must be given through setters before a connection is made. With none set, the host,
   * SID and port branch runs.
   */
  public AQjmsXAConnectionFactory() 
  {
  }

  /** Create an XAConnection
   * Use the username and password specified in the properties files
   */
  public XAConnection createXAConnection() throws JMSException
  {
    AQjmsOracleDebug.trace(5,
                           "AQjmXAConnectionFactory.createXAConnection", 
                           "enter");

    AQjmsXAConnection conn = null; 

    // Sources are tried in a fixed order: JDBC URL, XADataSource, DataSource, then host, SID and
    // port. The first one set wins. Type 30 gives a plain XAConnection, on which only
    // createXASession succeeds.
    if (jdbc_conn_str != null)
    {
      // Create an XA connection...
      conn = new AQjmsXAConnection(jdbc_conn_str, jdbc_info, 30);
    }

    else if (m_xaDS != null)
    {
      conn = new AQjmsXAConnection(m_xaDS, null, null, 30);
    }

    else if (data_source != null)
    {
      // Create a connection using the datasource object
      conn = new AQjmsXAConnection(data_source, m_xaresFactory, null, null, 30);
    }

    else
      conn = new AQjmsXAConnection(hostname, oracle_sid, portno,
               null, null, jdbc_driver, 30);

    // Applied to every connection, whichever branch built it.
    conn.setCompliant(compliant);

    AQjmsOracleDebug.trace(5,
                           "AQjmXAConnectionFactory.createXAConnection", 
                           "XAConnection created successfully");

    return conn;
  }

  /** Create an XAConnection
   * The username and password specified here override the ones specified in
   * the properties files OR
   * the ones set using setUsername() and setPassword() calls.
   *
   * @param user the caller's user name
   * @param password the caller's password
   * @return a newly created XAConnection
   * @exception JMSException An internal error has occurred.
   *
   */
  public XAConnection createXAConnection(String user, String password) throws JMSException
  {
    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnectionFactory.createXAConnection", 
                           "with user/pwd");    

    AQjmsXAConnection conn = null;
    Properties jdbc_props = null;

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnectionFactory.createXAConnection", 
                           "with user/pwd");
    // The specific parameters override the ones that were
    // possibly set by the properties
    if (jdbc_conn_str != null) 
    {
      if (jdbc_info != null)
      {
        // Either argument being non-null triggers the override on a copy. With both null, the
        // factory's properties and any credentials in them are used as they are.
        if (user != null || password != null)
        {
          // The parameters override the ones in the properties.
          // Clone the properties so the factory's own stay unchanged.
          jdbc_props = (Properties) jdbc_info.clone();
          overrideCredentials(jdbc_props, user, password);
        }
        else
          jdbc_props = jdbc_info;

        conn = new AQjmsXAConnection(jdbc_conn_str, jdbc_props, 30);
      }
      else // No properties: pass the username/password directly
        conn = new AQjmsXAConnection(jdbc_conn_str, user, password, 30);
    }

    else if (m_xaDS != null)
    {
        // Outside the URL-with-properties path, the arguments reach the source as given, nulls
        // included.
        conn = new AQjmsXAConnection(m_xaDS, user, password, 30);
    }

    // datasource object
    else if (data_source != null)
    {
      conn = new AQjmsXAConnection(data_source, m_xaresFactory, user, password, 30);
    }

    // thin driver connection using hostname, port etc.
    else
      conn = new AQjmsXAConnection(hostname, oracle_sid, portno,
               user, password, jdbc_driver, 30);

    conn.setCompliant(compliant);

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAConnectionFactory.createXAConnection w/username/password", 
                           "XAConnection created successfully");

    return conn;
  }

  @Override
  public Reference getReference() {
     // Only the two class names are stored, with no address entries and a null factory location.
     // The factory class must therefore load from the local classpath, and none of this factory's
     // settings travel in the reference.
     return new Reference("oracle.jms.AQjmsXAConnectionFactory", "oracle.jms.AQjmsConnectionFactory", null);
  }    

}
