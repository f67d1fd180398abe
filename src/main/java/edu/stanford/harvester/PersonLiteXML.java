package edu.stanford.harvester;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;

public class PersonLiteXML {

  private static Logger _log = Logger.getLogger(PersonLiteXML.class.getName());

  protected Document m_jdoc = null;
  protected Element m_person = null;
  protected Map<String, Element> m_affiliations = null;

  public PersonLiteXML(org.w3c.dom.Document doc)  {
    m_jdoc = new DOMBuilder().build(doc);
  }

  public Element getPersonElement()  {
    if (m_person == null)
      m_person = m_jdoc.getRootElement();
    return m_person;
  }

  public String getPersonRelationship() {
    return getPersonElement().getAttributeValue("relationship");
  }
  
  public String getPersonSunetId() {
    return getPersonElement().getAttributeValue("sunetid");
  }

  public String getPersonUnivId() {
    return getPersonElement().getAttributeValue("univid");
  }

  public String getPersonRegId() {
    return getPersonElement().getAttributeValue("regid");
  }

  /**
   * The map is built once and reused. Affiliations sharing an affnum overwrite one another, so the
   * last one in document order is kept, and an affiliation without affnum is stored under the null
   * key.
   */
  public Map<String, Element> getAffiliations()  {
    if (m_affiliations == null) {
      m_affiliations = new HashMap<String, Element>();
      List affs = getPersonElement().getChildren("affiliation");
      Iterator iter = affs.iterator();
      while (iter.hasNext()) {
        Element aff = (Element)iter.next();
        String affnum = aff.getAttributeValue("affnum");
        m_affiliations.put(affnum, aff);
      }
    }
    return m_affiliations;
  }

  public Element getAffiliationElement(String affnum) {
    return getAffiliations().get(affnum);
  }

  
  /**
   * The loop iterates a HashMap, so the first match is in hash order, not document order. type is
   * matched as a prefix of the affiliation type, so ab matches both ab and abc.
   */
  public String getFirstAffiliationNumber(String type) {
    if (getAffiliations() == null)
      return null;
    
    Iterator iter = getAffiliations().values().iterator();
    while (iter.hasNext()) {
      Element aff = (Element)iter.next();
      String affType = aff.getAttributeValue("type");
      if (affType.startsWith(type))
        return aff.getAttributeValue("affnum");
    }
    return null;
  }
  
  /**
   * Get the number of the first affiliation that is neither a student
   * affiliation nor in the "sumc" organization
   */
  public String getFirstNonStudentNonSumcAffiliationNumber() {
    if (getAffiliations() == null)
      return null;
    
    Iterator iter = getAffiliations().values().iterator();
    while (iter.hasNext()) {
      Element aff = (Element)iter.next();
      String affType = aff.getAttributeValue("type");
      String affOrg = aff.getAttributeValue("organization");
      
      if (!affType.startsWith("student")) {
        // The organization is compared ignoring case, and an affiliation with no organization
        // counts as not sumc.
        if (!"sumc".equalsIgnoreCase(affOrg)) 
          return aff.getAttributeValue("affnum");
      }
    }
    return null;
  }

  /**
   * Returns null instead of throwing when conversion fails, so callers have to check the result.
   */
  public org.w3c.dom.Document toDocument()  {
    DOMOutputter output = new DOMOutputter();
    try {
      org.w3c.dom.Document dom = output.output(m_jdoc);
      return dom;
    } catch (JDOMException e) {
      _log.error("Failed to convert to w3c document", e);
      return null;
    }
  }
}
