/*
 * Stand-in for the database maker's JDBC driver and the search instance's
 * server: answers the query classes' calls from the files of the folder
 * that follows the URL's last ':'.
 */
package oracle.jdbc.driver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class OracleDriver implements Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver( new OracleDriver() );
    }
    catch ( SQLException e )
    {
      throw new ExceptionInInitializerError( e );
    }
  }

  /**
   * Ignores the user, the password and the host, and reads files from the folder after the URL's
   * last ':'. The returned connection answers only prepareCall and close and throws on everything
   * else, whereas the driver's connection supports the full interface.
   */
  public Connection connect( String url, Properties info )
  {
    File folder = new File( url.substring( url.lastIndexOf( ':' ) + 1 ) );
    return !acceptsURL( url ) ? null : (Connection) Proxy.newProxyInstance(
      Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
      ( c, m, a ) ->
      {
        if ( m.getName().equals( "prepareCall" ) )
          return statement( folder, (String) a[0] );
        if ( !m.getName().equals( "close" ) )
          throw new SQLException( "Not supported: " + m.getName() );
        return null;
      } );
  }

  /**
   *  Keeps the values set by index and runs the call on execute().
   */
  private static Object statement( File folder, String sql )
  {
    // registerOutParameter is ignored here, and each get returns whatever is stored at that index,
    // so reading an in-parameter echoes it back; the driver throws for a parameter that was not
    // registered as out.
    Map<Integer, Object> values = new HashMap<>();
    return Proxy.newProxyInstance( OracleDriver.class.getClassLoader(),
      new Class<?>[] { OracleCallableStatement.class }, ( s, m, a ) ->
      {
        String name = m.getName();
        if ( name.startsWith( "set" ) )
          values.put( (Integer) a[0], a[1] );
        else if ( name.startsWith( "get" ) )
          return values.get( a[0] );
        else if ( name.equals( "execute" ) )
          return run( folder, sql, values );
        else if ( !name.matches( "close|registerOutParameter" ) )
          throw new SQLException( "Not supported: " + name );
        return null;
      } );
  }

  /**
   *  The server's side: puts the out values in their places.
   */
  private static boolean run( File folder, String sql, Map<Integer, Object> v )
    throws SQLException
  {
    if ( sql.contains( "wk_util.get_page(" ) )
    {
      String keys = "";
      for ( int i = 5; i <= 12; i++ )
        if ( v.get( i ) != null )
          keys += ( keys.isEmpty() ? "" : "," ) + v.get( i );
      File row = find( folder, v.get( 4 ), keys );
      String type = row == null ? "" : type( row );
      boolean text = type.startsWith( "text/" );
      v.put( 1, row == null ? "404" : text ? "200" : "OK " + type );
      v.put( 2, new CLOB( text ? new String( read( row ), UTF_8 ) : "" ) );
      v.put( 3, new BLOB( row == null || text ? new byte[0] : read( row ) ) );
    }
    else if ( sql.contains( "wk_util.get_file_page(" ) )
    {
      File file = new File( ( (String) v.get( 2 ) ).substring( 16 ) );
      boolean ok = file.isFile() && file.canRead();
      v.put( 1, ok ? "OK " + type( file ) : "ERRORHTML" );
      v.put( 3, new BLOB( ok ? read( file ) : ( "<HTML><BODY>Cannot read "
        + file + "</BODY></HTML>" ).getBytes( UTF_8 ) ) );
    }
    else if ( sql.contains( "wk_util.get_cached_document(" ) )
    {
      File doc = find( folder, v.get( 3 ), (String) v.get( 4 ) );
      v.put( 1, doc == null ? "404" : "200" );
      v.put( 2, new CLOB( doc == null ? ""
        : mark( new String( read( doc ), UTF_8 ), (String) v.get( 5 ) ) ) );
    }
    else if ( !sql.contains( "dbms_lob.freetemporary(" ) )
      throw new SQLException( "Unknown call: " + sql );
    return false;
  }

  private static File find( File folder, Object id, String keys )
  {
    File[] rows = new File( folder, "" + id ).listFiles( ( d, n ) ->
      n.startsWith( keys + "." ) && n.lastIndexOf( '.' ) == keys.length() );
    return rows == null || rows.length == 0 ? null : rows[0];
  }

  private static String type( File file )
  {
    String type = URLConnection.guessContentTypeFromName( file.getName() );
    return type == null ? "application/octet-stream" : type;
  }

  private static byte[] read( File file ) throws SQLException
  {
    try
    {
      return Files.readAllBytes( file.toPath() );
    }
    catch ( IOException e )
    {
      throw new SQLException( e );
    }
  }

  /**
   *  Puts <B>...</B> around each place in text where a word that stands
   *  in braces in the query occurs, case aside.
   */
  private static String mark( String text, String query )
  {
    Matcher m = Pattern.compile( "\\{([^}]+)\\}" ).matcher( query );
    String words = "";
    while ( m.find() )
      words += ( words.isEmpty() ? "" : "|" ) + Pattern.quote( m.group( 1 ) );
    return words.isEmpty() ? text : Pattern.compile( words,
      Pattern.CASE_INSENSITIVE ).matcher( text ).replaceAll( "<B>$0</B>" );
  }

  public boolean acceptsURL( String url )
  {
    return url.startsWith( "jdbc:oracle:" );
  }

  public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger()
  {
    return null;
  }
}
