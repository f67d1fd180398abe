package edu.stanford.harvester;

import static edu.stanford.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import edu.stanford.TestSupport.Run;

class HarvesterTest {

  @TempDir
  Path dir;

  HttpServer server;

  @AfterEach
  void stop() {
    if (server != null) {
      server.stop(0);
    }
  }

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

    Harvester.main(new String[] {harvester.toString(), processor(out), refids.toString()});

    String written = read(out);
    assertTrue(written.indexOf("sunetid=\"ada\"") < written.indexOf("sunetid=\"alan\""), written);
  }

  @Test
  void unreachableBaseUrlEndsAtStart() throws Exception {
    Path out = dir.resolve("out.xml");
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + "baseURL=http://localhost:1/docs/\n");
    Path refids = write(dir.resolve("refids"), "ada\n");

    Run run = java("edu.stanford.harvester.Harvester", harvester.toString(), processor(out), refids.toString());

    assertEquals(1, run.status, run.output);
    assertTrue(run.output.contains("FATAL Harvester - Exception: Connection refused"), run.output);
    assertFalse(Files.exists(out));
  }
}
