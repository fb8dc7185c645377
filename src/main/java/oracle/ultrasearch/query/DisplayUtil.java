/*
 * Streams cached search documents from the database into a servlet response, or into a Writer for
 * inline display. Each public method takes a connection from the shared Instance and calls a
 * PL/SQL function that returns a status string and a CLOB or BLOB. It then chooses the content
 * type and output path from the status prefix, and frees the temporary LOBs before the connection
 * is released. setInstance must be called before any display method, because all three dereference
 * the instance field.
 */
package oracle.ultrasearch.query;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleTypes;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 *  This utility class is used to display Cached URL  documents/files inside 
 *  the search results page.
 */
public class DisplayUtil
{
  /**
   * Source of both the pooled and the per-user connections; stays null until setInstance is
   * called.
   */
  private Instance  m_instance = null;
  /**
   * Target charset for re-decoding request parameters in getParameter; nothing in this class
   * changes it.
   */
  private String    pageEncoding = "8859_1";

  /**
   * When true, the two URL display methods close their connection after use; when false, they
   * leave it open for the caller. displayCachedDocument ignores this flag.
   */
  private boolean   m_connClosed = true;
  
  public DisplayUtil()
  {
  }
  
  public DisplayUtil( boolean connClosed )
  {
    m_connClosed = connClosed;
  }

  public void setInstance( Instance instance )
  {
    m_instance = instance;
  }

  /**
   * Takes the container's ISO-8859-1 decoding of the raw bytes and re-decodes them as
   * pageEncoding; a null parameter is passed through as null.
   */
  private String getParameter( ServletRequest request, String name )
    throws UnsupportedEncodingException
  {
    String value = request.getParameter( name );
    if ( value != null )
      value = new String( value.getBytes( "8859_1" ), pageEncoding );
    return value;
  }
  
  /**
   *  Displays cached URL documents returned by wk_util.get_page.
   *
   *  Based on the returned status, directs the output stream
   *  to either the text or the binary content.
   */
  public void displayTableUrl( ServletRequest request, ServletResponse response)
       throws IOException, SQLException
  {
    // A missing or non-numeric id throws NumberFormatException here, before any connection is
    // taken, so the cleanup block has nothing to release.
    int idx = Integer.parseInt( getParameter( request, "id" ) );
    String k1 = getParameter( request, "k1" );
    String k2 = getParameter( request, "k2" );
    String k3 = getParameter( request, "k3" );
    String k4 = getParameter( request, "k4" );
    String k5 = getParameter( request, "k5" );
    String k6 = getParameter( request, "k6" );
    String k7 = getParameter( request, "k7" );
    String k8 = getParameter( request, "k8" );

    Connection conn = null;
    OracleCallableStatement cstmt = null;
    CLOB txt = null;
    BLOB bin = null;
    
    // change the content type to text/html  
    response.setContentType("text/html");

    try
    {
      conn = m_instance.getConnection();

      // formulate pl/sql
      String stmt = "begin "+ 
	"wk_queryapi.init; "+
	"? := wk_util.get_page(?,?,?,?,?,?,?,?,?,?,?); "+
	"exception when wk_def.isearch_error then wk_err.raise; "+
	"end; ";
	  
      // Bind positions follow the twelve placeholders: 1 is the status out, 2 the CLOB out, 3 the
      // BLOB out, 4 the document id, and 5 to 12 the keys k1 to k8.
      cstmt = 
	(OracleCallableStatement)conn.prepareCall(stmt);
      
      // status
      cstmt.registerOutParameter(1,Types.VARCHAR);  
      // CLOB 
      cstmt.registerOutParameter(2,OracleTypes.CLOB);
      // BLOB
      cstmt.registerOutParameter(3,OracleTypes.BLOB);
	  
      // document id
      cstmt.setInt(4,idx);

      cstmt.setString(5,k1);
      cstmt.setString(6,k2);
      cstmt.setString(7,k3);
      cstmt.setString(8,k4);
      cstmt.setString(9,k5);
      cstmt.setString(10,k6);
      cstmt.setString(11,k7);
      cstmt.setString(12,k8);

      // execute stored proc
      cstmt.execute ();
	  
      // get the result
      String status = cstmt.getString(1); 
      txt = cstmt.getCLOB(2);
      bin = cstmt.getBLOB(3);
	  
      // if status is 200 then txt is being returned. 
      // if status starts with OK the BLOB holds the binary content
      if (status.startsWith("200"))
      {
	// Autoflush in PrintWriter only fires on println, so each chunk is flushed explicitly in the
	// loop below.
	PrintWriter out = 
	  new PrintWriter(new OutputStreamWriter(response.getOutputStream(), 
	  "UTF8"), true);
        Reader r = txt.getCharacterStream();
        // Reads in chunks sized to the LOB's own buffer size.
        char [] buffer = new char[txt.getBufferSize()];
        int count = r.read(buffer);
        while (count != -1)
        {
          // A short read must not print the whole array, or stale characters from the previous
          // chunk would be sent; only the first count characters are printed.
          if (count == buffer.length) 
	    out.print(buffer);
	  else
	  {
	    for (int i = 0; i < count; i++)
              out.print(buffer[i]);
	  }
	  out.flush();
	  count = r.read(buffer);
        }
        r.close();
      }
      else if (status.startsWith("OK"))
      {
	// set content type from the send back status from get_page.
	response.setContentType(status.substring(3));
        // Send the BLOB's content down the pipe
        InputStream in = bin.getBinaryStream();
        OutputStream out = response.getOutputStream();
        // compute the buffer size to use to read the BLOB into
        byte[] buffer = new byte[bin.getBufferSize()];

        // Copies the BLOB until end of stream and flushes each chunk, so large binaries are never
        // held in memory at once.
        int length = in.read(buffer);
        while (length != -1)
        {
          out.write(buffer, 0, length);
	  out.flush();
          length = in.read(buffer);
        }
        in.close();
      }
      else
      {
	// set content type back to text/html
	response.setContentType("text/html");

	// Any status that is neither 200 nor OK ends here and is echoed, with the id, as a minimal
	// HTML page.
	ServletOutputStream out = response.getOutputStream();
	
	out.print("<HTML><BODY>"); 
	out.print("Error: ID = "); 
	out.print(idx); 
	out.print(" status = ");
	out.print(status);
	out.print("</BODY></HTML>");
      }
    }
    finally
    {
      // The statement is closed first, then the temporary LOBs are freed on the same connection;
      // the inner finally still releases the connection if freeing fails.
      try
      {
        if (cstmt != null)
          cstmt.close();
        // Both the CLOB and the BLOB are freed with dbms_lob.freetemporary, but the block runs
        // only when a CLOB was returned.
        if (txt != null) 
        {
          String stmt = "begin dbms_lob.freetemporary(?); end;";
          OracleCallableStatement temps = 
            (OracleCallableStatement) conn.prepareCall(stmt);
          temps.setCLOB(1,txt);
          temps.execute();
          temps.close();
          OracleCallableStatement tempb =
	    (OracleCallableStatement)conn.prepareCall(stmt);
	  tempb.setBLOB(1,bin);
	  tempb.execute();
	  tempb.close();
        }
      }
      finally
      {
        // Close the connection
        if (conn != null)
	{
	  // With m_connClosed false the connection stays open, so the caller owns its release.
	  if ( m_connClosed )
            conn.close();
	}
      }
    }
  }

  
  /**
   *  Displays cached FILE documents returned by wk_util.get_file_page.
   *
   */
  public void displayFileUrl( ServletRequest request, ServletResponse response)
       throws IOException, SQLException
  {
    Connection conn = null;
    OracleCallableStatement cstmt = null;
      
    // String concatenation turns a missing f_url into the literal text null after the file prefix.
    String fileUrl = "file://localhost/" + getParameter( request, "f_url" );
    BLOB bin = null;

    try
    {
      conn = m_instance.getConnection();

      // formulate pl/sql
      String stmt = "begin "+ 
	"wk_queryapi.init; "+
	"? := wk_util.get_file_page(?, ?); "+
	"exception when wk_def.isearch_error then wk_err.raise; "+
	"end; ";
	  
      // Here position 1 is the status out, 2 is the file URL in, and 3 is the BLOB out.
      cstmt = 
	(OracleCallableStatement) conn.prepareCall(stmt);

      // status
      cstmt.registerOutParameter(1,Types.VARCHAR);  
      // string describing the file
      cstmt.setString(2,fileUrl);
      // BLOB
      cstmt.registerOutParameter(3,OracleTypes.BLOB);

      // execute stored proc
      cstmt.execute();
	  
      // get the result
      String status = cstmt.getString(1); 
      // For a status beginning with OK, substring(3) drops the OK and the one character after it,
      // leaving the content type that is set on the response.
      bin = cstmt.getBLOB(3);

      // "OK" carries the content type, "ERRORHTML" an HTML error page;
      // any other status is reported as an error
      if (status.startsWith("OK") || status.startsWith("ERRORHTML"))
      {
	// set content type from the send back status from get_file_page.
        // OK status would be accompanied by the relevant content-type
        if (status.startsWith("OK"))
	  response.setContentType(status.substring(3));
        else
	  response.setContentType("text/html");
        // Send the BLOB's content down the pipe
        InputStream in = bin.getBinaryStream();
        OutputStream out = response.getOutputStream();
        // compute the buffer size to use to read the BLOB into
        byte[] buffer = new byte[bin.getBufferSize()];

        int length = in.read(buffer);
        while (length != -1)
        {
          out.write(buffer, 0, length);
	  out.flush();
          length = in.read(buffer);
        }
        in.close();
      }
      else    // default message -- not a valid document
      {
	// set content type back to text/html
	response.setContentType("text/html");

	ServletOutputStream out = response.getOutputStream();
	
	out.print("<HTML><BODY>"); 
	out.print("Error : status = ");
	out.print(status);
	out.print("</BODY></HTML>\n");
      }
    }
    finally
    {
      try
      {
        if (cstmt != null)
          cstmt.close();
        // Only the BLOB is freed here, since get_file_page returns no CLOB.
        if (bin != null) 
        {
          String stmt = "begin dbms_lob.freetemporary(?); end;";
          OracleCallableStatement tempb =
	    (OracleCallableStatement)conn.prepareCall(stmt);
	  tempb.setBLOB(1,bin);
	  tempb.execute();
	  tempb.close();
        }
      }
      finally
      {
        // Close the connection
        if (conn != null)
	{
	  if ( m_connClosed )
            conn.close();
	}
      }
    }
  }

  /**
   *  Given a volume id and user connection, display the cached
   *  document inline.
   * 
   *   @param volumeID id of the cached document
   *   @param query instance of a Query
   *   @param output the Writer to output to
   *   @exception SQLException Catches any SQLExceptions from the DB query
   */
  public void displayCachedDocument( int volumeID, Query query, 
				     String cachedKey, String docType,
				     String docName, String docFormat, 
				     Writer output )
    throws FileNotFoundException, SecurityException, 
	   IOException, SQLException
  {
    Connection conn = null;

    try
    {	
      // Uses the per-user connection rather than the shared one, so results follow that user's
      // access.
      conn = m_instance.getUserConnection();

      // The Query is compiled here and passed, with the keys and format fields, to Util, which
      // writes the document to output.
      Util.displayCachedDocument( conn, volumeID, query.compile(),
	 cachedKey, docType, docName, docFormat, output );
    }
    finally
    {
      try
      {  
        // This connection is always closed, whatever m_connClosed says; a failure on close is
        // swallowed, so it cannot replace an exception already thrown by the display call.
        if ( conn != null )
	  conn.close();
      }
      catch (SQLException sqle )
      {
         // nothing
      }
    }
  }

}
