package oracle.jms;

import oracle.jdbc.aq.AQEnqueueOptions;

/**
 * Switches read from system properties, and the conversions of the enqueue settings to the JDBC
 * AQ options.
 */
public class AQjmsConstants
{
  /** Enqueue through the JDBC driver's AQ interface (thin driver only). Default off. */
  static boolean useJdbcAQ()
  {
    return Boolean.getBoolean("oracle.jms.useJdbcAQ");
  }

  /** When on, committing an XA branch does not restart the session's consumers. Default off. */
  static boolean ignorePriority()
  {
    return Boolean.getBoolean("oracle.jms.ignorePriority");
  }

  /** Bodies too long for the inline fields travel as temporary LOBs. Default on. */
  static boolean useTemporaryLobs()
  {
    return !"false".equalsIgnoreCase(System.getProperty("oracle.jms.useTemporaryLobs"));
  }

  // visibility: 1 immediate, 2 on commit
  static AQEnqueueOptions.VisibilityOption toEnqueueVisibilityEnum(int visibility)
  {
    return (visibility == 1) ? AQEnqueueOptions.VisibilityOption.IMMEDIATE
                             : AQEnqueueOptions.VisibilityOption.ON_COMMIT;
  }

  // AQ delivery mode: 1 persistent, 2 buffered
  static AQEnqueueOptions.DeliveryMode toEnqueueDeliveryModeEnum(int mode)
  {
    return (mode == 2) ? AQEnqueueOptions.DeliveryMode.BUFFERED
                       : AQEnqueueOptions.DeliveryMode.PERSISTENT;
  }

  // sequence deviation: 2 before the relative message, 3 top of the queue
  static AQEnqueueOptions.SequenceDeviationOption toSequenceDeviationEnum(int deviation)
  {
    switch (deviation)
    {
      case 2: return AQEnqueueOptions.SequenceDeviationOption.BEFORE;
      case 3: return AQEnqueueOptions.SequenceDeviationOption.TOP;
      default: return AQEnqueueOptions.SequenceDeviationOption.BOTTOM;
    }
  }
}
