package oracle.jms;

/**
 * Container of a object message, mapped to SYS.AQ$_JMS_OBJECT_MESSAGE (same layout as the bytes one).
 */
public class AQjmsObjectMessage_C extends AQjmsBytesMessage_C
{
  public AQjmsObjectMessage_C(AQjmsMessageHeaderExt h, Integer bytesLen, byte[] bytesRaw,
                              byte[] bytesLob)
  {
    super("SYS.AQ$_JMS_OBJECT_MESSAGE", h, bytesLen, bytesRaw, bytesLob);
  }
}
