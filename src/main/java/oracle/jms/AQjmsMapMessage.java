/*
 * A JMS map message whose named values are held in a HashMap. Setters check the name, check that
 * the body is writable and copy byte arrays in. Getters pass the stored value through the shared
 * convert table of AQjmsMessage, and byte arrays are copied out, so callers never share the array
 * kept in the map. On send, getBodyValue serializes the map with AQjmsObjectMessage.serialize and
 * makeCont wraps the resulting bytes in a map container.
 */
package oracle.jms;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

import oracle.sql.ORAData;

/**
 * A message whose body is a set of named typed values. Stored as the Java serialization of a
 * HashMap.
 */
public class AQjmsMapMessage extends AQjmsMessage implements MapMessage
{
  /**
   * Raw type; it holds only null or values that pass isValueType, because each setter boxes a
   * primitive, takes a String or a byte[], or is checked by setObject.
   */
  private HashMap map = new HashMap();

  public AQjmsMapMessage()
  {
    super(false);
  }

  /** From a header-only message: its headers and properties, an empty body */
  public AQjmsMapMessage(AQjmsMessage headerOnly)
  {
    // Only the headers and properties come from the source; the map starts empty from its field
    // initializer.
    super(headerOnly);
  }

  /** The value types of map and stream messages */
  static boolean isValueType(Object v)
  {
    // Unlike property values, byte[] and Character are allowed here.
    return v instanceof Boolean || v instanceof Byte || v instanceof Short
      || v instanceof Character || v instanceof Integer || v instanceof Long
      || v instanceof Float || v instanceof Double || v instanceof String || v instanceof byte[];
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    // super.clearBody makes the body writable again, then all values are dropped.
    map = new HashMap();
  }

  int getMessageType()
  {
    return MAP;
  }

  ORAData makeCont(AQjmsMessageHeaderExt h, Integer len, Object inline, Object lob)
  {
    return new AQjmsMapMessage_C(h, len, (byte[])inline, (byte[])lob);
  }

  Object getBodyValue() throws JMSException
  {
    // The body is stored as the Java serialization of the map, so every key and value must be
    // serializable; all the allowed value types are.
    return AQjmsObjectMessage.serialize(map);
  }

  private Object get(String name, int t) throws JMSException
  {
    // A missing name reads as a null value, which convert treats as a null String: getInt then
    // throws NumberFormatException, getBoolean returns false, getString and getBytes return null,
    // and getChar throws NullPointerException.
    return convert(map.get(name), t);
  }

  public boolean getBoolean(String n) throws JMSException
  {
    return (Boolean)get(n, T_BOOLEAN);
  }

  public byte getByte(String n) throws JMSException
  {
    return (Byte)get(n, T_BYTE);
  }

  public short getShort(String n) throws JMSException
  {
    return (Short)get(n, T_SHORT);
  }

  public char getChar(String n) throws JMSException
  {
    return (Character)get(n, T_CHAR);
  }

  public int getInt(String n) throws JMSException
  {
    return (Integer)get(n, T_INT);
  }

  public long getLong(String n) throws JMSException
  {
    return (Long)get(n, T_LONG);
  }

  public float getFloat(String n) throws JMSException
  {
    return (Float)get(n, T_FLOAT);
  }

  public double getDouble(String n) throws JMSException
  {
    return (Double)get(n, T_DOUBLE);
  }

  public String getString(String n) throws JMSException
  {
    return (String)get(n, T_STRING);
  }

  public byte[] getBytes(String n) throws JMSException
  {
    byte[] b = (byte[])get(n, T_BYTES);
    // Copied so that a caller cannot change the body through the returned array.
    return b == null ? null : b.clone();
  }

  public Object getObject(String n) throws JMSException
  {
    Object v = map.get(n);
    // Returns the stored object itself except for a byte[], which is copied; every other allowed
    // type is immutable.
    return v instanceof byte[] ? ((byte[])v).clone() : v;
  }

  public Enumeration getMapNames() throws JMSException
  {
    return Collections.enumeration(map.keySet());
  }

  public boolean itemExists(String n) throws JMSException
  {
    return map.containsKey(n);
  }

  private void set(String name, Object v) throws JMSException
  {
    // The name is checked before writability, so a bad name fails with IllegalArgumentException
    // whatever the state of the body.
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("map name is null or empty");
    checkBodyWritable();
    map.put(name, v);
  }

  public void setBoolean(String n, boolean v) throws JMSException
  {
    set(n, Boolean.valueOf(v));
  }

  public void setByte(String n, byte v) throws JMSException
  {
    set(n, Byte.valueOf(v));
  }

  public void setShort(String n, short v) throws JMSException
  {
    set(n, Short.valueOf(v));
  }

  public void setChar(String n, char v) throws JMSException
  {
    set(n, Character.valueOf(v));
  }

  public void setInt(String n, int v) throws JMSException
  {
    set(n, Integer.valueOf(v));
  }

  public void setLong(String n, long v) throws JMSException
  {
    set(n, Long.valueOf(v));
  }

  public void setFloat(String n, float v) throws JMSException
  {
    set(n, Float.valueOf(v));
  }

  public void setDouble(String n, double v) throws JMSException
  {
    set(n, Double.valueOf(v));
  }

  public void setString(String n, String v) throws JMSException
  {
    set(n, v);
  }

  public void setBytes(String n, byte[] v) throws JMSException
  {
    set(n, v == null ? null : v.clone());
  }

  /**
   * Copies length bytes starting at offset. Arrays.copyOfRange throws on a null array, on an
   * offset outside the array or on a negative length, and pads with zeros when offset + length
   * runs past the end; for example, 4 bytes with offset 2 and length 3 give 3 bytes, the last of
   * them zero.
   */
  public void setBytes(String n, byte[] v, int offset, int length) throws JMSException
  {
    set(n, Arrays.copyOfRange(v, offset, offset + length));
  }

  public void setObject(String n, Object v) throws JMSException
  {
    // A null value passes this check and is stored under the name.
    if (v != null && !isValueType(v))
      throw new MessageFormatException("invalid type: " + v.getClass().getName());
    set(n, v instanceof byte[] ? ((byte[])v).clone() : v);
  }
}
