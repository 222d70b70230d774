package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/** <p>An XASession provides access to a JMS provider's support for JTA (Java
 * Transaction API). This support takes the form of a JMS XAResource
 * object. A transaction manager uses this facility to enlist resources on
 * an XASession, thus allowing their work to be part of a distributed transaction.
 *
 * <p>The commit and rollback operations are not allowed to be called
 * by the application on an AQjmsXASession, these operations are performed
 * by the JTA transaction manager.
 *
 * @see AQjmsXAConnection
 *
 *<pre> <i>// create a queue connection factory</i>
 * AQjmsXAQueueConnectionFactory qcf1 = (AQjmsQueueConnectionFactory) AQjmsFactory.getXAQueueConnectionFactory(url);
 * <i>// create a queue connection</i>
 * XAQueueConnection qcon = qcf1.createQueueConnection();
 * <i>// create a queue session</i>
 * XAQueueSession qses = qcon.createXAQueueSession();
 * <i>// lookup a queue</i>
 * Queue queue1 = (Queue)jndicontext.lookup("JNDI name");
 * <i>// create a sender</i>
 * QueueSender (QueueSender)qses.createSender(queue1);
 * <i>// create a message</i>
 * TextMessage message = qses.createTextMessage();
 * message.setText("Hello world");
 * <i>// send two copies of the message</i>
 * sender.send(message,AQjmsConstants.PERSISTENT,9,0);
 * sender.send(message,AQjmsConstants.PERSISTENT,8,0);</i>
 *</pre>
 *
 */
public class AQjmsXASession extends AQjmsSession implements XASession, XAQueueSession, XATopicSession
{
   private XAResource m_jmsXAResource;

   /*
	 * Constructor
	 * called by AQjmsXAConnection when it creates a session
	 */
   AQjmsXASession(AQjmsXAConnection conn_obj,
                             int type /*queue or topic*/,
                             AQjmsGeneralDBConnection gedb_conn, 
                             AQjmsXAResourceFactory factory) 
                         throws JMSException
   {

     // Call super class constructor
     super( conn_obj, 0, true, type, gedb_conn );

	  // The resource is chosen in this order: the JDBC XA connection's own resource, then the
	  // factory's, then an emulated one when neither exists.
	  XAConnection xaCon = gedb_conn.getXAConnection();

     // Get XAResource for this session
     try
		{
        if(xaCon != null)
	     {
            // Wrapped so that commit and rollback restart this session's consumers.
            m_jmsXAResource = new AQjmsXAResource(this, xaCon.getXAResource());
		 }
        else if(factory != null)
        {
           // Reached only when the JDBC connection has no XA connection.
           m_jmsXAResource = factory.createXAResource(this);
        }
        else
        {
		 // Get the emulated XAResource
         m_jmsXAResource = new AQjmsEmulatedXAResource(this);
        }
      } 
      catch(SQLException jdbcEx)
      {
         // The constructor may throw only JMSException, so JDBC and XA failures are wrapped in
         // AQjmsException.
         throw new AQjmsException(jdbcEx);
      }
	    catch ( XAException xaEx )
	    {
         throw new AQjmsException(xaEx);
      }
    }

   /**
    * Does nothing for an XASession.
    */
   @Override
   protected synchronized void preClose() throws JMSException
   {
   }

   public Session getSession() throws JMSException
   {
     return this;
   }
   
   /**
    * Only a session created as type 10 qualifies. A type 30 session from createXASession fails
    * here, as it does in getTopicSession.
    */
   public QueueSession getQueueSession() throws JMSException
   {
      // Check the session type
      if( sess_type != 10 )
      {
         AQjmsError.throwEx(107, 
              (sess_type == 20)? "XATopicSession":"XASession");
      }

      return this;
   }

   /**
    * Only type 20 qualifies, and type 10 is reported as a queue session.
    */
   public TopicSession getTopicSession() throws JMSException
   {
      // Check the session type
      if( sess_type != 20 )
      {
         AQjmsError.throwEx(107,
                ( sess_type == 10 )? "XAQueueSession":"XASession");
      }
      return this;
   }
   
  /**
   * Commit the current transaction work done in the session. It is an error
   * to do this on an XASession.
   *
   * @exception JMSException always, a transaction is in progress.
   */
   @Override
   public synchronized void commit()
                                 throws JMSException
   {
      // Always throws, because an XA session's work is completed by the transaction manager
      // through getXAResource().
      AQjmsError.throwTranInProgressEx(239, "commit");
   }

 /**
  * Rollback the current work done in the session. It is an error to do this
  * on an XASession. 
  * 
  * @exception JMSException always, a transaction is in progress.
  */
   @Override
   public synchronized void rollback()
                                 throws JMSException
   {
      AQjmsError.throwTranInProgressEx(239, "rollback");
   }

   /**
    * <P>Return an XAResource for this session.
    * 
    * @return An XAResource for this session.
    */

   public XAResource getXAResource()
   {
      // This may be the emulated resource when neither an XA connection nor a factory was
      // available.
      return m_jmsXAResource;
   }
}
