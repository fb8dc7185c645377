/*
 * Runs DisplayServlet in an embedded Jetty server and fetches its three kinds of page over HTTP,
 * comparing each page with sample files under stubs/data/1. The server starts once before all the
 * tests and stops after them.
 */
package oracle.ultrasearch.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *  The display page in Jetty, on the stand-in's sample folder.
 */
public class DisplayServletTest
{
  private static final String NOT_FOUND =
    "<HTML><BODY>Error: ID = 1 status = 404</BODY></HTML>";
  /**
   * Port 0 lets the system pick a free port, and getURI reports the port that was bound.
   */
  private static Server m_server = 
    new Server( new InetSocketAddress( "127.0.0.1", 0 ) );

  @BeforeClass
  public static void start() throws Exception
  {
    ServletContextHandler context = new ServletContextHandler();
    // Only url is set, so user and password are null; the driver reads from the folder named after
    // the URL's last ':'.
    context.addServlet( DisplayServlet.class, "/display" ).setInitParameter(
      "url", "jdbc:oracle:thin:@localhost:1521:stubs/data" );
    m_server.setHandler( context );
    m_server.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    m_server.stop();
  }

  /**
   *  The page's content type and body, its bytes read as ISO-8859-1.
   */
  private static String[] get( String query ) throws IOException
  {
    URLConnection conn =
      new URL( m_server.getURI() + "display?" + query ).openConnection();
    // With the \A delimiter, next returns the whole body as one token.
    return new String[] { conn.getContentType(), new Scanner(
      conn.getInputStream(), "ISO-8859-1" ).useDelimiter( "\\A" ).next() };
  }

  private static String[] row( String type, String name ) throws IOException
  {
    // Both sides decode as ISO-8859-1, which maps each byte to one char, so binary bodies compare
    // exactly.
    return new String[] { type, new String( Files.readAllBytes(
      new File( "stubs/data/1", name ).toPath() ), "ISO-8859-1" ) };
  }

  @Test
  public void showsTableRows() throws IOException
  {
    assertArrayEquals( row( "text/html", "welcome.html" ), get( "id=1&k1=welcome" ) );
    assertArrayEquals( row( "image/gif", "logo.gif" ), get( "id=1&k1=logo" ) );
    assertEquals( NOT_FOUND, get( "id=1&k1=nothing" )[1] );
  }

  @Test
  public void showsFiles() throws IOException
  {
    String path = new File( "stubs/data/1/logo.gif" ).getAbsolutePath();
    // substring(1) drops the leading '/' of the absolute path, which assumes a Unix-style path.
    assertArrayEquals( row( "image/gif", "logo.gif" ),
      get( "f_url=" + URLEncoder.encode( path.substring( 1 ), "UTF-8" ) ) );
    assertTrue( get( "f_url=no/such/file" )[1].contains( "/no/such/file" ) );
  }

  @Test
  public void showsCachedDocumentsWithHitsMarked() throws IOException
  {
    // The + decodes to a space, and both words are marked without regard to case while the page
    // keeps its own spelling, so SEARCH marks "search".
    assertTrue( get( "vid=1&key=welcome&q=cached+SEARCH" )[1].contains(
      "A <B>cached</B> page of the <B>search</B> instance" ) );
    // With an empty q no word is marked, and the body equals the file.
    assertEquals( row( "", "welcome.html" )[1], get( "vid=1&key=welcome&q=" )[1] );
    assertEquals( NOT_FOUND, get( "vid=1&key=nothing" )[1] );
  }

  @Test
  public void compilesEachWordInBraces()
  {
    assertEquals( "{cached} & {page}", new Query( " cached  page" ).compile() );
    assertEquals( "", new Query( " " ).compile() );
    assertEquals( "", new Query( null ).compile() );
  }
}
