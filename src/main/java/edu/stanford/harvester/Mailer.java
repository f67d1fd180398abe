/*
 * Sends plain-text mail over SMTP with JavaMail, both as a command-line tool and as helpers for
 * other classes. main takes the host, subject, sender, comma-separated recipients and a body file
 * from its arguments, then calls send, and exits with status 1 when reading or sending fails.
 * parseAddresses and getRecipientList both split comma lists, but only getRecipientList trims each
 * entry.
 */
package edu.stanford.harvester;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Class to send a mail
 */
public class Mailer {

  private static final Logger log = Logger.getLogger(Mailer.class.getName());

  /**
   * Needs at least five arguments; any extra ones are ignored.
   */
  public static void main (String [] args) {

    if (args.length < 5) {
      System.err.println("\nUsage:\njava Mailer <host> <subject> <from> <recipients> <body text file>");
      return;
    }

    String host = args[0];
    log.debug("Mail host: " + host);

    String subject = args[1];
    log.debug("Mail subject: " + subject);

    String from = args[2];
    log.debug("Mail from: " + from);

    String recipients [] = getRecipientList(args[3]);
    log.debug("Mail recipients: " + args[3]);

    try {
      String msg = getFromFile(args[4]);
      if (!send(from, recipients, host, subject, msg))
        System.exit(1);
      log.debug("Message sent");
    } catch (IOException ioe) {
      log.fatal("Unable to read message from file: " + ioe.getMessage());
      System.exit(1);
    }
  }

  /**
   * StringTokenizer skips empty tokens, so a,,b gives two recipients. Each entry is trimmed, so "
   * a@x " becomes "a@x".
   */
  public static String [] getRecipientList(String to) {
    List<String> theList = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(to, ",");
    while (st.hasMoreTokens()) {
      theList.add(st.nextToken().trim());
    }
    return theList.toArray(new String[0]);
  }

  /**
   * Every line, the last one included, is followed by a newline character. Line endings therefore
   * become newlines, and a trailing newline is added even when the file has none. An empty file
   * yields an empty string.
   */
  public static String getFromFile(String fileName)
    throws IOException {
    StringBuilder sb = new StringBuilder();
    LineNumberReader in = new LineNumberReader(new FileReader(fileName));
    String line = null;
    try {
      while ((line = in.readLine()) != null)  {
        sb.append(line + "\n");
      }
    } finally {
      in.close();
    }
    return sb.toString();
  }

  /**
   * Failures are only logged, never thrown, so a mail problem cannot abort the caller; send
   * returns false then. debug is fixed false, so the mail.debug branch never runs.
   */
  public static boolean send(String from, String [] recipients,
                   String host, String subject, String msgText) {
    boolean debug = false;

     // Set the host smtp address
    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    if (debug)
      props.put("mail.debug", "false");

    // create some properties and get the default Session
    Session session = Session.getDefaultInstance(props, null);
    session.setDebug(debug);

    try {
      // create a message
      Message msg = new MimeMessage(session);
      Date now = new Date();
      msg.setSentDate(now);
      // set the from and to address
      msg.setFrom(new InternetAddress(from));

      // A malformed recipient raises AddressException, which is a MessagingException, so nothing
      // is sent and send returns false.
      InternetAddress[] addressTo = new InternetAddress[recipients.length];
      for (int i = 0; i < recipients.length; i++) {
          addressTo[i] = new InternetAddress(recipients[i]);
      }
      msg.setRecipients(Message.RecipientType.TO, addressTo);

      // Setting the Subject and Content Type
      msg.setSubject(subject);
      msg.setText(msgText);


      Transport.send(msg);
      return true;
    } catch (MessagingException mex) {
      log.error("MessagingException in Mailer", mex);
      Exception ex = mex;
      // Walks the chain of nested exceptions and lists the invalid, valid-unsent and valid-sent
      // addresses of each SendFailedException. The loop stops when the next exception is null or
      // is not a MessagingException.
      do {
        if (ex instanceof SendFailedException) {
          SendFailedException sfex = (SendFailedException)ex;
          Address[] invalid = sfex.getInvalidAddresses();
          if (invalid != null) {
            log.error("\tInvalid Addresses:");
            for (int i = 0; i < invalid.length; i++)
              log.error("\t" + invalid[i]);
          }
          Address[] validUnsent = sfex.getValidUnsentAddresses();
          if (validUnsent != null) {
            log.error("\tValidUnsent Addresses:");
            for (int i = 0; i < validUnsent.length; i++)
              log.error("\t" + validUnsent[i]);
          }
          Address[] validSent = sfex.getValidSentAddresses();
          if (validSent != null) {
            log.error("\tValidSent Addresses:");
            for (int i = 0; i < validSent.length; i++)
              log.error("\t" + validSent[i]);
          }
        }
      } while ((ex = ((MessagingException) ex).getNextException()) instanceof MessagingException);
      return false;
    }
  }

  /**
   * Unlike getRecipientList, entries keep their surrounding spaces: "a@x, b@y" gives "a@x" and "
   * b@y". Empty tokens are skipped.
   */
  public static String [] parseAddresses(String addresses) {
    List<String> theList = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(addresses, ",");
    while (st.hasMoreTokens()) {
      String addr = st.nextToken();
      theList.add(addr);
    }
    return theList.toArray(new String[0]);
  }
}
