/*
 * Maps the library's numeric error codes to message patterns and throws JMS exceptions built from
 * them. Each throw helper formats the code's pattern through getMessage, which puts "JMS-" and the
 * code in front and fills {0} and {1} through MessageFormat. The same code also becomes the
 * exception's error code string, so callers can read the number back from the exception. The table
 * is filled once in the static initializer and only read after that.
 */
package oracle.jms;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.TransactionInProgressException;

/**
 * The library's error codes and their messages, and the helpers that throw them.
 */
class AQjmsError
{
  /**
   * Named codes for callers to use; each one is also a key in the table below, so changing a
   * number here without changing the matching entry there would print a different message.
   */
  static final int NOT_SUPPORTED = 102;
  static final int NO_SUCH_DEST = 105;
  static final int NO_SUCH_TRANSFORMATION = 106;
  static final int NOT_TRANSACTED = 130;
  static final int CLOSED = 131;

  /**
   * Keyed by code; the patterns follow MessageFormat syntax, so a new pattern that needs a literal
   * apostrophe or brace must quote it the way MessageFormat expects.
   */
  private static final Map<Integer, String> messages = new HashMap<Integer, String>();

  static
  {
    messages.put(101, "Invalid delivery mode {0}");
    messages.put(102, "Operation not supported: {0}");
    messages.put(104, "The message has no payload");
    messages.put(105, "No such queue or topic in the database");
    messages.put(106, "No such transformation: {0}");
    messages.put(107, "Operation not allowed on {0}");
    messages.put(108, "A {0} cannot be sent to a destination of type {1}");
    messages.put(112, "The database connection could not be used");
    messages.put(114, "The connection is closed");
    messages.put(122, "Internal error: {0}");
    messages.put(125, "Invalid queue: not a queue of this provider");
    messages.put(127, "Invalid destination");
    messages.put(129, "Invalid payload: an ADT payload must be ORAData or CustomDatum");
    messages.put(130, "{0} is allowed only in a transacted session");
    messages.put(131, "{0} is closed");
    messages.put(133, "The message must not be null");
    messages.put(143, "A queue must be given");
    messages.put(145, "The recipient list is empty");
    messages.put(146, "A class for a type mapping could not be loaded");
    messages.put(154, "Invalid sequence deviation");
    messages.put(166, "A topic must be given");
    messages.put(201, "A recipient must not be null");
    messages.put(204, "An error occurred while enqueuing the message");
    messages.put(239, "{0} is not allowed while a global transaction is in progress");
    messages.put(242, "Buffered messages need temporary LOBs");
  }

  /**
   * An unknown code gives only "JMS-" and the code, and its arguments are dropped. For example,
   * getMessage(131, "Session") gives "JMS-131: Session is closed" and getMessage(999) gives
   * "JMS-999". Arguments beyond the pattern's placeholders are ignored, and a placeholder with no
   * argument stays in the text as written.
   */
  static String getMessage(int code, Object... args)
  {
    String text = messages.get(code);
    if (text == null)
      return "JMS-" + code;
    return "JMS-" + code + ": " + MessageFormat.format(text, args);
  }

  static void throwEx(int code) throws JMSException
  {
    throw new AQjmsException(getMessage(code), code);
  }

  static void throwEx(int code, String arg) throws JMSException
  {
    throw new AQjmsException(getMessage(code, arg), code);
  }

  static void throwEx(int code, String arg1, String arg2) throws JMSException
  {
    throw new AQjmsException(getMessage(code, arg1, arg2), code);
  }

  /**
   * The cause fills {0} through its toString, and its text is then appended again after the
   * formatted message. For example, code 122 gives "JMS-122: Internal error: <cause>: <cause>".
   * The cause is also linked to the exception.
   */
  static void throwEx(int code, Exception cause) throws JMSException
  {
    throw new AQjmsException(getMessage(code, cause) + ": " + cause, code, cause);
  }

  /**
   * Unlike throwEx, these throw the standard JMS exception subclasses, so callers can catch them
   * by type; the code is passed as the string error code.
   */
  static void throwInvalidDestEx(int code) throws JMSException
  {
    throw new InvalidDestinationException(getMessage(code), Integer.toString(code));
  }

  static void throwIllegalStateEx(int code, String arg) throws JMSException
  {
    throw new IllegalStateException(getMessage(code, arg), Integer.toString(code));
  }

  static void throwTranInProgressEx(int code, String arg) throws JMSException
  {
    throw new TransactionInProgressException(getMessage(code, arg), Integer.toString(code));
  }
}
