/*
 * Runs the XSLT-based output processors end to end through the harvester; each reads person
 * documents from a local HTTP server and writes to a file or POSTs to an HTTP(S) target. harvest
 * writes both properties files, with eventDir pointing at a queue folder. It starts the main class
 * with a refids file, or with none when refids is null, so that the harvester works from the
 * events placed in the queue. target installs a /post handler whose answer depends on the body,
 * and posts collects what that handler received.
 */
package edu.stanford.processor;

import static edu.stanford.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import edu.stanford.TestSupport.Run;

/**
 * GenericXSLTProcessor, SlacProcessor, PeopleSoftELMProcessor and PeopleSoftHRProcessor, each started by a harvester.
 */
class OutputProcessorsTest {

  /**
   * For each person the text output is its id, the date parameter and a newline; the ELM test
   * builds a variant of it by string replacement.
   */
  private static final String PEOPLE_XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
      + "<xsl:output method=\"text\"/><xsl:param name=\"date\"/>"
      + "<xsl:template match=\"/person\"><xsl:value-of select=\"concat(@id, ' ', $date, '&#10;')\"/></xsl:template>"
      + "</xsl:stylesheet>";

  /**
   * ada's identifier starts with slac, alan's starts with sunet and carl has none; SlacProcessor
   * is expected to pass only ada.
   */
  private static final Map<String, String> PEOPLE = Map.of(
      "ada", "<person id=\"ada\"><identifier>slac/17</identifier></person>",
      "alan", "<person id=\"alan\"><identifier>sunet/alan</identifier></person>",
      "carl", "<person id=\"carl\"/>");

  @TempDir
  Path dir;

  HttpServer docs;
  HttpServer target;
  /**
   * The list is synchronized because the server's handler threads add to it while the test thread
   * reads it after the run.
   */
  final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

  @AfterEach
  void stop() {
    // Either server may be null when a test did not start it.
    for (HttpServer server : new HttpServer[] {docs, target}) {
      if (server != null) {
        server.stop(0);
      }
    }
  }

  private Run harvest(String mainClass, String harvesterSettings, String processorSettings, Map<String, String> people,
      String refids) throws Exception {
    docs = serve(people);
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + "baseURL=" + baseUrl(docs) + "\neventDir="
        + dir.resolve("queue") + "\n" + harvesterSettings);
    Path processor = write(dir.resolve("processor.properties"), processorSettings);
    if (refids == null) {
      return java(mainClass, harvester.toString(), processor.toString());
    }
    return java(mainClass, harvester.toString(), processor.toString(), write(dir.resolve("refids"), refids).toString());
  }

  /** A POST target that records "query body" and answers error for alan and status 500 for carl. */
  private void target(HttpServer server) {
    server.createContext("/post", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Each entry is the query string, a space and the trimmed body, which is the form the
      // assertions compare.
      posts.add(exchange.getRequestURI().getQuery() + " " + body.trim());
      // The body is searched for names: carl gets status 500 with "bad thing", alan gets status
      // 200 with an error text, and anyone else gets 200 with "ok".
      answer(exchange, body.contains("carl") ? 500 : 200, body.contains("alan") ? "error: no alan" : body.contains("carl")
          ? "bad thing" : "ok");
    });
    server.start();
    target = server;
  }

  private static void answer(HttpExchange exchange, int status, String text) throws java.io.IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // The content length is given in bytes, not characters, so that it matches what is written.
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String today() {
    // This uses the same dd-MMM-yyyy pattern that the stylesheet's date parameter is compared
    // against.
    return new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
  }

  @Test
  void genericXsltAppendsEachResultToTheFile() throws Exception {
    String xsl = write(dir.resolve("people.xsl"), PEOPLE_XSL).toString();

    Run run = harvest("edu.stanford.harvester.Harvester", "", "processor=edu.stanford.processor.GenericXSLTProcessor\n"
        + "xsl_file=" + xsl + "\ntarget_url=file:" + dir.resolve("out.txt") + "\n", PEOPLE, "ada\nalan\n");

    assertEquals(0, run.status, run.output);
    // Each result is appended, so both people end up in one file in refid order.
    assertEquals("ada " + today() + "\nalan " + today() + "\n", read(dir.resolve("out.txt")));
  }

  @Test
  void genericXsltPostsAndFailsTheDocumentsTheTargetRefuses() throws Exception {
    // Port 0 picks a free port, which is read back through target.getAddress.
    target(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
    String xsl = write(dir.resolve("people.xsl"), PEOPLE_XSL).toString();
    for (String id : new String[] {"ada", "alan", "carl"}) {
      // One queued event per person; with no refids file, the harvester takes its work from this
      // queue.
      event(dir.resolve("queue"), "events", id, id, "d", "t");
    }

    Run run = harvest("edu.stanford.harvester.Harvester", "", "processor=edu.stanford.processor.GenericXSLTProcessor\n"
        + "xsl_file=" + xsl + "\ntarget_url=http://localhost:" + target.getAddress().getPort() + "/post?App=hr\n"
        + "ibServicePassword=c2VjcmV0\ntarget_show_error=true\n", PEOPLE, null);

    assertEquals(0, run.status, run.output);
    // Password is appended after the App parameter already in the target URL.
    assertEquals(List.of("App=hr&Password=secret ada " + today(), "App=hr&Password=secret alan " + today(),
        "App=hr&Password=secret carl " + today()), posts);
    // alan got status 200 with a body starting "error", and that still fails the document; the
    // exception file uses properties escaping, hence the backslash before the colon.
    assertTrue(read(dir.resolve("queue/exceptions/alan")).contains("message=error\\: no alan"));
    // With target_show_error=true, the body of the 500 response is logged; this text is matched
    // exactly as it is logged.
    assertTrue(run.output.contains("Erro Response from HTTP:POST: bad thing"), run.output);
    // Only the refused documents land in exceptions. The list is sorted because File.list gives no
    // order.
    assertEquals(List.of("alan", "carl"), List.of(dir.resolve("queue/exceptions").toFile().list()).stream().sorted().toList());
  }

  @Test
  void genericXsltPostsOverHttpsWithTheTargetKeystore() throws Exception {
    // The same keystore file is passed to the processor as target_keystore, with the PKCS12 type
    // and password given below.
    Path keystore = keystore(dir.resolve("target.p12"));
    HttpsServer https = https(keystore, true);
    target(https);

    // xsl_file names a file that is never written, and the expected post begins with an XML
    // declaration rather than stylesheet text output.
    Run run = harvest("edu.stanford.harvester.Harvester", "", "processor=edu.stanford.processor.GenericXSLTProcessor\n"
        + "xsl_file=none.xsl\ntarget_url=https://localhost:" + https.getAddress().getPort() + "/post?App=hr\n"
        + "ibServicePassword=secret\nencodePassword=false\ntarget_keystore=" + keystore
        + "\ntarget_keystore_type=PKCS12\ntarget_keystore_password=changeit\n", PEOPLE, "ada\n");

    assertEquals(0, run.status, run.output);
    assertEquals(1, posts.size());
    // With encodePassword=false, ibServicePassword is sent exactly as written.
    assertTrue(posts.get(0).startsWith("App=hr&Password=secret <?xml"), posts.get(0));
  }

  @Test
  void slacProcessorWritesOnlySlacPeople() throws Exception {
    String xsl = write(dir.resolve("people.xsl"), PEOPLE_XSL).toString();

    Run run = harvest("edu.stanford.harvester.Harvester", "", "processor=edu.stanford.processor.person.SlacProcessor\n"
        + "xsl_file=" + xsl + "\ntarget_url=file:" + dir.resolve("out.txt") + "\n", PEOPLE, "ada\nalan\ncarl\n");

    assertEquals(0, run.status, run.output);
    // Only ada, who has a slac identifier, is written; alan and carl are skipped without failing
    // the run.
    assertEquals("ada " + today() + "\n", read(dir.resolve("out.txt")));
  }

  @Test
  void elmProcessorSendsThePersonAndTheWorkforceResult() throws Exception {
    String person = write(dir.resolve("person.xsl"), PEOPLE_XSL).toString();
    // This is the same stylesheet with "workforce" inserted after the id, so each output line
    // shows which transform produced it.
    String workforce = write(dir.resolve("workforce.xsl"), PEOPLE_XSL.replace("' '", "' workforce '")).toString();

    Run run = harvest("edu.stanford.harvester.Harvester", "", "processor=edu.stanford.processor.person.PeopleSoftELMProcessor\n"
        + "person_xsl=" + person + "\nworkforce_xsl=" + workforce + "\ntarget_url=file:" + dir.resolve("out.txt") + "\n",
        PEOPLE, "ada\nalan\n");

    assertEquals(0, run.status, run.output);
    // For each person, the person transform's line comes before the workforce line.
    assertEquals("ada " + today() + "\nada workforce " + today() + "\nalan " + today() + "\nalan workforce " + today()
        + "\n", read(dir.resolve("out.txt")));
  }

  @Test
  void peopleSoftHRReportsMappedEntitlementsScopesAndNone() throws Exception {
    // The second mapping line has no tab, and the run must still succeed around it.
    Path mapping = write(dir.resolve("mapping.tsv"), "hr:view\tHR_VIEWER\nbroken line\n");
    Map<String, String> people = Map.of(
        "ada", privileges("ada", "1", "Ada", "<domain id=\"hr\"><privilege entitlement=\"hr:view\"><scope adminid=\"AA\"/>"
            + "</privilege></domain><domain id=\"fin\"><privilege entitlement=\"fin:x\"><scope adminid=\"FF\"/></privilege>"
            + "</domain>"),
        "alan", privileges("alan", "2", "Alan", ""));

    Run run = harvest("edu.stanford.harvester.Harvester", "authDomain=hr\n",
        "processor=edu.stanford.processor.authority.PeopleSoftHRProcessor\nentitlementMapping=" + mapping
            + "\noutputFile=" + dir.resolve("report") + "\n", people, "ada\nalan\n");

    assertEquals(0, run.status, run.output);
    Path report;
    try (var files = Files.list(dir)) {
      // The report name gets a suffix of a four-digit year and five two-digit fields joined by
      // underscores, so the test finds the file by pattern instead of by exact name.
      report = files.filter(f -> f.getFileName().toString().matches("report\\.\\d{4}(_\\d\\d){5}")).findFirst().get();
    }
    // hr:view maps to HR_VIEWER and its scope AA is listed under row level security; fin is
    // outside authDomain hr, so FF does not appear. alan has no privileges, so he gets NONE and no
    // row level section.
    assertEquals("\nAda (ada, 1)\nSecurity classes:\n\tHR_VIEWER\nRow level security:\n\tAA\n"
        + "\nAlan (alan, 2)\nSecurity classes:\n\tNONE\n", read(report));
  }
}
