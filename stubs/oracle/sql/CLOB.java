/*
 * Stand-in for the database maker's JDBC driver: a temporary character LOB,
 * held in memory.
 */
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;

public class CLOB
{
  private String m_text;

  public CLOB( String text )
  {
    m_text = text;
  }

  public Reader getCharacterStream()
  {
    return new StringReader( m_text );
  }

  /**
   * This is a fixed 4096, whereas the driver's CLOB derives its buffer size from the LOB's chunk
   * size.
   */
  public int getBufferSize()
  {
    return 4096;
  }
}
