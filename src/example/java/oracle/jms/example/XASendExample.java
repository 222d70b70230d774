/*
 * Runs one XA send cycle against a database reached by URL. A plain JDBC connection first writes
 * the queue tables, queues and one subscriber into the catalog. An XA queue session then opens
 * ORDERS as a queue and NEWS as a topic, and sends to both through one producer that has no fixed
 * destination. The session's XAResource drives two branches in turn: one goes through end, prepare
 * and commit, the other through end and rollback. The same plain connection lists aq_messages
 * after each branch so the two outcomes can be compared.
 */
package oracle.jms.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jms.AQjmsFactory;

/**
 * Sends messages in XA branches: two committed, one rolled back. The code before the factory plays
 * the administrator (it creates the queues in the catalog), and the calls on the XAResource play the
 * transaction manager. The database is the stand-in of stubs/.
 */
public class XASendExample
{
  static final String URL = "jdbc:oracle:thin:@localhost:1521:EXAMPLE";

  public static void main(String[] args) throws Exception
  {
    // This connection stays open until the end: it writes the catalog rows now and printRows
    // reuses it to read aq_messages outside the XA session.
    Connection admin = DriverManager.getConnection(URL, "scott", "tiger");
    try (Statement st = admin.createStatement())
    {
      // ORDERS sits in a SINGLE consumer table and NEWS in a MULTIPLE one, which decides whether
      // each name is opened as a Queue or a Topic below; NEWS also gets the subscriber READER.
      st.execute("insert into all_queue_tables values ('SCOTT', 'TEXT_QT', 'SYS.AQ$_JMS_TEXT_MESSAGE', 'SINGLE')");
      st.execute("insert into all_queue_tables values ('SCOTT', 'TEXT_MQT', 'SYS.AQ$_JMS_TEXT_MESSAGE', 'MULTIPLE')");
      st.execute("insert into all_queues values ('SCOTT', 'ORDERS', 'TEXT_QT')");
      st.execute("insert into all_queues values ('SCOTT', 'NEWS', 'TEXT_MQT')");
      st.execute("insert into all_queue_subscribers values ('SCOTT', 'NEWS', 'READER')");
    }

    XAQueueConnection con = AQjmsFactory.getXAQueueConnectionFactory(URL, "scott", "tiger")
                                        .createXAQueueConnection();
    XAQueueSession session = con.createXAQueueSession();
    Queue queue = session.createQueue("ORDERS");
    Topic topic = session.createTopic("NEWS");
    // No destination is bound, so each send names its queue or topic.
    MessageProducer producer = session.createProducer(null);
    XAResource xares = session.getXAResource();

    Xid xid1 = new ExampleXid(1);
    xares.start(xid1, XAResource.TMNOFLAGS);
    producer.send(queue, session.createTextMessage("order 1: two books"));
    producer.send(topic, session.createTextMessage("news: the shop is open"));
    xares.end(xid1, XAResource.TMSUCCESS);
    xares.prepare(xid1);
    xares.commit(xid1, false);
    printRows(admin, "after the committed branch");

    Xid xid2 = new ExampleXid(2);
    xares.start(xid2, XAResource.TMNOFLAGS);
    producer.send(queue, session.createTextMessage("order 2: rolled back"));
    xares.end(xid2, XAResource.TMSUCCESS);
    // Rolled back straight after end, with no prepare step.
    xares.rollback(xid2);
    printRows(admin, "after the rolled-back branch");

    con.close();
    admin.close();
  }

  static void printRows(Connection admin, String title) throws Exception
  {
    System.out.println("AQ_MESSAGES " + title + ":");
    try (Statement st = admin.createStatement();
         ResultSet rs = st.executeQuery("select queue, priority, user_data from aq_messages order by seq"))
    {
      while (rs.next())
        System.out.println("  " + rs.getString(1) + " priority " + rs.getInt(2) + " " + rs.getString(3));
    }
  }

  static class ExampleXid implements Xid
  {
    private final byte[] gtrid;

    ExampleXid(int n)
    {
      // The third byte is n, so branches 1 and 2 get distinct global ids; n above 255 wraps, e.g.
      // 257 gives the same id as 1.
      gtrid = new byte[] { 'E', 'X', (byte) n };
    }

    public int getFormatId() { return 4660; }
    public byte[] getGlobalTransactionId() { return gtrid; }
    public byte[] getBranchQualifier() { return new byte[] { 1 }; }
  }
}
