/*
 * Checks PersonLiteXML against one person element that has three affiliations. The tests cover
 * reading the person's attributes, looking up an affiliation by number or by type prefix, and
 * turning the wrapper back into a DOM Document. The static parse helper builds a Document from an
 * XML string with the default JAXP builder, and the other tests in this package import it.
 */
package edu.stanford.harvester;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class PersonLiteXMLTest {

  static Document parse(String xml) throws Exception {
    // The string is encoded as UTF-8 bytes, which is what an XML parser assumes when there is no
    // declaration; malformed XML makes parse throw and fails the calling test.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Affiliation 1 has a student type and affiliation 2 belongs to SUMC, so the non-student,
   * non-SUMC lookup has to skip both before it reaches affiliation 3.
   */
  private static final String PERSON = "<person relationship=\"faculty\" sunetid=\"ada\" univid=\"0101\" regid=\"r1\">"
      + "<affiliation affnum=\"1\" type=\"student:graduate\" organization=\"cs\"/>"
      + "<affiliation affnum=\"2\" type=\"staff:academic\" organization=\"SUMC\"/>"
      + "<affiliation affnum=\"3\" type=\"faculty:regular\" organization=\"math\"/></person>";

  @Test
  void readsThePersonAndTheirAffiliations() throws Exception {
    PersonLiteXML person = new PersonLiteXML(parse(PERSON));

    assertEquals("faculty", person.getPersonRelationship());
    assertEquals("ada", person.getPersonSunetId());
    assertEquals("0101", person.getPersonUnivId());
    assertEquals("r1", person.getPersonRegId());
    assertEquals(3, person.getAffiliations().size());
    assertEquals("math", person.getAffiliationElement("3").getAttributeValue("organization"));
    // An affnum that is not in the document is expected to give null rather than throw.
    assertNull(person.getAffiliationElement("4"));
  }

  @Test
  void findsAffiliationNumbersByTypePrefixAndSkipsStudentAndSumc() throws Exception {
    PersonLiteXML person = new PersonLiteXML(parse(PERSON));

    // The argument is matched as a prefix of the type, so "staff" finds "staff:academic" on
    // affiliation 2.
    assertEquals("2", person.getFirstAffiliationNumber("staff"));
    assertEquals("1", person.getFirstAffiliationNumber("student:graduate"));
    assertNull(person.getFirstAffiliationNumber("affiliate"));
    assertEquals("3", person.getFirstNonStudentNonSumcAffiliationNumber());
    // A person whose only affiliation is a student one has nothing that qualifies, so the result
    // is null.
    assertNull(new PersonLiteXML(parse("<person><affiliation affnum=\"1\" type=\"student\"/></person>"))
        .getFirstNonStudentNonSumcAffiliationNumber());
  }

  @Test
  void convertsBackToADomDocument() throws Exception {
    Document dom = new PersonLiteXML(parse(PERSON)).toDocument();

    assertEquals("ada", dom.getDocumentElement().getAttribute("sunetid"));
    assertEquals(3, dom.getElementsByTagName("affiliation").getLength());
  }
}
