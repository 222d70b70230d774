/*
 * Implements the JMS byte-stream message over java.io data streams. Writes go through a
 * DataOutputStream into an in-memory buffer; reset() freezes that buffer into a byte array and
 * opens a DataInputStream on it. Every read or write funnels through one helper that checks the
 * mode and maps IOExceptions to JMS exceptions. The mode flag bodyReadOnly comes from the
 * superclass, so reset and clearBody must keep it and the streams in step.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;

/**
 * A message whose body is a stream of bytes: write-only until reset(), read-only after.
 */
public class AQjmsBytesMessage extends AQjmsMessage implements BytesMessage
{
  private ByteArrayOutputStream bout = new ByteArrayOutputStream();
  private DataOutputStream out = new DataOutputStream(bout);
  private byte[] body;           // set by reset()
  /**
   * Null until reset; reads before that are stopped by checkReadable before they touch it.
   */
  private DataInputStream in;

  public AQjmsBytesMessage()
  {
    super(false);
  }

  /** From a header-only message: its headers and properties, an empty body */
  public AQjmsBytesMessage(AQjmsMessage headerOnly)
  {
    super(headerOnly);
  }

  public void reset() throws JMSException
  {
    // Only the first reset snapshots the buffer; later resets keep body and just reopen the stream
    // at position 0. E.g. write int 7, reset, and readInt gives 7; reset again, and readInt gives
    // 7 again.
    if (!bodyReadOnly)
      body = bout.toByteArray();
    bodyReadOnly = true;
    in = new DataInputStream(new ByteArrayInputStream(body));
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    bout = new ByteArrayOutputStream();
    out = new DataOutputStream(bout);
    body = null;
    in = null;
  }

  /**
   * Length of the whole frozen body, not of what is left to read; throws while the message is
   * write-only.
   */
  public long getBodyLength() throws JMSException
  {
    checkReadable();
    return body.length;
  }

  /**
   * Package-level access to the bytes: the frozen body in read mode, otherwise a fresh copy of
   * what has been written so far.
   */
  Object getBodyValue()
  {
    return bodyReadOnly ? body : bout.toByteArray();
  }

  private void checkReadable() throws JMSException
  {
    if (!bodyReadOnly)
      throw new MessageNotReadableException("message body is write-only");
  }

  /**
   * EOF becomes MessageEOFException, bad modified UTF-8 becomes MessageFormatException, and
   * anything else becomes AQjmsException; the cause is linked in each case.
   */
  private JMSException readError(IOException e)
  {
    JMSException ex = (e instanceof EOFException)
      ? new MessageEOFException("end of message body reached")
      : (e instanceof UTFDataFormatException)
      ? new MessageFormatException("invalid UTF-8 data") : new AQjmsException(e);
    ex.setLinkedException(e);
    return ex;
  }

  private interface ReadOp
  {
    Object read(DataInputStream in) throws IOException;
  }

  /**
   * Results come back boxed, and each typed reader unboxes them with a cast that matches its
   * method reference.
   */
  private Object read(ReadOp r) throws JMSException
  {
    checkReadable();
    try
    {
      return r.read(in);
    }
    catch (IOException e)
    {
      throw readError(e);
    }
  }

  public boolean readBoolean() throws JMSException
  {
    return (Boolean)read(DataInputStream::readBoolean);
  }

  public byte readByte() throws JMSException
  {
    return (Byte)read(DataInputStream::readByte);
  }

  public int readUnsignedByte() throws JMSException
  {
    return (Integer)read(DataInputStream::readUnsignedByte);
  }

  public short readShort() throws JMSException
  {
    return (Short)read(DataInputStream::readShort);
  }

  public int readUnsignedShort() throws JMSException
  {
    return (Integer)read(DataInputStream::readUnsignedShort);
  }

  public char readChar() throws JMSException
  {
    return (Character)read(DataInputStream::readChar);
  }

  public int readInt() throws JMSException
  {
    return (Integer)read(DataInputStream::readInt);
  }

  public long readLong() throws JMSException
  {
    return (Long)read(DataInputStream::readLong);
  }

  public float readFloat() throws JMSException
  {
    return (Float)read(DataInputStream::readFloat);
  }

  public double readDouble() throws JMSException
  {
    return (Double)read(DataInputStream::readDouble);
  }

  public String readUTF() throws JMSException
  {
    return (String)read(i -> i.readUTF());
  }

  public int readBytes(byte[] value) throws JMSException
  {
    return readBytes(value, value.length);
  }

  public int readBytes(byte[] value, int length) throws JMSException
  {
    // Checked before the mode, so a bad length throws IndexOutOfBoundsException even on a
    // write-only message.
    if (length < 0 || length > value.length)
      throw new IndexOutOfBoundsException("length " + length);
    checkReadable();
    // A zero length returns 0 without touching the stream, even at the end of the body.
    if (length == 0)
      return 0;
    try
    {
      // May return fewer bytes than asked, and -1 once the body is used up: with 3 bytes left and
      // length 10 it returns 3, then -1 on the next call.
      return in.read(value, 0, length);
    }
    catch (IOException e)
    {
      throw readError(e);
    }
  }

  private interface WriteOp
  {
    void write(DataOutputStream out) throws IOException;
  }

  /**
   * Writes are rejected in read mode by the inherited check; IOExceptions from the stream, such as
   * a UTF string over 65535 encoded bytes, are wrapped in AQjmsException.
   */
  private void write(WriteOp w) throws JMSException
  {
    checkBodyWritable();
    try
    {
      w.write(out);
    }
    catch (IOException e)
    {
      throw new AQjmsException(e);
    }
  }

  public void writeBoolean(boolean v) throws JMSException
  {
    write(o -> o.writeBoolean(v));
  }

  public void writeByte(byte v) throws JMSException
  {
    write(o -> o.writeByte(v));
  }

  public void writeShort(short v) throws JMSException
  {
    write(o -> o.writeShort(v));
  }

  public void writeChar(char v) throws JMSException
  {
    write(o -> o.writeChar(v));
  }

  public void writeInt(int v) throws JMSException
  {
    write(o -> o.writeInt(v));
  }

  public void writeLong(long v) throws JMSException
  {
    write(o -> o.writeLong(v));
  }

  public void writeFloat(float v) throws JMSException
  {
    write(o -> o.writeFloat(v));
  }

  public void writeDouble(double v) throws JMSException
  {
    write(o -> o.writeDouble(v));
  }

  public void writeUTF(String v) throws JMSException
  {
    write(o -> o.writeUTF(v));
  }

  public void writeBytes(byte[] v) throws JMSException
  {
    write(o -> o.write(v));
  }

  public void writeBytes(byte[] v, int offset, int length) throws JMSException
  {
    write(o -> o.write(v, offset, length));
  }

  public void writeObject(Object v) throws JMSException
  {
    // Null is refused. Each wrapper type goes to the writer of its primitive, String to writeUTF
    // and byte[] to writeBytes with no length prefix; any other type throws MessageFormatException
    // before anything is written.
    if (v == null)
      throw new NullPointerException("null value");
    if (v instanceof Boolean)
      writeBoolean((Boolean)v);
    else if (v instanceof Byte)
      writeByte((Byte)v);
    else if (v instanceof Short)
      writeShort((Short)v);
    else if (v instanceof Character)
      writeChar((Character)v);
    else if (v instanceof Integer)
      writeInt((Integer)v);
    else if (v instanceof Long)
      writeLong((Long)v);
    else if (v instanceof Float)
      writeFloat((Float)v);
    else if (v instanceof Double)
      writeDouble((Double)v);
    else if (v instanceof String)
      writeUTF((String)v);
    else if (v instanceof byte[])
      writeBytes((byte[])v);
    else
      throw new MessageFormatException("invalid type: " + v.getClass().getName());
  }
}
