package oracle.jms;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Supplies the XAResource of an XA session whose JDBC connection has no XA connection of its own
 * (a factory built on a plain DataSource).
 */
public interface AQjmsXAResourceFactory
{
  XAResource createXAResource(AQjmsXASession session) throws XAException;
}
