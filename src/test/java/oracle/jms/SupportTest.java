/*
 * Checks supporting pieces used by the producers: how closing cascades, the per-producer lock that
 * close waits on, the AQjmsError throw helpers and their codes, the mapping of integer options to
 * AQEnqueueOptions enums, and the layout of the enqueue statements from AQjmsInterOp. The tests
 * share no state apart from the database that StandInBase opens for each one.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;

import oracle.jdbc.aq.AQEnqueueOptions;
import org.junit.Test;

public class SupportTest extends StandInBase
{
  // closing a connection (again) closes its sessions, which then refuse work
  @Test
  public void closeCascadesAndClosedObjectsRefuseWork() throws Exception
  {
    Connection con = ((ConnectionFactory) AQjmsFactory.getXAConnectionFactory(url, "scott", "tiger")).createConnection();
    Session sess = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
    con.close();
    // A repeated close must not throw.
    con.close();
    try { sess.createTextMessage(); fail(); } catch (IllegalStateException e) { }
  }

  // close waits for a send in progress; a closed object's lock is refused
  @Test
  public void closeWaitsForTheLock() throws Exception
  {
    Connection con = ((ConnectionFactory) AQjmsFactory.getXAConnectionFactory(url, "scott", "tiger")).createConnection();
    // Session mode 1 is AUTO_ACKNOWLEDGE.
    final AQjmsProducer prod = (AQjmsProducer) con.createSession(false, 1).createProducer(null);
    assertTrue(prod.lock("send", -1L));
    final AtomicBoolean closed = new AtomicBoolean();
    // A failed close swallows the exception and leaves closed false, so the later assertTrue would
    // fail.
    Thread closer = new Thread(() -> { try { prod.close(); closed.set(true); } catch (JMSException e) { } });
    closer.start();
    // 300 ms while the lock is held must not be enough for close to finish.
    closer.join(300);
    assertFalse(closed.get());
    prod.unlock("send");
    // After unlock, close may finish; the 5000 ms join is only an upper bound.
    closer.join(5000);
    assertTrue(closed.get());
    // The lock on a closed producer reports false rather than blocking.
    assertFalse(prod.lock("send", -1L));
    con.close();
  }

  // each throw helper gives its JMS exception kind and code; SQL errors keep the vendor code
  @Test
  public void errorsHaveTheirKindsAndCodes() throws Exception
  {
    try { AQjmsError.throwInvalidDestEx(127); fail(); }
    catch (InvalidDestinationException e) { assertEquals("127", e.getErrorCode()); }
    try { AQjmsError.throwIllegalStateEx(114, null); fail(); }
    catch (IllegalStateException e) { assertEquals("114", e.getErrorCode()); }
    try { AQjmsError.throwTranInProgressEx(239, "commit"); fail(); }
    catch (TransactionInProgressException e) { assertTrue(e.getMessage().contains("commit")); }
    Exception cause = new SQLException("gone", "99999", 24010);
    try { AQjmsError.throwEx(204, cause); fail(); }
    catch (AQjmsException e) { assertEquals("204", e.getErrorCode()); assertSame(cause, e.getLinkedException()); }
    assertEquals("24010", new AQjmsException((SQLException) cause).getErrorCode());
  }

  @Test
  public void enqueueOptionConversions()
  {
    assertEquals(AQEnqueueOptions.VisibilityOption.IMMEDIATE, AQjmsConstants.toEnqueueVisibilityEnum(1));
    assertEquals(AQEnqueueOptions.VisibilityOption.ON_COMMIT, AQjmsConstants.toEnqueueVisibilityEnum(2));
    assertEquals(AQEnqueueOptions.DeliveryMode.PERSISTENT, AQjmsConstants.toEnqueueDeliveryModeEnum(1));
    assertEquals(AQEnqueueOptions.DeliveryMode.BUFFERED, AQjmsConstants.toEnqueueDeliveryModeEnum(2));
    assertEquals(AQEnqueueOptions.SequenceDeviationOption.BEFORE, AQjmsConstants.toSequenceDeviationEnum(2));
    assertEquals(AQEnqueueOptions.SequenceDeviationOption.TOP, AQjmsConstants.toSequenceDeviationEnum(3));
  }

  // statement texts and parameter positions agree; absent parameters give -1
  @Test
  public void enqueueStatementLayout()
  {
    for (int stmt = 1; stmt <= 3; stmt++)
    {
      String text = AQjmsInterOp.getEnqueueStmtText(19, stmt);
      // Takes the parameter list between the first '(' and ')' and splits on " => ?" with an
      // optional ", ", so "a => ?, b => ?" yields a and b; each name must map back to its 1-based
      // position.
      String[] params = text.substring(text.indexOf('(') + 1, text.indexOf(')')).split(" => \\?(, )?");
      for (int i = 0; i < params.length; i++)
        assertEquals(i + 1, AQjmsInterOp.getEnqueueStmtIndex(19, stmt, params[i]));
    }
    assertTrue(AQjmsInterOp.getEnqueueStmtText(19, 2).startsWith("begin jms_enqueue_adt("));
    // Statement 1 lacks object_user_data, statement 2 lacks jms_message, and statement 3 lacks
    // recipients, while statement 2 has recipients.
    assertEquals(-1, AQjmsInterOp.getEnqueueStmtIndex(19, 1, "object_user_data"));
    assertEquals(-1, AQjmsInterOp.getEnqueueStmtIndex(19, 2, "jms_message"));
    assertEquals(-1, AQjmsInterOp.getEnqueueStmtIndex(19, 3, "recipients"));
    assertTrue(AQjmsInterOp.getEnqueueStmtIndex(19, 2, "recipients") > 0);
    // With 9 as the first argument, statement 1 has no delivery_mode parameter.
    assertEquals(-1, AQjmsInterOp.getEnqueueStmtIndex(9, 1, "delivery_mode"));
  }
}
