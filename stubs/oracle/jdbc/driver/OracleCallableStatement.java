/*
 * Stand-in for the database maker's JDBC driver: its callable statement,
 * with the LOB members that the query classes call.
 */
package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public interface OracleCallableStatement extends CallableStatement
{
  CLOB getCLOB( int index ) throws SQLException;
  BLOB getBLOB( int index ) throws SQLException;
  void setCLOB( int index, CLOB value ) throws SQLException;
  void setBLOB( int index, BLOB value ) throws SQLException;
}
