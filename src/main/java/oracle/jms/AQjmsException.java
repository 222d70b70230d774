package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * A JMSException whose error code is the number of the error: the library's own code, or the
 * database's vendor code for a failed SQL call. The original exception is linked.
 */
public class AQjmsException extends JMSException
{
  public AQjmsException(SQLException sqlEx)
  {
    super(sqlEx.getMessage(), Integer.toString(sqlEx.getErrorCode()));
    setLinkedException(sqlEx);
    initCause(sqlEx);
  }

  public AQjmsException(Exception ex)
  {
    super(ex.toString());
    setLinkedException(ex);
    initCause(ex);
  }

  public AQjmsException(String msg, int code)
  {
    super(msg, Integer.toString(code));
  }

  public AQjmsException(String msg, int code, Exception linked)
  {
    this(msg, code);
    setLinkedException(linked);
    initCause(linked);
  }
}
