/*
 * Checks that StudentLiteXML groups term elements by their code attribute across every terms block
 * under a person's student_info. A person without student_info is expected to give a null info
 * element and an empty term map.
 */
package edu.stanford.harvester;

import static edu.stanford.harvester.PersonLiteXMLTest.parse;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StudentLiteXMLTest {

  @Test
  void groupsTermsByCode() throws Exception {
    StudentLiteXML student = new StudentLiteXML(parse("<person sunetid=\"ada\"><student_info career=\"GR\">"
        + "<terms><term code=\"1242\" units=\"10\"/><term code=\"1244\"/></terms><terms><term code=\"1242\" units=\"3\"/>"
        + "</terms></student_info></person>"));

    assertEquals("GR", student.getStudentInfoElement().getAttributeValue("career"));
    assertEquals(2, student.getTerms().size());
    // Code 1242 appears in both terms blocks, so it maps to two elements; an unknown code gives
    // null, not an empty list.
    assertEquals(2, student.getTermElements("1242").size());
    assertEquals(1, student.getTermElements("1244").size());
    assertNull(student.getTermElements("1246"));
  }

  @Test
  void aPersonWithoutStudentInfoHasNoTerms() throws Exception {
    StudentLiteXML student = new StudentLiteXML(parse("<person sunetid=\"alan\"/>"));

    assertNull(student.getStudentInfoElement());
    assertTrue(student.getTerms().isEmpty());
  }
}
