/*
 * Serves the page that search results link to, choosing one of three displays by which request
 * parameter is present and handing the work to a DisplayUtil made for each request. One Instance,
 * built in init from the servlet's init parameters, is shared by all requests, and database errors
 * come out as ServletException.
 */
package oracle.ultrasearch.query;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  The page that the search results link to: shows a cached file
 *  (f_url), table row (id) or document (vid) through DisplayUtil.
 */
public class DisplayServlet extends HttpServlet
{
  private Instance m_instance = null;

  public void init()
  {
    // An init parameter that is not set gives null here, and no connection is opened until a
    // display asks for one.
    m_instance = new Instance( getInitParameter( "url" ),
      getInitParameter( "user" ), getInitParameter( "password" ) );
  }

  protected void doGet( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
  {
    DisplayUtil util = new DisplayUtil();
    util.setInstance( m_instance );
    try
    {
      // f_url wins over id, and id wins over vid, when a request carries more than one of them.
      if ( request.getParameter( "f_url" ) != null )
        util.displayFileUrl( request, response );
      else if ( request.getParameter( "id" ) != null )
        util.displayTableUrl( request, response );
      else
      {
        // This is set before getWriter, because the writer's character encoding is fixed once the
        // writer is obtained.
        response.setContentType( "text/html" );
        util.displayCachedDocument(
          Integer.parseInt( request.getParameter( "vid" ) ),
          new Query( request.getParameter( "q" ) ),
          request.getParameter( "key" ), request.getParameter( "type" ),
          request.getParameter( "name" ), request.getParameter( "format" ),
          response.getWriter() );
      }
    }
    catch ( SQLException e )
    {
      throw new ServletException( e );
    }
  }
}
