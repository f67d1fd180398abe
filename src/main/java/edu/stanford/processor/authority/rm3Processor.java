package edu.stanford.processor.authority;

import edu.stanford.authority.harvester.PrivilegesXML;
import edu.stanford.authority.harvester.Processor;
import edu.stanford.authority.harvester.ProcessorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.w3c.dom.Document;

/**
 * RM3 Processor
 * <p/>
 * This processor inserts XML data into the RM3 database.
 * <p/>
 * One database connection and one prepared SQL statement are created in init
 * and shared by every call to processDocument.
 */
public class rm3Processor implements Processor {
	/**
	 * Per-instance logger, unlike the static loggers elsewhere.
	 */
	private Logger _log = Logger.getLogger(rm3Processor.class.getName());

	private List<String> _authDomain;

	private String _dbDriver;
	private String _dbURL;
	private String _dbUser;
	private String _dbPassword;

	private Connection _conn;
	private PreparedStatement _stmt;

	/**
	 * Stays null when no entitlementIds property is given, which turns filtering off in
	 * keepThisEntitlement.
	 */
	private List entitleIdList = null;

	private static final String DELETE = "D";
	private static final String EMPTY = "";

	/**
	 * The key comes from the bo_user_input_s sequence; STATUS is fixed to 'N' and CREATION_DATE to
	 * SYSDATE.
	 */
	private static final String SQL = "INSERT INTO BO_USER_INPUT (INTERFACE_ID, SUNETID, UNIVID, NAME, ENTITLEMENT_ID, AUTHORITY_SCOPE, USERGROUP, OP_TYPE, ADMIN_ID, STATUS, CREATION_DATE) VALUES (bo_user_input_s.nextval, ?, ?, ?, ?, ?, ?, ?, ?, 'N', SYSDATE)";

	/**
	 * Initialize the processor.
	 *
	 * @param props the configuration details for the processor
	 * @throws ProcessorException thrown if initialization fails
	 */
	@Override
	public void init(Properties props, List authDomain) throws ProcessorException {
		_log.info("Initializing processor...");

		try {
			_authDomain = authDomain;

			_dbDriver = props.getProperty("dbDriver");
			Class.forName(_dbDriver);

			// Unlike the other processors, the URL property here is "dbUrl".
			_dbURL = props.getProperty("dbUrl");
			_dbUser = props.getProperty("dbUser");
			_dbPassword = props.getProperty("dbPassword");
			_conn = DriverManager.getConnection(_dbURL, _dbUser, _dbPassword);
			_stmt = _conn.prepareStatement(SQL);

			// Fetch Entitlement ID list for filtering purpose
			// If no Entitlement ID is given, filtering will be turned off
			String entitleStr = props.getProperty("entitlementIds");
			// Must run after the statement is prepared but only affects toList filtering, not the
			// insert.
			loadEntitleId4Filter(entitleStr);

		} catch (ClassNotFoundException cnfe) {
			_log.fatal("Failed to initialize processor", cnfe);
			throw new ProcessorException(cnfe.getMessage());
		} catch (SQLException sqle) {
			_log.fatal("Failed to initialize processor", sqle);
			throw new ProcessorException(sqle.getMessage());
		}
	}

	// Builds the upper-cased entitlement id filter list from a comma-separated string.
	private void loadEntitleId4Filter(String entitleStr) {
		// Null or empty input leaves entitleIdList null, meaning keep every entitlement.
		if (entitleStr == null || entitleStr.length() == 0) {
			_log.debug("Entitlement IDs (entitlementIds) not specified, filtering is OFF");
			return;
		}

		entitleIdList = new ArrayList();

		String msg = "";
		// Tokens are not trimmed, so "A, B" stores " B" with a leading space, which will not
		// match. Empty tokens between commas are skipped by StringTokenizer.
		StringTokenizer st = new StringTokenizer(entitleStr, ",");
		while (st.hasMoreElements()) {
			String id = (String) st.nextElement();
			// Upper-cased so the comparison in keepThisEntitlement is case-insensitive.
			entitleIdList.add(id.toUpperCase());
			msg += id + ", ";
		}

		_log.debug("Entitlement IDs to keep are: " + msg);
	}

	/**
	 * Destroy the processor closing the database connection.
	 */
	@Override
	public void destroy() {
		if (_conn != null) {
			try {
				_conn.close();
			} catch (SQLException sqle) {
				_log.info("Failed to close database connection", sqle);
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

		_log.info("Inserting data into database");

		try {
			_log.info("Start inserting...");
			List privileges = toList(doc);
			Iterator iter = privileges.iterator();
			while (iter.hasNext()) {
				// Reset per row so values from the previous privilege do not carry over.
				String entitlement_id = EMPTY; // entitlement id
				String user_group = EMPTY; // user group

				String[] privilege = (String[]) iter.next();

				_stmt.setString(1, privilege[0]);
				_stmt.setString(2, privilege[1]);
				_stmt.setString(3, privilege[2]);

				_log.debug("-->>> Admin Org : " + privilege[6]);

				// For revocation cases only
				if (privilege[3] == null) {
					_stmt.setString(4, EMPTY);
					_stmt.setString(5, EMPTY);
					_stmt.setString(6, EMPTY);
					_stmt.setString(7, DELETE);
				}
				// Privilege without a limit value
				else if (privilege[10] == null) {
					// Extract Entitlement ID from privilege[4]
					entitlement_id = privilege[4].substring(privilege[4].indexOf("_") + 1, privilege[4].length())
							.replace('_', ' ');
					// Extract User Group from privilege[4]
					user_group = privilege[4].substring(privilege[4].indexOf(":") + 1, privilege[4].indexOf("_"));

					_stmt.setString(4, entitlement_id);
					_stmt.setString(5, EMPTY);
					_stmt.setString(6, user_group);
					_stmt.setString(7, EMPTY);
				}
				// privilege[10] != null
				else {
					// Extract Entitlement ID from privilege[4]
					entitlement_id = privilege[4].substring(privilege[4].indexOf("_") + 1, privilege[4].length())
							.replace('_', ' ');
					// Extract User Group from privilege[4]
					user_group = privilege[4].substring(privilege[4].indexOf(":") + 1, privilege[4].indexOf("_"));

					_stmt.setString(4, entitlement_id);
					// The limit value is upper-cased before insert; AUTHORITY_SCOPE is empty for
					// rows without limits.
					_stmt.setString(5, privilege[10].toUpperCase());
					_stmt.setString(6, user_group);
					_stmt.setString(7, EMPTY);
				}
				// ADMIN_ID is the scope adminid; it is null for revocation rows.
				_stmt.setString(8, privilege[6]);

				_log.info("Insert [ " + privilege[4] + " ] into DB...");
				_stmt.executeUpdate();
			}
		} catch (SQLException sqle) {
			_log.fatal("Failed to insert data", sqle);
			throw new ProcessorException(sqle.getMessage());
		} catch (StringIndexOutOfBoundsException sioobe) {
			// An entitlement without "_" after its ":" holds no user group to split off.
			_log.fatal("Failed to split entitlement", sioobe);
			throw new ProcessorException("Failed to split entitlement: " + sioobe.getMessage());
		}
	}

	/**
	 * Differs from the other processors: filters entitlements, builds a fresh array per row, and
	 * adds a revocation row when nothing survives.
	 */
	public List toList(PrivilegesXML doc) {
		_log.info("Parsing data out of the XML...");

		List result = new ArrayList();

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
				_log.debug("[XML] ....domain loop (" + domainId + ")");

				List privElem = domain.getChildren("privilege");
				Iterator privIt = privElem.iterator();
				while (privIt.hasNext()) {
					Element privilege = (Element) privIt.next();
					entitlement = privilege.getAttributeValue("entitlement");
					_log.debug("[XML] ......privilege loop - entitlement (" + entitlement + ")");

					// Controlled by Filter
					if (!keepThisEntitlement(entitlement)) {
						_log.debug("[XML] ......privilege loop - SKIP entitlement (" + entitlement + ")");
						continue;
					}

					Element scope = privilege.getChild("scope");
					scopeText = scope.getTextTrim();
					scopeAdminid = scope.getAttributeValue("adminid");
					scopeAcadid = scope.getAttributeValue("acadid");
					_log.debug("[XML] ......privilege loop - scope (" + scopeText + ")");

					List limitElem = privilege.getChildren("limit");
					// There are no limits on the privilege
					if (limitElem.size() == 0) {
						String[] privilegeArray = new String[11];
						privilegeArray[0] = doc.getPrincipalSunetId();
						privilegeArray[1] = doc.getPrincipalUnivId();
						privilegeArray[2] = doc.getPrincipalName();
						privilegeArray[3] = domainId;
						privilegeArray[4] = entitlement;
						privilegeArray[5] = scopeText;
						privilegeArray[6] = scopeAdminid;
						privilegeArray[7] = scopeAcadid;
						result.add(privilegeArray);
					} else {
						// There are limits on the privilege
						Iterator limitIt = limitElem.iterator();
						while (limitIt.hasNext()) {
							Element limit = (Element) limitIt.next();
							limitId = limit.getAttributeValue("id");
							_log.debug("[XML] ........limit loop (" + limitId + ")");

							List valueElem = limit.getChildren("value");
							Iterator valueIt = valueElem.iterator();
							while (valueIt.hasNext()) {
								Element value = (Element) valueIt.next();
								limitValueType = value.getAttributeValue("type");
								limitValueText = value.getTextTrim();
								_log.debug("[XML] ..........value loop (" + limitValueText + ")");

								String[] privilegeArray = new String[11];
								privilegeArray[0] = doc.getPrincipalSunetId();
								privilegeArray[1] = doc.getPrincipalUnivId();
								privilegeArray[2] = doc.getPrincipalName();
								privilegeArray[3] = domainId;
								privilegeArray[4] = entitlement;
								privilegeArray[5] = scopeText;
								privilegeArray[6] = scopeAdminid;
								privilegeArray[7] = scopeAcadid;
								privilegeArray[8] = limitId;
								privilegeArray[9] = limitValueType;
								privilegeArray[10] = limitValueText;

								result.add(privilegeArray);
							}
						}
					}
				}
			}
		}

		// result is empty, so get user info for deletion
		if (result.isEmpty()) {
			_log.info("[XML] ...revocation");

			// Only slots 0 to 2 are set, so slot 3 is null and processDocument takes the delete
			// branch. The array length is 12 here, but only the first 11 slots are read.
			String[] privilegeArray = new String[12];
			privilegeArray[0] = doc.getPrincipalSunetId();
			privilegeArray[1] = doc.getPrincipalUnivId();
			privilegeArray[2] = doc.getPrincipalName();

			result.add(privilegeArray);
		}

		_log.info("[XML] ...done with XML parsing");
		return result;
	}

	// Filter check
	// Return TRUE only if entitleId is not null and
	//    - entitleId is ON the entitleIdList
	//    - or entitleIdList is NULL
	private boolean keepThisEntitlement(String entitleId) {

		if (entitleId == null) {
			return false;
		}

		if (entitleIdList == null) {
			_log.debug("-->>> filter is OFF, keep [" + entitleId + "]");
			return true;
		}

		// Compares text after the first underscore, upper-cased; without an underscore indexOf
		// gives -1, so the whole id is compared.
		String entitleUserId = entitleId.substring(entitleId.indexOf("_") + 1, entitleId.length()).toUpperCase();
		_log.debug("-->>> extract user id [" + entitleUserId + "] from [" + entitleId + "]");
		if (entitleIdList.contains(entitleUserId)) {
			_log.debug("-->>> filter is ON, keep [" + entitleId + "]");
			return true;
		}

		_log.debug("-->>> filter is ON, skip [" + entitleId + "]");
		return false;
	}

}
