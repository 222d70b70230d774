package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.naming.Reference;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * AQjmsXAQueueConnectionFactory is an implementation of javax.jms.XAQueueConnectionFactory.
 *
 * <p>This class is the factory to create AQjmsXAConnections.
 * You need to instantiate an AQjmsXAQueueConnectionFactory as described below
 * and then use it per the JMS specification.
 *
 * <p>There are three ways to instantiate an AQjmsXAQueueConnectionFactory.
 * 1. By using the constructor and passing the parameters that are 
 *    to be used to establish all future connections.
 * 2. By using the no-parameter constructor. 
 * 3. By using the Properties.
 *
 * <p>If you use the first option then you cannot override the parameters
 * when you start establishing the connections by using the
 * createXAQueueConnection(user, password) calls.
 *
 * <p>If you use the second option then you are assumed to have 
 * called AQjmsConnectionFactory.setUsername() and 
 * AQjmsConnectionFactory.setPassword() prior to 
 * AQjmsXAQueueConnectionFactory.createXAQueueConnection() in which
 * case the username/password that was set is used to establish 
 * a connection.
 *
 * <p>If you use the third option, then you use the createXAQueueConnection() call
 * and all the information is picked up from the properties.
 *
 * <p>The following code shows example usage.
 * <pre> <i>// create a XA connection factory</i>
 * AQjmsXAQueueConnectionFactory factory1 = 
 *      AQjmsFactory.getXAQueueConnectionFactory("dbhost.example", "ora8i","aqdb");
 * <i>// create two XA queue connections (with different parameters)</i>
 * XAQueueConnection con1 = factory1.createXAQueueConnection("foo1","foo");
 * XAQueueConnection con2 = factory1.createXAQueueConnection("foo2","foo");
 * <i>// create two XA sessions</i>
 * XAQueueSession sess1 = con1.createXAQueueSession();
 * XAQueueSession sess2 = con2.createXAQueueSession();
 * <i>// get the Xaresources out of the session</i>
 * XAResource resource1 = sess1.getXAResource();
 * XAResource resource2 = sess2.getXAResource();
 * <i>// now enlist this resource in a transaction</i></pre>
 *
 * @see javax.jms.XAQueueConnectionFactory
 */

public class AQjmsXAQueueConnectionFactory extends AQjmsQueueConnectionFactory
  implements XAQueueConnectionFactory
{
  /**
   * Set by the XADataSource constructors. It takes precedence over data_source but not over a JDBC
   * URL.
   */
  private XADataSource m_xaDS = null;
  /**
   * Used only when connections are built from data_source.
   */
  private AQjmsXAResourceFactory m_xaresFactory = null;

  AQjmsXAQueueConnectionFactory(String hostname, String oracle_sid, int portno, String driver)
             throws JMSException
  {
    super(hostname, oracle_sid, portno, driver);
  }

  AQjmsXAQueueConnectionFactory(String jdbcurl, Properties jdbc_properties)
             throws JMSException
  {
    super(jdbcurl, jdbc_properties);
  }
  
  AQjmsXAQueueConnectionFactory(DataSource dataSource, AQjmsXAResourceFactory xaresFactory) 
                                  throws JMSException
  {
    super(dataSource);
    m_xaresFactory = xaresFactory;
  }

  AQjmsXAQueueConnectionFactory(String jdbcurl, AQjmsXAResourceFactory xaresFactory) throws JMSException
  {
    super(jdbcurl);
    m_xaresFactory = xaresFactory;
  }

  // Looks up the XA data source by name
  AQjmsXAQueueConnectionFactory(String dataSourceName) throws JMSException
  {
    // A null lookup result leaves m_xaDS null, and createAllXAConnection moves on to the next
    // source.
    m_xaDS = (XADataSource) AQjmsUtil.lookupObject(dataSourceName, XADataSource.class);
    AQjmsOracleDebug.trace(5, "AQjmsXAConnectionFactory - constructor", 
                           "XA data source name: " + dataSourceName);
  }

  AQjmsXAQueueConnectionFactory(XADataSource ds) throws JMSException
  {
    m_xaDS = ds;
  }

  /**
   * Settings must be given through setters first. With none, the host, SID and port branch runs.
   */
  public AQjmsXAQueueConnectionFactory() 
  {
  }

  /** Create an XAQueueConnection
   * Use the username and password specified in the properties files
   */
  public XAQueueConnection createXAQueueConnection() throws JMSException
  {
    AQjmsOracleDebug.trace(5, 
                          "AQjmsXAQueueConnectionFactory.createXAQueueConnection", 
                          "enter");

    // Type 10 makes a queue connection: createXAQueueSession and createXASession work on it, but
    // createXATopicSession fails.
    AQjmsXAConnection conn = createAllXAConnection(10);

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAQueueConnectionFactory.createXAQueueConnection",
                           "XAQueueConnection created successfully");

    return conn;
  }


  /** Create an XAQueueConnection
   * The username and password specified here override the ones specified in
   * the properties files OR
   * the ones set using setUsername() and setPassword() calls.
   * 
   * @param userName the caller's user name
   * @param password the caller's password
   * @return a newly created XAQueueConnection
   * @exception JMSException An internal error has occurred.
   *
   */
  public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException
  {
    AQjmsOracleDebug.trace(5,
                          "AQjmsXAQueueConnectionFactory.createXAQueueConnection w/username/password", 
                          "enter");

    // Same type 10 connection, with the given credentials applied as in createAllXAConnection.
    AQjmsXAConnection conn = createAllXAConnection(10, userName, password);

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAQueueConnectionFactory.createXAQueueConnection w/username/password",
                           "XAQueueConnection created successfully");

    return conn;
  }

  /** Create an XAConnection
   * Use the username and password specified in the properties files
   */
  public XAConnection createXAConnection() throws JMSException
  {
    AQjmsOracleDebug.trace(5, 
                          "AQjmsXAQueueConnectionFactory.createXAConnection", 
                          "enter");

    // Type 30, not 10: the result is a plain XAConnection, so only createXASession succeeds on it
    // even though this is a queue factory.
    AQjmsXAConnection conn = createAllXAConnection(30);

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAQueueConnectionFactory.createXAConnection",
                           "XAConnection created successfully");

    return conn;
  }


  /** Create an XAConnection
   * The username and password specified here override the ones specified in
   * the properties files OR
   * the ones set using setUsername() and setPassword() calls.
   * 
   * @param userName the caller's user name
   * @param password the caller's password
   * @return a newly created XAConnection
   * @exception JMSException An internal error has occurred.
   *
   */
  public XAConnection createXAConnection(String userName, String password) throws JMSException
  {
    AQjmsOracleDebug.trace(5,
                          "AQjmsXAQueueConnectionFactory.createXAConnection w/username/password", 
                          "enter");

    // Type 30 again, so queue sessions cannot be created from this connection either.
    AQjmsXAConnection conn = createAllXAConnection(30, userName, password);

    AQjmsOracleDebug.trace(5,
                           "AQjmsXAQueueConnectionFactory.createXAConnection w/username/password",
                           "XAConnection created successfully");

    return conn;
  }

  @Override
  public  Reference getReference() {
     // Only class names are stored, with a null factory location. None of this factory's settings
     // travel in the reference.
     return new Reference("oracle.jms.AQjmsXAQueueConnectionFactory", "oracle.jms.AQjmsConnectionFactory", null);
  }    
  
  /**
   * Same source order as AQjmsXAConnectionFactory: JDBC URL, XADataSource, DataSource, then host,
   * SID and port. The first one set wins, and conn_type is passed through unchanged.
   */
  private AQjmsXAConnection createAllXAConnection(int conn_type) throws JMSException
  {
    AQjmsXAConnection conn = null; 

    if (jdbc_conn_str != null)
    {
      conn = new AQjmsXAConnection(jdbc_conn_str, jdbc_info, conn_type);
    }

    else if (m_xaDS != null)
    {
        conn = new AQjmsXAConnection(m_xaDS, null, null, conn_type);
    }

    else if (data_source != null)
    {
      // Create a connection using the datasource object
      conn = new AQjmsXAConnection(data_source, m_xaresFactory, null, null, conn_type);
    }

    else
      conn = new AQjmsXAConnection(hostname, oracle_sid, portno, 
               null, null, jdbc_driver, conn_type);

    // Applied whichever branch built the connection.
    conn.setCompliant(compliant);
    return conn;
  }

  /**
   * Credential override: on the URL path with properties, when at least one argument is non-null,
   * a copy's user and password keys become the arguments, a null one removing its key. The other
   * paths receive the arguments as given.
   */
  private AQjmsXAConnection createAllXAConnection(int conn_type, String userName, String password)
    throws JMSException
  {
    AQjmsXAConnection conn = null; 
    Properties jdbc_props = null;

    // The specific parameters override the ones that were
    // possibly set by the properties
    if (jdbc_conn_str != null) 
    {
      if (jdbc_info != null)
      {
        if (userName != null || password != null)
        {
          // The parameters override the ones in the properties.
          // Clone the properties so the factory's own stay unchanged.
          jdbc_props = (Properties) jdbc_info.clone();
          overrideCredentials(jdbc_props, userName, password);
        }
        else
          jdbc_props = jdbc_info;

        conn = new AQjmsXAConnection(jdbc_conn_str, jdbc_props, conn_type);
      }

      else // No properties: pass the username/password directly
        conn = new AQjmsXAConnection(jdbc_conn_str, userName, password, conn_type);
    }

    else if (m_xaDS != null)
    {
        conn = new AQjmsXAConnection(m_xaDS, userName, password, conn_type);
    }

    // datasource object
    else if (data_source != null)
    {
      // Create a connection using the datasource object
      conn = new AQjmsXAConnection(data_source, m_xaresFactory, userName, password, conn_type);
    }
 
    // thin driver connection using hostname, port etc.
    else    
      conn = new AQjmsXAConnection(hostname, oracle_sid, portno, 
                   userName, password, jdbc_driver, conn_type);

    conn.setCompliant(compliant);

    return conn;
  }

}
