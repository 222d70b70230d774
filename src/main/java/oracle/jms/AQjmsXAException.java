package oracle.jms;

import javax.transaction.xa.XAException;

/**
 *  An exception thrown from the XA methods
 */

public class AQjmsXAException extends XAException
{
   /**
    * Create an exception with a message and an underlying cause
    */
   public
   AQjmsXAException( Throwable oraxaex , String msg)
   {
      // This constructor leaves errorCode at 0, so the chained cause carries the detail.
      super(msg);
    
      // chain to the original exception
      initCause(oraxaex);
   }
}
