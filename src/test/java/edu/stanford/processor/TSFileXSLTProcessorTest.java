/*
 * Runs TSFileXSLTProcessor through the harvester against a local document server and checks the
 * date-stamped output file and the optional SFTP upload. harvest starts the document server and
 * the out folder on its first call only, but it rewrites both properties files on every call. That
 * lets one test run the harvester several times with the same documents. Settings passed in come
 * after the defaults, so a repeated key such as target_file replaces them. sftpSettings starts an
 * in-process SFTP server rooted at remote and returns the settings that upload to its upload
 * folder.
 */
package edu.stanford.processor;

import static edu.stanford.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import edu.stanford.TestSupport.Run;

/**
 * TSFileXSLTProcessor's timestamped file and its upload through GenericSftpAccess to a local SFTP server.
 */
class TSFileXSLTProcessorTest {

  /**
   * Plain text output: each person's id followed by a newline.
   */
  private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
      + "<xsl:output method=\"text\"/><xsl:template match=\"/person\"><xsl:value-of select=\"concat(@id, '&#10;')\"/>"
      + "</xsl:template></xsl:stylesheet>";

  @TempDir
  Path dir;

  HttpServer docs;
  SshServer sftp;

  @AfterEach
  void stop() throws Exception {
    // docs is set in every test, since each test calls harvest; sftp is set only by the upload
    // test.
    docs.stop(0);
    if (sftp != null) {
      sftp.stop(true);
    }
  }

  private Run harvest(String processorSettings, String refids) throws Exception {
    // Only the first call starts a server, and later calls reuse it and keep whatever is in the
    // out folder.
    if (docs == null) {
      docs = serve(Map.of("ada", "<person id=\"ada\"/>", "alan", "<person id=\"alan\"/>"));
      Files.createDirectories(dir.resolve("out"));
    }
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + "baseURL=" + baseUrl(docs) + "\n");
    Path processor = write(dir.resolve("processor.properties"), "processor=edu.stanford.processor.TSFileXSLTProcessor\n"
        + "xsl_file=" + write(dir.resolve("people.xsl"), XSL) + "\nfile_header=HEADER\n"
        + "target_file=tsfile:" + dir.resolve("out/people.txt") + "\ntimestamp_format='-'yyyyMMdd\n" + processorSettings);
    return java("edu.stanford.harvester.Harvester", harvester.toString(), processor.toString(),
        write(dir.resolve("refids"), refids).toString());
  }

  private static String stamped() {
    return "people-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt";
  }

  private String sftpSettings() throws Exception {
    Files.createDirectories(dir.resolve("remote/upload"));
    sftp = SshServer.setUpDefaultServer();
    sftp.setHost("localhost");
    sftp.setPort(0);
    sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
    // The server accepts only user harvest with password pw, the same values that sftpSettings
    // gives the processor.
    sftp.setPasswordAuthenticator((user, password, session) -> "harvest".equals(user) && "pw".equals(password));
    sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    // the SFTP client asks for the user's ids with "id -u" and "id -G"
    sftp.setCommandFactory(new ProcessShellCommandFactory());
    // The remote root is dir/remote, so the client's /upload path maps to the dir/remote/upload
    // folder created above.
    sftp.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("remote")));
    sftp.start();
    return "sftp_enable=true\nsftpServer=localhost:" + sftp.getPort() + "\nsftpUsername=harvest\nsftpPassword=pw\n"
        + "sftpDestFolder=/upload\n";
  }

  @Test
  void writesOneTimestampedFileWithItsHeaderOnce() throws Exception {
    Run run = harvest("", "ada\nalan\n");

    assertEquals(0, run.status, run.output);
    // The header appears once at the top even though two documents were appended.
    assertEquals("HEADER\nada\nalan\n", read(dir.resolve("out").resolve(stamped())));
  }

  @Test
  void stampsTheEndOfAFileNameWithoutExtensionInADottedFolder() throws Exception {
    // Dots in the folder names must not be taken for an extension, so a file name without an
    // extension gets the stamp at its end.
    Path folder = Files.createDirectories(dir.resolve("tmp.AbC123/v1.0"));
    Run run = harvest("target_file=tsfile:" + folder.resolve("plain") + "\n", "ada\n");

    assertEquals(0, run.status, run.output);
    assertEquals("HEADER\nada\n", read(folder.resolve("plain-" + new SimpleDateFormat("yyyyMMdd").format(new Date()))));
  }

  @Test
  void uploadsTheFileKeepsAnExistingRemoteOneAndResendsWhenForced() throws Exception {
    String settings = sftpSettings();
    Path local = dir.resolve("out").resolve(stamped());
    Path remote = dir.resolve("remote/upload").resolve(stamped());

    Run first = harvest(settings, "ada\n");
    assertEquals(0, first.status, first.output);
    assertEquals("HEADER\nada\n", read(remote));
    // After a successful upload, the local file is removed.
    assertFalse(Files.exists(local));

    Run second = harvest(settings, "alan\n");
    // The second run finds a remote file with the same name and aborts the upload, which leaves
    // the remote file unchanged and keeps the local one.
    assertTrue(second.output.contains("/upload/" + stamped() + " already exists, SFTP aborted"), second.output);
    assertEquals("HEADER\nada\n", read(remote));
    assertEquals("HEADER\nalan\n", read(local));

    // A forced resend of the files matching this glob writes the kept local file over the remote
    // one and then removes it; the empty refids file adds no new documents.
    Run resend = harvest(settings + "sftpForceWrite=true\nsftpFileResend=true\nsftpFileResendPath=" + dir.resolve("out")
        + "/*.txt\n", "");
    assertEquals(0, resend.status, resend.output);
    assertEquals("HEADER\nalan\n", read(remote));
    assertFalse(Files.exists(local));
  }

  @Test
  void blankSftpServerEndsTheRun() throws Exception {
    // sftpServer is a single space, so it is present but blank.
    Run run = harvest("sftp_enable=true\nsftpServer= \nsftpUsername=harvest\nsftpPassword=pw\n", "ada\n");

    // A blank server name is fatal: the run exits with status 1 and logs a FATAL line.
    assertEquals(1, run.status, run.output);
    assertTrue(run.output.contains("FATAL Harvester - Exception: SFTP Server not specified"), run.output);
  }
}
