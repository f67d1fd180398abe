/*
 * Keeps one row per user in the ispc_can_edit table in step with the entitlements in each
 * harvested privileges document. init loads the JDBC driver, opens one connection and prepares the
 * find, insert and update statements, so it must run before processDocument; destroy closes that
 * connection. processDocument reduces the document's entitlements to a single permission letter
 * and hands it to updateDbPermission, which reads the current row and writes only when needed.
 */
package edu.stanford.processor.authority;

import edu.stanford.harvester.PrivilegesXML;
import edu.stanford.harvester.Processor;
import edu.stanford.harvester.ProcessorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class ISpaceProcessor implements Processor {
    private static final Logger log = Logger.getLogger(ISpaceProcessor.class.getName());

    /**
     * Authority domain list passed to PrivilegesXML for every document; set by init.
     */
    private List _authDomain;
    private String _dbDriver;
    private String _dbURL;
    private String _dbUser;
    private String _dbPassword;
    private Connection _conn;
    /**
     * These three statements are created once in init and reused for every document, with their
     * parameters set again on each call.
     */
    private PreparedStatement _findUserPs = null;
    private PreparedStatement _addUserPs = null;
    private PreparedStatement _updatePermissionPs = null;

    private static final String FIND_USER_SQL = "SELECT user_id, rw FROM ispc_can_edit WHERE user_id = ?";
    private static final String ADD_USER_SQL =
        "INSERT INTO ispc_can_edit (user_id, rw) VALUES (?, ?)";
    private static final String UPDATE_PERMISSION_SQL =
        "UPDATE ispc_can_edit SET rw = ? WHERE user_id = ?";

    private static final String ISPACE_COORDINATOR_ENTITLEMENT = "ispace:coordinator";
    private static final String ISPACE_USER_ENTITLEMENT = "ispace:user";

    public ISpaceProcessor() {
    }

    public void init(final Properties props, final List authDomain) throws ProcessorException {
        log.info("Initializing processor...");

        try {
            _authDomain = authDomain;
            _dbDriver = props.getProperty("dbDriver");
            Class.forName(_dbDriver);
            _dbURL = props.getProperty("dbUrl");
            _dbUser = props.getProperty("dbUser");
            _dbPassword = props.getProperty("dbPassword");

            _conn = DriverManager.getConnection(_dbURL, _dbUser, _dbPassword);
            _findUserPs = _conn.prepareStatement(FIND_USER_SQL);
            _addUserPs = _conn.prepareStatement(ADD_USER_SQL);
            _updatePermissionPs = _conn.prepareStatement(UPDATE_PERMISSION_SQL);
        } catch (ClassNotFoundException cnfe) {
            log.fatal("Failed to initialize processor", cnfe);
            throw new ProcessorException(cnfe.getMessage());
        } catch (SQLException sqle) {
            log.fatal("Failed to initialize processor", sqle);
            throw new ProcessorException(sqle.getMessage());
        }
    }

    public void destroy() {
        if (_conn != null) {
            try {
                _conn.close();
            } catch (SQLException sqle) {
                log.info("Failed to close database connection", sqle);
            }
        }
    }

    /**
     * Coordinator takes precedence: a document holding both ispace:coordinator and ispace:user
     * yields W. A document with entitlements but neither of these yields N, the same as one with
     * no entitlements at all.
     */
    public void processDocument(final Document document) throws ProcessorException {
        PrivilegesXML doc = new PrivilegesXML(document, _authDomain);
        log.info("Processing document for: " + doc.getPrincipalName());

        try {
            String userId = doc.getPrincipalSunetId();

            if (doc.getAllEntitlements().size() == 0)
                updateDbPermission(userId, "N");
            else if (doc.containsEntitlement(ISPACE_COORDINATOR_ENTITLEMENT))
                updateDbPermission(userId, "W");
            else if (doc.containsEntitlement(ISPACE_USER_ENTITLEMENT))
                updateDbPermission(userId, "R");
            else
                updateDbPermission(userId, "N");
        } catch (SQLException ex) {
            log.error("Failed to process document", ex);
            throw new ProcessorException(ex.getMessage());
        }
    }

    /**
     * Brings the stored rw value for userId to permission. Each row the find query returns
     * triggers the update unless its rw already equals permission, and the update covers all rows
     * for that user_id. A row is inserted only when none exists, and never for N, so a user with
     * no row who should have no access leaves the table unchanged. Example: no row and R inserts
     * (userId, R); a row holding R with W requested is updated to W; a row holding W with W
     * requested writes nothing.
     */
    private void updateDbPermission(String userId, String permission) throws SQLException {
        boolean addUser = true;

        _findUserPs.setString(1, userId);
        ResultSet rs = _findUserPs.executeQuery();
        while (rs.next()) {
            String rw = rs.getString(2);
            
            if (rw == null || !rw.equals(permission)) {
                _updatePermissionPs.setString(1, permission);
                _updatePermissionPs.setString(2, userId);
                _updatePermissionPs.executeUpdate();
            }
            
            addUser = false;
        }
        
        if (addUser && !permission.equals("N")) {
            _addUserPs.setString(1, userId);
            _addUserPs.setString(2, permission);
            _addUserPs.executeUpdate();
        }
    }
}
