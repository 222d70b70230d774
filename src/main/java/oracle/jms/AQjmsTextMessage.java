/*
 * Holds a text body in one String field, which setText replaces while the body is writable and
 * clearBody sets back to null. For sending, the text is the body value, and makeCont puts its
 * inline or LOB part into a text container.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.sql.ORAData;

/**
 * A message whose body is a String.
 */
public class AQjmsTextMessage extends AQjmsMessage implements TextMessage
{
  private String text;

  public AQjmsTextMessage()
  {
    super(false);
  }

  /** From a header-only message: its headers and properties, an empty body */
  public AQjmsTextMessage(AQjmsMessage headerOnly)
  {
    super(headerOnly);
  }

  public void setText(String s) throws JMSException
  {
    checkBodyWritable();
    text = s;
  }

  public String getText() throws JMSException
  {
    // No readability check here; the text can be read at any time.
    return text;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    text = null;
  }

  int getMessageType()
  {
    return TEXT;
  }

  Object getBodyValue()
  {
    return text;
  }

  ORAData makeCont(AQjmsMessageHeaderExt h, Integer len, Object inline, Object lob)
  {
    return new AQjmsTextMessage_C(h, len, (String)inline, (String)lob);
  }
}
