package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;

/**
 * A fresh stand-in database per test, with the catalog an administrator would set up. Queues
 * (owner SCOTT): TQ, BQ, SQ, MQ, OQ (single consumer, text/bytes/stream/map/object), AQ (ANYDATA),
 * PQ (ADT SCOTT.PERSON); topics: TT (text, subscriber READER), TN (text, no subscriber);
 * transformation SCOTT.TO_TEXT from bytes.
 */
public abstract class StandInBase
{
  private static int dbCount;
  protected String url;
  protected Connection admin;

  @Before
  public void createDatabase() throws Exception
  {
    url = "jdbc:oracle:thin:@localhost:1521:T" + (++dbCount);
    admin = DriverManager.getConnection(url, "scott", "tiger");
    String[][] queues = {
      {"TQ", "SYS.AQ$_JMS_TEXT_MESSAGE", "SINGLE"}, {"BQ", "SYS.AQ$_JMS_BYTES_MESSAGE", "SINGLE"},
      {"SQ", "SYS.AQ$_JMS_STREAM_MESSAGE", "SINGLE"}, {"MQ", "SYS.AQ$_JMS_MAP_MESSAGE", "SINGLE"},
      {"OQ", "SYS.AQ$_JMS_OBJECT_MESSAGE", "SINGLE"},
      {"AQ", "SYS.ANYDATA", "SINGLE"}, {"PQ", "SCOTT.PERSON", "SINGLE"},
      {"TT", "SYS.AQ$_JMS_TEXT_MESSAGE", "MULTIPLE"}, {"TN", "SYS.AQ$_JMS_TEXT_MESSAGE", "MULTIPLE"}};
    for (String[] q : queues)
    {
      sql("insert into all_queue_tables values ('SCOTT', '" + q[0] + "_TAB', '" + q[1] + "', '" + q[2] + "')");
      sql("insert into all_queues values ('SCOTT', '" + q[0] + "', '" + q[0] + "_TAB')");
    }
    sql("insert into all_queue_subscribers values ('SCOTT', 'TT', 'READER')");
    sql("insert into all_transformations values ('SCOTT', 'TO_TEXT', 'SYS.AQ$_JMS_BYTES_MESSAGE', 'SYS.AQ$_JMS_TEXT_MESSAGE')");
  }

  @After
  public void closeDatabase() throws Exception
  {
    admin.close();
  }

  protected void sql(String text) throws Exception
  {
    try (Statement st = admin.createStatement())
    {
      st.execute(text);
    }
  }

  /** The committed rows of AQ_MESSAGES matching the condition */
  protected int count(String where) throws Exception
  {
    try (Statement st = admin.createStatement();
         ResultSet rs = st.executeQuery("select count(*) from aq_messages where " + where))
    {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** One column of the newest row matching the condition */
  protected String column(String col, String where) throws Exception
  {
    try (Statement st = admin.createStatement();
         ResultSet rs = st.executeQuery("select " + col + " from aq_messages where " + where + " order by seq desc"))
    {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  protected static Xid xid(final int n)
  {
    return new Xid()
    {
      public int getFormatId() { return 99; }
      public byte[] getGlobalTransactionId() { return new byte[] { (byte) n }; }
      public byte[] getBranchQualifier() { return new byte[] { 1 }; }
      public boolean equals(Object o) { return o instanceof Xid && Arrays.equals(((Xid) o).getGlobalTransactionId(), getGlobalTransactionId()); }
      public int hashCode() { return n; }
    };
  }
}
