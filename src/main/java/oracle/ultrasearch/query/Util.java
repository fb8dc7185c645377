/*
 * Fetches a cached document with the query's hits marked through one PL/SQL call, copies it to a
 * writer, and then frees the temporary CLOB that the call returned. The caller owns the connection
 * and the writer, and this code closes neither of them.
 */
package oracle.ultrasearch.query;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleTypes;
import oracle.sql.CLOB;

public class Util
{
  /**
   *  Writes the cached document, with the query's hits marked, to output.
   */
  public static void displayCachedDocument( Connection conn, int volumeID,
    String query, String cachedKey, String docType, String docName,
    String docFormat, Writer output )
    throws IOException, SQLException
  {
    // Bind 1 receives the status and bind 2 the CLOB; binds 3 to 8 carry the volume, key, query,
    // type, name and format.
    OracleCallableStatement cstmt = (OracleCallableStatement)
      conn.prepareCall( "begin wk_queryapi.init; "
        + "? := wk_util.get_cached_document(?,?,?,?,?,?,?); "
        + "exception when wk_def.isearch_error then wk_err.raise; end;" );
    CLOB txt = null;
    try
    {
      cstmt.registerOutParameter( 1, Types.VARCHAR );
      cstmt.registerOutParameter( 2, OracleTypes.CLOB );
      cstmt.setInt( 3, volumeID );
      cstmt.setString( 4, cachedKey );
      cstmt.setString( 5, query );
      cstmt.setString( 6, docType );
      cstmt.setString( 7, docName );
      cstmt.setString( 8, docFormat );
      cstmt.execute();
      String status = cstmt.getString( 1 );
      txt = cstmt.getCLOB( 2 );
      // Any status that does not start with 200 writes an error page instead, for example "Error:
      // ID = 1 status = 404".
      if ( status.startsWith( "200" ) )
      {
        Reader r = txt.getCharacterStream();
        char[] buffer = new char[txt.getBufferSize()];
        for ( int count = r.read( buffer ); count != -1; count = r.read( buffer ) )
          output.write( buffer, 0, count );
        r.close();
      }
      else
        output.write( "<HTML><BODY>Error: ID = " + volumeID + " status = "
          + status + "</BODY></HTML>" );
    }
    finally
    {
      cstmt.close();
      // txt is set only after execute succeeds, so a failed call frees nothing; the freeing runs
      // as a second call on the same connection, after the first statement is closed.
      if ( txt != null )
      {
        OracleCallableStatement temps = (OracleCallableStatement)
          conn.prepareCall( "begin dbms_lob.freetemporary(?); end;" );
        temps.setCLOB( 1, txt );
        temps.execute();
        temps.close();
      }
    }
  }
}
