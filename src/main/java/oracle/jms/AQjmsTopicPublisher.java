package oracle.jms;

import javax.jms.TopicPublisher;

/** The publisher AQjmsSession.createPublisher returns (an AQjmsProducer). */
public interface AQjmsTopicPublisher extends TopicPublisher
{
}
