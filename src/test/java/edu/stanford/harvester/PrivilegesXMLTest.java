/*
 * Runs one privileges document through both PrivilegesXML readers, each built with a list of
 * domain prefixes that chooses which domains count. The shared document has the domains hr:ps, hrx
 * and fin, plus a designation block that names the people behind each entitlement. The assertions
 * expect privileges outside the chosen domains to be dropped. Principal data and designations are
 * expected to be read whatever the filter is.
 */
package edu.stanford.harvester;

import static edu.stanford.harvester.PersonLiteXMLTest.parse;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Both PrivilegesXML readers, edu.stanford.harvester's and edu.stanford.authority.harvester's.
 */
class PrivilegesXMLTest {

  private static Document document() throws Exception {
    // The principal's text is padded with spaces, so getPrincipalName is expected to return it
    // trimmed.
    return parse("<privileges><principal sunetid=\"ada\" univid=\"0101\"> Ada Lovelace </principal>"
        + "<domain id=\"hr:ps\"><privilege entitlement=\"hr:view\"><scope adminid=\"AA\"/></privilege>"
        + "<privilege entitlement=\"hr:edit\"><scope adminid=\"AB\"/></privilege></domain>"
        + "<domain id=\"hrx\"><privilege entitlement=\"hr:view\"><scope adminid=\"AC\"/></privilege></domain>"
        + "<domain id=\"fin\"><privilege entitlement=\"fin:pay\"><scope adminid=\"FF\"/></privilege></domain>"
        + "<designation><privilege entitlement=\"fin:pay\"><person sunetid=\"bob\"/><person sunetid=\"cy\"/></privilege>"
        + "<privilege entitlement=\"hr:view\"><person sunetid=\"dee\"/></privilege></designation></privileges>");
  }

  @Test
  void readsPrincipalAndThePrivilegesOfTheFilteredDomains() throws Exception {
    // The filter "hr" keeps both hr:ps and hrx, so it matches as a plain prefix and not as the
    // text before a colon; "ops" matches no domain and changes nothing.
    PrivilegesXML doc = new PrivilegesXML(document(), List.of("hr", "ops"));

    assertEquals("Ada Lovelace", doc.getPrincipalName());
    assertEquals("ada", doc.getPrincipalSunetId());
    assertEquals("0101", doc.getPrincipalUnivId());
    assertEquals(2, doc.getDomains().size());
    // There are three privileges: two from hr:ps and one from hrx, while fin:pay from the fin
    // domain is left out.
    assertEquals(3, doc.getPrivileges().size());
    // hr:view occurs in two domains but is counted once, because the result is a Set.
    assertEquals(Set.of("hr:view", "hr:edit"), doc.getAllEntitlements());
    assertEquals(Set.of("AA", "AB", "AC"), doc.getAllScopeAdminID());
    assertTrue(doc.containsEntitlement("hr:edit"));
    assertFalse(doc.containsEntitlement("fin:pay"));
    // fin:pay's designated people are still returned even though the fin domain was filtered out.
    assertEquals(List.of("bob", "cy"), doc.getDesignatedDrivers("fin:pay"));
    // An entitlement with no designation entry gives an empty list, not null.
    assertEquals(List.of(), doc.getDesignatedDrivers("hr:edit"));
  }

  @Test
  void authorityReaderReadsTheSame() throws Exception {
    edu.stanford.authority.harvester.PrivilegesXML doc =
        new edu.stanford.authority.harvester.PrivilegesXML(document(), List.of("fin"));

    assertEquals("Ada Lovelace", doc.getPrincipalName());
    assertEquals("ada", doc.getPrincipalSunetId());
    assertEquals("0101", doc.getPrincipalUnivId());
    assertEquals(1, doc.getDomains().size());
    assertEquals(1, doc.getPrivileges().size());
    assertEquals(Set.of("fin:pay"), doc.getAllEntitlements());
    assertEquals(Set.of("FF"), doc.getAllScopeAdminID());
    assertTrue(doc.containsEntitlement("fin:pay"));
    assertFalse(doc.containsEntitlement("hr:view"));
    assertEquals(List.of("dee"), doc.getDesignatedDrivers("hr:view"));
  }
}
