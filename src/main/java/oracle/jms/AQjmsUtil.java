package oracle.jms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JNDI look-ups and catalog queries shared by the factories and the producer.
 */
class AQjmsUtil
{
  /** A transformation of the catalog, known by the payload type it takes */
  static class Transformation
  {
    private final String sourceType;

    Transformation(String sourceType)
    {
      this.sourceType = sourceType;
    }

    String getSourceType()
    {
      return sourceType;
    }
  }

  /**
   * Looks name up in the default JNDI context. Null when nothing, or nothing of class cls, is
   * bound under that name.
   */
  static Object lookupObject(String name, Class cls) throws JMSException
  {
    try
    {
      Object obj = new InitialContext().lookup(name);
      return cls.isInstance(obj) ? obj : null;
    }
    catch (NamingException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsUtil.lookupObject", e);
      return null;
    }
  }

  /**
   * Reads a transformation from the catalog. The name is OWNER.NAME or NAME, the owner then
   * being the destination's.
   */
  static Transformation getTransType(Connection conn, AQjmsDestination dest, String name)
    throws JMSException
  {
    int dot = name.indexOf('.');
    String owner = (dot < 0) ? dest.getOwner() : name.substring(0, dot);
    String trans = name.substring(dot + 1);
    try (PreparedStatement stmt = conn.prepareStatement(
           "select from_type from all_transformations where owner = ? and name = ?"))
    {
      stmt.setString(1, owner.toUpperCase());
      stmt.setString(2, trans.toUpperCase());
      try (ResultSet rs = stmt.executeQuery())
      {
        if (!rs.next())
          AQjmsError.throwEx(AQjmsError.NO_SUCH_TRANSFORMATION, name);
        return new Transformation(rs.getString(1));
      }
    }
    catch (SQLException e)
    {
      throw new AQjmsException(e);
    }
  }
}
