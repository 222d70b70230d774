package oracle.jms;

import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;

/**
 * Common parent of connection, session and producer. Each object keeps its children, so that
 * closing a parent closes them too, and a lock that a send holds and close waits for.
 */
abstract class AQjmsObject
{
  private final String name;
  private final Vector<AQjmsObject> children = new Vector<AQjmsObject>();
  private final ReentrantLock objLock = new ReentrantLock();
  private volatile boolean closed = false;

  AQjmsObject(String name, AQjmsObject parent)
  {
    this.name = name;
  }

  // register a child, closed together with this object
  void attach(AQjmsObject child)
  {
    children.add(child);
  }

  void checkClosed(String op) throws JMSException
  {
    if (closed)
      AQjmsError.throwIllegalStateEx(AQjmsError.CLOSED, name + " (" + op + ")");
  }

  boolean isClosed()
  {
    return closed;
  }

  /**
   * Takes the object's lock; a timeout of -1 waits as long as needed. Returns false when the
   * object is closed or the timeout passed.
   */
  boolean lock(String op, long timeout) throws JMSException
  {
    AQjmsOracleDebug.trace(6, name + ".lock", op);
    if (closed)
      return false;
    try
    {
      if (timeout == -1L)
        objLock.lockInterruptibly();
      else if (!objLock.tryLock(timeout, TimeUnit.MILLISECONDS))
        return false;
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      AQjmsError.throwEx(122, "interrupted while waiting for " + op);
    }
    if (closed)
    {
      objLock.unlock();
      return false;
    }
    return true;
  }

  void unlock(String op)
  {
    AQjmsOracleDebug.trace(6, name + ".unlock", op);
    objLock.unlock();
  }

  /**
   * Waits for the work in progress, then closes the children and this object. Closing twice does
   * nothing.
   */
  public void close() throws JMSException
  {
    objLock.lock();
    try
    {
      if (closed)
        return;
      preClose();
      AQjmsObject[] kids = children.toArray(new AQjmsObject[0]);
      for (AQjmsObject child : kids)
        child.close();
      children.clear();
      localClose();
      closed = true;
    }
    finally
    {
      objLock.unlock();
    }
  }

  protected void preClose() throws JMSException
  {
  }

  protected void localClose() throws JMSException
  {
  }
}
