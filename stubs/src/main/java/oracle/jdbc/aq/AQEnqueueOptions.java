// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc.aq;

/**
 * Plain holder of the enqueue settings that AQjmsConstants converts into; each getter returns what
 * its setter stored, starting from on-commit, persistent and bottom.
 */
public class AQEnqueueOptions
{
  public enum VisibilityOption { ON_COMMIT, IMMEDIATE }
  public enum DeliveryMode { PERSISTENT, BUFFERED }
  public enum SequenceDeviationOption { BOTTOM, BEFORE, TOP }

  private VisibilityOption visibility = VisibilityOption.ON_COMMIT;
  private DeliveryMode deliveryMode = DeliveryMode.PERSISTENT;
  private String transformation;
  private SequenceDeviationOption sequenceDeviation = SequenceDeviationOption.BOTTOM;
  private byte[] relativeMessageId;

  public void setRetrieveMessageId(boolean b) { }   // the stand-in always sets the message id
  public VisibilityOption getVisibility() { return visibility; }
  public void setVisibility(VisibilityOption v) { visibility = v; }
  public DeliveryMode getDeliveryMode() { return deliveryMode; }
  public void setDeliveryMode(DeliveryMode m) { deliveryMode = m; }
  public String getTransformation() { return transformation; }
  public void setTransformation(String t) { transformation = t; }
  public SequenceDeviationOption getSequenceDeviation() { return sequenceDeviation; }
  public void setSequenceDeviation(SequenceDeviationOption s) { sequenceDeviation = s; }
  public byte[] getRelativeMessageId() { return relativeMessageId; }
  public void setRelativeMessageId(byte[] id) { relativeMessageId = id; }
}
