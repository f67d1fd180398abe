/*
 * Flattens a privileges XML document into rows and inserts a subset of each row's fields into a
 * Pinnacle feed table over JDBC. init loads the driver, opens the connection and prepares the
 * insert, and it must succeed before processDocument runs. processDocument builds a PrivilegesXML
 * from the DOM document and the domain list, and toList turns it into String[11] rows. Each row is
 * then bound and executed on the shared statement. destroy closes the connection.
 */
package edu.stanford.processor.authority;

import edu.stanford.harvester.PrivilegesXML;
import edu.stanford.harvester.Processor;
import edu.stanford.harvester.ProcessorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.w3c.dom.Document;

/**
 * Pinnacle Processor
 * <p/>
 * This processor inserts XML data into the Pinnacle database.
 * <p/>
 * One database connection and one prepared SQL statement are created in init
 * and shared by every call to processDocument.
 */
public class PinnacleProcessor implements Processor {
    private static final Logger log = Logger.getLogger(PinnacleProcessor.class.getName());

    /**
     * Domain list saved by init for each PrivilegesXML that processDocument creates.
     */
    private List<String> _authDomain;

    private String _dbDriver;
    /**
     * Taken from the "dbSID" property and used as the JDBC URL.
     */
    private String _dbURL;
    private String _dbUser;
    private String _dbPassword;

    private Connection _conn;
    private PreparedStatement _stmt;

    /**
     * Six placeholders only. Domain id, scope text, acadid, limit id and value type from each row
     * are never stored.
     */
    private static final String SQL = "INSERT INTO PINN_CUSTOM.AUTH_MGR_FEED (SUNET_ID, UNIV_ID, CONTACT_NAME, ENTITLEMENT, ORG, LIMIT_VALUE) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Initialize the processor.
     *
     * @param props the configuration details for the processor
     * @throws ProcessorException thrown if initialization fails
     */
    @Override
    public void init(Properties props, List<String> authDomain) throws ProcessorException {
        log.info("Initializing processor...");

        try {
            _authDomain = authDomain;

            _dbDriver = props.getProperty("dbDriver");
            // Registers the configured driver class before the connection is made; a missing class
            // surfaces as a ProcessorException.
            Class.forName(_dbDriver);

            _dbURL = props.getProperty("dbSID");
            _dbUser = props.getProperty("dbUser");
            _dbPassword = props.getProperty("dbPassword");
            _conn = DriverManager.getConnection(_dbURL, _dbUser, _dbPassword);

            // Prepared once here; every later processDocument call rebinds its parameters.
            _stmt = _conn.prepareStatement(SQL);
        } catch (ClassNotFoundException cnfe) {
            log.fatal("Failed to initialize processor", cnfe);
            // The cause is logged at fatal level; only its message travels in the
            // ProcessorException.
            throw new ProcessorException(cnfe.getMessage());
        } catch (SQLException sqle) {
            log.fatal("Failed to initialize processor", sqle);
            throw new ProcessorException(sqle.getMessage());
        }
    }

    /**
     * Destroy the processor closing the database connection.
     */
    @Override
    public void destroy() {
        // Does nothing when init never opened a connection. Close errors are logged at info level
        // and not rethrown.
        if (_conn != null) {
            try {
                _conn.close();
            } catch (SQLException sqle) {
                log.info("Failed to close database connection", sqle);
            }
        }
    }

    /**
     * Process a document parsing it into privileges and inserting it into the
     * database.
     *
     * @param document XML document to process
     * @throws ProcessorException thrown if the processing fails
     */
    @Override
    public void processDocument(Document document) throws ProcessorException {
        PrivilegesXML doc = new PrivilegesXML(document, _authDomain);

        log.info("Inserting data into database");

        try {
            log.info("Start inserting...");
            // Rows come from toList as String[11]; with no domains the list is empty and nothing
            // is inserted.
            List privileges = toList(doc);
            Iterator iter = privileges.iterator();
            while (iter.hasNext()) {
                String[] privilege = (String[]) iter.next();

                // Indices 0-2 (sunet id, univ id, name) go straight into the first three columns.
                _stmt.setString(1, privilege[0]);
                _stmt.setString(2, privilege[1]);
                _stmt.setString(3, privilege[2]);
                // With no entitlement, column 4 is set to "NONE".
                if (privilege[4] == null) {
                	_stmt.setString(4, "NONE");
                }
                else {
                    _stmt.setString(4, privilege[4]);
                }
                // ORG receives the scope adminid (index 6) and LIMIT_VALUE the limit value text
                // (index 10). Index 10 is null for a privilege without limits.
                _stmt.setString(5, privilege[6]);
                _stmt.setString(6, privilege[10]);
                // Each row is its own insert. An SQLException ends the loop, and earlier inserts
                // stay as they are.
                _stmt.executeUpdate();
            }
        } catch (SQLException sqle) {
            log.fatal("Failed to insert data", sqle);
            throw new ProcessorException(sqle.getMessage());
        }
    }

    /**
     * Walks domains, then privileges, then limits, then values. It adds one row per value, or one
     * per privilege with no limit element. Example: a privilege with limits L1 (values x, y) and
     * L2 (value z) yields three rows.
     */
    public List<String[]> toList(PrivilegesXML doc) {
        log.info("Parsing data out of the XML...");
        List<String[]> result = new ArrayList<String[]>();
        // Declared outside the loops, but reassigned within each iteration before being copied
        // into a row.
        String domainId = null;
        String entitlement = null;
        String scopeText = null;
        String scopeAdminid = null;
        String scopeAcadid = null;
        String limitId = null;
        String limitValueType = null;
        String limitValueText = null;

        List domains = doc.getDomains();
        // There are domains in the privileges
        if (domains.size() > 0) {
            Iterator domainIt = domains.iterator();
            while (domainIt.hasNext()) {
                Element domain = (Element) domainIt.next();
                domainId = domain.getAttributeValue("id");
                log.debug("[XML] ....domain loop (" + domainId + ")");
                List privElem = domain.getChildren("privilege");
                Iterator privIt = privElem.iterator();
                while (privIt.hasNext()) {
                    Element privilege = (Element) privIt.next();
                    entitlement = privilege.getAttributeValue("entitlement");
                    log.debug("[XML] ......privilege loop - entitlement (" + entitlement + ")");
                    Element scope = privilege.getChild("scope");
                    scopeText = scope.getTextTrim();
                    scopeAdminid = scope.getAttributeValue("adminid");
                    scopeAcadid = scope.getAttributeValue("acadid");
                    log.debug("[XML] ......privilege loop - scope (" + scopeText + ")");
                    // Layout: 0 sunet id, 1 univ id, 2 name, 3 domain id, 4 entitlement, 5 scope
                    // text, 6 adminid, 7 acadid, 8 limit id, 9 value type, 10 value text.
                    String[] privilegeArray = new String[11];
                    privilegeArray[0] = doc.getPrincipalSunetId();
                    privilegeArray[1] = doc.getPrincipalUnivId();
                    privilegeArray[2] = doc.getPrincipalName();
                    privilegeArray[3] = domainId;
                    privilegeArray[4] = entitlement;
                    privilegeArray[5] = scopeText;
                    privilegeArray[6] = scopeAdminid;
                    privilegeArray[7] = scopeAcadid;

                    List limitElem = privilege.getChildren("limit");
                    // There are no limits on the privilege
                    if (limitElem.size() == 0) {
                        // Indices 8-10 are left null here.
                        result.add(privilegeArray);
                    } else {
                        // There are limits on the privilege
                        Iterator limitIt = limitElem.iterator();
                        while (limitIt.hasNext()) {
                            Element limit = (Element) limitIt.next();
                            limitId = limit.getAttributeValue("id");
                            log.debug("[XML] ........limit loop (" + limitId + ")");

                            // A limit without value children produces no row, so such a privilege
                            // may add nothing to the result.
                            List valueElem = limit.getChildren("value");
                            Iterator valueIt = valueElem.iterator();
                            while (valueIt.hasNext()) {
                                Element value = (Element) valueIt.next();
                                limitValueType = value.getAttributeValue("type");
                                limitValueText = value.getTextTrim();
                                log.debug("[XML] ..........value loop (" + limitValueText + ")");
                                privilegeArray[8] = limitId;
                                privilegeArray[9] = limitValueType;
                                privilegeArray[10] = limitValueText;
                                // The clone keeps each row independent, since indices 8-10 of the
                                // shared array are overwritten on the next value.
                                result.add(privilegeArray.clone());
                            }
                        }
                    }
                }
            }
        }

        log.info("[XML] ...done with XML parsing");
        return result;
    }

}
