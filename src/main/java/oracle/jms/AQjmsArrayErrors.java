/*
 * Carries the per-message error list of an array enqueue in both directions: the factory reads a
 * database collection into AQjmsArrayErrorInfo entries, and toDatum writes them back as a
 * collection of structs. Index i of the array matches message i of the batch.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The errors of an array enqueue, mapped to SYS.AQ$_JMS_ARRAY_ERRORS. One entry per message of
 * the batch; null where the message was enqueued.
 */
public class AQjmsArrayErrors implements ORAData
{
  private AQjmsArrayErrorInfo[] errors;

  // Reads the errors collection: elements are STRUCT(position, message) or null.
  private static final ORADataFactory FACTORY = new ORADataFactory()
  {
    public ORAData create(Datum d, int sqlType) throws SQLException
    {
      // A null collection yields null rather than an empty object.
      if (d == null)
        return null;
      Object[] elems = (Object[])((ARRAY)d).getArray();
      AQjmsArrayErrorInfo[] errs = new AQjmsArrayErrorInfo[elems.length];
      for (int i = 0; i < elems.length; i++)
      {
        // Null elements stay null, so successful messages keep their slot and the positions still
        // line up.
        if (elems[i] == null)
          continue;
        Object[] attrs = ((STRUCT)elems[i]).getAttributes();
        // Attribute 0 is cast to any Number, so numeric types such as BigDecimal are accepted.
        errs[i] = new AQjmsArrayErrorInfo(((Number)attrs[0]).intValue(), (String)attrs[1]);
      }
      return new AQjmsArrayErrors(errs);
    }
  };

  public AQjmsArrayErrors(AQjmsArrayErrorInfo[] errors)
  {
    this.errors = errors;
  }

  public static ORADataFactory getORADataFactory()
  {
    return FACTORY;
  }

  public AQjmsArrayErrorInfo[] getArray()
  {
    return errors;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // Mirrors the factory: null stays null, and each null entry becomes a null element.
    if (errors == null)
      return null;
    Datum[] elems = new Datum[errors.length];
    for (int i = 0; i < errors.length; i++)
      elems[i] = (errors[i] == null ? null : errors[i].toDatum(c));
    return new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_ARRAY_ERRORS", c), c, elems);
  }
}
