package oracle.jms;

import javax.jms.QueueSender;

/** The sender AQjmsSession.createSender returns (an AQjmsProducer). */
public interface AQjmsQueueSender extends QueueSender
{
}
