/*
 * Keeps a StreamMessage body as a list of boxed values. Write methods append to the list while the
 * body is writable; reset() makes it read-only and rewinds a cursor. Read methods then take the
 * value at the cursor through convert, which applies the asked type's conversion. A second cursor,
 * bytesPos, lets readBytes return one byte[] value in pieces and blocks every other read until
 * that value ends. For sending, getBodyValue serializes the whole list and makeCont wraps the
 * bytes in a stream container.
 */
package oracle.jms;

import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.StreamMessage;

import oracle.sql.ORAData;

/**
 * A message whose body is a sequence of typed values: write-only until reset(), read-only after.
 * Stored as the Java serialization of an ArrayList of the values.
 */
public class AQjmsStreamMessage extends AQjmsMessage implements StreamMessage
{
  /**
   * Values in write order; byte arrays here are always copies made by the write methods, never the
   * caller's array.
   */
  private ArrayList values = new ArrayList();
  /**
   * Index of the next value to read; reset and clearBody set it to 0, reads and endBytes move it
   * forward.
   */
  private int pos;
  private int bytesPos = -1;     // offset in the byte[] field being read by readBytes, -1 if none

  public AQjmsStreamMessage()
  {
    super(false);
  }

  /** From a header-only message: its headers and properties, an empty body */
  public AQjmsStreamMessage(AQjmsMessage headerOnly)
  {
    super(headerOnly);
  }

  public void reset() throws JMSException
  {
    // Values are kept, so the body can be read again from the start; a partly read byte[] value is
    // dropped and read whole next time.
    bodyReadOnly = true;
    pos = 0;
    bytesPos = -1;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    // A fresh list and both cursors rewound, so a later reset reads only values written after this
    // call.
    values = new ArrayList();
    pos = 0;
    bytesPos = -1;
  }

  int getMessageType()
  {
    return STREAM;
  }

  ORAData makeCont(AQjmsMessageHeaderExt h, Integer len, Object inline, Object lob)
  {
    // Both body parts are cast to byte[], matching the byte[] that getBodyValue produces.
    return new AQjmsStreamMessage_C(h, len, (byte[])inline, (byte[])lob);
  }

  Object getBodyValue() throws JMSException
  {
    return AQjmsObjectMessage.serialize(values);
  }

  // ---- reading ----

  private Object current() throws JMSException
  {
    // Checks run in this order: write-only body, then an open byte[] value, then end of list; pos
    // is not moved here.
    if (!bodyReadOnly)
      throw new MessageNotReadableException("message body is write-only");
    if (bytesPos >= 0)
      throw new MessageFormatException("the byte[] field is not read to its end");
    if (pos >= values.size())
      throw new MessageEOFException("end of message body reached");
    return values.get(pos);
  }

  // the position moves only when the conversion succeeds
  private Object read(int t) throws JMSException
  {
    // If convert throws, pos stays put. For example, readInt on a boolean fails, and readBoolean
    // then returns that same value.
    Object v = convert(current(), t);
    pos++;
    return v;
  }

  public boolean readBoolean() throws JMSException
  {
    return (Boolean)read(T_BOOLEAN);
  }

  public byte readByte() throws JMSException
  {
    return (Byte)read(T_BYTE);
  }

  public short readShort() throws JMSException
  {
    return (Short)read(T_SHORT);
  }

  public char readChar() throws JMSException
  {
    return (Character)read(T_CHAR);
  }

  public int readInt() throws JMSException
  {
    return (Integer)read(T_INT);
  }

  public long readLong() throws JMSException
  {
    return (Long)read(T_LONG);
  }

  public float readFloat() throws JMSException
  {
    return (Float)read(T_FLOAT);
  }

  public double readDouble() throws JMSException
  {
    return (Double)read(T_DOUBLE);
  }

  public String readString() throws JMSException
  {
    return (String)read(T_STRING);
  }

  public Object readObject() throws JMSException
  {
    // No conversion is applied, but a byte[] is handed out as a clone so the caller cannot change
    // the body.
    Object v = current();
    pos++;
    return v instanceof byte[] ? ((byte[])v).clone() : v;
  }

  /**
   * Reads a byte[] field piece by piece: returns the count copied; the field ends with a count
   * smaller than the buffer, or -1 on the call after a full buffer; -1 for a null field.
   */
  public int readBytes(byte[] buf) throws JMSException
  {
    // Only the first call for a value goes through current() and convert. Later calls skip those
    // checks because bytesPos is 0 or more, and continue from bytesPos.
    boolean first = bytesPos < 0;
    if (first)
    {
      byte[] b = (byte[])convert(current(), T_BYTES);
      if (b == null)
      {
        // A null value is consumed at once and gives -1.
        pos++;
        return -1;
      }
      bytesPos = 0;
    }
    byte[] b = (byte[])values.get(pos);
    // With a 4-byte value and a 3-byte buffer: n = 3 on the first call, then n = 1 < 3 ends the
    // value. With a 2-byte buffer: 2, 2, and then n = 0 gives -1.
    int n = Math.min(buf.length, b.length - bytesPos);
    // The !first guard lets an empty array return 0 on its first call instead of -1.
    if (n == 0 && !first)
    {
      endBytes();
      return -1;
    }
    System.arraycopy(b, bytesPos, buf, 0, n);
    bytesPos += n;
    // A short copy means the value is used up, so the cursor moves on now; a full buffer leaves it
    // open for the next call.
    if (n < buf.length)
      endBytes();
    return n;
  }

  private void endBytes()
  {
    // Clears the partial state and steps past the byte[] value, so current() accepts reads again.
    bytesPos = -1;
    pos++;
  }

  // ---- writing ----

  private void write(Object v) throws JMSException
  {
    // Called by every write method; checkBodyWritable refuses writes after reset, which the tests
    // see as MessageNotWriteableException.
    checkBodyWritable();
    values.add(v);
  }

  public void writeBoolean(boolean v) throws JMSException
  {
    write(Boolean.valueOf(v));
  }

  public void writeByte(byte v) throws JMSException
  {
    write(Byte.valueOf(v));
  }

  public void writeShort(short v) throws JMSException
  {
    write(Short.valueOf(v));
  }

  public void writeChar(char v) throws JMSException
  {
    write(Character.valueOf(v));
  }

  public void writeInt(int v) throws JMSException
  {
    write(Integer.valueOf(v));
  }

  public void writeLong(long v) throws JMSException
  {
    write(Long.valueOf(v));
  }

  public void writeFloat(float v) throws JMSException
  {
    write(Float.valueOf(v));
  }

  public void writeDouble(double v) throws JMSException
  {
    write(Double.valueOf(v));
  }

  public void writeString(String v) throws JMSException
  {
    write(v);
  }

  public void writeBytes(byte[] v) throws JMSException
  {
    // Copied, so later changes to the caller's array do not reach the body; null is stored as a
    // null value.
    write(v == null ? null : v.clone());
  }

  public void writeBytes(byte[] v, int offset, int length) throws JMSException
  {
    // Copies only the slice: offset 1 and length 2 of {1,2,3,4} store {2,3}. copyOfRange throws
    // for a negative length or an offset past the array, and pads with zeros if the end runs past
    // the array.
    write(Arrays.copyOfRange(v, offset, offset + length));
  }

  public void writeObject(Object v) throws JMSException
  {
    // Only null and the types AQjmsMapMessage.isValueType accepts can be written; a plain Object
    // is refused.
    if (v != null && !AQjmsMapMessage.isValueType(v))
      throw new MessageFormatException("invalid type: " + v.getClass().getName());
    write(v instanceof byte[] ? ((byte[])v).clone() : v);
  }
}
