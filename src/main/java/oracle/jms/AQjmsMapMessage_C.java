package oracle.jms;

/**
 * Container of a map message, mapped to SYS.AQ$_JMS_MAP_MESSAGE (same layout as the bytes one).
 */
public class AQjmsMapMessage_C extends AQjmsBytesMessage_C
{
  public AQjmsMapMessage_C(AQjmsMessageHeaderExt h, Integer bytesLen, byte[] bytesRaw,
                           byte[] bytesLob)
  {
    super("SYS.AQ$_JMS_MAP_MESSAGE", h, bytesLen, bytesRaw, bytesLob);
  }
}
