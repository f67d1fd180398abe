/*
 * Turns each harvested privileges document into rows of twelve strings and passes every row to the
 * stored procedure xxdl_registry_int.insert_au_intf_tables. init loads the JDBC driver, opens one
 * connection and prepares the single callable statement reused for all documents, so it must run
 * before processDocument; destroy closes the connection. processDocument calls toList, which walks
 * the document's domains and privileges and, with getApprovalLimit and getPTALimits, decides how
 * many rows each privilege produces and which limit type and value they carry.
 */
package edu.stanford.processor.authority;

import edu.stanford.harvester.PrivilegesXML;
import edu.stanford.harvester.Processor;
import edu.stanford.harvester.ProcessorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.w3c.dom.Document;

/**
 * Processor for retrieving authority information for Oracle Financials
 * for people in the permissions file. This processor loads the authority
 * data into the Oracle tables.
 */
public class OracleFinancialsProcessor implements Processor
{
	private static final Logger log = Logger.getLogger(OracleFinancialsProcessor.class.getName());
	
	private List<String> _authDomain;
	private String _dbDriver;
	private String _dbURL;
	private String _dbUser;
	private String _dbPassword;
	private Connection _conn;
	private OracleCallableStatement _ocs;
	
	/**
	 * Twelve positional parameters, filled from indexes 0 to 11 of each row built by toList in the
	 * order sunetid, univid, name, entitlement, roid, adminid, respapp, respkey, limit type, limit
	 * value, approval limit, acting approver.
	 */
	private static final String SQL = 
 "begin xxdl_registry_int.insert_au_intf_tables(?,?,?,?,?,?,?,?,?,?,?,?); end;";
 	
  /**
   * Designated-driver id whose first listed person becomes the acting approver on every row of a
   * document.
   */
  private static final String ACTING_APPROVER_ID = "financial:acting_approver";

	
	public void init(final Properties props, final List<String> authDomain)
	throws ProcessorException
	{
		log.info("Initializing processor...");
		
		try {
			_authDomain = authDomain;
			
			_dbDriver = props.getProperty("dbDriver");
			Class.forName(_dbDriver);
			_dbURL = props.getProperty("dbUrl");
			_dbUser = props.getProperty("dbUser");
			_dbPassword = props.getProperty("dbPassword");

			_conn = DriverManager.getConnection(_dbURL, _dbUser, _dbPassword);
			_ocs = (OracleCallableStatement)_conn.prepareCall(SQL);
		} catch (ClassNotFoundException cnfe) {
			log.fatal("Failed to initialize processor", cnfe);
			throw new ProcessorException(cnfe.getMessage());
		} catch (SQLException sqle) {
			log.fatal("Failed to initialize processor", sqle);
			throw new ProcessorException(sqle.getMessage());
		}
	}

	public void destroy()
	{
		if (_conn != null)
		{
			try {
				_conn.close();
			} catch (SQLException sqle) {
				log.info("Failed to close database connection", sqle);
			}
		}
	}

	/**
	 * Rows are sent one call at a time; clearParameters before each call keeps a value from the
	 * previous row from carrying over. If a call fails, the remaining rows are skipped and the
	 * calls already executed are not undone by this method.
	 */
	public void processDocument(final Document document) throws ProcessorException
	{
		PrivilegesXML doc = new PrivilegesXML(document, _authDomain);
		
		log.info("Inserting data into database");

		try {
			log.info("Start inserting...");
			List<String[]> privileges = toList(doc);	   
      Iterator iter = privileges.iterator();
      while(iter.hasNext()) {
        String[] privilege = (String[]) iter.next();
      
        _ocs.clearParameters();
        _ocs.setString(1, privilege[0]);  //sunetid
        _ocs.setString(2, privilege[1]);   //univid
      	_ocs.setString(3, privilege[2]);     //name
      	_ocs.setString(4, privilege[3]); //entitlement
      	_ocs.setString(5, privilege[4]);  //roid 	
      	_ocs.setString(6, privilege[5]);    //adminid
      	_ocs.setString(7, privilege[6]);   //respapp
        _ocs.setString(8, privilege[7]);    //respkey
        _ocs.setString(9, privilege[8]);    //limittype
        _ocs.setString(10, privilege[9]);    //limitvalue
        _ocs.setString(11, privilege[10]);    //approvallimit
        _ocs.setString(12, privilege[11]);    //actingapprover
        _ocs.execute();
      }
		} catch (SQLException sqle) {
			log.fatal("Failed to insert data", sqle);
			throw new ProcessorException(sqle.getMessage());
		}
	}
	
  /**
   * Builds one row per PTA value of a privilege, or one row for a privilege with no PTA limit,
   * across all domains. Example: a privilege with one financial:scope limit holding two value
   * children and one financial:fund_scope limit holding one yields three rows sharing entitlement,
   * roid, adminid and approval limit but differing in limit type and value. A document with no
   * domains still yields exactly one row carrying only sunetid and univid, the other ten entries
   * null.
   */
  public List<String[]> toList (PrivilegesXML doc) {
  	List<String[]> privileges = new ArrayList<String[]>();
    String[] privilegeArray;
    String actingApprover = null;
    // Only the first acting approver is used; without any the field stays null on every row.
    if (doc.getDesignatedDrivers(ACTING_APPROVER_ID).size() > 0) {
      List<String> approvers = doc.getDesignatedDrivers(ACTING_APPROVER_ID);
      actingApprover = approvers.get(0);
    }
    List<Element> domain = doc.getDomains();
    if (domain.size() > 0) {	
      //start domain
      Iterator domainIter = domain.iterator();    
      while (domainIter.hasNext())
      {
        Element domainElem = (Element)domainIter.next();
        List privilegeList = domainElem.getChildren("privilege");
        Iterator privilegeIter = privilegeList.iterator();
        while (privilegeIter.hasNext()) {
          Element privilegeElem = (Element)privilegeIter.next();
          String entitlement = privilegeElem.getAttributeValue	("entitlement");				
          // respapp is the text between the first underscore and the first colon, respkey
          // everything after that colon; for example financial_ap:invoice gives ap and invoice.
          // With no underscore indexOf returns -1, so respapp starts at the beginning; with no
          // colon substring throws, so every entitlement must contain one.
          String respapp = entitlement.substring(entitlement.indexOf("_")+1, entitlement.indexOf(":"));
          String respkey = entitlement.substring(entitlement.indexOf(":")+1, entitlement.length());
          // Every privilege must carry a scope child, since roid and adminid are read from it
          // without a null check.
          Element scopeElem = privilegeElem.getChild("scope");
          String roid = scopeElem.getAttributeValue("roid");				
          String adminid = scopeElem.getAttributeValue("adminid");				
          List<Element> allLimits = privilegeElem.getChildren("limit");
          String approvalLimit = getApprovalLimit(allLimits);
          
          List<Element> ptaLimits = getPTALimits(allLimits);
          if (ptaLimits.size() > 0) {
          	log.debug("PTA limit for entitlement = " + entitlement);          	
          	Iterator limitIter = ptaLimits.iterator();
          	while (limitIter.hasNext()) {
          		Element limitElem = (Element)limitIter.next();
          		String limitId = limitElem.getAttributeValue("id");
          		// getPTALimits already kept only these two ids, so this test passes for each
          		// element reached here.
          		if(limitId.equals("financial:scope") || limitId.equals("financial:fund_scope")) {
          			List value = limitElem.getChildren("value");
          			Iterator valueIter = value.iterator();
          			while(valueIter.hasNext()) {
          				 Element valueElem = (Element) valueIter.next();
          				 privilegeArray = new String[12];
          				 privilegeArray[0] = doc.getPrincipalSunetId();
        	       privilegeArray[1] = doc.getPrincipalUnivId();
             	 privilegeArray[2] = doc.getPrincipalName();
           	 	 privilegeArray[3] = entitlement ; //entitlement
           	 	 privilegeArray[4] = roid; //roid
           	 	 privilegeArray[5] = adminid; //adminid
           	 	 privilegeArray[6] = respapp; //resapp
           	 	 privilegeArray[7] = respkey; //respkey
     	           
           	 	 privilegeArray[8] = valueElem.getAttributeValue("type");
           	 	 log.debug("limit type=" + valueElem.getAttributeValue("type"));            	 
              privilegeArray[9] = valueElem.getTextTrim(); //Limit value          
              log.debug("limit value=" + valueElem.getTextTrim());
              privilegeArray[10] = approvalLimit;
              privilegeArray[11] = actingApprover;
					    privileges.add(privilegeArray);	
          			} //end of Account Strings (value)
          		}
          	}	
          	//end of iteration of PTA limits      	
          } else {
            // Without a PTA limit the row is scoped to the organization: limit type ORGANIZATION,
            // with the scope's adminid as limit value.
            log.debug("No PTA limit for entitlement = " + entitlement);
            privilegeArray = new String[12];
            privilegeArray[0] = doc.getPrincipalSunetId();
	          privilegeArray[1] = doc.getPrincipalUnivId();
	          privilegeArray[2] = doc.getPrincipalName();
	          privilegeArray[3] = entitlement ; //entitlement
	          privilegeArray[4] = roid; //roid
	          privilegeArray[5] = adminid; //adminid
	          privilegeArray[6] = respapp; //resapp
	          privilegeArray[7] = respkey; //respkey
	  		    privilegeArray[8] = "ORGANIZATION"; //Limittype
	          privilegeArray[9] = adminid; //Limit value
	          privilegeArray[10] = approvalLimit; //approvallimit
	          privilegeArray[11] = actingApprover; //actingapprover
				    privileges.add(privilegeArray);
          }
        }
      } //end of iteration of domain
    } else  {
        // No domains at all: the principal is still sent once, identified only by sunetid and
        // univid.
        privilegeArray = new String[12];
    	  privilegeArray[0] = doc.getPrincipalSunetId();
    	  privilegeArray[1] = doc.getPrincipalUnivId();
    	  privileges.add(privilegeArray);
    }
    return privileges;
  }
  
  /**
   * Returns the trimmed text of the last value child of the last financial:approval_limit limit,
   * since each match overwrites the previous one; null when there is none. Each limit must carry
   * an id attribute, as equals is called on it.
   */
  private String getApprovalLimit(List<Element> limits) {
    String approvalLimit = null;
    Iterator limitIter = limits.iterator();
    while (limitIter.hasNext()) {
      Element limitElem = (Element)limitIter.next();
      String limitId = limitElem.getAttributeValue("id");
      if (limitId.equals("financial:approval_limit")) {
        List value = limitElem.getChildren("value");
        Iterator valueIter = value.iterator();
        while(valueIter.hasNext()) {
          Element valueElem = (Element) valueIter.next();
          approvalLimit = valueElem.getTextTrim();
        }
      }
    }
    return approvalLimit;
  }
  
  /**
   * Keeps, in document order, the limits whose id is financial:scope or financial:fund_scope;
   * these are the PTA limits that split a privilege into one row per value.
   */
  private List<Element> getPTALimits(List<Element> limits) {
    List<Element> ptaLimits = new ArrayList<Element>();
    Iterator limitIter = limits.iterator();
    while (limitIter.hasNext()) {
      Element limitElem = (Element)limitIter.next();
      String limitId = limitElem.getAttributeValue("id");
      if(limitId.equals("financial:scope") || limitId.equals("financial:fund_scope")) {
      	ptaLimits.add(limitElem);
      }
    }
    return ptaLimits;
  }
}
