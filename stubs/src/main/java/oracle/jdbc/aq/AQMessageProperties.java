// Stand-in for a type of the database vendor's JDBC driver, written for this project's tests and example.
package oracle.jdbc.aq;

/**
 * The driver's type is an interface also reporting message state, dequeue attempts and enqueue
 * time, all absent here.
 */
public class AQMessageProperties
{
  private int delay;
  private String exceptionQueue;
  private int priority;
  private String correlation;
  private AQAgent sender;
  private AQAgent[] recipientList;
  private int expiration = -1;

  AQMessageProperties()
  {
  }

  public int getDelay() { return delay; }
  public void setDelay(int delay) { this.delay = delay; }
  public String getExceptionQueue() { return exceptionQueue; }
  public void setExceptionQueue(String q) { exceptionQueue = q; }
  public int getPriority() { return priority; }
  public void setPriority(int priority) { this.priority = priority; }
  public String getCorrelation() { return correlation; }
  public void setCorrelation(String correlation) { this.correlation = correlation; }
  public AQAgent getSender() { return sender; }
  public void setSender(AQAgent sender) { this.sender = sender; }
  public AQAgent[] getRecipientList() { return recipientList; }
  public void setRecipientList(AQAgent[] list) { recipientList = list; }
  public int getExpiration() { return expiration; }
  public void setExpiration(int expiration) { this.expiration = expiration; }
}
