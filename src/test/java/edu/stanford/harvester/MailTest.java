/*
 * Checks the two Mailer command-line programs and the harvester's error mail against a GreenMail
 * SMTP server on localhost port 25. The server is started before each test and stopped after it.
 * Each program runs in a child JVM. Every message goes to two recipients, and GreenMail keeps one
 * copy per recipient, so onlyMessage waits for two and reads the first.
 */
package edu.stanford.harvester;

import static edu.stanford.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import edu.stanford.TestSupport.Run;

/**
 * Both Mailer commands and the harvesters' mail, delivered to a local SMTP server on port 25.
 */
class MailTest {

  /**
   * Two comma-separated recipients, so each harvester mail arrives as two copies.
   */
  private static final String MAIL = "mailHost=localhost\nmailFrom=harvester@test.example\n"
      + "mailTo=ops@test.example,dev@test.example\nmailErrorSubject=Harvest trouble\n";

  @TempDir
  Path dir;

  GreenMail smtp;
  HttpServer docs;

  @BeforeEach
  void start() {
    // The programs are given only a host name, so the server listens on the default SMTP port, 25.
    smtp = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
  }

  @AfterEach
  void stop() {
    smtp.stop();
    if (docs != null) {
      docs.stop(0);
    }
  }

  private MimeMessage onlyMessage() throws Exception {
    // Waits up to 5000 ms for the two per-recipient copies, and fails if they do not arrive.
    assertTrue(smtp.waitForIncomingEmail(5000, 2));
    MimeMessage[] messages = smtp.getReceivedMessages();
    assertEquals(2, messages.length);
    return messages[0];
  }

  private static String recipients(MimeMessage message) throws Exception {
    return Arrays.toString(Arrays.stream(message.getAllRecipients()).map(Address::toString).toArray());
  }

  @Test
  void mailerCommandsSendTheFileToEachRecipient() throws Exception {
    Path body = write(dir.resolve("body.txt"), "Line one\nLine two\n");
    for (String mailer : new String[] {"edu.stanford.harvester.Mailer", "edu.stanford.authority.harvester.Mailer"}) {
      // Clears the copies left by the previous program in the loop.
      smtp.reset();
      // Arguments are host, subject, sender, a recipient list separated by comma and space, and
      // the body file.
      Run run = java(mailer, "localhost", "Nightly", "me@test.example", "a@test.example, b@test.example", body.toString());
      assertEquals(0, run.status, run.output);

      MimeMessage message = onlyMessage();
      assertEquals("Nightly", message.getSubject());
      assertEquals("me@test.example", message.getFrom()[0].toString());
      assertEquals("[a@test.example, b@test.example]", recipients(message));
      // As received, the body's line breaks are CRLF and the trailing break is gone.
      assertEquals("Line one\r\nLine two", GreenMailUtil.getBody(message));
    }
  }

  @Test
  void mailerCommandsEndWithStatus1OnAnUnreadableBody() throws Exception {
    Path log4j = write(dir.resolve("log4j.properties"), LOG4J);
    for (String mailer : new String[] {"edu.stanford.harvester.Mailer", "edu.stanford.authority.harvester.Mailer"}) {
      // Logging is configured by URL so that the FATAL line reaches the captured output.
      Run run = java(java.util.List.of("-Dlog4j.configuration=file:" + log4j), mailer, "localhost", "Nightly",
          "me@test.example", "a@test.example", dir.resolve("missing.txt").toString());
      assertEquals(1, run.status, run.output);
      assertTrue(run.output.contains("FATAL Mailer - Unable to read message from file: "), run.output);
    }
    // Neither program sent anything.
    assertEquals(0, smtp.getReceivedMessages().length);
  }

  @Test
  void mailerCommandsLogAndEndWithStatus1WhenNoSmtpServerListens() throws Exception {
    // Stopped before the runs so that sending fails and each program logs a MessagingException.
    smtp.stop();
    Path log4j = write(dir.resolve("log4j.properties"), LOG4J);
    Path body = write(dir.resolve("body.txt"), "Line one\n");
    for (String mailer : new String[] {"edu.stanford.harvester.Mailer", "edu.stanford.authority.harvester.Mailer"}) {
      Run run = java(java.util.List.of("-Dlog4j.configuration=file:" + log4j), mailer, "localhost", "Nightly",
          "me@test.example", "a@test.example", body.toString());
      assertEquals(1, run.status, run.output);
      assertTrue(run.output.contains("ERROR Mailer - MessagingException in Mailer"), run.output);
    }
  }

  @Test
  void harvesterMailsTheExceptedReferenceIds() throws Exception {
    docs = serve(Map.of("ada", "<ada/>"));
    // ada is served and gone gets 404, so only gone is excepted.
    event(dir.resolve("queue"), "events", "1", "ada", "d", "t");
    event(dir.resolve("queue"), "events", "2", "gone", "d", "t");
    // sendExceptionReport=true turns on the mail listing excepted ids; MAIL supplies host, sender,
    // recipients and subject.
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + MAIL + "sendExceptionReport=true\nbaseURL="
        + baseUrl(docs) + "\neventDir=" + dir.resolve("queue") + "\n");
    Path processor = write(dir.resolve("processor.properties"), "processor=edu.stanford.processor.GenericXSLTProcessor\n"
        + "xsl_file=none.xsl\ntarget_url=file:" + dir.resolve("out.xml") + "\n");

    Run run = java("edu.stanford.harvester.Harvester", harvester.toString(), processor.toString());

    assertEquals(0, run.status, run.output);
    MimeMessage message = onlyMessage();
    assertEquals("Harvest trouble", message.getSubject());
    assertEquals("harvester@test.example", message.getFrom()[0].toString());
    assertEquals("[ops@test.example, dev@test.example]", recipients(message));
    // The report body is a fixed line followed by each excepted id.
    assertEquals("Harvester encountered exceptions while processing the following regid(s):\r\ngone",
        GreenMailUtil.getBody(message));
  }

  @Test
  void harvesterMailsTheFatalError() throws Exception {
    // Port 1 refuses the connection test, so no queue or refids file is needed.
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + MAIL + "baseURL=http://localhost:1/\n");
    Path processor = write(dir.resolve("processor.properties"), "processor=edu.stanford.processor.GenericXSLTProcessor\n");

    Run run = java("edu.stanford.harvester.Harvester", harvester.toString(), processor.toString());

    assertEquals(1, run.status, run.output);
    MimeMessage message = onlyMessage();
    assertEquals("Harvest trouble", message.getSubject());
    // The body is the fatal log message; trim drops the trailing line break.
    assertEquals("Exception: Connection refused", GreenMailUtil.getBody(message).trim());
  }
}
