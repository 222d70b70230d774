package oracle.jms;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Oracle Implementation of the javax.transaction.xa.XAResource interface.
 * This class wraps a jdbc XAResource
 */
 
public class AQjmsXAResource implements XAResource
{
   // Instance variables
   // XAResource - JDBC Resource
   private XAResource        m_jdbcXAResource;

   // Underlying XA Session
   private AQjmsXASession    m_jmsXASession;

   /*
	 * Constructor
	 */
   AQjmsXAResource(AQjmsXASession session, XAResource jdbcXaRes)
   {
      // The session is kept so that commit and rollback can restart its consumers.
      m_jdbcXAResource = jdbcXaRes;

      m_jmsXASession = session;
   }

   /**
	 * Commit the transaction.
	 */
   public
   void commit(Xid xid, boolean onePhase)
          throws XAException
   {
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.commit",
                             "enter: xid="+xid+" onePhase="+onePhase);

      try
      {
         // Consumers restart only after the JDBC commit returns. A failed commit throws before
         // reaching them.
         m_jdbcXAResource.commit(xid,onePhase);

         // The restart after commit is skipped when ignorePriority() is set, whereas rollback
         // always restarts.
         if (!AQjmsConstants.ignorePriority())
            m_jmsXASession.restartConsumers();
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx( 1,
                             "AQjmsXAResource.commit",
                             ex);
         // Every method here rethrows the XAException unchanged, so the transaction manager sees
         // the JDBC error code.
         throw ex;
      }
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.commit",
                             "exit");
   }
   
   /**
	 * Delist the resource specified by xid.
	 * The flag is passed on to the wrapped resource.
	 */
   public
   void end(Xid xid, int flag)
        throws XAException
   {  
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.end",
                             "enter: xid="+xid+" flags="+flag);

      try
      {
         // The flag, such as TMSUCCESS, TMFAIL or TMSUSPEND, goes to the JDBC resource untouched.
         // No consumers are restarted here.
         m_jdbcXAResource.end(xid, flag);
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx( 1,
                             "AQjmsXAResource.end",
                             ex);
         throw ex;
      }

      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.end",
                             "exit");
   }

   /**
	 * Tells the resource manager to forget about a heuristically 
	 * completed transaction.
	 */
   public
   void forget(Xid xid)
        throws XAException
   {
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.forget",
                             "enter: xid="+xid);

      try
      {
         m_jdbcXAResource.forget(xid);
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx( 1,
                             "AQjmsXAResource.forget",
                             ex);
         throw ex;
      }

      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.forget",
                             "exit");
   }

   /**
	 * Get the current transaction timeout value for this XAResource.
	 */
   public
   int getTransactionTimeout()
       throws XAException
   {
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.getTransactionTimeout",
                             "enter");
      int timeout = 0;

      try
      {
         timeout = m_jdbcXAResource.getTransactionTimeout();
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx( 1,
                             "AQjmsXAResource.getTransactionTimeout",
                             ex);
         throw ex;
      }

      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.getTransactionTimeout",
                             "exit");
      return timeout;
   }
   
   /**
	 * This method is called to determine if the resource manager 
	 * instance represented by the target object is the same as 
	 * the resouce manager instance represented by the parameter xares.
	 */
   public
   boolean isSameRM(XAResource xares)
           throws XAException
   {
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.isSameRM",
                             "enter");
      boolean result = false;

      try
      {
         // If the argument is null, then return false.
         if (xares == null)
         {
            // Answered without calling the JDBC resource.
            result = false;
         }

         else if (this == xares)
         {
            // The same wrapper is always the same resource manager.
            result = true;
         }

         // In the case of AQjmsXAResource, compare against the
         // XAResource it wraps.
         else if (xares instanceof AQjmsXAResource)
         {
            // Another wrapper is unwrapped so that the two JDBC resources compare directly. Two
            // wrappers over one resource manager then report true, and the transaction manager can
            // join their branches.
            result = m_jdbcXAResource.
                   isSameRM(((AQjmsXAResource)xares).getWrappedXARes());
         }

         else
         {
            // Any other XAResource is handed to the JDBC resource as is.
            result = m_jdbcXAResource.isSameRM(xares);
         }
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx(1,
                             "AQjmsXAResource.isSameRM",
                             ex);
         throw ex;
      }

      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.isSameRM",
                             "exit");
      return result;
   }

   /**
	 * Ask the the resource manager to prepare for a transaction commit 
	 * of the transaction specified in xid
	 */
   public
   int prepare(Xid xid)
       throws XAException
   {
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.prepare",
                             "enter: xid="+xid);
      int result = 0;

      try
      {
         // The vote, XA_OK or XA_RDONLY, is returned unchanged to the transaction manager.
         result = m_jdbcXAResource.prepare(xid);
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx(1,
                             "AQjmsXAResource.prepare",
                             ex);
         throw ex;
      }

      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.prepare",
                             "exit");
      return result;
   }

   /**
	 * Obtain a list of prepared transaction branches from a resource manager.
	 */
   public
   Xid[] recover(int flags)
         throws XAException
   {
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.recover",
                             "enter: flag="+flags);
      Xid[] result = null;

      try
      {
         // Scan flags such as TMSTARTRSCAN and TMENDRSCAN pass through. The array comes back
         // exactly as the JDBC resource returns it.
         result = m_jdbcXAResource.recover(flags);
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx(1,
                             "AQjmsXAResource.recover",
                             ex);
         throw ex;

      }
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.recover",
                             "exit");

      return result;
   }


   /**
	 * Inform the resource manager to roll back work done on behalf 
	 * of the transaction specified in xid.
	 */
   public
   void rollback(Xid xid)
        throws XAException
   {
      AQjmsOracleDebug.trace(1,
                             "AQjmsXAResource.rollback",
                             "enter: xid="+xid);
   
      try
      {
         // Consumers restart only after the JDBC rollback succeeds, and here regardless of
         // ignorePriority().
         m_jdbcXAResource.rollback(xid);

         // Restart the session's consumers
         m_jmsXASession.restartConsumers();
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx( 1,
                             "AQjmsXAResource.rollback",
                             ex);
         throw ex;
      }

      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.rollback",
                             "exit");
   }

   /**
	 * Set the current transaction timeout value for the target object.
	 */
   public
   boolean setTransactionTimeout(int seconds)
           throws XAException
   {
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.setTransactionTimeout",
                             "enter: seconds="+seconds);
      boolean result = false;

      try
      {
         // The JDBC resource decides whether the timeout is accepted, and its answer is returned
         // unchanged.
         result =  m_jdbcXAResource.setTransactionTimeout(seconds);
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx( 1,
                             "AQjmsXAResource.setTransactionTimeout",
                             ex);
         throw ex;
      }

      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.setTransactionTimeout",
                             "exit");
      return result;
   }

   /**
	 * Associate a transaction with this resource
	 */
   public
   void start(Xid xid, int flags)
        throws XAException
   {
      AQjmsOracleDebug.trace( 1,
                             "AQjmsXAResource.start",
                             "enter: xid="+xid+" flags="+flags); 

      try
      {
         m_jdbcXAResource.start(xid, flags);
      }
      catch(XAException ex)
      {
         AQjmsOracleDebug.traceEx(1,
                             "AQjmsXAResource.start",
                             ex);
         throw ex;
      }

      AQjmsOracleDebug.trace(1,
                            "AQjmsXAResource.start",
                            "exit");
    }

    // Returns the wrapped JDBC XAResource
    XAResource getWrappedXARes()
    {
       return m_jdbcXAResource;
    }
}
