/*
 * Reads a privileges document given as a W3C DOM, which is converted once to JDOM. The root holds
 * a principal element, domain elements with privilege children, and designation elements. Domains
 * are kept only when their id starts with one of the filter prefixes, and privileges are gathered
 * only from kept domains; both lists are built on first use and cached. Designations are read
 * straight from the root, with no domain filter.
 */
package edu.stanford.harvester;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;

public class PrivilegesXML {

  /**
   * Prefixes supplied by the caller; each domain id is tested with startsWith against every entry.
   */
  private List<String> domainFilter = null;

  private Document _doc = null;
  private Element principal = null;
  private List<Element> domains = null;
  private List<Element> privileges = null;

  public PrivilegesXML(org.w3c.dom.Document doc, List<String> domain_filter) {
    domainFilter = domain_filter;
    _doc = new DOMBuilder().build(doc);
  }

  public Element getPrincipal() {
    if (principal == null)
      principal = _doc.getRootElement().getChild("principal");
    return principal;
  }

  public String getPrincipalName() {
    return getPrincipal().getTextTrim();
  }

  public String getPrincipalSunetId() {
    return getPrincipal().getAttributeValue("sunetid");
  }

  public String getPrincipalUnivId() {
    return getPrincipal().getAttributeValue("univid");
  }

  /**
   * Document order is kept. With the filter [ab], domains ab and abc are kept and xab is dropped.
   */
  public List<Element> getDomains() {
    if (domains == null)  {
      domains = new ArrayList<Element>();
      List lstDomains = _doc.getRootElement().getChildren("domain");
      Iterator iter = lstDomains.iterator();
      while (iter.hasNext())  {
        Element domain = (Element)iter.next();
        String domainId = domain.getAttributeValue("id");
        if (isInFilter(domainId))
          domains.add(domain);
      }
    }
    return domains;
  }

  /**
   * The privileges are flattened in domain order, then in privilege order within each domain.
   */
  public List<Element> getPrivileges() {
    if (privileges == null) {
      privileges = new ArrayList<Element>();
      List domains = getDomains();
      Iterator iter = domains.iterator();
      while (iter.hasNext()) {
        Element domain = (Element)iter.next();
        List privs = domain.getChildren("privilege");
        Iterator privIt = privs.iterator();
        while (privIt.hasNext()) {
          Element privilege = (Element)privIt.next();
          privileges.add(privilege);
        }
      }
    }
    return privileges;
  }

  /**
   * The set removes duplicates, so an entitlement granted in several kept domains appears once.
   */
  public Set<String> getAllEntitlements() {
    Set<String> result = new HashSet<String>();
    for (Element privilege : getPrivileges()) {
      result.add(privilege.getAttributeValue("entitlement"));
    }
    return result;
  }

  /**
   * Reads the adminid of each privilege's scope child; equal ids collapse into one entry of the
   * set.
   */
  public Set<String> getAllScopeAdminID() {
    Set<String> result = new HashSet<String>();
    for (Element privilege : getPrivileges()) {
      Element scope = privilege.getChild("scope");
      result.add(scope.getAttributeValue("adminid"));
    }
    return result;
  }

  public boolean containsEntitlement(String entitlementId) {
    for (Element privilege : getPrivileges()) {
      if (privilege.getAttributeValue("entitlement").equals(entitlementId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects the sunetid of every person under each designation privilege whose entitlement equals
   * entitlementId, in document order. Duplicates are kept, and an entitlement with no designation
   * gives an empty list.
   */
  public List<String> getDesignatedDrivers(String entitlementId) {
    List<String> drivers = new ArrayList<String>();
    List designations = _doc.getRootElement().getChildren("designation");
    Iterator designationIter = designations.iterator();
    while (designationIter.hasNext()) {
      Element designationElem = (Element) designationIter.next();
      List privList = designationElem.getChildren("privilege");
      Iterator privIter = privList.iterator();
      while (privIter.hasNext()) {
        Element privElem = (Element) privIter.next();
        if (privElem.getAttributeValue("entitlement").equals(entitlementId)) {
          List personList = privElem.getChildren("person");
          Iterator personIter = personList.iterator();
          while (personIter.hasNext()) {
            Element personElem = (Element) personIter.next();
            drivers.add(personElem.getAttributeValue("sunetid"));
          }
        }
      }
    }
    return drivers;
  }
  
  private boolean isInFilter(String domain) {
    for (String filter : domainFilter) {
      if (domain.startsWith(filter)) {
        return true;
      }
    }
    return false;
  }
}
