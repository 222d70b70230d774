/*
 * Collects the per-message enqueue options of an array enqueue and converts them into a
 * SYS.AQ$_MESSAGE_PROPERTY object. The setters store values exactly as given. toDatum converts the
 * nested recipient list, sender agent and signature on the same connection. Each of those nested
 * values is sent as SQL null when it is unset.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Per-message enqueue properties of an array enqueue, mapped to SYS.AQ$_MESSAGE_PROPERTY
 * (priority, delay, expiration, correlation, recipients, exception_queue, sender_id, signature).
 */
public class AQjmsMessageProperty implements ORAData
{
  /**
   * The numeric options are boxed Integer rather than int, so an option never set is sent as SQL
   * null instead of 0.
   */
  private Integer priority;
  private Integer delay;
  private Integer expiration;
  private String correlation;
  private AQjmsRecipients recipients;
  private String exceptionQueue;
  private AQjmsAgent senderId;
  private AQjmsSignature signature;

  public AQjmsMessageProperty()
  {
  }

  public void setPriority(Integer priority)
  {
    this.priority = priority;
  }

  public void setDelay(Integer delay)
  {
    this.delay = delay;
  }

  public void setExpiration(Integer expiration)
  {
    this.expiration = expiration;
  }

  public void setCorrelation(String correlation)
  {
    this.correlation = correlation;
  }

  public void setRecipientList(AQjmsRecipients recipients)
  {
    this.recipients = recipients;
  }

  public void setExceptionQueue(String exceptionQueue)
  {
    this.exceptionQueue = exceptionQueue;
  }

  public void setSenderId(AQjmsAgent senderId)
  {
    this.senderId = senderId;
  }

  public void setSignature(AQjmsSignature signature)
  {
    this.signature = signature;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // The positions must follow the attribute order of SYS.AQ$_MESSAGE_PROPERTY. Priority, delay
    // and expiration pass through as Integer or null, and each nested object is converted here
    // only when present.
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_MESSAGE_PROPERTY", c), c,
                      new Object[] { priority, delay, expiration, correlation,
                                     recipients == null ? null : recipients.toDatum(c),
                                     exceptionQueue,
                                     senderId == null ? null : senderId.toDatum(c),
                                     signature == null ? null : signature.toDatum(c) });
  }
}
