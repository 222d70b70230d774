/*
 * A JMS object message that stores its body as serialized bytes. setObject serializes at once, so
 * later changes to the caller's object never reach the message. getObject deserializes a new
 * instance on each call. For sending, getBodyValue hands over the bytes and makeCont wraps them
 * with the header in an object-message container.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

import oracle.sql.ORAData;

/**
 * A message whose body is a serializable object, serialized when it is set.
 */
public class AQjmsObjectMessage extends AQjmsMessage implements ObjectMessage
{
  private byte[] data;

  public AQjmsObjectMessage()
  {
    super(false);
  }

  /** From a header-only message: its headers and properties, an empty body */
  public AQjmsObjectMessage(AQjmsMessage headerOnly)
  {
    super(headerOnly);
  }

  /**
   * Uses Java serialization into memory. Any IOException, including one for a non-serializable
   * field, becomes a MessageFormatException with the cause linked.
   */
  static byte[] serialize(Object o) throws JMSException
  {
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bout);
      out.writeObject(o);
      // Closing flushes the object stream's buffer before toByteArray; reading the bytes first
      // could give a truncated stream.
      out.close();
      return bout.toByteArray();
    }
    catch (IOException e)
    {
      MessageFormatException ex = new MessageFormatException("cannot serialize: " + e);
      ex.setLinkedException(e);
      throw ex;
    }
  }

  public void setObject(Serializable o) throws JMSException
  {
    checkBodyWritable();
    // A null object stays null, so getObject returns null without deserializing anything.
    data = (o == null) ? null : serialize(o);
  }

  /** A new copy of the object */
  public Serializable getObject() throws JMSException
  {
    if (data == null)
      return null;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)))
    {
      return (Serializable)in.readObject();
    }
    catch (IOException | ClassNotFoundException e)
    {
      MessageFormatException ex = new MessageFormatException("cannot deserialize: " + e);
      ex.setLinkedException(e);
      throw ex;
    }
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    data = null;
  }

  int getMessageType()
  {
    return OBJECT;
  }

  /**
   * inline and lob arrive as Object and are cast to byte[]; a value of another type fails here
   * with ClassCastException.
   */
  ORAData makeCont(AQjmsMessageHeaderExt h, Integer len, Object inline, Object lob)
  {
    return new AQjmsObjectMessage_C(h, len, (byte[])inline, (byte[])lob);
  }

  Object getBodyValue()
  {
    return data;
  }
}
