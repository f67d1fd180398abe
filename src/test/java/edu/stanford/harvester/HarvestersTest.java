/*
 * Starts each harvester program in a child JVM over a file-backed event queue and a local document
 * server. Each test checks which ids were fetched, what reached the processor or database, which
 * event files remain, and the exit status. run() writes the settings in the two layouts the
 * programs take: two files plus a log4j file, or one merged file named by a system property for
 * the Spring programs. events() fills a queue folder. Filtered is a processor that appends one
 * line per call to a file, so the tests can see what a harvester passed it.
 */
package edu.stanford.harvester;

import static edu.stanford.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import edu.stanford.TestSupport.Run;

/**
 * Event runs of every harvester program but Harvester, each started through its main in a child JVM.
 */
class HarvestersTest {

  /**
   * xsl_file is a bare name; run() adds the target_url.
   */
  private static final String XSLT = "processor=edu.stanford.processor.GenericXSLTProcessor\nxsl_file=none.xsl\n";
  /**
   * No dbUrl here; each test appends the URL of its own H2 database.
   */
  private static final String RM3 = "processor=edu.stanford.processor.authority.rm3Processor\ndbDriver=org.h2.Driver\n"
      + "dbUser=sa\n";
  /**
   * Of these documents only ada's has a domain element, holding one rm3 privilege with a scope.
   */
  private static final Map<String, String> PEOPLE = Map.of(
      "ada", privileges("ada", "1", "Ada", "<domain id=\"rm3\"><privilege entitlement=\"rm3:hr_admin\"><scope adminid=\"A\"/>"
          + "</privilege></domain>"),
      "alan", privileges("alan", "2", "Alan", ""), "bob", privileges("bob", "3", "Bob", ""),
      "carl", privileges("carl", "4", "Carl", ""), "dan", privileges("dan", "5", "Dan", ""));

  /**
   * A filtered processor of both harvester packages, as a user writes one: each call is a line in the file named by
   * "calls"; with exit=true a failed fetch fails the document and stops the run.
   */
  public static class Filtered implements ProcessorFiltered, edu.stanford.authority.harvester.ProcessorFiltered {
    /**
     * Lines are appended, so calls from several runs in one test pile up in the same file.
     */
    private Path calls;
    private boolean exit;

    @Override
    public void init(Properties props, List filter) {
      calls = Path.of(props.getProperty("calls"));
      // Without an exit key parseBoolean gives false, so a failed fetch does not stop the run.
      exit = Boolean.parseBoolean(props.getProperty("exit"));
    }

    @Override
    public void destroy() {
    }

    @Override
    public void processDocument(Document doc) {
    }

    @Override
    public void processDocument(Document doc, String refid, Exception failure) {
      try {
        // A line ends in failed when a failure is given, even if doc is also set; otherwise it
        // ends in null or doc.
        Files.writeString(calls, refid + (failure != null ? " failed" : doc == null ? " null" : " doc") + "\n",
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      if (failure != null && exit) {
        // This throw, together with shouldExit returning exit, is what the exit=true run expects
        // to end with status 1.
        throw new IllegalStateException(failure.getMessage());
      }
    }

    @Override
    public boolean processRefid(String refid) {
      return true;
    }

    @Override
    public boolean propagateException(Throwable t) {
      return true;
    }

    @Override
    public boolean shouldExit(Exception e) {
      return exit;
    }

    @Override
    public Set<String> getProblematicRefids() {
      return Set.of();
    }
  }

  @TempDir
  Path dir;

  HttpServer server;

  /** The domain (parm1) of the events that events() writes. */
  String domain = "d1";

  @AfterEach
  void stop() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Runs the program on its event folder with both settings files, or with one for the Spring harvesters. */
  private Run run(String mainClass, String harvesterSettings, String processorSettings, String... refids)
      throws Exception {
    // Tests that need other documents start their own server first; the rest get PEOPLE.
    if (server == null) {
      server = serve(PEOPLE);
    }
    String harvester = LOG4J + "baseURL=" + baseUrl(server) + "\neventDir=" + dir.resolve("queue") + "\n"
        + harvesterSettings;
    String processor = processorSettings + "target_url=file:" + dir.resolve("out.xml") + "\n";
    List<String> jvm = new ArrayList<String>();
    List<String> args = new ArrayList<String>();
    // Spring programs get the harvester and processor settings merged into one file, plus two
    // placeholder arguments.
    if (mainClass.endsWith("SpringHarvester")) {
      jvm.add("-Dharvester.properties=" + write(dir.resolve("all.properties"), harvester + processor));
      args.addAll(List.of("x", "x"));
    } else {
      // The other programs' log4j file is written even for them; the missing-baseURL check below
      // reuses it.
      jvm.add("-Dlog4j.configuration=" + write(dir.resolve("log4j.properties"), LOG4J));
      args.add(write(dir.resolve("harvester.properties"), harvester).toString());
      args.add(write(dir.resolve("processor.properties"), processor).toString());
    }
    // Without a refids file the programs read the event queue.
    if (refids.length > 0) {
      args.add(write(dir.resolve("refids"), String.join("\n", refids) + "\n").toString());
    }
    return java(jvm, mainClass, args.toArray(new String[0]));
  }

  private void events(String queue, String... refids) throws Exception {
    for (int i = 0; i < refids.length; i++) {
      // Files are named queue plus index, such as events0 and events1. Every event carries the
      // current domain field and topic t1.
      event(dir.resolve("queue"), queue, queue + i, refids[i], domain, "t1");
    }
  }

  private List<String> left(String queue) {
    String[] files = dir.resolve("queue").resolve(queue).toFile().list();
    // A missing queue folder makes list() return null, which is read as empty.
    return files == null ? List.of() : Arrays.asList(files);
  }

  @ParameterizedTest
  @ValueSource(strings = {"edu.stanford.harvester.Harvester", "edu.stanford.harvester.Harvester2",
      "edu.stanford.harvester.FlexHarvester", "edu.stanford.harvester.RegistryHarvester",
      "edu.stanford.harvester.RegistryFlexHarvester", "edu.stanford.harvester.SpringHarvester",
      "edu.stanford.authority.harvester.Harvester", "edu.stanford.authority.harvester.FlexHarvester",
      "edu.stanford.authority.harvester.SpringHarvester"})
  void missingProcessorOrBaseUrlIsFatal(String mainClass) throws Exception {
    // Empty settings name no processor, which every program reports first.
    Run run = run(mainClass, "", "");
    assertEquals(1, run.status, run.output);
    assertTrue(run.output.contains(" - Exception: No processor specified in properties file"), run.output);

    // Harvester2 runs without a baseURL, and the Spring programs take no separate files, so this
    // check skips them.
    if (!mainClass.endsWith("Harvester2") && !mainClass.endsWith("SpringHarvester")) {
      Path harvester = write(dir.resolve("nobase.properties"), LOG4J);
      // The processor file from the first run still names no processor, so the expected baseURL
      // message shows that baseURL is checked before the processor.
      run = java(List.of("-Dlog4j.configuration=" + dir.resolve("log4j.properties")), mainClass, harvester.toString(),
          dir.resolve("processor.properties").toString());
      assertEquals(1, run.status, run.output);
      assertTrue(run.output.contains("FATAL " + mainClass.substring(mainClass.lastIndexOf('.') + 1)
          + " - Exception: No baseURL specified in properties file"), run.output);
    }
  }

  @Test
  void registryHarvesterExceptsAFailedDocument() throws Exception {
    // The person/ prefix is dropped, so ada is fetched.
    events("events", "person/ada", "gone");

    Run run = run("edu.stanford.harvester.RegistryHarvester", "", XSLT);

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("ada", "gone"), fetched());
    assertEquals(List.of(), left("events"));
    // events1 holds gone; the 404 status is stored in its message.
    assertTrue(read(dir.resolve("queue/exceptions/events1")).contains("message=HTTP 404"));
  }

  @Test
  void harvester2HandsEachEventsIdToTheProcessor() throws Exception {
    String db = h2(dir);
    // c1 appears twice but goes into stan_events once. Harvester2 fetches nothing, so no baseURL
    // is set.
    events("events", "c1", "c2", "c1");
    String noBaseUrl = LOG4J + "eventDir=" + dir.resolve("queue") + "\n";

    Run run = java("edu.stanford.harvester.Harvester2", write(dir.resolve("harvester.properties"), noBaseUrl).toString(),
        write(dir.resolve("processor.properties"), "processor=edu.stanford.processor.person.CourseworkProcessor\n"
            + "dbDriver=org.h2.Driver\ndbUser=sa\ndbUrl=" + db + "\n").toString());

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("c1", "c2"), rows(db, "SELECT REF FROM stan_events ORDER BY ID"));
    assertEquals(List.of(), left("events"));

    events("events", "c3");
    // This database has no tables, so the processor fails. The event is moved to exceptions, yet
    // the run still ends with status 0.
    run = java("edu.stanford.harvester.Harvester2", dir.resolve("harvester.properties").toString(),
        write(dir.resolve("processor.properties"), "processor=edu.stanford.processor.person.CourseworkProcessor\n"
            + "dbDriver=org.h2.Driver\ndbUser=sa\ndbUrl=jdbc:h2:" + dir.resolve("no-tables") + "\n").toString());

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("events0"), left("exceptions"));
  }

  @ParameterizedTest
  @ValueSource(strings = {"edu.stanford.harvester.FlexHarvester", "edu.stanford.harvester.RegistryFlexHarvester",
      "edu.stanford.authority.harvester.FlexHarvester"})
  void filteredProcessorHearsOfAFailedFetchOnceAndAFatalOneStaysExcepted(String mainClass) throws Exception {
    String filtered = "processor=" + Filtered.class.getName() + "\ncalls=" + dir.resolve("calls") + "\n";
    events("events", "ada", "gone");

    Run run = run(mainClass, "", filtered);

    assertEquals(0, run.status, run.output);
    // The failed fetch of gone reaches the processor once, with the failure and not a document.
    assertEquals("ada doc\ngone failed\n", read(dir.resolve("calls")));

    events("events", "gone");
    // With exit=true the failure stops the run with status 1, and the failing event is left in
    // exceptions.
    run = run(mainClass, "", filtered + "exit=true\n");

    assertEquals(1, run.status, run.output);
    assertEquals(List.of("events0"), left("exceptions"));
  }

  @Test
  void flexHarvesterStopsAfterItsBatchesButNotInsideOne() throws Exception {
    events("events", "ada", "alan", "bob", "carl", "dan");

    // Batches of two with a limit of one batch give one fetch of ada and alan. The other three
    // events stay queued.
    Run run = run("edu.stanford.harvester.FlexHarvester", "cacheSize=2\nmaxBatchesForceExit=1\n", XSLT);

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("ada", "alan"), fetched());
    // File.list() has no set order, hence the sort.
    assertEquals(List.of("events2", "events3", "events4"), left("events").stream().sorted().toList());
  }

  @Test
  void flexHarvesterFetchesARepeatedExceptionOnceAndCoursesWithSuffix() throws Exception {
    // processingCourse=true makes the program ask for crs-1 for the id crs. The repeated exception
    // is fetched once, and both files are removed.
    server = serve(Map.of("crs-1", "<course/>"));
    events("exceptions", "crs", "crs");

    Run run = run("edu.stanford.harvester.FlexHarvester", "processingCourse=true\n", XSLT);

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("crs-1"), fetched());
    assertEquals(List.of(), left("exceptions"));
  }

  @Test
  void registryFlexHarvesterStopsAfterItsBatches() throws Exception {
    events("events", "ada", "alan", "bob");

    // Three events with batches of two and one batch: ada and alan are fetched and events2 stays.
    Run run = run("edu.stanford.harvester.RegistryFlexHarvester", "cacheSize=2\nmaxBatchesForceExit=1\n", XSLT);

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("ada", "alan"), fetched());
    assertEquals(List.of("events2"), left("events"));
  }

  @Test
  void springHarvesterTakesItsSettingsFromTheNamedFile() throws Exception {
    events("events", "ada", "alan");

    // topic=t1 matches every event events() writes.
    Run run = run("edu.stanford.harvester.SpringHarvester", "topic=t1\n", XSLT);

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("ada", "alan"), fetched());
    // The PEOPLE documents are privileges documents, so the output holds a principal element.
    assertTrue(read(dir.resolve("out.xml")).contains("<principal sunetid=\"alan\""));
  }

  @Test
  void authorityHarvesterExceptsAFailedDocument() throws Exception {
    String db = h2(dir);
    // Events must carry rm3 to pass authDomain=rm3.
    domain = "rm3";
    events("events", "ada", "gone");

    Run run = run("edu.stanford.authority.harvester.Harvester", "authDomain=rm3\n", RM3 + "dbUrl=" + db + "\n");

    assertEquals(0, run.status, run.output);
    // Only ada's row is written; gone's 404 sends events1 to exceptions.
    assertEquals(List.of("ada|admin"), rows(db, "SELECT SUNETID, ENTITLEMENT_ID FROM BO_USER_INPUT"));
    assertEquals(List.of("events1"), left("exceptions"));
  }

  @Test
  void authorityFlexHarvesterStopsAfterItsBatches() throws Exception {
    String db = h2(dir);
    domain = "rm3";
    events("events", "ada", "alan", "bob");

    Run run = run("edu.stanford.authority.harvester.FlexHarvester", "authDomain=rm3\ncacheSize=2\n"
        + "maxBatchesForceExit=1\n", RM3 + "dbUrl=" + db + "\n");

    assertEquals(0, run.status, run.output);
    // Alan has no entitlement, so NVL shows his OP_TYPE of D; bob is past the single batch and
    // keeps events2 queued.
    assertEquals(List.of("ada|admin", "alan|D"), rows(db, "SELECT SUNETID, NVL(ENTITLEMENT_ID, OP_TYPE) FROM BO_USER_INPUT"
        + " ORDER BY 1"));
    assertEquals(List.of("events2"), left("events"));
  }

  @Test
  void authoritySpringHarvesterTakesItsSettingsFromTheNamedFile() throws Exception {
    String db = h2(dir);

    // Passing ada as a refid runs the program on that list, so no events are written.
    Run run = run("edu.stanford.authority.harvester.SpringHarvester", "authDomain=rm3\n", RM3 + "dbUrl=" + db + "\n",
        "ada");

    assertEquals(0, run.status, run.output);
    assertEquals(List.of("ada|admin"), rows(db, "SELECT SUNETID, ENTITLEMENT_ID FROM BO_USER_INPUT"));
  }
}
