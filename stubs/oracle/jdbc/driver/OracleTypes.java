/*
 * Stand-in for the database maker's JDBC driver: its LOB type codes.
 */
package oracle.jdbc.driver;

import java.sql.Types;

public class OracleTypes
{
  public static final int CLOB = Types.CLOB;
  public static final int BLOB = Types.BLOB;
}
