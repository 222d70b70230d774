package oracle.jms;

import javax.jms.JMSException;

/**
 * A message whose payload is a database object (ORAData or CustomDatum), enqueued as is into a
 * queue of that object type.
 */
public class AQjmsAdtMessage extends AQjmsMessage
{
  private Object payload;

  public AQjmsAdtMessage()
  {
    super(false);
  }

  public boolean isJMSBody()
  {
    return false;
  }

  public Object getAdtPayload()
  {
    return payload;
  }

  public void setAdtPayload(Object p)
  {
    payload = p;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    payload = null;
  }
}
