/*
 * Turns a privileges XML document into flat rows and inserts each one into a PeopleSoft table over
 * JDBC. init has to run first: it loads the driver, opens the connection and prepares the insert.
 * processDocument wraps the DOM document in PrivilegesXML with the domain list from init, and
 * toList flattens it into String[11] rows. processDocument then binds each row to the shared
 * statement and executes it once. destroy closes the connection.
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
 * PeopleSoft Security Administration Processor
 * <p/>
 * This processor inserts XML data into the PeopleSoft Security Administration
 * database.
 * <p/>
 * One database connection and one prepared SQL statement are created in init
 * and shared by every call to processDocument.
 */
public class PeopleSoftSAProcessor implements Processor {
    private static final Logger log = Logger.getLogger(PeopleSoftSAProcessor.class.getName());

    /**
     * Domain list taken from init and handed to each PrivilegesXML built in processDocument; it is
     * stored as given.
     */
    private List<String> _authDomain;

    private String _dbDriver;
    /**
     * Read from the "dbSID" property and passed to DriverManager as the JDBC URL.
     */
    private String _dbURL;
    private String _dbUser;
    private String _dbPassword;

    private Connection _conn;
    private PreparedStatement _stmt;

    /**
     * Has 11 placeholders, set in this column order by processDocument. DATETIME_CREATED comes
     * from SYSDATE. PROCESSED and STF_AUTH_SCOPE get the fixed literals 'N' and 'xxx' on every
     * row.
     */
    private static final String SQL = "INSERT INTO SYSADM.PS_STF_AUTH_XMLIN (STF_AUTH_DOMAIN_ID, OPRID, EMPLID, NAME, STF_AUTH_ENTITLEID, STF_AUTH_PRVLMTRO, STF_AUTH_PRVSCPSY, STF_AUTH_PRVLMTOR, STF_AUTH_PRVLMTID, STF_AUTH_PRVLMTVTY, STF_AUTH_PRVLMTVTX, DATETIME_CREATED, PROCESSED, STF_AUTH_SCOPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE, 'N', 'xxx')";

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
            // Loading the driver class by name makes it available to DriverManager before the
            // connection is opened; a missing class becomes a ProcessorException.
            Class.forName(_dbDriver);

            _dbURL = props.getProperty("dbSID");
            _dbUser = props.getProperty("dbUser");
            _dbPassword = props.getProperty("dbPassword");
            _conn = DriverManager.getConnection(_dbURL, _dbUser, _dbPassword);

            // Prepared once and reused by every processDocument call, so processDocument depends
            // on init having succeeded.
            _stmt = _conn.prepareStatement(SQL);
        } catch (ClassNotFoundException cnfe) {
            log.fatal("Failed to initialize processor", cnfe);
            // Only the message is passed on; the full stack trace goes to the fatal log line
            // above.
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
        // _conn stays null if init never ran or failed before connecting, and then destroy does
        // nothing. A close failure is logged and swallowed, so destroy never throws.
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
            // Each row is a String[11] from toList; an empty domain list gives no rows and no
            // inserts.
            List<String[]> privileges = toList(doc);
            Iterator iter = privileges.iterator();
            while (iter.hasNext()) {
                String[] privilege = (String[]) iter.next();

                // Parameters follow the SQL column order, not the array order. Index 3 (domain id)
                // goes first, then indices 0-2 (sunet id, univ id, name), and indices 4-10 map
                // one-to-one onto parameters 5-11.
                _stmt.setString(1, privilege[3]);
                _stmt.setString(2, privilege[0]);
                _stmt.setString(3, privilege[1]);
                _stmt.setString(4, privilege[2]);
                _stmt.setString(5, privilege[4]);
                _stmt.setString(6, privilege[5]);
                _stmt.setString(7, privilege[6]);
                _stmt.setString(8, privilege[7]);
                _stmt.setString(9, privilege[8]);
                _stmt.setString(10, privilege[9]);
                _stmt.setString(11, privilege[10]);

                // One insert per row. An SQLException stops the loop, and rows already executed
                // are not undone here.
                _stmt.executeUpdate();
            }
        } catch (SQLException sqle) {
            log.fatal("Failed to insert data", sqle);
            throw new ProcessorException(sqle.getMessage());
        }
    }

    /**
     * Builds one row per limit value, or one row for a privilege that has no limit element.
     * Example: limit L1 with values a and b plus limit L2 with value c gives three rows that share
     * indices 0-7 and differ only in 8-10.
     */
    public List<String[]> toList(PrivilegesXML doc) {
        log.info("Parsing data out of the XML...");
        List<String[]> result = new ArrayList<String[]>();
        // Declared outside the loops, but each is reassigned within its own iteration before it is
        // written into a row.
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
                        // Indices 8-10 stay null in this row.
                        result.add(privilegeArray);
                    } else {
                        // There are limits on the privilege
                        Iterator limitIt = limitElem.iterator();
                        while (limitIt.hasNext()) {
                            Element limit = (Element) limitIt.next();
                            limitId = limit.getAttributeValue("id");
                            log.debug("[XML] ........limit loop (" + limitId + ")");

                            // A limit with no value children adds no rows, so a privilege whose
                            // limits all lack values contributes nothing.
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
                                // The same array is overwritten at 8-10 for every value, so each
                                // row must be a copy. Adding the array itself would leave every
                                // row holding the last value's fields.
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
