package oracle.jms;

import javax.jms.Queue;
import javax.jms.Topic;

/**
 * A queue of the database, seen as a JMS Queue (single consumer queue table) or a JMS Topic
 * (multi-consumer queue table). Built by AQjmsSession.createQueue/createTopic from the catalog.
 */
public class AQjmsDestination implements Queue, Topic
{
  private final String owner;
  private final String name;
  private final String queueTable;
  private final String adtType;
  private final boolean multiConsumer;

  public AQjmsDestination(String owner, String name, String queueTable, String adtType,
                          boolean multiConsumer)
  {
    this.owner = owner;
    this.name = name;
    this.queueTable = queueTable;
    this.adtType = adtType;
    this.multiConsumer = multiConsumer;
  }

  public boolean isQueue()
  {
    return !multiConsumer;
  }

  public boolean isTopic()
  {
    return multiConsumer;
  }

  /** The name of a queue; null for a topic. */
  public String getQueueName()
  {
    return multiConsumer ? null : name;
  }

  /** The name of a topic; null for a queue. */
  public String getTopicName()
  {
    return multiConsumer ? name : null;
  }

  public String getCompleteName()
  {
    return owner + "." + name;
  }

  public String getCompleteTableName()
  {
    return owner + "." + queueTable;
  }

  /** Payload type of the queue table, e.g. SYS.AQ$_JMS_TEXT_MESSAGE. */
  public String getAdtType()
  {
    return adtType;
  }

  public String getOwner()
  {
    return owner;
  }

  @Override
  public String toString()
  {
    return getCompleteName();
  }
}
