/*
 * Holds a signature byte array with its canonicalization and digest algorithm names. When the
 * driver asks for a Datum, it turns them into a SYS.AQ$_SIG_PROP STRUCT.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * A message signature with its canonicalization and digest algorithms, mapped to SYS.AQ$_SIG_PROP.
 */
public class AQjmsSignature implements ORAData
{
  private byte[] signature;
  private String canalg;
  private String digalg;

  public AQjmsSignature(byte[] signature, String canalg, String digalg)
  {
    this.signature = signature;
    this.canalg = canalg;
    this.digalg = digalg;
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // The descriptor is fetched on the given connection at each call, and the three attributes are
    // passed in the type's order: signature, canonicalization, digest.
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_SIG_PROP", c), c,
                      new Object[] { signature, canalg, digalg });
  }
}
