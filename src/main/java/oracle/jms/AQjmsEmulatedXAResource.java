package oracle.jms;

import java.sql.Connection;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource emulated over the session's own JDBC connection, for sessions that have neither an
 * XA connection nor a resource factory. One branch at a time; prepare always votes XA_OK, commit
 * and rollback commit or roll back the connection.
 */
public class AQjmsEmulatedXAResource implements XAResource
{
  private final AQjmsXASession m_session;
  // branch between start and commit/rollback, and whether it is between start and end
  private Xid m_xid;
  private boolean m_active;
  private int m_timeout;

  AQjmsEmulatedXAResource(AQjmsXASession session)
  {
    m_session = session;
  }

  public void start(Xid xid, int flags) throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.start", "xid=" + xid + " flags=" + flags);
    if (m_active)
      throw new XAException(XAException.XAER_PROTO);
    if ((flags & (TMJOIN | TMRESUME)) != 0)
      check(xid);
    else if (m_xid != null)
      throw new XAException(XAException.XAER_PROTO);
    m_xid = xid;
    m_active = true;
  }

  public void end(Xid xid, int flags) throws XAException
  {
    check(xid);
    if (!m_active)
      throw new XAException(XAException.XAER_PROTO);
    m_active = false;
  }

  public int prepare(Xid xid) throws XAException
  {
    check(xid);
    return XA_OK;
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    complete(xid, true);
  }

  public void rollback(Xid xid) throws XAException
  {
    complete(xid, false);
  }

  private void complete(Xid xid, boolean commit) throws XAException
  {
    AQjmsOracleDebug.trace(1, "AQjmsEmulatedXAResource.complete", "xid=" + xid + " commit=" + commit);
    check(xid);
    try
    {
      Connection conn = m_session.getDBConnection();
      if (commit)
        conn.commit();
      else
        conn.rollback();
    }
    catch (Exception e)
    {
      AQjmsOracleDebug.traceEx(1, "AQjmsEmulatedXAResource.complete", e);
      throw new AQjmsXAException(e, (commit ? "commit" : "rollback") + " failed");
    }
    m_xid = null;
    m_active = false;
    m_session.restartConsumers();
  }

  // the xid must be the current branch
  private void check(Xid xid) throws XAException
  {
    if (m_xid == null || xid == null || !(m_xid == xid
        || (m_xid.getFormatId() == xid.getFormatId()
            && Arrays.equals(m_xid.getGlobalTransactionId(), xid.getGlobalTransactionId())
            && Arrays.equals(m_xid.getBranchQualifier(), xid.getBranchQualifier()))))
      throw new XAException(XAException.XAER_NOTA);
  }

  public Xid[] recover(int flag) throws XAException
  {
    return new Xid[0];
  }

  public void forget(Xid xid) throws XAException
  {
  }

  public boolean isSameRM(XAResource xares) throws XAException
  {
    return xares == this;
  }

  public int getTransactionTimeout() throws XAException
  {
    return m_timeout;
  }

  public boolean setTransactionTimeout(int seconds) throws XAException
  {
    m_timeout = seconds;
    return true;
  }
}
