/*
 * Reads a privileges XML document, converted from W3C DOM to JDOM in the constructor, and answers
 * questions about its principal, the domains that pass a prefix filter, and the privileges inside
 * those domains. getPrincipal, getDomains and getPrivileges compute their results on first call
 * and cache them in fields. getPrivileges builds on the filtered domains, and the entitlement and
 * scope queries build on getPrivileges. getDesignatedDrivers reads designation elements straight
 * from the root, so the domain filter does not apply to it.
 */
package edu.stanford.authority.harvester;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;

public class PrivilegesXML {

	private static Logger _log = Logger.getLogger(PrivilegesXML.class.getName());
	private String _xml = null;
	/**
	 * Domain id prefixes used by isInFilter; a domain is kept if its id starts with any one of
	 * them.
	 */
	private List _domainFilter = null;
	private Document _doc = null;
	private Element _principal = null;
	private List _domains = null;
	private List _privileges = null;

	public PrivilegesXML(org.w3c.dom.Document doc, List domainFilter) {
		// The list is kept by reference, and getDomains reads it only on its first call.
		_domainFilter = domainFilter;
		_doc = new DOMBuilder().build(doc);
	}

	public Element getPrincipal() {
		if (_principal == null) {
			// Null when the root has no principal child; the three principal getters then throw
			// NullPointerException.
			_principal = _doc.getRootElement().getChild("principal");
		}
		return _principal;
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

	public List getDomains() {
		if (_domains == null) {
			_domains = new ArrayList();
			List domains = _doc.getRootElement().getChildren("domain");
			Iterator iter = domains.iterator();
			while (iter.hasNext()) {
				Element domain = (Element) iter.next();
				String domainId = domain.getAttributeValue("id");
				// With filter ["med"], ids "med" and "medicine.a" are kept; an empty filter list
				// keeps no domain.
				if (isInFilter(domainId)) {
					_domains.add(domain);
				}
			}
		}
		return _domains;
	}

	public List getPrivileges() {
		if (_privileges == null) {
			_privileges = new ArrayList();
			List domains = getDomains();
			Iterator iter = domains.iterator();
			while (iter.hasNext()) {
				Element domain = (Element) iter.next();
				List privileges = domain.getChildren("privilege");
				Iterator privIt = privileges.iterator();
				while (privIt.hasNext()) {
					Element privilege = (Element) privIt.next();
					// Privileges are gathered domain by domain in document order, and duplicates
					// across domains are kept.
					_privileges.add(privilege);
				}
			}
		}
		return _privileges;
	}

	public Set getAllEntitlements() {
		Set result = new HashSet();
		List privileges = getPrivileges();
		Iterator iter = privileges.iterator();
		while (iter.hasNext()) {
			Element privilege = (Element) iter.next();
			// The set collapses repeated entitlements, and a privilege without the attribute adds
			// null.
			result.add(privilege.getAttributeValue("entitlement"));
		}
		return result;
	}

	public Set getAllScopeAdminID() {
		Set result = new HashSet();
		List privileges = getPrivileges();
		Iterator iter = privileges.iterator();
		while (iter.hasNext()) {
			Element privilege = (Element) iter.next();
			// getChild returns null for a privilege with no scope child, and the next line then
			// throws.
			Element scope = privilege.getChild("scope");
			result.add(scope.getAttributeValue("adminid"));
		}
		return result;
	}

	public boolean containsEntitlement(String entitlementId) {
		List privileges = getPrivileges();
		Iterator iter = privileges.iterator();
		while (iter.hasNext()) {
			Element privilege = (Element) iter.next();
			if (privilege.getAttributeValue("entitlement").equals(entitlementId)) {
				return true;
			}
		}

		return false;
	}

	public List getDesignatedDrivers(String entitlementId) {
		List drivers = new ArrayList();

		List designations = _doc.getRootElement().getChildren("designation");

		Iterator designationIter = designations.iterator();
		while (designationIter.hasNext()) {
			Element designationElem = (Element) designationIter.next();

			List privList = designationElem.getChildren("privilege");
			Iterator privIter = privList.iterator();

			while (privIter.hasNext()) {
				Element privElem = (Element) privIter.next();

				// Only privileges whose entitlement matches exactly contribute their person
				// sunetids, in document order, with duplicates kept.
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
		Iterator iter = _domainFilter.iterator();
		while (iter.hasNext()) {
			String filter = (String) iter.next();
			if (domain.startsWith(filter)) {
				return true;
			}
		}
		return false;
	}
}
