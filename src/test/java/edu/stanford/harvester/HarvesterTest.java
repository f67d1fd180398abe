/*
 * Checks edu.stanford.harvester.Harvester end to end against a local document server: file mode
 * with a list of reference ids, a failed start, event mode over a file-backed queue, HTTPS with a
 * client keystore, and both SpringHarvester programs. Most runs use a child JVM so that the exit
 * status and log output can be asserted. fetched() shows which ids the server was asked for. Each
 * test keeps its server in the field so that stop() shuts it down.
 */
package edu.stanford.harvester;

import static edu.stanford.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

import edu.stanford.TestSupport.Run;

class HarvesterTest {

  /**
   * A fresh folder per test holds the settings files, the queue and the outputs.
   */
  @TempDir
  Path dir;

  HttpServer server;

  @AfterEach
  void stop() {
    // The field stays null in tests that never start a server, such as the unreachable-URL one.
    if (server != null) {
      server.stop(0);
    }
  }

  /**
   * Writes GenericXSLTProcessor settings whose target_url is the file out, and returns the
   * settings path as a string.
   */
  private String processor(Path out) throws Exception {
    return write(dir.resolve("processor.properties"), "processor=edu.stanford.processor.GenericXSLTProcessor\n"
        + "xsl_file=" + dir.resolve("none.xsl") + "\ntarget_url=file:" + out + "\n").toString();
  }

  @Test
  void fileModeWritesEveryDocument() throws Exception {
    server = serve(Map.of("ada", "<person sunetid=\"ada\"/>", "alan", "<person sunetid=\"alan\"/>"));
    Path out = dir.resolve("out.xml");
    Path harvester = write(dir.resolve("harvester.properties"), "baseURL=" + baseUrl(server) + "\n");
    Path refids = write(dir.resolve("refids"), "ada\nalan\n");

    // Runs main in this JVM, so no exit status or log output is checked here.
    Harvester.main(new String[] {harvester.toString(), processor(out), refids.toString()});

    String written = read(out);
    // The refids file lists ada before alan, so ada's document must come first in the output.
    assertTrue(written.indexOf("sunetid=\"ada\"") < written.indexOf("sunetid=\"alan\""), written);
  }

  @Test
  void unreachableBaseUrlEndsAtStart() throws Exception {
    Path out = dir.resolve("out.xml");
    // Nothing listens on localhost port 1, so the start-up connection test is refused.
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + "baseURL=http://localhost:1/docs/\n");
    Path refids = write(dir.resolve("refids"), "ada\n");

    Run run = java("edu.stanford.harvester.Harvester", harvester.toString(), processor(out), refids.toString());

    assertEquals(1, run.status, run.output);
    // The LOG4J pattern pads the level to five characters and prints the logger's short name,
    // which gives this prefix.
    assertTrue(run.output.contains("FATAL Harvester - Exception: Connection refused"), run.output);
    // The run ends before any document is processed, so no output file is created.
    assertFalse(Files.exists(out));
  }

  private Run events(String settings) throws Exception {
    // Passing no refids file makes Harvester read the event queue under eventDir.
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + "baseURL=" + baseUrl(server) + "\neventDir="
        + dir.resolve("queue") + "\n" + settings);
    return java("edu.stanford.harvester.Harvester", harvester.toString(), processor(dir.resolve("out.xml")));
  }

  private String[] queue(String name) {
    return dir.resolve("queue").resolve(name).toFile().list();
  }

  @Test
  void eventModeFiltersGroupsAndExceptsThenRetriesTheException() throws Exception {
    Map<String, String> docs = new HashMap<String, String>(Map.of("ada", "<person sunetid=\"ada\"/>",
        "alan", "<person sunetid=\"alan\"/>", "bob", "<bob/>", "carl", "<carl/>", "dan", "<dan/>"));
    server = serve(docs);
    Path queue = dir.resolve("queue");
    event(queue, "events", "01", "person/ada", "d1", "t1");
    event(queue, "events", "02", "person/ada", "d1", "t1");
    event(queue, "events", "03", "alan", "d1", "t1");
    event(queue, "events", "04", "bob", "d2", "t1");
    event(queue, "events", "05", "carl", "d1", "t2");
    event(queue, "events", "06", "gone", "d1", "t1");

    // Only d1 or d3 with topic t1 passes, so 04 (d2) and 05 (t2) are skipped. 01 and 02 share
    // person/ada and give one fetch of ada. The 404 for gone moves 06 to exceptions.
    Run first = events("authDomain=d1,d3\ntopic=t1\n");

    assertEquals(0, first.status, first.output);
    // fetched() leaves out the empty id asked by the connection test of the base URL.
    assertEquals(List.of("ada", "alan", "gone"), fetched());
    assertTrue(read(dir.resolve("out.xml")).contains("<person sunetid=\"alan\"/>"));
    assertEquals(0, queue("events").length);
    assertArrayEquals(new String[] {"06"}, queue("exceptions"));
    assertTrue(read(queue.resolve("exceptions/06")).contains("message=HTTP 404"));

    // serve() reads the mutable map at request time, so gone is now found.
    docs.put("gone", "<gone/>");
    event(queue, "events", "07", "dan", "d1", "t1");
    // The same server serves both runs, so the first run's requests are cleared.
    REQUESTS.clear();
    Run second = events("authDomain=d1\n");

    assertEquals(0, second.status, second.output);
    // Exceptions are handled before new events, so gone is fetched before dan.
    assertEquals(List.of("gone", "dan"), fetched());
    assertEquals(0, queue("exceptions").length);
  }

  @Test
  void ungroupedEventsAreEachFetchedAndExceptionsCanBeLeft() throws Exception {
    server = serve(Map.of("ada", "<ada/>"));
    Path queue = dir.resolve("queue");
    event(queue, "events", "01", "ada", "d1", "t1");
    event(queue, "events", "02", "ada", "d1", "t1");
    event(queue, "exceptions", "00", "ada", "d1", "t1");

    // With grouping off both ada events are fetched. With exceptions left alone, 00 stays queued.
    Run run = events("groupByReferenceId=false\nprocessExceptions=false\n");

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("ada", "ada"), fetched());
    assertArrayEquals(new String[] {"00"}, queue("exceptions"));
  }

  @Test
  void httpsDocumentServiceWithTheClientKeystore() throws Exception {
    // One keystore is both the client key and the server's only trusted entry. The server needs
    // client auth, so the handshake succeeds only if Harvester presents that key.
    Path keystore = keystore(dir.resolve("client.p12"));
    server = serve(https(keystore, true), Map.of("ada", "<person sunetid=\"ada\"/>"));
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + "baseURL=" + baseUrl(server) + "\nkeystore="
        + keystore + "\nkeystorePassword=changeit\n");

    // These properties make the child JVM trust the self-signed server certificate.
    Run run = java(List.of("-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit"),
        "edu.stanford.harvester.Harvester", harvester.toString(), processor(dir.resolve("out.xml")),
        write(dir.resolve("refids"), "ada\n").toString());

    assertEquals(0, run.status, run.output);
    assertTrue(read(dir.resolve("out.xml")).contains("<person sunetid=\"ada\"/>"), run.output);
  }

  @ParameterizedTest
  @ValueSource(strings = {"edu.stanford.harvester.SpringHarvester", "edu.stanford.authority.harvester.SpringHarvester"})
  void springHarvestersUseTheClientKeystoreOfTheirSettings(String mainClass) throws Exception {
    Path keystore = keystore(dir.resolve("client.p12"));
    server = serve(https(keystore, true), Map.of("ada", privileges("ada", "1", "Ada", "")));
    // The authority program needs rm3Processor and an H2 database; the other reuses the XSLT
    // processor settings.
    String processor = mainClass.contains("authority") ? "processor=edu.stanford.processor.authority.rm3Processor\n"
        + "dbDriver=org.h2.Driver\ndbUser=sa\ndbUrl=" + h2(dir) + "\n" : read(Path.of(processor(dir.resolve("out.xml"))));
    Path settings = write(dir.resolve("all.properties"), LOG4J + "baseURL=" + baseUrl(server) + "\nkeystore=" + keystore
        + "\nkeystorePassword=changeit\nauthDomain=rm3\n" + processor);

    // The Spring programs read one settings file named by harvester.properties. The two x
    // arguments fill the places where the others take file paths, and the refids file comes third.
    Run run = java(List.of("-Dharvester.properties=" + settings, "-Djavax.net.ssl.trustStore=" + keystore,
        "-Djavax.net.ssl.trustStorePassword=changeit"), mainClass, "x", "x", write(dir.resolve("refids"), "ada\n").toString());

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("ada"), fetched());
  }
}
