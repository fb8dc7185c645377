/*
 * Keeps a JDBC URL, user and password, and opens a new connection from them on every call. Loading
 * the class first loads the Oracle driver class, so that DriverManager can find the driver.
 */
package oracle.ultrasearch.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 *  The search instance: opens JDBC connections to its database.
 */
public class Instance
{
  static
  {
    try
    {
      Class.forName( "oracle.jdbc.driver.OracleDriver" );
    }
    catch ( ClassNotFoundException e )
    {
      // Without the driver class, Instance fails to initialize and cannot be used at all.
      throw new ExceptionInInitializerError( e );
    }
  }

  private String m_url;
  private String m_user;
  private String m_password;

  public Instance( String url, String user, String password )
  {
    m_url = url;
    m_user = user;
    m_password = password;
  }

  public Connection getConnection() throws SQLException
  {
    return DriverManager.getConnection( m_url, m_user, m_password );
  }

  public Connection getUserConnection() throws SQLException
  {
    return getConnection();
  }
}
