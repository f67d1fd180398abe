/*
 * Wraps a person XML document to expose its student_info element and that element's term elements.
 * Each is looked up on first use and cached in a field, so getTermElements reuses the map that
 * getTerms builds.
 */
package edu.stanford.harvester;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.w3c.dom.Document;

public class StudentLiteXML extends PersonLiteXML {

	//
	// attributes
	//
	
	protected Element m_studentInfo;
	protected Map<String, Set<Element>> m_terms = null;
	
	// constructor
	
	public StudentLiteXML(Document doc) {
		super(doc);
	}
	
	public Element getStudentInfoElement() {
		if (m_studentInfo == null) {
			// If there is no student_info child, this stays null and the lookup repeats on the
			// next call.
			m_studentInfo = this.getPersonElement().getChild("student_info");
		}
		return m_studentInfo;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Set<Element>> getTerms() {
		/* get map of term elements; map key is term code; value is set of
		 * elements, in case there are multiples */
		
		if (m_terms == null) {
			m_terms = new HashMap<String, Set<Element>>();
			// Without student_info, an empty map is cached and returned, never null.
			if (this.getStudentInfoElement() != null) {
				List termsElements = this.getStudentInfoElement().getChildren("terms");
				for (Object o : termsElements) {
					List termElements = ((Element) o).getChildren("term");
					for (Object o1 : termElements) {
						// Terms from every terms block are merged by code, so a code that appears
						// twice collects both elements in one set.
						String code = ((Element) o1).getAttributeValue("code");
						if (! m_terms.containsKey(code)) {
							Set<Element> newset = new HashSet<Element>();
							newset.add((Element) o1);
							m_terms.put(code, newset);
						}
						else {
							Set<Element> set = m_terms.get(code);
							set.add((Element) o1);
						}					
					}
				}
			}
		}
		
		return m_terms;
	}
	
	public Set<Element> getTermElements(String termCode) {
		// Returns null for a code with no term.
		return this.getTerms().get(termCode);
	}
	
}
