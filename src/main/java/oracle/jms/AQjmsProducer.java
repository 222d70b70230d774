/*
 * Sends and publishes JMS messages to AQ queues and topics, singly or as arrays. The public send,
 * publish, bufferSend and bulkSend overloads fill in the producer's stored delivery mode, priority
 * and time to live where the caller omits them. They then funnel into internal send and publish
 * methods, which resolve the destination and choose jdbcEnqueue (the JDBC AQ API) or enqueue (a
 * native OCI call or a bound callable statement); array sends use bulkEnqueue instead. Before
 * enqueuing, foreign messages are copied into session messages, header-only messages are retyped,
 * and message classes are checked against the destination's ADT. Afterwards the returned id and
 * final headers are copied back to the caller's message object.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import oracle.AQ.AQOracleAgent;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.aq.AQAgent;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQFactory;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQMessageProperties;
import oracle.sql.ANYDATA;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 * One class serves as both queue sender and topic publisher. The type field decides which
 * queue-only and topic-only entry points accept a call, while the Destination-based send and
 * bulkSend overloads route on the destination itself.
 */
public class AQjmsProducer extends AQjmsObject
   implements AQjmsQueueSender, AQjmsTopicPublisher
{
  // need to keep reference to parent session for
  // clean up
  AQjmsSession jms_sess;
  
  /**
   * Destination fixed at creation. It may be a queue or a topic, since send and bulkSend route on
   * isQueue. It may also be null: the no-destination overloads then throw
   * UnsupportedOperationException, and the two-argument send(Destination, Message) accepts a
   * destination only while this is null.
   */
  AQjmsDestination prod_dest;
  /**
   * Checked against fixed codes. getQueue answers only for 10, getTopic and the no-topic publish
   * overloads only for 20, and the no-destination send and bulkSend overloads accept 10 or 30.
   */
  int type; /* QueueSender or TopicPublisher */

  /* message properties */
  boolean msgid_enabled;
  boolean timestamp_enabled;
  /**
   * Default priority for overloads that take none. It starts at 4 on a compliant session and 1
   * otherwise. At enqueue time it goes through toJMSPriority when the message has a JMS body and
   * the session is compliant.
   */
  int     m_priority;
  /**
   * Default time to live in milliseconds. The start value -1 and the value 0 both mean no
   * expiration: AQ receives -1 seconds and JMSExpiration is set to 0.
   */
  long    m_timetolive;
  /**
   * Default JMS delivery mode, PERSISTENT at creation. setDeliveryMode lets only PERSISTENT or
   * NON_PERSISTENT in.
   */
  int     del_mode;
  
  /**
   * Transformation name, or null. When set, getAdtType reports the transformation's source type
   * instead of the destination's own ADT, and the name is handed to every enqueue path.
   */
  private String transfxm;
  
  // my OracleConnection's ID
  private String connection_id;

  // constructor
  AQjmsProducer(AQjmsSession jms_sess,
                AQjmsDestination prod_dest,
                int type) throws JMSException
  {
    super("Producer", jms_sess);
    this.jms_sess = jms_sess;
    this.prod_dest = prod_dest;
    this.type = type;
    // These defaults apply to every overload that omits a header: persistent delivery, a priority
    // that depends on whether the session is compliant, and a time to live of -1, which the
    // enqueue paths treat as no expiration.
    del_mode = DeliveryMode.PERSISTENT;
    if (this.jms_sess.getCompliant())
      m_priority = 4;
    else
      m_priority = 1;
    m_timetolive = -1L;

    timestamp_enabled = false;
    msgid_enabled = false;
    transfxm = null;

    // The connection id is read once here. It is later stamped as the JMS_OracleConnectionID
    // property on every non-ADT message sent to a topic.
    connection_id = this.jms_sess.jms_conn.getConnectionID();
    
    jms_sess.attach(this);
  }

  /* JNI method to perform enqueue of message */
   private native void ocienq(String queueName,
                              Message message,
                              int msgType,
                              boolean nativeMsg,
                              int priority,
                              int visibility,
                              int deliveryMode,
                              long expiration,
                              AQjmsAgent[] recipList,
                              long[] contextHandles,
                              long otiEnv,
                              String transformation) throws Exception;


  /****************************************************************
   * 
   * AQjmsQueueSender interface implementation
   * 
   */

  /** set or get the DisableMessageID */
  public synchronized void setDisableMessageID(boolean msgid_enabled)
      throws JMSException
  {
    checkClosed("setDisableMessageID");
    this.msgid_enabled = msgid_enabled;
  }

  public synchronized boolean getDisableMessageID()
      throws JMSException
  {
    checkClosed("getDisableMessageID");
    return msgid_enabled;
  }

  /** set or get the DisableMessageTimestamp */
  public synchronized void setDisableMessageTimestamp(boolean timestamp_enabled)
    throws JMSException
  {
    checkClosed("setDisableMessageTimestamp");
    this.timestamp_enabled = timestamp_enabled;
  }

  /** set or get the DisableMessageTimestamp */
  public synchronized boolean getDisableMessageTimestamp()
    throws JMSException
  {
    checkClosed("getDisableMessageTimestamp");
    return timestamp_enabled;
  }

  /** set or get the DeliveryMode */
  public synchronized void setDeliveryMode(int del_mode)
    throws JMSException
  {
    checkClosed("setDeliveryMode");
    // Any value other than the two JMS constants throws error 101 with the rejected value as text,
    // and the stored mode stays unchanged. NON_PERSISTENT is 1 and PERSISTENT is 2, so 0 is
    // rejected, for example.
    if ((del_mode != DeliveryMode.PERSISTENT) &&
        (del_mode != DeliveryMode.NON_PERSISTENT))
      AQjmsError.throwEx(101,
                        Integer.toString(del_mode));
    this.del_mode = del_mode;
  }

  public synchronized int getDeliveryMode()
    throws JMSException
  {
    checkClosed("getDeliveryMode");
    return del_mode;
  }

  /** set or get the Priority */
  public synchronized void setPriority(int m_priority)
      throws JMSException
  {
    checkClosed("setPriority");
    // No range check is made here. The value is stored unchanged, and only at enqueue time do
    // compliant sessions convert it with toJMSPriority for messages with a JMS body.
    this.m_priority = m_priority;
  }

  public synchronized int getPriority()
      throws JMSException
  {
    checkClosed("getPriority");
    return m_priority;
  }

  /** set or get the TimeToLive */
  public synchronized void setTimeToLive(long m_timetolive)
      throws JMSException
  {
    checkClosed("setTimeToLive");
    // The value is in milliseconds, and the enqueue paths divide it by 1000 for AQ, so 90500
    // becomes 90 seconds. Both 0 and -1 mean no expiration.
    this.m_timetolive = m_timetolive;
  }

  public synchronized long getTimeToLive()
    throws JMSException
  {
    checkClosed("getTimeToLive");
    return m_timetolive;
  }

  /** get the queue */
  public synchronized Queue getQueue()
    throws JMSException
  {
    checkClosed("getQueue");
    // Only a producer of type 10 returns its destination here. Every other type gets error 107
    // naming TopicPublisher.
    if (type == 10)
      return prod_dest;
    else
      AQjmsError.throwEx(107, "TopicPublisher");
    return null;
  }

  public synchronized void setTransformation(String transfxm)
  {
    // Unlike the other setters, this one makes no closed check. The value changes what getAdtType
    // returns, so type checks and payload conversion follow the transformation's source type from
    // the next send on.
    this.transfxm = transfxm;
  }

  public synchronized String getTransformation()
  {
    return this.transfxm;
  }

  /** send a Message */
  public synchronized void send(Message message)
    throws JMSException {
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-1", "entry");
    
    checkClosed("send");

    // Producers of type 20 are refused here with error 107 and must use publish. Types 10 and 30
    // pass.
    if (type != 10 &&
          type != 30)
      AQjmsError.throwEx(107, "TopicPublisher");

    if (prod_dest == null)
    {
      throw new UnsupportedOperationException("send is called without a valid Queue");
    }
    
    // A producer whose fixed destination is a topic still works through send: the call goes to the
    // internal publish with no recipient list.
    if (prod_dest.isQueue())
    {
      // The stored defaults are passed along with no sequence deviation, no relative message id
      // and a non-buffered enqueue.
      send(prod_dest, message, del_mode, m_priority, m_timetolive, null, null, false); 
    }
    else
    {
      publish(prod_dest, message, del_mode, m_priority, m_timetolive, null, null, false,
        null); 
    }
     
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-1", "exit");
  }

  /** send a Message for a defaultQueue with the specified header values*/
  public synchronized void send(Message message, 
                                int deliveryMode, 
                                int priority, 
                                long timeToLive) throws JMSException {
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-2", "entry");
    checkClosed("send(msg,mode,prio,ttl)");

    if (type != 10 &&
          type != 30)
      AQjmsError.throwEx(107, "TopicPublisher");

    if (prod_dest == null)
    {
      throw new UnsupportedOperationException("send is called without a valid Queue");
    }

    if (prod_dest.isQueue())
    {
      // Routing is the same as in send(Message), but with the caller's header values instead of
      // the stored defaults.
      send(prod_dest, message, deliveryMode, priority, timeToLive, null, null, 
           false);
    }
    else
    {
      publish(prod_dest, message, deliveryMode, priority, timeToLive, null, null, 
              false, null);
    }
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-2", "exit");
  }

  /** send to a Queue */
  public synchronized void send(Queue queue, Message message)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "entry");
    checkClosed("send(q,msg)");
    // The producer's type is not checked here, so any producer may name a queue explicitly. The
    // internal send resolves and validates that queue.
    send(queue, message, del_mode, m_priority, m_timetolive, null, null, false);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "exit");
  }

  /** send to a Queue specifying message header values */
  public synchronized void send(Queue queue, Message message, 
                                int deliveryMode, 
                                int priority, 
                                long timeToLive) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "entry");
    checkClosed("send(q,msg,mode,prio,ttl)");
    send(queue, message, deliveryMode, priority, timeToLive, null, null, false);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "exit");
  }

  /** Enqueue the message buffered, for the specified delivery mode */  
  public synchronized void bufferSend(Queue queue, Message message,
                                int priority, 
                                long timeToLive) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferSend", "entry");
    checkClosed("send(q,msg,prio,ttl)");
    // Buffered sends always use NON_PERSISTENT and set buffered to true. On the enqueue path this
    // also requires temporary LOBs on the session, otherwise error 242 follows.
    send(queue, message, DeliveryMode.NON_PERSISTENT, priority, timeToLive, null, null, 
         true);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferSend", "exit");
  }

  
  /**
   * Resolves the target queue, then hands the message to jdbcEnqueue or enqueue with no recipient
   * list. The public send overloads all end here or in the internal publish.
   */
  synchronized void send(Queue queue, Message message, 
                                int deliveryMode, 
                                int priority, 
                                long timeToLive,
                                Integer sequence_deviation,
                                byte[] relative_msgid,
                                boolean buffered)
    throws JMSException
  {
    AQjmsDestination dest_queue = null;
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "entry");
    checkClosed("send(q,msg,mode,prio,ttl,dev..)");

    // A null message is rejected with error 133 before the destination is examined.
    if (message == null)
      AQjmsError.throwEx(133);

    // With no queue argument, the producer's own destination is used, but only if it has a queue
    // name. A producer fixed to a topic therefore fails here with error 143.
    if (queue == null)
    {
      if ((prod_dest != null) && (prod_dest.getQueueName() != null))
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "prod_dest: " + prod_dest.getCompleteName());
        dest_queue = prod_dest;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(143);
      }
    }
    else if (queue.getQueueName() == null)
    {
      AQjmsError.throwInvalidDestEx(143);
    }
    else
    {
      // A supplied queue must have a name (otherwise error 143, checked above) and must be an
      // AQjmsDestination; a named queue of any other class gets error 125.
      if (queue instanceof AQjmsDestination)
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "queue: " + ((AQjmsDestination)queue).getCompleteName());
        dest_queue = (AQjmsDestination)queue;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(125);
      }
    }
    
    AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "dest_queue: " + dest_queue.getCompleteName());
    
    
    // XMLType payloads always take the enqueue path, even on the thin driver
    if (!AQjmsConstants.useJdbcAQ() || 
          !jms_sess.getDriver().equalsIgnoreCase("thin") ||
          isXMLType(message))
    {
      // jdbcEnqueue is chosen only when JDBC AQ is enabled, the session uses the thin driver and
      // the payload is not XMLType. Every other combination goes through enqueue.
      enqueue(dest_queue, message, deliveryMode, priority, timeToLive, sequence_deviation, 
              relative_msgid, buffered, null);
    }
    else 
      jdbcEnqueue(dest_queue, message, deliveryMode, priority, timeToLive, sequence_deviation,
                 relative_msgid, buffered, null);     
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "exit");

  }             


  // checks if the message passed from the user contains a XMLType payload.
  private boolean isXMLType(Message message) throws JMSException
  {   
    // Only an AQjmsAdtMessage can carry such a payload. The class is matched by its name string,
    // and a null payload counts as not XMLType.
    if (!(message instanceof AQjmsAdtMessage))
      return false;
    
    Object payload = ((AQjmsAdtMessage)message).getAdtPayload();
    return payload != null && payload.getClass().getName().equals("oracle.xdb.XMLType");
  }
  // gets the ADT type of the topic/queue.  Checks if a transformation is in effect
  private String getAdtType(AQjmsDestination dest) throws JMSException
  {
    // With no transformation, the destination's ADT is returned directly. Otherwise the
    // transformation is looked up through the session's database connection, and its source type
    // is the type the sent message has to match.
    if (transfxm == null)    
      return dest.getAdtType();      
    else
      return AQjmsUtil.getTransType(jms_sess.getDBConnection(), dest, transfxm).getSourceType();
    
  }

  /**
   * Enqueues one message through the JDBC AQ API. It builds AQMessageProperties and
   * AQEnqueueOptions from the message and arguments, converts the payload to a Datum, calls
   * OracleConnection.enqueue, then writes the resulting headers into the message and commits if no
   * transaction is open.
   */
  synchronized void jdbcEnqueue(AQjmsDestination dest_queue, Message message,
      int deliveryMode, int priority, long timeToLive, Integer sequence_deviation,
      byte relative_msgid[], boolean buffered, AQjmsAgent recipList[])
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.jdbcEnqueue", "entry");
      
    if (message == null)
      AQjmsError.throwEx(133);
      
    if (dest_queue == null)
      AQjmsError.throwEx(127);
      
    // Foreign messages are copied into session-created messages, and that copy is what gets
    // enqueued; its final headers are copied back to the caller's object at the end. Because this
    // runs before the try, a failure here skips the finally, so neither messageSendCallback nor
    // unlock runs.
    AQjmsMessage jms_msg = (AQjmsMessage)convertForeignMessage(jms_sess, message);
      
    try
    {
      String adt_type = getAdtType(dest_queue);
        
      // A header-only message is replaced by a typed message chosen from the ADT. The
      // JMS_OracleHeaderOnly marker is set on that replacement, not on the original object.
      if (jms_msg.isHeaderOnly())
      {
        jms_msg = (AQjmsMessage)convertHeaderMessage(jms_msg, adt_type);
        jms_msg.setStringProperty2("JMS_OracleHeaderOnly", "yes");
      }
        
      // useNative is false on this path, so a SYS.AQ$_JMS_MESSAGE destination accepts JMS-body
      // messages only when the session reports generic message support.
      checkMessageType(adt_type, jms_msg, false);
        
      // The property holds the caller's JMS mode as text: PERSISTENT (2) becomes "2". ADT messages
      // get no such property.
      if (!(jms_msg instanceof AQjmsAdtMessage))
        jms_msg.setStringProperty2("JMS_OracleDeliveryMode", deliveryMode + "");
      
      // Set the connection_id for Topics
      if (dest_queue.isTopic() && !(jms_msg instanceof AQjmsAdtMessage))
      {
        jms_msg.setStringProperty2("JMS_OracleConnectionID", connection_id);
      }
     
      // This single millisecond value becomes the JMSTimestamp and is also the base for
      // JMSExpiration after the enqueue.
      long currTs = System.currentTimeMillis();
      jms_msg.setJMSTimestamp(currTs);
       
      
      // lock the producer
      if(!(lock("jdbcEnqueue", -1L)))
        AQjmsError.throwEx(122);
        
      OracleConnection conn = (OracleConnection)jms_sess.getDBConnection();
        
      // set msg_header and properties
      if (!(jms_msg instanceof AQjmsAdtMessage))
      {
        AQjmsMessageHeaderExt msgHdr = jms_msg.getMessageHeaderExt();
        // A missing reply-to is replaced by an agent with a single-space name, so the header never
        // goes out with a null reply-to.
        if (msgHdr.getReplyto() == null)
          msgHdr.setReplyto(new AQjmsAgent(" ", null, 0));
        AQjmsConnection jms_conn = jms_sess.getJmsConnection();
        // A session without a JMS connection leaves the user id null instead of failing.
        msgHdr.setUserid((jms_conn==null ? null : jms_conn.getUserName()));
        // The property hashtable is flattened into the header's property list at this point. The
        // delivery-mode, header-only and connection-id properties set above are therefore
        // included.
        msgHdr.setProperties(AQjmsMessage.convertHashtableToPropertyList(jms_msg.getPropertiesHashtable()));
      }
      
      String q_name = dest_queue.getCompleteName(); 
       
      AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", "destination Name: " + q_name);
      
      // create am AQMessageProperties object
      AQMessageProperties msgProp = AQFactory.createAQMessageProperties();
      
      // Delay
      msgProp.setDelay(jms_msg.getDelay());
      
      // Set the Exception Queue
      msgProp.setExceptionQueue(jms_msg.getExceptionQueue());
       
      // Perform RAW-JMS priority conversion if required.
      if (jms_msg.isJMSBody() && jms_sess.getCompliant())
      {
        // The converted value replaces the local priority. The same converted number is sent to AQ
        // and later stored as JMSPriority.
        priority = AQjmsMessage.toJMSPriority(priority);
      }
       
      // Priority
      msgProp.setPriority(priority);
      
      // Correlation
      msgProp.setCorrelation(jms_msg.getJMSCorrelationID());
      
      AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", 
                                "set correlation: " + jms_msg.getJMSCorrelationID());


      // Sender
      AQjmsAgent sender_id = jms_msg.getSenderID();
      // The sender agent is copied field by field into a fresh AQAgent. Without a sender, the
      // properties carry none.
      if (sender_id != null)
      {
        AQAgent qAgentOra = AQFactory.createAQAgent();
        qAgentOra.setName(sender_id.getName());
        qAgentOra.setAddress(sender_id.getAddress());
        qAgentOra.setProtocol(sender_id.getProtocol());

        msgProp.setSender(qAgentOra);
        AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", 
                            "set sender_name: " + sender_id.getName()+"\n"+ 
                            "set sender_addr: " + sender_id.getAddress()+"\n"+ 
                            "set sender_protocol: " + sender_id.getProtocol());
      }
      
      // Recipient List, if any
      if (recipList == null || recipList.length <= 0)
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", "recipient list not specified");
      }
      else
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", "recipient list specified");
        
        // Each recipient becomes its own AQAgent, in the same order. A null or empty list sends no
        // recipient list at all.
        AQAgent recp_list_oracle[] = new AQAgent[recipList.length];
        for (int i=0; i<recipList.length; i++)
        {
          recp_list_oracle[i] = AQFactory.createAQAgent();
          recp_list_oracle[i].setAddress(recipList[i].getAddress());
          recp_list_oracle[i].setName(recipList[i].getName());
          recp_list_oracle[i].setProtocol(recipList[i].getProtocol());
        }
        
        msgProp.setRecipientList(recp_list_oracle);
      }
       
      // set the expiration (seconds)
      int jms_exp = -1;
      if (timeToLive != 0 && timeToLive != -1)
      {
        // Milliseconds become whole seconds by integer division, so a time to live of 2500 sends
        // 2. The values 0 and -1 keep the -1 default.
        jms_exp = (int)(timeToLive/1000);
      }
      msgProp.setExpiration(jms_exp);
      
      // set the EnqueueOptions
      AQEnqueueOptions aqEnqOpts = new AQEnqueueOptions();
      // Asking for the id to be returned lets getMessageId supply the JMSMessageID once the
      // enqueue completes.
      aqEnqOpts.setRetrieveMessageId(true);
      int visibility;
       
      // A buffered send uses visibility 1 and any other send uses 2. AQjmsConstants turns the
      // number into the driver's enum.
      if (buffered)
        visibility = 1;
      else
        visibility = 2;
      aqEnqOpts.setVisibility(AQjmsConstants.toEnqueueVisibilityEnum(visibility));
         
      AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", "visibility: " + visibility);

      AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", "JMS delivery mode: " + deliveryMode);
      
      // Example: a buffered NON_PERSISTENT send maps to 2 and a buffered PERSISTENT send maps to
      // 1. A non-buffered send ends at 1 whatever the JMS mode, because of the override that
      // follows.
      int jms_deli_mode = deliveryModeFromJMSToAQ(deliveryMode);
      
      // non-buffered enqueues always use AQ persistent delivery
      if (!buffered)
      {
        jms_deli_mode = 1;
      }
       
      AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", "AQ delivery mode: " + jms_deli_mode);
      aqEnqOpts.setDeliveryMode(AQjmsConstants.toEnqueueDeliveryModeEnum(jms_deli_mode));
       
      AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", "AQ delivery mode: " + jms_deli_mode);
       
      //set transformation
      if (transfxm != null)
      {
        // The transformation option is set only when transfxm is non-null.
        aqEnqOpts.setTransformation(transfxm);
        AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue", "set transformation: " + transfxm);
      }
       
      // set Seq. deviation
      if(sequence_deviation != null)
      {
        // The deviation Integer is converted to the driver's enum. A relative message id is
        // attached only when one was given.
        aqEnqOpts.setSequenceDeviation(AQjmsConstants.toSequenceDeviationEnum(sequence_deviation));
        if (relative_msgid != null)
          aqEnqOpts.setRelativeMessageId(relative_msgid);
        
        AQjmsOracleDebug.trace(5, "AQjmsProducer.jdbcEnqueue",
                               "set seq_deviation: " +sequence_deviation + "\n"+
                               "set relative_msgid: " + relative_msgid);
      }
       
      // get payload
      Datum enqPayload = null;
      // An ADT message must carry a non-null ORAData or CustomDatum payload: null gives error 104,
      // anything else 129. A SYS.AQ$_JMS_MESSAGE destination takes the generic container, and
      // every other destination takes the type-specific container.
      if (jms_msg instanceof AQjmsAdtMessage)
      {
        Object payload = ((AQjmsAdtMessage)jms_msg).getAdtPayload();
        if (payload == null)
          AQjmsError.throwEx(104);
        if (payload instanceof ORAData) 
        {
          // ORAData is tested first, so a payload implementing both interfaces converts through
          // ORAData.
          enqPayload = ((ORAData)payload).toDatum(conn);
        } 
        else if (payload instanceof CustomDatum)
        {
          enqPayload = ((CustomDatum)payload).toDatum((oracle.jdbc.driver.OracleConnection)conn);
        }
        else
        {
            AQjmsError.throwEx(129);
        }
      }
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
      {
        enqPayload = jms_msg.getGenMessageCont(jms_sess, true).toDatum(conn);
      }
      else
      {
        enqPayload = jms_msg.getMessageCont(jms_sess, true).toDatum(conn);
      }


      // enqueue now
      AQMessage enqMsg = AQFactory.createAQMessage(msgProp);
      
      // for ANYDATA Queue, the enqPayload is an OPAQUE
      // convert it to an ANYDATA
      if (adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
          enqPayload instanceof OPAQUE)
      {
        // An ANYDATA destination, or any payload that converted to an OPAQUE, is wrapped with
        // ANYDATA.convertDatum. Any other payload is set as a STRUCT.
        ANYDATA anyData = ANYDATA.convertDatum(enqPayload);
        enqMsg.setPayload(anyData);
      }
      else
      {
        enqMsg.setPayload((STRUCT)enqPayload);
      }
      
      // The destination's complete name is used as the queue name for the driver call.
      conn.enqueue(q_name, aqEnqOpts, enqMsg);
      
      // These headers are written only after enqueue returns. A failed enqueue leaves the
      // converted message's id, destination and expiration untouched.
      jms_msg.setJMSMessageID(enqMsg.getMessageId());
      jms_msg.setJMSDestination(dest_queue);
      jms_msg.setJMSDeliveryMode(deliveryMode);
      
      // Example: with currTs 1000000 and a time to live of 2500, JMSExpiration becomes 1002500.
      // The milliseconds are kept here and are not rounded down to whole seconds.
      if (timeToLive != 0 && timeToLive != -1)
        jms_msg.setJMSExpiration(currTs + timeToLive);
      else
        jms_msg.setJMSExpiration(0);
      jms_msg.setJMSPriority(priority);
       
      // commit when no transaction is open
      if (!jms_sess.isInTransaction(true))
      {
        // This commit runs before the caller's own message receives the copied headers. In a
        // transacted session the commit is left to the session.
        jms_sess.forceCommit();
      }
      
      // convert headers to message passed by user
      if (message != jms_msg)
        convertHeaders(message, jms_msg);
    }
    catch (SQLException sEx)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsProducer.jdbcEnqueue", sEx);
      
      // 24033: producer integrity violation is ignored
      if (sEx.getErrorCode() != 24033)
        throw new AQjmsException(sEx);
    }
    finally
    {
      // do clean-up
      try { jms_msg.messageSendCallback(); } catch (Throwable thr) {}
      // Errors from either cleanup call are swallowed so they cannot replace the enqueue's own
      // outcome. messageSendCallback runs before the producer is unlocked.
      try { unlock("jdbcEnqueue"); } catch (Throwable thr) {}
       
      AQjmsOracleDebug.trace(3, "AQjmsProducer.jdbcEnqueue", "exit");
    }
  }

  // send a single message
  synchronized void enqueue(AQjmsDestination dest_queue, 
                            Message message, 
                            int deliveryMode, 
                            int priority,
                            long timeToLive, 
                            Integer sequence_deviation,
                            byte relative_msgid[],
                            boolean buffered,
                            AQjmsAgent recipList[])
    throws JMSException
  {
    // Single-message enqueue through either the native ocienq call or a bound callable statement.
    // The producer stays locked for the whole call. The message is converted, checked and stamped,
    // then enqueued; a deferred LOB is written afterwards, the headers are set, and the session
    // commits if no transaction is open.
    OracleCallableStatement enq = null;
    Hashtable typeMap = null;
    String q_name = "";
    byte msgid_array[];
    String adt_type;
    Integer msg_state = null;
    long    exp;
    Object co_payload = null;
    // Stays true unless the jms_message container reports a deferred LOB write. The value is bound
    // to the create_new_lob parameter when the statement has one.
    boolean create_new_lob = true;
    // One Date is taken per call, so JMSTimestamp and the base for JMSExpiration are the same
    // instant.
    Date d = new Date();

    AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "entry");

    // check the mesg to make sure it is non-null
    if (message == null)
      AQjmsError.throwEx(133);

    // lock the producer
    if(!(lock("enqueue", -1L)))
      AQjmsError.throwEx(122);
    
    // The caller's object is kept so its headers can be updated from the converted copy after a
    // successful enqueue. The lock taken just above is released in the outer finally.
    Message foreign_message = message;
    
    try
    {
      // Unlike in jdbcEnqueue, conversion here runs inside the try, so the outer finally still
      // unlocks if conversion fails.
      message = convertForeignMessage(jms_sess,message);
      
      // get adt_type
      adt_type = getAdtType(dest_queue);
       
      // convertHeaderMessage returns the same object unless the message is header-only. The
      // header-only marker is therefore set below on whichever object is actually sent.
      message = convertHeaderMessage(message, adt_type);
       
      // if message is of type JMS_MESSAGE, then the JMS priority needs to be converted
      if (((AQjmsMessage)message).isJMSBody() && jms_sess.getCompliant())
      {
        priority = AQjmsMessage.toJMSPriority(priority);
      }
      
      if (((AQjmsMessage)message).isHeaderOnly())
      {
        ((AQjmsMessage)message).setStringProperty2("JMS_OracleHeaderOnly", "yes");
      }
      
      if (!(message instanceof AQjmsAdtMessage))
        ((AQjmsMessage)message).setStringProperty2("JMS_OracleDeliveryMode", deliveryMode + "");
      
      // Set the connection_id for Topics
      if (dest_queue.isTopic() && !(message instanceof AQjmsAdtMessage))
      {
        ((AQjmsMessage)message).setStringProperty2("JMS_OracleConnectionID", connection_id);
      }

      
      // set the msg timestamp, before updating
      // the destination
      message.setJMSTimestamp(d.getTime());

      if(dest_queue == null)
        AQjmsError.throwEx(127);
    
      AQjmsConnection jms_conn = jms_sess.getJmsConnection();
      boolean isAnyData = 
                      adt_type.equalsIgnoreCase("SYS.ANYDATA");

      boolean useTempLob = jms_sess.toUseTempLobs();

      // The native OCI path is taken only when the session holds an OCI AQ context and a JMS-body
      // message is going to a destination that is not ANYDATA. ADT messages and ANYDATA
      // destinations always bind the statement.
      boolean useNative = (jms_sess.hasOciAQContext() && 
                            !(message instanceof AQjmsAdtMessage) &&
                            !isAnyData);

      // check if the message type is compatible with the destination
      checkMessageType(adt_type, message, useNative);

      q_name = dest_queue.getCompleteName();
      AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "q_name: " + q_name);

      exp = -1;

      // exp stays -1 for a time to live of 0 or -1. Otherwise it holds whole seconds, so 2500 ms
      // gives 2.
      if (timeToLive != 0 && timeToLive != -1)
      {
        exp = timeToLive/1000;
      }
    
      try
      {
        // The connection's type map is fetched so that SYS.AQ$_AGENT can be mapped to
        // AQOracleAgent before the statement runs. Any failure here becomes error 112.
        typeMap =
          (Hashtable)((OracleConnection)jms_sess.getDBConnection()).getTypeMap();
      }
      catch (Exception ex)
      {
        AQjmsError.throwEx(112, ex);
      }
    
      try
      {
        // set msg_header and properties
         
        if (!(message instanceof AQjmsAdtMessage))
        {
          // Header preparation matches jdbcEnqueue: a placeholder reply-to, the connection's user
          // name and the flattened property list. ADT messages skip it.
          AQjmsMessageHeaderExt msgHdr = ((AQjmsMessage)message).getMessageHeaderExt();
          if (msgHdr.getReplyto() == null)
            msgHdr.setReplyto(new AQjmsAgent(" ", null, 0));
          
          msgHdr.setUserid(jms_conn.getUserName());
          msgHdr.setProperties(AQjmsMessage.convertHashtableToPropertyList(((AQjmsMessage)message).getPropertiesHashtable()));
        }
        
        // Delay, exception queue and signature are read from the converted message before binding.
        // Delay and exception queue are written back onto that message after the enqueue.
        int delay = ((AQjmsMessage)message).getDelay();
        String exception_queue = ((AQjmsMessage)message).getExceptionQueue();
        AQjmsSignature sig = ((AQjmsMessage)message).getSignature();
        // True for a SYS.AQ$_JMS_MESSAGE destination. It is passed to ocienq as nativeMsg and
        // bound as gen_payload 1 or 0.
        boolean genericMessage = ("SYS.AQ$_JMS_MESSAGE".equalsIgnoreCase(adt_type));
        
        AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "JMS delivery mode: " + deliveryMode);
        int jms_deli_mode = deliveryModeFromJMSToAQ(deliveryMode);
        
        // A buffered send needs temporary LOBs (otherwise error 242) and gets state 1. Every other
        // send gets state 2, and state 2 also forces the AQ delivery mode to 1 below.
        if (buffered)
          if (jms_sess.toUseTempLobs())
            msg_state = new Integer(1);
          else
            AQjmsError.throwEx(242);
        else
          msg_state = new Integer(2);
        
        // only buffered enqueues keep the mapped delivery mode; all others are AQ persistent
        if (msg_state.intValue() != 1)
        {
          jms_deli_mode = 1;
        }
        
        AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "visibility: " + msg_state);
        AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "AQ delivery mode: " + jms_deli_mode);
        
        // native OCI enqueue when an OCI AQ context is available,
        // otherwise bind and run the enqueue statement
        if (useNative)
        {
          // oci enqueue
          long oci_handles[] = jms_sess.getOCIHandles();
          // The codes passed to ocienq are the message types of the generic container. The
          // native side must use the same numbering.
          int msgType = AQjmsMessage.TEXT;
          // TEXT is only the start value. A message outside the five JMS body classes ends in
          // error 122.
          if (message instanceof AQjmsTextMessage)
            msgType = AQjmsMessage.TEXT;
          else if (message instanceof AQjmsBytesMessage)
            msgType = AQjmsMessage.BYTES;
          else if (message instanceof AQjmsStreamMessage)
            msgType = AQjmsMessage.STREAM;
          else if (message instanceof AQjmsMapMessage)
            msgType = AQjmsMessage.MAP;
          else if (message instanceof AQjmsObjectMessage)
            msgType = AQjmsMessage.OBJECT;
          else
            AQjmsError.throwEx(122, "wrong msg type for OCI calls");
          AQjmsOracleDebug.println("Context: "+jms_sess.oci_aq_cntxt);
          // The native call receives the values the statement would otherwise bind, plus the
          // session's OCI handles and AQ context. Its failures reach the catch blocks below; a
          // non-SQL exception becomes error 204.
          ocienq(q_name, message, msgType, genericMessage, priority, 
                  msg_state.intValue(), jms_deli_mode, exp, recipList,
                  oci_handles, jms_sess.oci_aq_cntxt, transfxm);
          // The id is read back from the message after the native call, so this path relies on
          // ocienq having stored it there.
          msgid_array = ((AQjmsMessage)message).getJMSMessageIDAsBytes();
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
                                 "message id: " + message.getJMSMessageID());
        }
        else
        {
          // put Hash Table entry for the Agent class
          typeMap.put("SYS.AQ$_AGENT",
                  Class.forName("oracle.AQ.AQOracleAgent"));

          // The statement number selects the parameter layout in getIndex: 1 for JMS-body
          // messages, 2 for ADT messages with recipients, 3 for ADT messages without.
          int enq_stmt_num = 0;
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "message type: "+message.getClass().getName());
          
          if (message instanceof AQjmsAdtMessage)
          {
            // get adt payload
            co_payload = ((AQjmsAdtMessage)message).getAdtPayload(); 
            if (co_payload == null)
              AQjmsError.throwEx(104);
          
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "co_payload: "+co_payload.getClass().getName());

             if (recipList == null || recipList.length <= 0)
             { 
               AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "recipient list not specified");
               enq = jms_sess.getAdtNoRecplStmt();
               enq_stmt_num = 3;
              }
            else
            {
              AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "recipient list specified");
              enq = jms_sess.getAdtStmt();
              enq_stmt_num = 2;
            }
          }
          else if (message instanceof AQjmsMessage)
          {
            // The session picks the enqueue statement for this message object. Only AQjmsMessage
            // instances reach this branch; anything else gets error 129.
            enq = jms_sess.getEnqueueStmt(message);
            enq_stmt_num = 1;
          }
          else
            AQjmsError.throwEx(129);

          // set inputs 
          // Parameter positions depend on the statement number and the database version. The
          // required parameters here are used without a -1 check.
          int index = getIndex(enq_stmt_num, "queue_name");
          enq.setString(index, q_name);
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set queue_name: " + q_name);
          
          // Sender name, address and protocol are bound from the message's agent. With no agent,
          // nulls and protocol 0 are bound, so these parameters are always set before execution.
          AQjmsAgent sender_id = ((AQjmsMessage)message).getSenderID();
          // set sender_id if not null
          if (sender_id != null)
          {
            index = getIndex(enq_stmt_num, "sender_name");
            enq.setString(index, sender_id.getName());
            index = getIndex(enq_stmt_num, "sender_addr");
            enq.setString(index, sender_id.getAddress());
            index = getIndex(enq_stmt_num, "sender_protocol");
            enq.setInt(index, sender_id.getProtocol());
             
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                 "set sender_name: " + sender_id.getName()+"\n"+
                                 "set sender_addr: " + sender_id.getAddress()+"\n"+
                                 "set sender_protocol: " + sender_id.getProtocol());
          }
          else
          {
            // no sender specified
            index = getIndex(enq_stmt_num, "sender_name");
            enq.setString(index, null);
            index = getIndex(enq_stmt_num, "sender_addr");
            enq.setString(index, null);
            index = getIndex(enq_stmt_num, "sender_protocol");
            enq.setInt(index, 0);
             
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                 "set sender_name: null\n"+
                                 "set sender_addr: null\n"+
                                 "set sender_protocol: null");

          }

          // The original message id is bound as a BINARY null on every statement enqueue.
          index = getIndex(enq_stmt_num, "original_msgid");
          enq.setNull(index, java.sql.Types.BINARY);
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set original_msgid: null");

          index = getIndex(enq_stmt_num, "correlation");
          enq.setString(index, message.getJMSCorrelationID());
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                 "set correlation: " + message.getJMSCorrelationID());
          
          index = getIndex(enq_stmt_num, "visibility");
          // msg_state is bound as the visibility: 1 for buffered, 2 otherwise.
          enq.setObject(index, msg_state, java.sql.Types.INTEGER);
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set visibility: " + msg_state);

          index = getIndex(enq_stmt_num, "priority");
          Integer prio = new Integer(priority);
          // For compliant sessions with JMS-body messages, this priority has already been
          // converted by toJMSPriority.
          enq.setObject(index, prio, java.sql.Types.INTEGER);
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set priority: " + prio);

          index = getIndex(enq_stmt_num, "delay");
          Integer delayInt = new Integer(delay);
          enq.setObject(index, delayInt , java.sql.Types.INTEGER);
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set delay: " + delayInt);

          index = getIndex(enq_stmt_num, "expiration");
          // exp is in seconds from now
          enq.setLong(index, exp);
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set expiration: " + exp);

          // set sequence deviation
          if (sequence_deviation != null)
          {
            // Only deviation values 2 and 3 are accepted; any other Integer ends in error 154
            // before execution. With a deviation, the relative id is bound when given and as a
            // BINARY null otherwise.
            if (sequence_deviation.intValue() != 2 &&
                sequence_deviation.intValue() != 3)
              AQjmsError.throwEx(154);
            else
            {
              index = getIndex(enq_stmt_num, "sequence_deviation");
              enq.setObject(index, sequence_deviation,  java.sql.Types.INTEGER);

              if (relative_msgid != null)
              {
                index = getIndex(enq_stmt_num, "relative_msgid");
                enq.setObject(index,
                           relative_msgid,
                           java.sql.Types.BINARY);
              }
              else
              {
                index = getIndex(enq_stmt_num, "relative_msgid");
                enq.setNull(index, java.sql.Types.BINARY);
              }
        
              AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                      "set seq_deviation: " + sequence_deviation+"\n"+
                                      "set relative_msgid: " + relative_msgid);
            }
          }
          else
          {
            // Without a deviation, both the deviation and the relative id are bound as typed
            // nulls.
            index = getIndex(enq_stmt_num, "sequence_deviation");
            enq.setNull(index, java.sql.Types.NUMERIC);
            
            index = getIndex(enq_stmt_num, "relative_msgid");
            enq.setNull(index, java.sql.Types.BINARY);
            
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
                                    "set seq_deviation: null\n"+
                                    "set relative_msgid: null");
          }

          // Set the exception queue
          index = getIndex(enq_stmt_num, "exception_queue");
          enq.setString(index, exception_queue);
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set exception_queue: " + exception_queue);

          // set payload type
          index = getIndex(enq_stmt_num, "payload_type");
          // The payload type parameter is bound as 1 on every statement enqueue.
          Integer payloadVal = new Integer(1);
          enq.setObject(index, payloadVal, java.sql.Types.INTEGER);
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set payload_type: " + payloadVal);

          // register out parameter for msgid
          index = getIndex(enq_stmt_num, "msgid");
          // The message id comes back through this out parameter and is read after execution.
          enq.registerOutParameter(index,
                                   java.sql.Types.BINARY);
          
          AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "register out parameter msgid.");
          
          // recipient list
          index = getIndex(enq_stmt_num, "recipients");
          // getIndex returns -1 when the layout for this statement number and database version
          // lacks the parameter, and the parameter is then skipped. Recipients bind as a typed
          // SYS.AQ$_RECIPIENTS null when the list is null or empty.
          if (index != -1)
          {
            if (recipList == null || recipList.length <= 0)
            {
              enq.setNull(index,
                        java.sql.Types.ARRAY,
                        "SYS.AQ$_RECIPIENTS");
            }
            else
            {
              ARRAY recipListArray = createRecpArrayfromAgentList(recipList);
              enq.setObject(index, recipListArray, java.sql.Types.ARRAY);
            }
        
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set recipients: " + recipList);
          }

          // set the object user data
          index = getIndex(enq_stmt_num, "object_user_data");
          // Here CustomDatum is tested before ORAData, the reverse of jdbcEnqueue's order.
          // co_payload stays null for JMS-body messages, so such a message whose statement had
          // this parameter would get error 129.
          if (index != -1)
          {
            if (co_payload instanceof CustomDatum)
              enq.setCustomDatum(index,(CustomDatum)co_payload);
            else if (co_payload instanceof ORAData)
            enq.setORAData(index, (ORAData)co_payload);
            else
              AQjmsError.throwEx(129);
            
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set object_user_data: " + co_payload);
          }

          // set the jms_message column
          index = getIndex(enq_stmt_num, "jms_message");
            if (index != -1) {
            // The container is built first and getWriteLobLater is read only afterwards. When that
            // flag is true, the LOB is written after the enqueue using the new message id and the
            // destination's table name; this applies to the native path too.
            enq.setORAData(index,((AQjmsMessage)message).getMessageCont(jms_sess, useTempLob));
            create_new_lob = ((AQjmsMessage)message).getWriteLobLater();
               
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set jms_message: " + message);
          }

          // set signature
          index = getIndex(enq_stmt_num, "signature");
          if (index != -1)
          {
            // A missing signature is bound as a typed SYS.AQ$_SIG_PROP null.
            if (sig != null)
              enq.setORAData(index, sig);
            else
              enq.setNull(index, java.sql.Types.STRUCT,
                          "SYS.AQ$_SIG_PROP");
            
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set signature: " + sig);
          }
  
          // set transformation
          index = getIndex(enq_stmt_num, "transformation");
          if (index != -1)
          {
            // transfxm may be null and is then bound as a null string.
            enq.setString(index, transfxm);
            
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set transformation: " + transfxm);
          }
           
          // set gen message
          index = getIndex(enq_stmt_num, "gen_payload");
          if (index != -1)
          {
            if (genericMessage)
            enq.setInt(index, 1);
            else
              enq.setInt(index, 0);
            
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set gen_payload: " + genericMessage);
          }

          // set create_new_lob
          index = getIndex(enq_stmt_num, "create_new_lob");
          if (index != -1)
          {
            // The boolean becomes 1 or 0 for the INTEGER parameter.
            Integer create_new_lob_int = create_new_lob ? new Integer(1) : new Integer(0);
            enq.setObject(index, create_new_lob_int , java.sql.Types.INTEGER);
            
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", "set create_new_lob: " + create_new_lob_int);
          }


          // set AQ delivery mode
          index = getIndex(enq_stmt_num, "delivery_mode");
          if (index != -1)
          {
            // This is the AQ mode computed above, not the caller's JMS mode: 1 for every
            // non-buffered send.
            enq.setInt(index, jms_deli_mode);
            
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
                                   "set AQ delivery_mode: " + jms_deli_mode);
          }

          long t1 = System.currentTimeMillis();
          // One execution performs the enqueue. The trace records the elapsed milliseconds at
          // level 1.
          enq.executeQuery();
          long t2 = System.currentTimeMillis();
          AQjmsOracleDebug.trace(1, "AQjmsProducer.enqueue", "execute Query "+(t2-t1)+" msecs");
          
          index = getIndex(enq_stmt_num, "msgid");
          // The returned bytes become the JMSMessageID and are kept for the deferred LOB write.
          msgid_array = enq.getBytes(index);
          ((AQjmsMessage)message).setJMSMessageID(msgid_array);
        }

        // write the lob (if needed)
        if (((AQjmsMessage)message).getWriteLobLater())
          ((AQjmsMessage)message).writeLob(jms_sess,
                                           dest_queue.getCompleteTableName(),
                                           msgid_array,
                                           isAnyData);

        // set the message's properties using information received from database
        // The header keeps the JMS delivery mode the caller passed, even though a non-buffered
        // enqueue always used AQ mode 1.
        message.setJMSDestination(dest_queue);
        // Example: a time to live of 2500 sent at time T gives exp 2, so JMSExpiration becomes T +
        // 2000, rounded down to whole seconds.
        message.setJMSDeliveryMode(deliveryMode);
         
        if (timeToLive != 0 && timeToLive != -1)
          message.setJMSExpiration(d.getTime() + exp*1000);
        else
          message.setJMSExpiration(0);
        // Delay and exception queue are then restored from the values read before the enqueue, and
        // the session commits if no transaction is open.
        message.setJMSPriority(priority);
        
        // set delay attribute
        ((AQjmsMessage)message).setDelay(delay);
        
        // set exception queue
        ((AQjmsMessage)message).setExceptionQueue(exception_queue);

        // commit when no transaction is open
        if (!jms_sess.isInTransaction(true))
        {
          jms_sess.forceCommit();
        }
      }

      catch (SQLException sEx)
      {
        // destroy this statement
        try
        {
          // On an SQL error, the statement is passed to destroyStmt before the error code is
          // examined. A failure there is only traced.
          if (enq != null)
            jms_sess.destroyStmt(enq);
        }
        catch (Exception ex)
        {
          AQjmsOracleDebug.traceEx(5, "AQjmsProducer.enqueue-ex2", ex);
        }
        AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue-ex", sEx);
    
        // 24033: producer integrity violation is ignored
        if (sEx.getErrorCode() != 24033)
          throw new AQjmsException(sEx);
      }
      
      catch (ClassNotFoundException ex)
      {
        // Raised when the AQOracleAgent class cannot be loaded for the type map.
        AQjmsError.throwEx(146, ex);
      }
      catch (Exception ex)
      {
        AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue-ex3", ex);
        // Any other exception, including one from ocienq, becomes error 204 with the original
        // attached.
        AQjmsError.throwEx(204, ex);
      }
      
      finally
      {
        ((AQjmsMessage)message).messageSendCallback();
      }
    
      // convert headers to message passed by user
      if (foreign_message != message)
        convertHeaders(foreign_message, message);

    }     // end try
    finally
    {
      // The lock taken at entry is released here on every exit from the outer try, including
      // conversion and binding failures.
      unlock("enqueue");
      AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "exit");
    }

  }

  // JMS PERSISTENT maps to AQ persistent (1), everything else to AQ buffered (2)
  private int deliveryModeFromJMSToAQ(int jmsDeliveryMode)
  {
    if (jmsDeliveryMode == DeliveryMode.PERSISTENT)
    {
      return 1;
    }
    else
    {
      return 2;
    }
  }

  // get the index of an enqueue statement
  private int getIndex(int stmt_num, String param) throws JMSException
  {
    // Positions come from AQjmsInterOp, keyed by database version and statement number, so the
    // same name can sit at different positions. A result of -1 means the layout lacks the
    // parameter, and it is not traced.
    int index = AQjmsInterOp.getEnqueueStmtIndex(jms_sess.getDBVersion(),
                                         stmt_num, param);
    if (index != -1)
       AQjmsOracleDebug.trace(5, "AQjmsProducer.getIndex",
                             "parameter: " + param + ", index: " + index);
    return index;

  }
  
  /****************************************************************
   * 
   * AQjmsTopicPublisher interface implementation
   * 
   */

  /** get the topic */
  public synchronized Topic getTopic()
    throws JMSException
  {
    checkClosed("getTopic");
    
    // Only a producer of type 20 returns its destination here. Every other type gets error 107
    // naming QueueReceiver.
    if (type == 20)
      return prod_dest;
    else
    {
      AQjmsError.throwEx(107, "QueueReceiver");
      return null;
    }
    
  }

  
  /** publish a Message */
  public synchronized void publish(Message message)
    throws JMSException
  {
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-1", "entry");

    checkClosed("publish");

    // Only type 20 may publish without naming a topic. Other types get error 107 naming
    // QueueSender.
    if (type != 20)
      AQjmsError.throwEx(107, "QueueSender");

    if (prod_dest == null)
    {
      throw new UnsupportedOperationException("publish is called without a valid Topic");
    }
    
    // Stored defaults, no deviation, not buffered, and no recipient list.
    publish(prod_dest, message, del_mode, m_priority, m_timetolive, null, null, false, null); 
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-1", "exit");
  }

  /** publish a Message for a default topic with the specified header values*/
  public synchronized void publish(Message message, 
                                   int deliveryMode, 
                                   int priority, 
        long timeToLive) throws JMSException {
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-2", "entry");

    checkClosed("publish(msg,mode,prio,ttl)");

    if (type != 20)
      AQjmsError.throwEx(107, "QueueSender");

    if (prod_dest == null)
    {
      throw new UnsupportedOperationException("publish is called without a valid Topic");
    }
    
    publish(prod_dest, message, deliveryMode, priority, timeToLive, null, null, 
            false, null);
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-2", "exit");
  }

  /** publish to a Topic */
  public synchronized void publish(Topic topic, Message message)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-3", "entry");
    // This overload makes no closed or type check of its own. The internal publish performs the
    // closed check and resolves the topic.
    publish(topic, message, del_mode, m_priority, m_timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-3", "exit");
  }

  /** publish to a Topic specifying message header values */
  public synchronized void publish(Topic topic, Message message, 
                                   int deliveryMode, 
                                   int priority, 
                                   long timeToLive) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-4", "entry");
    publish(topic, message, deliveryMode, priority, timeToLive,  null,  null, false, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-4", "exit");
  }

  /** Enqueue the message buffered, for the specified delivery mode */  
  public synchronized void bufferPublish(Topic topic, Message message,
                                         int priority, 
                                         long timeToLive) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferPublish", "entry");
    // Buffered publishing always uses NON_PERSISTENT with buffered set to true, and has no
    // recipient list.
    publish(topic, message, DeliveryMode.NON_PERSISTENT, priority, timeToLive,
           null, null, true, null);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferPublish", "exit");
  }

  synchronized void publish(Topic topic, Message message, 
                                   int deliveryMode, 
                                   int priority, 
                                   long timeToLive,
                                   Integer sequence_deviation,
                                   byte[] relative_msgid,
                                   boolean buffered, AQjmsAgent recipList[])
    throws JMSException
  {
    AQjmsDestination dest_topic = null;
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-5", "entry");

    checkClosed("publish(t,msg,mode,prio,ttl,seq..)");

    if (message == null)
      AQjmsError.throwEx(133);

    // With no topic, the producer's own destination is used if it has a topic name; otherwise
    // error 166. A supplied topic only has to be an AQjmsDestination, and its name is not checked
    // here. Routing then follows the same rule as send and carries the recipient list.
    if (topic == null)
    {
      if ((prod_dest != null) && (prod_dest.getTopicName() != null))
        dest_topic = prod_dest;
      else
        AQjmsError.throwInvalidDestEx(166);
    }
    else if (topic instanceof AQjmsDestination)
    {
      AQjmsOracleDebug.trace(5, "AQjmsProducer.publish", "topic: " + ((AQjmsDestination)topic).getCompleteName());
      dest_topic = (AQjmsDestination)topic;
    }
    else
    {
      AQjmsError.throwInvalidDestEx(166);
    }

    // XMLType payloads always take the enqueue path, even on the thin driver
    if (!AQjmsConstants.useJdbcAQ() ||
          !jms_sess.getDriver().equalsIgnoreCase("thin") ||
          isXMLType(message))
      enqueue(dest_topic, message, deliveryMode, priority, timeToLive, sequence_deviation,
              relative_msgid, buffered, recipList);
    else
      jdbcEnqueue(dest_topic, message, deliveryMode, priority, timeToLive, sequence_deviation,
                 relative_msgid, buffered, recipList);

    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-5", "exit");
  }             

  
  /**
   * publish a message to all the recipients on the message object
   * default settings will be taken for delivery mode, priority and timeToLive
   * @param message The message to be published
   * @param recipList The list of recipients
   * @exception JMSException if user error or internal error
   */
  public synchronized void publish(Message message, AQjmsAgent recipList[])
          throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-6", "entry");
    checkClosed("publish(msg,rcplist)");

    // Same type rule as publish(Message): only type 20 passes.
    if (type != 20)
      AQjmsError.throwEx(107, "QueueSender");

    if (prod_dest == null)
    {
      throw new UnsupportedOperationException("publish is called without a valid Topic");
    }

    // The recipient list is passed to the enqueue path, which binds it only when it is non-empty.
    publish(prod_dest, message, del_mode, m_priority, m_timetolive, null, null, false,
            recipList);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-6", "exit");
  }


  /**
   * publish a message to a specified topic, to all the recipients
   * on the message object
   * default settings will be taken for delivery mode, priority and timeToLive
   * @param topic The Topic to which the message needs to be published
   * @param message The message to be published
   * @param recipList The list of recipients
   * @exception JMSException if user error or internal error
   */

  public synchronized void publish(Topic topic, Message message,
                                   AQjmsAgent recipList[])
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-7", "entry");
    // No type or closed check happens here; the internal publish checks for closure.
    publish(topic, message, del_mode, m_priority, m_timetolive, null, null, false, recipList);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-7", "exit");
  }

  /**
   * publish a message to all the recipients on the message object
   * user specified delivery mode, priority and timeToLive will be used
   * @param message The message to be published
   * @param recipList The list of recipients
   * @param delivery_mode Delivery mode for the message
   * @param priority Priority mode for the message
   * @param timeToLive Time to Live for the message
   * @exception JMSException if user error or internal error
   */
  public synchronized void publish(Message message, AQjmsAgent recipList[],
                                   int delivery_mode, int priority, long timeToLive)
          throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-8", "entry");
    // This overload skips checkClosed and relies on the internal publish for it.
    if (type != 20)
      AQjmsError.throwEx(107, "QueueSender");

    if (prod_dest == null)
    {
      throw new UnsupportedOperationException("publish is called without a valid Topic");
    }

    publish(prod_dest, message, delivery_mode, priority, timeToLive, null, null, false,
            recipList);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-8", "exit");
  }


  /**
   * publish a message to a specified topic, to all the recipients
   * on the message object
   * user specified delivery mode, priority and timeToLive will be used
   * @param topic The Topic to which the message needs to be published
   * @param message The message to be published
   * @param recipList The list of recipients
   * @param delivery_mode Delivery mode for the message
   * @param priority Priority mode for the message
   * @param timeToLive Time to Live for the message
   * @exception JMSException if user error or internal error
   */
  public synchronized void publish(Topic topic, Message message, AQjmsAgent recipList[],
                                   int delivery_mode, int priority, long timeToLive)
          throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-9", "entry");
    publish(topic, message, delivery_mode, priority, timeToLive, null, null, false, recipList);
    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-9", "exit");
  }
                 
  private ARRAY createRecpArrayfromAgentList(AQjmsAgent[] agentList) 
    throws JMSException
  {
    String method_name = "AQjmsProducer.createRecpArrayfromAgentList";
    AQjmsOracleDebug.trace(5, method_name, "entry");

    ARRAY recpList = null;
    
    // A null or empty list gives error 145. enqueue calls this only after checking that the list
    // is non-empty.
    if (agentList == null || agentList.length == 0)
      AQjmsError.throwEx(145);
      
    Object[] agentArray = new Object[agentList.length];

    try
    {
      for (int i=0; i<agentArray.length; i++)
      {
        AQjmsAgent agent_in = agentList[i];
        
        // A null entry gives error 201. The SQLException catch below covers the AQOracleAgent
        // constructor.
        if (agent_in == null) 
          AQjmsError.throwEx(201);
        
        // Each agent's name, address and protocol go into an AQOracleAgent at the same position in
        // the object array.
        @SuppressWarnings("deprecation")
        AQOracleAgent agent_out = new AQOracleAgent(agent_in.getName(), agent_in.getAddress(), agent_in.getProtocol());
        
        AQjmsOracleDebug.trace(5, "AQjmsProducer", "recp["+i+"]: "+
                                                   agent_in.getName()+"::"+
                                                   agent_in.getAddress()+"::"+
                                                   agent_in.getProtocol());
        
        agentArray[i] = agent_out;
      }
    }
    catch (SQLException sEx)
    {
      throw new AQjmsException(sEx);
    }
    
    Connection conn = null;
    try
    {
      conn = jms_sess.getDBConnection();
    }
    catch (Exception ex)
    {
      AQjmsError.throwEx(112, ex);
    }

    
    try
    {
      // The SYS.AQ$_RECIPIENTS descriptor is looked up through the session's connection. A failure
      // to get the connection became error 112 above; a failure here is traced and wrapped.
      ArrayDescriptor recpListDes =
        ArrayDescriptor.createDescriptor("SYS.AQ$_RECIPIENTS", conn);
        
      recpList = new ARRAY(recpListDes, conn, agentArray);
    }
    catch (SQLException sEx)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsProducer.createRecpArrayfromAgentList", sEx);
      throw new AQjmsException(sEx);
    }
    
    AQjmsOracleDebug.trace(5, method_name, "exit");
    
    return recpList;
  }
             
  /**
   * closing the producer
   */
  public void close() throws JMSException
  {
    super.close();
  }
  
  protected synchronized void localClose() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.localClose", "ENTRY");
    // A null session reference is exactly what isProducerClosed reports as closed.
    jms_sess = null;
    AQjmsOracleDebug.trace(4, "AQjmsProducer.localClose", "EXIT");
  }

  /**
   * Return true if the AQjmsProducer class has been closed
   */
  boolean isProducerClosed()
  {
    if (jms_sess == null)
    {
      AQjmsOracleDebug.trace(5, "AQjmsProducer.isProducerClosed", "Producer closed");
      return true;
    }
    return false;
  }
  
  // throws if the message type does not match the queue table adt
  void checkMessageType(String adt_type, Message message, boolean useNative) 
    throws JMSException
  {
    
    AQjmsOracleDebug.trace(5, "AQjmsProducer.checkMessageType", "adt type: "+adt_type);
    AQjmsOracleDebug.trace(5, "AQjmsProducer.checkMessageType", "message_class: "+message.getClass().getName());

    // A SYS.AQ$_JMS_MESSAGE destination accepts JMS-body messages only on the native path or when
    // the session supports generic messages.
    boolean genericMessage = 
           adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE");
    
    boolean isGenericMsg = genericMessage && (useNative || jms_sess.hasGenMsgSupport());

    // Each JMS body class accepts its own ADT, ANYDATA, or a usable generic ADT; anything else
    // throws error 108 naming the class and ADT. For example, a TextMessage sent to
    // SYS.AQ$_JMS_BYTES_MESSAGE is rejected.
    if (message instanceof AQjmsTextMessage)
    { 
      if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") || 
            adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
            isGenericMsg
           ))

        AQjmsError.throwEx(108, "TextMessage", adt_type);
     }
    else if (message instanceof AQjmsBytesMessage)
    {
      if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
            adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
            isGenericMsg))
        AQjmsError.throwEx(108, "BytesMessage", adt_type);
    }
    else if (message instanceof AQjmsStreamMessage)
    {
      if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE") ||
            adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
            isGenericMsg))
        AQjmsError.throwEx(108, "StreamMessage", adt_type);
    }
    else if (message instanceof AQjmsMapMessage)
    {
      if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
            adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
            isGenericMsg))
        AQjmsError.throwEx(108, "MapMessage", adt_type);
    }
    else if (message instanceof AQjmsObjectMessage)
    {
      if (!(adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
            adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
            isGenericMsg))
        AQjmsError.throwEx(108, "ObjectMessage", adt_type);
    }
    else if (message instanceof AQjmsAdtMessage)
    {
      // ADT messages are the reverse case: every JMS ADT listed here rejects them, and any other
      // type, ANYDATA included, accepts them. Messages of any other class always fail.
      if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
        adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
        adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
        adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
        adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
        adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
        AQjmsError.throwEx(108, "AdtMessage", adt_type);
    }
    else
      AQjmsError.throwEx(108, 
        message.getClass().getName(), adt_type);

  }

  /**
   * Creates a header-only message if necessary
   */
  private static Message convertHeaderMessage(Message msg, String adt_type) throws JMSException
  {
    // Only AQjmsMessage instances flagged header-only are rebuilt. The text ADT gives a text
    // message; bytes, ANYDATA and generic ADTs give a bytes message; stream, map and object ADTs
    // give the matching class. Any other ADT returns the message unchanged.
    if ((msg instanceof AQjmsMessage) &&
        ((AQjmsMessage)msg).isHeaderOnly())
    {
      if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
        msg = (new AQjmsTextMessage((AQjmsMessage)msg));
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.ANYDATA") ||
          adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
        msg = (new AQjmsBytesMessage((AQjmsMessage)msg));
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
        msg = (new AQjmsStreamMessage((AQjmsMessage)msg));
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
        msg = (new AQjmsMapMessage((AQjmsMessage)msg));
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
        msg = (new AQjmsObjectMessage((AQjmsMessage)msg));
    }
    return msg;
  }

  /**
   * if a JMS message has not been implemented here,
   * convert it implicitly into one
   */
   private static Message convertForeignMessage(AQjmsSession jms_sess, Message msg)
            throws JMSException
  {
    Message jms_msg = null;
    
    // Null and messages that are already AQjms pass through unchanged. Others get a new session
    // message matching the first interface found, checked in the order Bytes, Map, Object, Stream,
    // Text, with a plain message as the fallback.
    if (msg != null && !(msg instanceof AQjmsMessage))
    {
      if (msg instanceof BytesMessage)
        jms_msg = jms_sess.createBytesMessage();
      else if(msg instanceof MapMessage)
        jms_msg = jms_sess.createMapMessage();
      else if(msg instanceof ObjectMessage)
        jms_msg = jms_sess.createObjectMessage();
      else if(msg instanceof StreamMessage)
        jms_msg = jms_sess.createStreamMessage();
      else if(msg instanceof TextMessage)
        jms_msg = jms_sess.createTextMessage();
      else
        jms_msg = jms_sess.createMessage();

      // The new message is the target here, so the foreign message's headers are copied into it.
      convertHeaders(jms_msg, msg);

      // set the properties
      Enumeration e = msg.getPropertyNames();
      // A null enumeration is tolerated, and null names or null values are skipped.
      while(e != null && e.hasMoreElements())
      {
        String name = (String)e.nextElement();
        if (name != null)
        {
          Object result = msg.getObjectProperty(name);
          if (result != null)
          {
            // system properties are copied only if settable
            if (!AQjmsMessage.isSystemProperty(name))
            {
              jms_msg.setObjectProperty(name, result);
            }
            else if (AQjmsMessage.isSettableSystemProperty(name))
            {
              jms_msg.setObjectProperty(name, result);
            }
          }
        }
      }


      // copy the payload
      if (msg instanceof BytesMessage) {
        ((BytesMessage)msg).reset();
        // reset rewinds the source body before reading. Reading goes in 1024-byte chunks until
        // readBytes returns -1, so a 2500-byte body is copied as 1024, 1024 and 452 bytes.
        int bytesRead = 0;
        byte[] byte_arr = new byte[1024];

        while ( (bytesRead = ((BytesMessage)msg).readBytes(byte_arr)) != -1 )
        {
          ((BytesMessage)jms_msg).writeBytes(byte_arr, 0, bytesRead);
        }
      }
      else if (msg instanceof MapMessage)
      {
        // copy the payload
        Enumeration en = ((MapMessage)msg).getMapNames();
        // Map entries are copied one by one by name through getObject and setObject.
        while(en != null && en.hasMoreElements())
        {
          String obj_name = (String)en.nextElement();
          ((MapMessage)jms_msg).setObject(obj_name, ((MapMessage)msg).getObject(obj_name));
        }
      }
      else if (msg instanceof ObjectMessage)
      {
        Serializable serObj = ((ObjectMessage)msg).getObject();
        // A null object body is not set on the copy.
        if (serObj != null)
          ((ObjectMessage)jms_msg).setObject(serObj);
      }
      else if (msg instanceof StreamMessage)
      {
        ((StreamMessage)msg).reset();
        Object obj = null;
        try
        {
          // Items are copied until readObject returns null or throws MessageEOFException. That
          // exception ends the loop normally and is not an error.
          while ( (obj = ((StreamMessage)msg).readObject()) != null )
          {
            ((StreamMessage)jms_msg).writeObject(obj);
          }
        }
        catch (MessageEOFException eEx)
        {
          // end of stream reached
        }
      }
      else if (msg instanceof TextMessage)
      {
        String text = ((TextMessage)msg).getText();
        // A null text is not set on the copy.
        if (text != null)
          ((TextMessage)jms_msg).setText(text);
      }
    }
    else 
      jms_msg = msg;

    return jms_msg;
  }
  
   /**
   * copy message headers 
   */

  private static void convertHeaders(Message jms_msg, Message msg)
            throws JMSException
  {

    // copy the header information
    if (msg.getJMSCorrelationID() != null)
      jms_msg.setJMSCorrelationID(msg.getJMSCorrelationID());
    // Values are copied from the second argument into the first. Like the correlation id above,
    // reply-to and type are copied only when set, so the target keeps its own values otherwise.
    if (msg.getJMSReplyTo() != null)
      jms_msg.setJMSReplyTo(msg.getJMSReplyTo());
    if (msg.getJMSType() != null)
      jms_msg.setJMSType(msg.getJMSType());

    // The remaining headers, including message id and timestamp, are overwritten unconditionally.
    // convertForeignMessage copies into the new message; the enqueue paths later copy from the
    // converted message back into the caller's.
    jms_msg.setJMSDeliveryMode(msg.getJMSDeliveryMode());
    jms_msg.setJMSDestination(msg.getJMSDestination());
    jms_msg.setJMSExpiration(msg.getJMSExpiration());
    jms_msg.setJMSMessageID(msg.getJMSMessageID());
    jms_msg.setJMSPriority(msg.getJMSPriority());
    jms_msg.setJMSRedelivered(msg.getJMSRedelivered());
    jms_msg.setJMSTimestamp(msg.getJMSTimestamp());
  }
  
  
  
  /****************************************************************
   * 
   * AQjmsQueueSender & AQjmsTopicPublisher interface implementation
   * 
   */
  
  /** get the destination */
  public Destination getDestination() throws JMSException {
   checkClosed("getDestination");
   // May return null for a producer created without a destination.
   return prod_dest;
  }

  /** send to a destination */
  public void send(Destination destination, Message message)
   throws JMSException  {
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "entry");
      
    checkClosed("send(dest,msg)");

    // Anything that is not an AQjmsDestination, including null, gets error 127.
    if (!(destination instanceof AQjmsDestination))
    {
      AQjmsError.throwInvalidDestEx(127);
    }

    // This overload is meant only for producers created without a destination. A producer that has
    // one gets UnsupportedOperationException.
    if (prod_dest != null)
    {
      throw new UnsupportedOperationException("MessageProducer was assigned a destination at creation time");
    }
    
    // Support Queue to Topic / Topic to Queue sending
    if ( ((AQjmsDestination)destination).isQueue())
    {
      // The destination's own isQueue decides whether it is cast to Queue and sent, or cast to
      // Topic and published.
      send((Queue)destination, message, del_mode, m_priority, m_timetolive, null, null, false); 
    }
    else
    {
      publish((Topic)destination, message, del_mode, m_priority, m_timetolive,
              null, null, false, null);
    }
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "exit");
  }

  /** send to a queue, specifying message header values */
  public void send(Destination destination, Message message,
                   int deliveryMode,
                   int priority,
                   long timeToLive) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "entry");
    
    checkClosed("send(dest,msg,mode,prio,ttl)");

    // Unlike the two-argument overload, this one does not refuse a producer that has a fixed
    // destination.
    if (!(destination instanceof AQjmsDestination))
    {
      AQjmsError.throwInvalidDestEx(127);
    }
    
    // Support Queue to Topic / Topic to Queue sending
    if ( ((AQjmsDestination)destination).isQueue())
    {
      send((Queue)destination, message, deliveryMode, priority, timeToLive,
           null, null, false);
    }
    else
    {
      publish((Topic)destination, message, deliveryMode, priority, timeToLive,
               null, null, false, null);
    }
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-4", "exit");
   }

  /** Enqueue the message buffered for the specified delivery mode */  
  public synchronized void bufferSend(Destination destination, Message message,
                                int priority, 
                                long timeToLive) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferSend", "entry");
    checkClosed("bufferSend(dest,msg,prio,ttl)");
    
    if (!(destination instanceof AQjmsDestination))
    {
      AQjmsError.throwInvalidDestEx(127);
    }
    
    // Support Queue to Topic / Topic to Queue sending
    if ( ((AQjmsDestination)destination).isQueue())
    {
      // Buffered sending to either a queue or a topic always uses NON_PERSISTENT with buffered set
      // to true.
      send((Queue)destination, message, DeliveryMode.NON_PERSISTENT, priority, timeToLive,
              null, null, true); 
    }
    else
    {
          publish((Topic)destination, message, DeliveryMode.NON_PERSISTENT, priority, timeToLive,
                  null, null, true, null);
     }
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bufferSend", "exit");
  }

  /** Enqueue the message buffered or persistent */    
  synchronized void send(Destination destination, Message message,
                                  int deliveryMode, 
                                  int priority, 
                                  long timeToLive,
                                  Integer sequence_deviation,
                                  byte[] relative_msgid,
                                  boolean buffered)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-5", "entry");
    
    checkClosed("send(dest,msg,mode,prio,ttl, seq_deviation, relative_msg_id, visib)");

    if (!(destination instanceof AQjmsDestination))
    {
      AQjmsError.throwInvalidDestEx(127);
    }
    
    // Support Queue to Topic / Topic to Queue sending
    if (((AQjmsDestination)destination).isQueue())
    {
      // Sequence deviation, relative id and the buffered flag are forwarded unchanged.
      send((Queue)destination, message, deliveryMode, priority, timeToLive, 
           sequence_deviation, relative_msgid, buffered);
    }
    else
    {
            publish((Topic)destination, message, deliveryMode, priority, timeToLive,
                    sequence_deviation, relative_msgid, buffered, null);
     }
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-5", "exit");
   }

  // bulkSend without necessary parameters
  public void bulkSend(Message[] messages) throws JMSException {
   
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-1", "entry");
    
    checkClosed("bulkSend");

    // Same type rule as send(Message): types 10 and 30 pass, and others get error 107.
    if (type != 10 &&
          type != 30)
      AQjmsError.throwEx(107, "TopicPublisher");

    if (prod_dest == null)
    {
      throw new UnsupportedOperationException("bulkSend is called without a valid Destination");
    }
    
    if (prod_dest.isQueue())
    {
      // Null mode, priority and time-to-live arrays make bulkEnqueue fill each array with the
      // producer's defaults.
      bulkSend(prod_dest, messages, null, null, null, null, null, false); 
    }
    else
    {
      bulkPublish(prod_dest, messages, null, null, null, null, null, false, null); 
    }
     
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-1", "exit");
  }

  // bulkSend with varying delivery mode, priority and timetolive
  public void bulkSend(Message[] messages, 
                       int[] deliveryMode, 
                       int[] priority, 
                       long[] timeToLive)    throws JMSException {
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-2", "entry");
    
    checkClosed("bulkSend(msg,mode,prio,ttl)");

    if (type != 10 &&
          type != 30)
      AQjmsError.throwEx(107, "TopicPublisher");

    if (prod_dest == null)
    {
      throw new UnsupportedOperationException("bulkSend is called without a valid Destination");
    }
    
    if (prod_dest.isQueue())
    {
      // The three arrays are per message and are read by message position.
      bulkSend(prod_dest, messages, deliveryMode, priority, timeToLive, 
               null, null, false); 
    }
    else
    {
      bulkPublish(prod_dest, messages, deliveryMode, priority, timeToLive, 
                 null, null, false, null);
    }
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-2", "exit");
  }

  
  // bulkSend with Destination as param
  public void bulkSend(Destination destination, 
                       Message[] messages) 
                              throws JMSException {
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-3", "entry");
    checkClosed("bulkSend(dest,msg)");

    if (!(destination instanceof AQjmsDestination))
    {
      AQjmsError.throwInvalidDestEx(127);
    }
    
    // Support Queue to Topic / Topic to Queue sending
    if ( ((AQjmsDestination)destination).isQueue())
    {
      bulkSend((Queue)destination, messages,
               null, null, null, null, null, false); 
    }
    else
    {
      bulkPublish((Topic)destination, messages, null, null, null, 
                  null, null, false, null);
    }
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-3", "exit");
  }

  // bulkSend to a queue, specifying message header values 
  public void bulkSend(Destination destination, 
                       Message[] messages,
                       int[] deliveryMode, 
                       int[] priority, 
                       long[] timeToLive) 
    throws JMSException {
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-4", "entry");
    
    checkClosed("bulkSend(dest,msg,mode,prio,ttl)");

    if (!(destination instanceof AQjmsDestination))
    {
      AQjmsError.throwInvalidDestEx(127);
    }
    
    // Support Queue to Topic / Topic to Queue sending
    if ( ((AQjmsDestination)destination).isQueue())
    {
    bulkSend((Queue)destination, messages, 
             deliveryMode, priority, timeToLive,
             null, null, false);
    }
    else
    {
      bulkPublish((Topic)destination, messages, 
                  deliveryMode, priority, timeToLive,
                  null, null, false, null);
    }
    
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkSend-4", "exit");
   }
  // bulk sending to a Queue
  synchronized void bulkSend(Queue queue, Message[] messages, 
                                int[] deliveryMode, 
                                int[] priority, 
                                long[] timeToLive,
                                Integer sequence_deviation,
                                byte[] relative_msgid,
                                boolean buffered)
    throws JMSException
  {
    AQjmsDestination dest_queue = null;
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "entry");

    // A null array, or any null element, gives error 133 before the destination is resolved.
    if (messages == null)
      AQjmsError.throwEx(133);
    
    // check that no message object is null
    for (int i=0; i<messages.length; i++)
       if (messages[i] == null)
          AQjmsError.throwEx(133);

    // Resolution follows the single-message send: the producer's destination if it has a queue
    // name, otherwise error 143 or 125.
    if (queue == null)
    {
      if ((prod_dest != null) && (prod_dest.getQueueName() != null))
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "prod_dest: " + prod_dest.getCompleteName());
        dest_queue = prod_dest;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(143);
      }
    }
    else if (queue.getQueueName() == null)
    {
      AQjmsError.throwInvalidDestEx(143);
    }
    else
    {
      if (queue instanceof AQjmsDestination)
      {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "queue: " + ((AQjmsDestination)queue).getCompleteName());
        dest_queue = (AQjmsDestination)queue;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(125);
      }
    }
    
    AQjmsOracleDebug.trace(5, "AQjmsProducer.send", "dest_queue: " + dest_queue.getCompleteName());
     
    // The queue path passes type 10 and no recipient lists to bulkEnqueue.
    bulkEnqueue(dest_queue, 10, messages, deliveryMode, priority, timeToLive, 
                sequence_deviation, relative_msgid, false, null);
   
     
    AQjmsOracleDebug.trace(4, "AQjmsProducer.send-main", "exit");
  }                      

  // gets a MessageHeaderExt, after putting in user id and properties
  private AQjmsMessageHeaderExt getHeaderWithProperties(Message message,
      AQjmsConnection jms_conn) throws JMSException
  {
    AQjmsMessageHeaderExt msgHdr = null;
    
    try
    {
      // ADT messages get null, which leaves their container's header alone. Others get the
      // placeholder reply-to, the connection's user name and the flattened property list, as in
      // the single-message paths.
      if (!(message instanceof AQjmsAdtMessage))
      {
        msgHdr = ((AQjmsMessage)message).getMessageHeaderExt();
        if (msgHdr.getReplyto() == null)
          msgHdr.setReplyto(new AQjmsAgent(" ", null, 0));
        msgHdr.setUserid(jms_conn.getUserName());
        msgHdr.setProperties(AQjmsMessage.convertHashtableToPropertyList(((AQjmsMessage)message)
            .getPropertiesHashtable()));
      }
    }
    catch(SQLException sEx)
    {
      throw new AQjmsException(sEx);
    }
    return msgHdr;
  }
  // create a ARRAY of oradata, from a message array
  private ARRAY convertToORADATAArray(Message[] messages, 
                                   AQjmsDestination dest,
                                   AQjmsConnection jms_conn,
                                   Connection conn)
  throws JMSException
  {
    ARRAY convList = null;

    String adt_type; 
    
    try
    {
      // get adt_type
      adt_type = getAdtType(dest);
     
      // Builds a database collection matching the destination ADT from each message's container
      // plus header. Only the generic ADT and the five JMS body ADTs are handled; any other,
      // ANYDATA included, ends in error 127.
      if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
      {
        AQjmsGenMessage_C[] genMessages =
                                     new AQjmsGenMessage_C[messages.length];

        for (int i=0; i<messages.length; i++)
        {
          // bulkEnqueue runs checkMessageType on every element before calling this, so each
          // message here is one of the five body classes.
          if (messages[i] instanceof AQjmsTextMessage)
          genMessages[i] = ((AQjmsTextMessage)messages[i]).getGenMessageCont(jms_sess, true);
          else if (messages[i] instanceof AQjmsBytesMessage)
            genMessages[i] = ((AQjmsBytesMessage)messages[i]).getGenMessageCont(jms_sess, true);
          else if (messages[i] instanceof AQjmsStreamMessage)
            genMessages[i] = ((AQjmsStreamMessage)messages[i]).getGenMessageCont(jms_sess, true);
          else if (messages[i] instanceof AQjmsMapMessage)
            genMessages[i] = ((AQjmsMapMessage)messages[i]).getGenMessageCont(jms_sess, true);
          else if (messages[i] instanceof AQjmsObjectMessage)
           genMessages[i] = ((AQjmsObjectMessage)messages[i]).getGenMessageCont(jms_sess, true);
          
          AQjmsMessageHeaderExt msgHdr = getHeaderWithProperties(messages[i], jms_conn);
           
          if (msgHdr != null)
            genMessages[i].setHeader(msgHdr);
        }

        // The plural collection type is the one matching the ADT, here SYS.AQ$_JMS_MESSAGES.
        // Element order follows message order.
        ArrayDescriptor aDesc = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_MESSAGES", conn);
        convList = new ARRAY(aDesc, conn, genMessages);
      }
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
      {
          AQjmsTextMessage_C[] textMessages =
            new AQjmsTextMessage_C[messages.length];
          
          for (int i=0; i<messages.length; i++)
          {
            // Type checks have already rejected mismatched classes, so the guard holds for every
            // element of a valid array.
            if (messages[i] instanceof AQjmsTextMessage)
            {
              textMessages[i] = (AQjmsTextMessage_C)((AQjmsTextMessage)messages[i]).getMessageCont(jms_sess, true);
            
              AQjmsMessageHeaderExt msgHdr = getHeaderWithProperties(messages[i], jms_conn);
              if (msgHdr != null)
                textMessages[i].setHeader(msgHdr);
            }
          }
          
          ArrayDescriptor aDesc = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_TEXT_MESSAGES", conn);
          convList = new ARRAY(aDesc, conn, textMessages);
      }
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
      {
          AQjmsBytesMessage_C[] bytesMessages =
            new AQjmsBytesMessage_C[messages.length];

          for (int i=0; i<messages.length; i++)
          {
            if (messages[i] instanceof AQjmsBytesMessage)
            {
              bytesMessages[i] = (AQjmsBytesMessage_C)((AQjmsBytesMessage)messages[i]).getMessageCont(jms_sess, true);
            
              AQjmsMessageHeaderExt msgHdr = getHeaderWithProperties(messages[i], jms_conn);
              if (msgHdr != null)
                bytesMessages[i].setHeader(msgHdr);
            }
          }
          
          ArrayDescriptor aDesc = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_BYTES_MESSAGES", conn);
          convList = new ARRAY(aDesc, conn, bytesMessages);
      }
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
      {
          AQjmsStreamMessage_C[] streamMessages =
            new AQjmsStreamMessage_C[messages.length];

          for (int i=0; i<messages.length; i++)
          {
            if (messages[i] instanceof AQjmsStreamMessage)
            {
              streamMessages[i] = (AQjmsStreamMessage_C)((AQjmsStreamMessage)messages[i]).getMessageCont(jms_sess, true);
            
              AQjmsMessageHeaderExt msgHdr = getHeaderWithProperties(messages[i], jms_conn);
              if (msgHdr != null)
                streamMessages[i].setHeader(msgHdr);
            }
          }

          ArrayDescriptor aDesc = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_STREAM_MESSAGES", conn);
          convList = new ARRAY(aDesc, conn, streamMessages);
      }
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
      {
          AQjmsMapMessage_C[] mapMessages =
            new AQjmsMapMessage_C[messages.length];

          for (int i=0; i<messages.length; i++)
          {
            if (messages[i] instanceof AQjmsMapMessage)
            {
              mapMessages[i] = (AQjmsMapMessage_C)((AQjmsMapMessage)messages[i]).getMessageCont(jms_sess, true);
            
              AQjmsMessageHeaderExt msgHdr = getHeaderWithProperties(messages[i], jms_conn);
              if (msgHdr != null)
                mapMessages[i].setHeader(msgHdr);
            }
          }

          ArrayDescriptor aDesc = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_MAP_MESSAGES", conn);
          convList = new ARRAY(aDesc, conn, mapMessages);
      }
      else if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
      {
          AQjmsObjectMessage_C[] objectMessages =
            new AQjmsObjectMessage_C[messages.length];

          for (int i=0; i<messages.length; i++)
          {
            if (messages[i] instanceof AQjmsObjectMessage)
            {
              objectMessages[i] = (AQjmsObjectMessage_C)((AQjmsObjectMessage)messages[i]).getMessageCont(jms_sess, true);
            
              AQjmsMessageHeaderExt msgHdr = getHeaderWithProperties(messages[i], jms_conn);
                if (msgHdr != null)
                  objectMessages[i].setHeader(msgHdr);
            }
          }

          ArrayDescriptor aDesc = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_OBJECT_MESSAGES", conn);
          convList = new ARRAY(aDesc, conn, objectMessages);
      }
      else
      {
        AQjmsError.throwEx(127);
      }
    }
    catch (SQLException sEx)
    {
      throw new AQjmsException(sEx);
    }    
    return convList;
  } 
  
  // create an array of message properties, for use by array enqueue
  private ARRAY convertToMessagePropertyArray 
      (Message[] messages, int[] delivery_mode, int[] priority, long[] timeToLive,
       AQjmsAgent recipList[][], Connection conn) throws JMSException
  {
    ARRAY propList = null;
    
    try 
    {
      // There is one property object per message, in the same order, so position i in the property
      // collection describes payload i.
      AQjmsMessageProperty[] msgProps = new AQjmsMessageProperty[messages.length];
      for (int i=0; i<messages.length; i++)
      {
        msgProps[i] = new AQjmsMessageProperty();
        
        // The priority conversion is the same as in the single-message paths, applied per message.
        if (((AQjmsMessage)messages[i]).isJMSBody() && jms_sess.getCompliant())
        {
          msgProps[i].setPriority(new Integer(AQjmsMessage.toJMSPriority(priority[i])));
        }
        else
        {
          msgProps[i].setPriority(new Integer(priority[i]));
        }

        // Example: 2500 ms becomes 2 seconds; 0 and -1 give -1.
        if (timeToLive[i] != 0 && timeToLive[i] != -1)
        {
          msgProps[i].setExpiration(new Integer((int)(timeToLive[i]/1000)));
        }
        else
        {
          msgProps[i].setExpiration(new Integer(-1));
        }
        
        // Set the Delay and Exception Queue values.
        msgProps[i].setDelay(new Integer(((AQjmsMessage)messages[i]).getDelay()));
        
        msgProps[i].setExceptionQueue(((AQjmsMessage)messages[i]).getExceptionQueue());
        
        msgProps[i].setSignature(((AQjmsMessage)messages[i]).getSignature());

        // A null outer array, a null row or an empty row means no recipients for that message.
        if (recipList != null && recipList[i] != null && recipList[i].length > 0)
        {
          msgProps[i].setRecipientList(new AQjmsRecipients(recipList[i]));
        }
        
        msgProps[i].setSenderId(((AQjmsMessage)messages[i]).getSenderID());
        
        msgProps[i].setCorrelation(((AQjmsMessage)messages[i]).getJMSCorrelationID());
      }
      
      ArrayDescriptor aDesc = ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_MESSAGE_PROPERTIES", conn);
      propList = new ARRAY(aDesc, conn, msgProps);
    }
    catch(SQLException e)
    {
      throw new AQjmsException(e);
    }
    
    return propList;
  }

  synchronized void bulkPublish(Topic topic, Message[] messages, 
                     int[] deliveryMode, 
                     int[] priority, 
                     long[] timeToLive,
                     Integer sequence_deviation,
                     byte[] relative_msgid,
                     boolean buffered,
                     AQjmsAgent recipList[][])
    throws JMSException
  {
    AQjmsDestination dest_topic = null;
    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkPublish-5", "entry");

    checkClosed("bulkPublish(t,msg,mode,prio,ttl,seq..)");

    // A null array gives error 133 here. Null elements are caught inside bulkEnqueue.
    if (messages == null)
      AQjmsError.throwEx(133);

    // Resolution follows the single-message publish, using the topic name and error 166.
    if (topic == null)
    {
      if ((prod_dest != null) && (prod_dest.getTopicName() != null))
        dest_topic = prod_dest;
      else
        AQjmsError.throwInvalidDestEx(166);
    }
    else if (topic instanceof AQjmsDestination)
    {
      AQjmsOracleDebug.trace(5, "AQjmsProducer.publish", "topic: " + ((AQjmsDestination)topic).getCompleteName());
      dest_topic = (AQjmsDestination)topic;
    }
    else
    {
      AQjmsError.throwInvalidDestEx(166);
    }

    // The topic path passes type 20 and the per-message recipient lists.
    bulkEnqueue(dest_topic, 20, messages, deliveryMode, priority, timeToLive, 
           sequence_deviation, relative_msgid, buffered, recipList);

    AQjmsOracleDebug.trace(4, "AQjmsProducer.publish-5", "exit");
  }             
  
  @SuppressWarnings("unchecked")
  synchronized void bulkEnqueue(AQjmsDestination dest, int type,
                                  Message[] messages, 
                                  int[] deliveryModes, 
                                  int[] priorities, 
                                  long[] expirations,
                                  Integer sequenceDeviation,
                                  byte relative_msgid[],
                                  boolean buffered,
                                  AQjmsAgent recipList[][])
     throws JMSException
  {
    // Array enqueue of many messages through one callable statement. Messages are converted and
    // checked one by one, stamped, and turned into payload and property collections. These are
    // bound together with the queue name and options and executed once. Per-message database
    // errors are gathered after the headers are set.
    Connection conn = null;
    String q_name = ""; 
    String transType;
    OracleCallableStatement arEnq = null;
     
    Hashtable typeMap = null;
    
    ARRAY propArray = null;
    
    Message[] origMessages = null;
    byte[][] msgid_array = null;
    ARRAY msgidArray = null;
    
    boolean isAnyData = false; 
    AQjmsArrayErrorInfo errInfo[] = null;
    ARRAY convList = null;

    // Each failing position wraps the previously built exception. The exception finally thrown
    // therefore reports the last failure and carries the earlier ones inside it.
    AQjmsException jmsExc = null;

    AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkEnqueue", "entry");
    
    try {
      // check if destination is null
      if(dest == null)
        AQjmsError.throwEx(127);
      // One Date serves all messages, so they share a timestamp and expiration base.
      Date d = new Date();
      AQjmsConnection jms_conn = jms_sess.getJmsConnection();
      
      // get adt type
      transType = getAdtType(dest);
      
      isAnyData = 
                  (transType.equalsIgnoreCase("SYS.ANYDATA"));
      
      // It stays false for array enqueues. checkMessageType therefore relies on the session's
      // generic-message support for a SYS.AQ$_JMS_MESSAGE destination.
      boolean useNative = false;
      
      // get the queue name
      q_name = dest.getCompleteName();
      AQjmsOracleDebug.trace(5, "AQjmsProducer.bulkEnqueue", "q_name: "+q_name);
       
      try
      {
        conn = jms_sess.getDBConnection();
        typeMap = (Hashtable)((OracleConnection)conn).getTypeMap();
      }
      catch (Exception ex)
      {
        AQjmsError.throwEx(112, ex);
      }

      boolean genericMessage = 
                ("SYS.AQ$_JMS_MESSAGE".equalsIgnoreCase(transType));
      
      if (messages == null)
        AQjmsError.throwEx(133);
      
      // Missing arrays are filled with the producer's defaults. Supplied arrays are indexed by
      // message position and need at least messages.length entries.
      if (deliveryModes == null)
      {
        deliveryModes = new int[messages.length];
        for (int i=0; i<messages.length; i++)
          deliveryModes[i] = del_mode;
      }
      if (priorities == null)
      {
        priorities = new int[messages.length];
        for (int i=0; i<messages.length; i++)
          priorities[i] = m_priority;
      }
      if (expirations == null)
      {
        expirations = new long[messages.length];
        for (int i=0; i<messages.length; i++)
          expirations[i] = m_timetolive;
      }
        
      // origMessages keeps the caller's objects because the loop below replaces entries in the
      // caller's own messages array with converted messages. Headers are copied back to these
      // originals after the enqueue.
      origMessages = new Message[messages.length];
      
      for (int i=0; i<messages.length; i++)
      {
        if (messages[i] == null)
          AQjmsError.throwEx(133);
        origMessages[i] = messages[i];
        messages[i] = convertForeignMessage(jms_sess, messages[i]);
        messages[i] = convertHeaderMessage(messages[i], transType);
        // Checks run per message, so a failure on a later message leaves the earlier entries of
        // the caller's array already converted.
        checkMessageType(transType, messages[i], useNative);
      }
        
      // do delivery settings, before updating the destination
      for (int i=0; i<messages.length; i++)
      {
        // Stamping matches the single-message paths, with the shared timestamp.
        if (((AQjmsMessage)messages[i]).isHeaderOnly())
        {
          ((AQjmsMessage)messages[i]).setStringProperty2("JMS_OracleHeaderOnly", "yes");
        }
        
        if (!(messages[i] instanceof AQjmsAdtMessage))
          ((AQjmsMessage)messages[i]).setStringProperty2("JMS_OracleDeliveryMode",
                                                         deliveryModes[i] + "");

        messages[i].setJMSTimestamp(d.getTime());

        // Set the connection_id for Topics
        if (dest.isTopic() && !(messages[i] instanceof AQjmsAdtMessage))
        {
          ((AQjmsMessage)messages[i]).setStringProperty2("JMS_OracleConnectionID", connection_id);
        }
      }

      // The payload and property collections are built in the same message order, which keeps them
      // aligned position by position.
      convList =
                  convertToORADATAArray(messages, dest, jms_conn, conn);
      propArray =
                  convertToMessagePropertyArray(messages, deliveryModes, priorities, 
                                                expirations, recipList, conn);
      
      // These type-map entries use standard JDBC custom type mapping, so agents, signatures,
      // recipients, properties and array errors read back from the statement become these classes.
      // A missing class leads to error 146.
      if(!useNative)
      {
        // register the type mappings needed by the array enqueue
        typeMap.put("SYS.AQ$_AGENT",
                Class.forName("oracle.AQ.AQOracleAgent"));
        typeMap.put("SYS.AQ$_SIG_PROP",
                Class.forName("oracle.jms.AQjmsSignature"));
        typeMap.put("SYS.AQ$_RECIPIENTS",
                Class.forName("oracle.jms.AQjmsRecipients"));
        typeMap.put("SYS.AQ$_MESSAGE_PROPERTY",
                Class.forName("oracle.jms.AQjmsMessageProperty"));
        typeMap.put("SYS.AQ$_JMS_ARRAY_ERROR_INFO",
                Class.forName("oracle.jms.AQjmsArrayErrorInfo"));

        // The session picks the array statement by ADT. The parameters are: 1 queue name, 2
        // payloads, 3 count, 4 properties, 5 the fixed value 2, 6 relative id, 7 deviation, 8
        // transformation, and 9 to 11 outputs.
        arEnq = jms_sess.getArrayEnqueueStmt(transType);
        // set values
        arEnq.setString(1, q_name);
          arEnq.setObject(2, convList,
                     java.sql.Types.ARRAY);
          arEnq.setObject(3, new Integer(messages.length),
                    java.sql.Types.INTEGER);
          
        arEnq.setObject(4, propArray, java.sql.Types.ARRAY);
        
        // set the enqueue_mode     
        arEnq.setObject(5, new Integer(2), java.sql.Types.INTEGER);

        // set sequence deviation.
        if(sequenceDeviation != null)
        {
          // Only deviation values 2 and 3 are accepted; any other gives error 154.
          if (sequenceDeviation.intValue() != 2 &&
                  sequenceDeviation.intValue() != 3)
            AQjmsError.throwEx(154);
          else
          {
            arEnq.setObject(7, sequenceDeviation,  java.sql.Types.INTEGER);
            
            AQjmsOracleDebug.trace(5, "AQjmsProducer.bulkEnqueue", 
                                    "seq_dev: " + sequenceDeviation);
            if (relative_msgid != null)
              arEnq.setObject(6,
                                relative_msgid,
                                java.sql.Types.BINARY);
            else
              arEnq.setNull(6,
                                 java.sql.Types.BINARY);
          }
        }
        else
        {
          // Without a deviation, positions 7 and 6 are bound as typed nulls.
          arEnq.setNull(7,
                           java.sql.Types.INTEGER);
          arEnq.setNull(6,
                           java.sql.Types.BINARY);
        }
          
        // set the transformation
        arEnq.setString(8, transfxm);
        
        // register out parameters
        arEnq.registerOutParameter(9, java.sql.Types.ARRAY,
            "SYS.AQ$_JMS_ARRAY_MSGIDS");
        // Position 9 returns the message ids and position 10 the error entries as collection
        // types; position 11 is registered as an integer.
        arEnq.registerOutParameter(10, java.sql.Types.ARRAY,
            "SYS.AQ$_JMS_ARRAY_ERRORS");
        arEnq.registerOutParameter(11, java.sql.Types.INTEGER);
        
        // One execution enqueues the whole array.
        arEnq.executeQuery();
          
        // get msgid_array
        msgidArray = arEnq.getARRAY(9);
         
        // get errInfo
        AQjmsArrayErrors arrayErrors = 
          (AQjmsArrayErrors)arEnq.getORAData(10,
                  AQjmsArrayErrors.getORADataFactory());
          
        // A null error collection means no message failed.
        if (arrayErrors != null)
          errInfo = arrayErrors.getArray();

        // msgid_array[i] belongs to messages[i], following the collection order.
        msgid_array = (byte[][])msgidArray.getArray();

        // A message whose error entry is null gets its id, while a failed one gets none and is
        // added to the chain. Destination, mode, expiration and priority are set on every message,
        // failed or not.
        for (int i=0; i<messages.length; i++)
        {
          if(errInfo == null)
            ((AQjmsMessage)messages[i]).setJMSMessageID(msgid_array[i]);
          else if(errInfo[i] == null)
            ((AQjmsMessage)messages[i]).setJMSMessageID(msgid_array[i]);
          else
          {
             if (jmsExc == null)
               jmsExc = 
                 new AQjmsException("Array enqueue error at position " + 
                                    errInfo[i].getErrorPosition() + 
                                    " with message " + errInfo[i].getErrorMsg(),
                                    207);
             else
             {
               jmsExc = new AQjmsException("Array enqueue error at position " + 
                                           errInfo[i].getErrorPosition() + 
                                           " with message " + errInfo[i].getErrorMsg(), 
                                           207, jmsExc);
             }
           }

            messages[i].setJMSDestination(dest);
            messages[i].setJMSDeliveryMode(deliveryModes[i]);
           
            // Milliseconds are kept: a time to live of 2500 gives the shared send time plus 2500.
            if (expirations[i] != 0 &&
                expirations[i] != -1)
              messages[i].setJMSExpiration(d.getTime() + expirations[i]);
            else
              messages[i].setJMSExpiration(0);
            messages[i].setJMSPriority(priorities[i]);
         }

        // commit when no transaction is open
        if (!(jms_sess.isInTransaction(true)))
          jms_sess.forceCommit();

        // The exception is thrown only after the commit above, so when no transaction is open, the
        // messages that succeeded are already committed.
        if (jmsExc != null)
          throw jmsExc;
      }
      
      }// end try
     catch(SQLException sEx)
     {
       // On an SQL error, the statement is passed to destroyStmt, and a failure there is only
       // traced.
       try
       {   
         if (arEnq != null)
            jms_sess.destroyStmt(arEnq);
       }
       catch(Exception ex)
       {
         AQjmsOracleDebug.traceEx(5, "AQjmsProducer.enqueue-ex2", ex);
       }
         
       AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue-ex3", sEx);
       // 24033: producer integrity violation is ignored
       if (sEx.getErrorCode() != 24033)
         throw new AQjmsException(sEx);
     }
     catch (ClassNotFoundException ex)
     {
         // Raised when one of the type-map classes cannot be loaded.
         AQjmsError.throwEx(146, ex);
     }
     catch (Exception ex)
     {
       // Any other exception becomes error 204 with the original attached.
       AQjmsError.throwEx(204, ex);
     }

     // convert headers to message passed by user
     for (int i=0; i<messages.length; i++)
        if (origMessages[i] != messages[i])
          convertHeaders(origMessages[i], messages[i]);

     AQjmsOracleDebug.trace(4, "AQjmsProducer.bulkEnqueue", "exit");
  }
}
