/*
 * Records each harvested reference ID as a new row in the stan_events table over one JDBC
 * connection that init opens and destroy closes, so init must succeed before any other call.
 * processRefId checks the ID and hands it to insertStanEvent, which binds the ID, the fixed status
 * "waiting", the database user, and the configured actor and channel into one insert.
 * processDocument does nothing with the document it is given; it only logs an error.
 */
package edu.stanford.processor.person;

import edu.stanford.harvester.Processor2;
import edu.stanford.harvester.ProcessorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class CourseworkProcessor implements Processor2 {

  private static final Logger log = Logger.getLogger(CourseworkProcessor.class);

  private static final String DB_DRIVER   = "dbDriver";
  private static final String DB_URL      = "dbUrl";
  private static final String DB_USER     = "dbUser";
  private static final String DB_PASSWORD = "dbPassword";
  private static final String ACTOR_ID    = "actorId";
  private static final String CHANNEL     = "channel";
  /**
   * Not a property key like the constants above it: this is the literal STATUS value written into
   * every inserted row.
   */
  private static final String WAITING     = "waiting";

  private String _dbDriver;
  private String _dbURL;
  private String _dbUser;
  private String _dbPassword;
  private String _actorId;
  private String _channel;

  /**
   * The one connection shared by every insert. It stays null if init fails before connecting,
   * which is why destroy checks it.
   */
  private Connection _conn;

  @Override
  public void init(Properties props, List filter) throws ProcessorException {
    log.info("Initializing processor...");

    try {
      _actorId = props.getProperty(ACTOR_ID);
      _channel = props.getProperty(CHANNEL);

      _dbDriver = props.getProperty(DB_DRIVER);
      Class.forName(_dbDriver);  //force the DriverManager to load the given driver into the runtime
      _dbURL = props.getProperty(DB_URL);
      _dbUser = props.getProperty(DB_USER);
      _dbPassword = props.getProperty(DB_PASSWORD);

      // A driver that cannot be loaded or a failed connection is logged as fatal and rethrown as a
      // ProcessorException that carries only the original message.
      _conn = DriverManager.getConnection(_dbURL,_dbUser,_dbPassword);
    } catch (ClassNotFoundException cnfe) {
      log.fatal("Failed to initialize processor", cnfe);
      throw new ProcessorException(cnfe.getMessage());
    } catch (SQLException sqle) {
      log.fatal("Failed to initialize processor", sqle);
      throw new ProcessorException(sqle.getMessage());
    }
  }

  @Override
  public void destroy() {
    if (_conn != null) {
      try {
        _conn.close();
      } catch (SQLException sqle) {
        log.warn("Failed to close database connection", sqle);
      }
    }
  }

  /**
   * The document is ignored, so a configuration that still fetches person XML produces no rows
   * through this path.
   */
  public void processDocument(Document document) throws ProcessorException {

    log.error("Coursework does NOT need to fetch person XML, please remove [baseURL] property");

  }

  public void processRefId(String refId) throws ProcessorException {

    log.debug("Processing REFID: " + refId);

    // A null or empty ID is only logged; the method returns normally without inserting and without
    // throwing.
    if (refId == null || refId.length() <= 0) {
      log.error("No REFID in Event");
    } else {
      try {
        insertStanEvent(refId);

        log.info("Event created in DB with " + refId);
      } catch (SQLException e) {
        log.error("Error inserting event to DB", e);
        throw new ProcessorException(e.getMessage());
      }
    }
  }

  private void insertStanEvent(String referenceId) throws SQLException {

    PreparedStatement pstmt = null;
    try {
      // ID comes from the database sequence, both dates use the database clock, and FAIL_COUNT
      // starts at 0. The five placeholders are bound in column order, so refId "abc" gives
      // REF=abc, STATUS=waiting and CREATOR_ID equal to the connecting user.
      String sql = "insert into stan_events (ID, REF, STATUS, CREATOR_ID, ACTOR_ID, DATECREATED, DATESTARTWAIT, CHANNEL, FAIL_COUNT) values (stan_events_ITEM_ID_SEQ.nextval, ?, ?, ?, ?, sysdate, sysdate, ?, 0)";
      log.debug("SQL: " + sql);

      pstmt = _conn.prepareStatement(sql);
      pstmt.setString(1, referenceId);
      pstmt.setString(2, WAITING);
      pstmt.setString(3, _dbUser);
      pstmt.setString(4, _actorId);
      pstmt.setString(5, _channel);

      log.debug("SQL params: "+referenceId+", "+WAITING+", "+_dbUser+", "+_actorId+", "+_channel);

      // There is no explicit commit, so whether the row is kept depends on the connection's
      // auto-commit mode, which JDBC turns on by default.
      pstmt.execute();

      log.debug("inserted a row into stan_events.");
    } //end try
    catch (SQLException e) {
      log.error("Caught exception while inserting event", e);
      throw e;
    } finally {
      // The statement is closed whether or not the insert worked, and a failure to close is only
      // logged so it cannot replace the SQLException being rethrown.
      try {
        if (pstmt != null) {
          pstmt.close();
        }
        log.debug("stan_events statement closed");
      }
      catch (Exception e3) {
        log.error("Could not close the statement", e3);
      }
    }
  }
}
