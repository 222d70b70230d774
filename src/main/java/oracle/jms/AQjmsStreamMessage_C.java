package oracle.jms;

/**
 * Container of a stream message, mapped to SYS.AQ$_JMS_STREAM_MESSAGE (same layout as the bytes one).
 */
public class AQjmsStreamMessage_C extends AQjmsBytesMessage_C
{
  public AQjmsStreamMessage_C(AQjmsMessageHeaderExt h, Integer bytesLen, byte[] bytesRaw,
                              byte[] bytesLob)
  {
    super("SYS.AQ$_JMS_STREAM_MESSAGE", h, bytesLen, bytesRaw, bytesLob);
  }
}
