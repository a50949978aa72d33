package com.bradato.platform.util;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.security.BradatoPrincipal;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for database interaction.
 * 
 */
public final class DatabaseUtils {

  /**
   * Runs a query through JDBC.
   * 
   * @param driverClass
   *          the JDBC driver classname to instantiate.
   * @param connectUrl
   *          the URL to use to connect
   * @param principal
   * @param password
   * @param sql
   *          the SQL query to run.
   * @param offset
   *          the offset to begin at.
   * @param fetchsize
   *          the max number of results to grab.
   * @return a QueryResponse from the SQL results.
   * 
   * @throws InstantiationException
   *           if the DB driver cannot be instantiated
   * @throws IllegalAccessException
   * @throws ClassNotFoundException
   * @throws SQLException
   *           if the query cannot be run.
   */
  public static QueryResponse executeJdbcQuery(String driverClass, String connectUrl, BradatoPrincipal principal, String password, String sql,
      int offset, int fetchsize) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
    long startNano = System.nanoTime();
    Driver driver = (Driver) Class.forName(driverClass).newInstance();
    Properties props = new Properties();
    // Credentials are sent only when both principal and password are given; otherwise the driver
    // connects with empty properties.
    if (principal != null && password != null) {
      props.setProperty("user", principal.getName());
      props.setProperty("password", password);
    }
    Connection conn = driver.connect(connectUrl, props);
    Statement s = conn.createStatement();
    try {

      ResultSet rsCount = null;
      long totalRows = -1L;
      try {
        // count rows
        rsCount = s.executeQuery("select count(*) cnt from (" + sql + ")");
        rsCount.next();
        totalRows = rsCount.getLong("cnt");
      } catch (SQLException e) {
        // count is unknown
        totalRows = -1;
      } finally {
        if (rsCount != null) {
          try {
            rsCount.close();
          } catch (SQLException e) {
            rsCount = null;
          }
        }
      }

      // now retrieve the actual rows.
      ResultSet rs = s.executeQuery(sql);
      QueryResponse qr = new QueryResponse(new QueryRequest(sql));
      // move to the offset
      if (offset > 0) {
        // Skips rows by reading them; if the result has no more than offset rows, an empty
        // response with no documents or timing is returned.
        for (int i = 0; i < offset; i++) {
          if (!rs.next()) {
            return qr;
          }
        }
      }

      ResultSetMetaData md = rs.getMetaData();
      int numcols = md.getColumnCount();

      SearchDocumentList rdl = new SearchDocumentList();
      int i = 0;
      while (rs.next()) {
        // Document IDs are numbered from offset + 1, e.g. offset 10 gives sqlresponsedoc_11 for
        // the first row.
        SearchDocument doc = new SearchDocument("sqlresponsedoc_" + (1 + offset + i));
        for (int c = 1; c <= numcols; c++) {
          doc.addValue(md.getColumnName(c), rs.getString(c));
        }
        rdl.add(doc);
        i++;
        // Checked after adding, so at least one row is taken when available even if fetchsize is
        // zero or negative.
        if (i >= fetchsize) {
          break;
        }
      }

      rdl.setNumberFound(totalRows);
      qr.setDocuments(rdl);
      long elapsedNano = System.nanoTime() - startNano;
      // Elapsed time is clamped to at least 1 ms so a fast query never reports zero.
      qr.setSearchTime(Math.max((long) 1, TimeUnit.NANOSECONDS.toMillis(elapsedNano)));
      qr.setWorkflowTime(0L);

      rs.close();

      return qr;
    } finally {
      // The nested finally closes the connection even when closing the statement throws.
      try {
        s.close();
      } finally {
        conn.close();
      }
    }

  }
}
