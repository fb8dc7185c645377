/*
 * Stand-in for the database maker's JDBC driver: a temporary binary LOB,
 * held in memory.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BLOB
{
  private byte[] m_bytes;

  public BLOB( byte[] bytes )
  {
    m_bytes = bytes;
  }

  public InputStream getBinaryStream()
  {
    return new ByteArrayInputStream( m_bytes );
  }

  /**
   * This is a fixed 4096, whereas the driver's BLOB derives its buffer size from the LOB's chunk
   * size.
   */
  public int getBufferSize()
  {
    return 4096;
  }
}
