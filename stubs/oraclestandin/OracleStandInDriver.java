/*
 * Stand-in for an Oracle database server, which can't be had here: a JDBC driver for URLs
 * "jdbc:oracle-stand-in:<file>". Its connections' prepareCall gives an OracleCallableStatement
 * that, on each execute, appends the call and its bound values as one line to <file>.
 */
package oraclestandin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;

public class OracleStandInDriver implements Driver {

  private static final String PREFIX = "jdbc:oracle-stand-in:";

  static {
    try {
      DriverManager.registerDriver(new OracleStandInDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) {
    if (!acceptsURL(url)) {
      return null;
    }
    String file = url.substring(PREFIX.length());
    // Unlike a real Oracle connection, this one answers only prepareCall and close (a no-op); any
    // other method throws SQLFeatureNotSupportedException.
    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "prepareCall":
              return callableStatement(file, (String) args[0]);
            case "close":
              return null;
            default:
              throw new SQLFeatureNotSupportedException(method.getName());
          }
        });
  }

  private OracleCallableStatement callableStatement(String file, String sql) {
    TreeMap<Integer, String> values = new TreeMap<Integer, String>();
    return (OracleCallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {OracleCallableStatement.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "setString":
              values.put((Integer) args[0], (String) args[1]);
              return null;
            case "clearParameters":
              values.clear();
              return null;
            // Unlike a database, execute runs nothing: it appends the SQL and the bound values,
            // ordered by parameter index, to the file and returns false.
            case "execute":
              try (Writer out = new FileWriter(file, true)) {
                out.write(sql + " " + values.values() + "\n");
              } catch (IOException e) {
                throw new SQLException(e.getMessage(), e);
              }
              return false;
            default:
              throw new SQLFeatureNotSupportedException(method.getName());
          }
        });
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
