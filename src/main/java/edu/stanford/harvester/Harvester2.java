/*
 * Runs one harvesting pass. It reads both property files through DecryptData, configures logging,
 * filters and mail, loads a Processor2 by class name, then feeds registry reference ids to it. Ids
 * come either from a file named as a third argument or from an event subscription, whose exception
 * queue is replayed before new events are read. Each id is appended to baseURL and the fetched XML
 * is handed to the processor, or, with no baseURL, the id itself is handed over. All state is
 * static and is set by init and initProcessor before any processing. Failed ids are collected for
 * an optional report mail, and fatal errors are mailed before exit.
 */
package edu.stanford.harvester;

import edu.stanford.encryption.DecryptData;
import edu.stanford.netevents.EmptyQueueException;
import edu.stanford.netevents.EndOfQueueException;
import edu.stanford.netevents.Event;
import edu.stanford.netevents.EventService;
import edu.stanford.netevents.EventServiceFactory;
import edu.stanford.netevents.Subscription;
import edu.stanford.netevents.SubscriptionQueue;
import edu.stanford.registry3.xml.DocumentFetcher;
import edu.stanford.registry3.xml.XmlFetchingException;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Harvester2 {
  
  private static final String ERROR = "ERROR";
  private static final String PERSON = "person";
  private static final String SLASH = "/";

  private static Logger _log = Logger.getLogger(Harvester2.class.getName());
  /**
   * Set by init; true makes processEvents harvest whole batches and process only the first event
   * of each batch.
   */
  private static boolean _groupByReferenceId = true;
  /**
   * Set by init; only the value false in the properties turns off replay of the exception queue.
   */
  private static boolean _processExceptions = true;
  private static boolean _sendExceptionReport = false;
  private static String _baseURL = null;
  private static DocumentReader _reader = null;

  private static List<String> authDomain = null;
  private static List<String> topics = null;

  /**
   * Created reflectively by initProcessor and released by destroyProcessor; every id reaches it
   * through processDocument.
   */
  private static Processor2 _processor = null;

  private static String _mailHost = "smtp.harvester.example";
  private static String _mailErrorSubject = "Harvester2 Error";
  private static String _mailFrom = "harvester2@harvester.example";
  /**
   * Null unless mailTo is configured, and both notification methods send nothing while it is null.
   */
  private static String [] _mailTo = null;

  /**
   * Reference ids whose processing failed in processEvent, in failure order;
   * sendExceptionNotification builds its report from them. Failures in processExceptions and
   * processFile are not added.
   */
  private static List<String> exceptedEventRefId = new ArrayList<>();


  /**
   * The call order matters: init must run before initProcessor, because the processor receives the
   * authDomain list that init builds. Two arguments select event mode and three select file mode,
   * where the third names a file of reference ids.
   */
  public static void main(String[] args){
    if (args.length < 2) {
      System.err.println("\nUsage:\njava Harvester2 <harvester properties file> <processor properties file> [<reference id file>]");
      return;
    }

    try {
      Properties props = new Properties();
      DecryptData decryptData = new DecryptData();
      props = decryptData.getDecryptedPropertiesFile(args[0], null);
      init(props);
      
      Properties processorProps = new Properties();
      processorProps = decryptData.getDecryptedPropertiesFile(args[1], null);

      initProcessor(processorProps);

      // args.length is at least 2 here, and any count other than 3 falls through to event mode, so
      // four or more arguments also read events.
      if (args.length == 3) { // get reference id from a file
        _log.info("Processing reference id from file...");
        String fName = args[2];
        processFile(fName);
        _log.info("End processing reference id from file...");
      } else { // get reference id from events
        EventService eventService = EventServiceFactory.getService(props);
        Subscription subscription  = eventService.getSubscription();
        SubscriptionQueue queue = null;
        if (_processExceptions) {   // process exceptions first
          queue = subscription.getExceptions();
          _log.info("Processing excepted events...");
          processExceptions(queue);
          _log.info("End processing excepted events...");
        }
      
        // New events are read only after the exception queue, so earlier failures are retried
        // first.
        queue = subscription.getEvents();
        _log.info("Processing events...");
        processEvents(queue);
        _log.info("End processing events...");

        /** check if need to send mail **/
        if (_sendExceptionReport)
          sendExceptionNotification();
      }
      _log.info("Bye until next time :)");
    }
    catch (Exception ex) {
      sendFatalNotification("Exception: " + ex.getMessage());
      _log.fatal("Exception: " + ex.getMessage(), ex);
      System.exit(1);
    } finally {
      destroyProcessor();
    }
  }
  
 /**
  * Log4j is configured from these same properties, so logging settings live in the harvester file.
  * The switches have different defaults: groupByReferenceId and processExceptions stay on unless
  * set to false, while sendExceptionReport stays off unless set to true, because Boolean.valueOf
  * gives false for null or any other text.
  */
 private static void init(Properties props)
      throws ConfigException, IOException, ParserConfigurationException {
    PropertyConfigurator.configure(props);
    if ("true".equalsIgnoreCase(props.getProperty("debug")))
      _log.info("Debug is on...");

    /** authDomain to process **/
    setAuthDomain(props);
    /** topic to process **/
    setTopic(props);
    
    /** when to group events by Reference ID? **/
    String groupByReferenceId = props.getProperty("groupByReferenceId");
    if (groupByReferenceId != null && groupByReferenceId.equalsIgnoreCase("false")) {
      _groupByReferenceId = false;
      _log.info("Events NOT grouped by reference ID...");
    } else {
      _groupByReferenceId = true;
      _log.info("Events grouped by reference ID...");
    }

    /** process exceptions? **/
    String processExceptions = props.getProperty("processExceptions");
    if (processExceptions != null && processExceptions.equalsIgnoreCase("false")) {
      _processExceptions = false;
      _log.info("Exceptions will NOT be processed...");
    } else {
      _processExceptions = true;
      _log.info("Exception processing is ON...");
    }

    /** send exception report **/
    _sendExceptionReport = Boolean.valueOf(props.getProperty("sendExceptionReport"));

    /** mail **/
    String mailHost = props.getProperty("mailHost");
    if (mailHost != null) {
      _mailHost = mailHost;
    }
    String mailErrorSubject = props.getProperty("mailErrorSubject");
    if (mailErrorSubject != null) {
      _mailErrorSubject = mailErrorSubject;
    }
    String mailFrom = props.getProperty("mailFrom");
    if (mailFrom != null) {
      _mailFrom = mailFrom;
    }
    // Mailer.parseAddresses splits on commas without trimming, so spaces after the commas stay in
    // each address.
    String mailTo = props.getProperty("mailTo");
    if (mailTo != null) {
      _mailTo = Mailer.parseAddresses(mailTo);
    }

    /** URL (optional) to get the XML document for processing **/
    _baseURL = props.getProperty("baseURL");
    // The trailing slash lets processDocument append the refid directly. A baseURL ending in /docs
    // becomes /docs/, and refid 123 then gives /docs/123.
    if (_baseURL != null) {
      if (!_baseURL.endsWith("/"))
        _baseURL += "/";
      _log.info("URL to get XML document: " + _baseURL);

      // A DocumentReader is built, and testConnection called once, only when baseURL is set,
      // before any id is read.
      String keystore = props.getProperty("keystore");
      String keystorePwd = props.getProperty("keystorePassword");
      boolean validate = Boolean.valueOf(props.getProperty("validate", "false"));
      _reader = new DocumentReader(keystore, keystorePwd, validate);
      _reader.testConnection(_baseURL);
    }
  }

  /**
   * The named class needs a no-argument constructor reachable by Class.newInstance and must
   * implement Processor2. A class that implements only Processor fails the cast with a
   * ClassCastException, which is not caught here and reaches main's handler. Each checked failure
   * is logged and rethrown as ConfigException. authDomain is null when no filter was configured.
   */
  private static void initProcessor(Properties props)
      throws ConfigException {
    String processorName = props.getProperty("processor");
    if (processorName == null) {
      throw new ConfigException("No processor specified in properties file");
    }
    try {
      _processor = (Processor2)
        Class.forName(processorName).newInstance();
      _processor.init(props, authDomain);
    }
    catch (ClassNotFoundException cnfe) {
      _log.fatal("Failed to load processor", cnfe);
      throw new ConfigException(cnfe.getMessage());
    }
    catch (InstantiationException ie) {
      _log.fatal("Failed to instantiate processor", ie);
      throw new ConfigException(ie.getMessage());
     }
    catch (IllegalAccessException iae) {
      _log.fatal("Failed to instantiate processor", iae);
      throw new ConfigException(iae.getMessage());
    }
    catch (ProcessorException pe) {
      _log.fatal("Failed to initialize processor", pe);
      throw new ConfigException(pe.getMessage());
    }
  }

  private static void destroyProcessor() {
    if (_processor != null) {
      _processor.destroy();
    }
  }

 /**
  * Each line is taken whole as a refid, untrimmed, and blank lines are included. A failure on one
  * id is logged and the loop moves on, so one bad id does not stop the file.
  */
 private static void processFile(String fileName)
      throws IOException {
    LineNumberReader in = new LineNumberReader(new FileReader(fileName));
    int i = 0;
    String refId = null;
    try {
      while ((refId = in.readLine()) != null) {
        i++;
        try {
          processDocument(refId);
        }
        catch (Exception ex) {
          String exMsg = ex.getMessage();
          _log.error("Failed to process refid: " + refId + " " + exMsg, ex);
        }
      }
    }
    finally {
      in.close();
    }
  }

  /**
   * The loop has no normal exit. It ends only when harvest or harvestNext throws
   * EndOfQueueException, which is caught outside the loop. The finally block checkpoints the queue
   * after every pass, including the pass that hits the end of the queue. The counter i counts
   * passes, not events.
   */
  private static void processEvents(SubscriptionQueue queue) {
    try {
      int i = 0;
      while (true) {
        try {
          i++;
          if (_groupByReferenceId) {
            // A batch passes when any of its events matches a domain and any of them matches a
            // topic, which may be different events; only someEvents[0] is then processed. An empty
            // batch fails containsDomain, so index 0 is never read on an empty array.
            Event [] someEvents = queue.harvest();
            if ( containsDomain(someEvents) 
                && containsTopic(someEvents)) 
              processEvent( queue, someEvents[0]);
          } else {
            Event anEvent = queue.harvestNext();
            if ( containsDomain(anEvent) 
                && containsTopic(anEvent)) 
              processEvent( queue, anEvent);
          }
          
          _log.info("Finished processing batch, number of events: " + i);
        }
        finally {
          try {
            // checkpoint event queue even if we reach end of queue
            queue.checkpoint();
          }
          catch (EmptyQueueException eqe)  {
            _log.warn("EmptyQueueException while checkpointing event queue");
          }
        }
      } 
    }
    catch (EndOfQueueException e) {
      _log.debug("End of queue encountered while harvesting events");
    }
  }
   
  /**
   * Replays the exception queue one event at a time until harvestNext throws EndOfQueueException.
   * The queue is checkpointed only after processDocument succeeds. On any other failure the event
   * is excepted again with ERROR, the same arguments processEvent uses.
   */
  private static void processExceptions(SubscriptionQueue queue) {
    try {
      int i = 0;
      String domain, refId;
      while (true) {
        Event anEvent = queue.harvestNext();
        i++;
        domain = anEvent.getDomain();
        refId = anEvent.getReferenceId();
        // Everything up to and including the first slash is removed, so person/123 becomes 123.
        // With no slash, indexOf gives -1 and substring(0) leaves the id unchanged.
        if (refId.startsWith(PERSON)) // strip off "person" and resource type, just get reg id
          refId = refId.substring(refId.indexOf(SLASH) + 1);
        _log.info("Processing excepted event: " + domain + ":" + refId);
        try {
          processDocument(refId);
          queue.checkpoint();
        }
        catch (EmptyQueueException eqe) {
          _log.warn("EmptyQueueException while checkpointing exception queue");
        }
        catch (Exception qe) {
          _log.error("Failed to reprocess excepted event: " + domain + ":" + refId);
          queue.except(ERROR, 1, qe.getMessage());
        }
        _log.info("Finished processing batch, number of events: " + i);
      }    
    }
    catch (EndOfQueueException e) {
      _log.debug("End of queue encountered while harvesting exceptions");
    }
  }
      
  /**
   * A failure is recorded in three ways: the refid goes into exceptedEventRefId for the report
   * mail, the event is excepted on the queue with the exception message, and the error is logged.
   * Nothing is rethrown, so processEvents checkpoints and moves on to the next batch.
   */
  private static void processEvent(SubscriptionQueue queue, Event anEvent) {
    String domain =  anEvent.getDomain();
    String refId = anEvent.getReferenceId();
    if (refId.startsWith(PERSON))  // strip off "person" and resource type, just get reg id
      refId = refId.substring(refId.indexOf(SLASH) + 1);
    _log.info("Processing event: " + domain + ":" + refId);
    try {
      processDocument(refId);
    }
    catch (Exception ex) {
      exceptedEventRefId.add(refId);
      String exMsg = ex.getMessage();
      queue.except(ERROR, 1, exMsg);
      _log.error("Excepting event for refid: " + refId + " " + exMsg, ex);
    }
  }

  /**
   * With baseURL set, the id is appended to it to form the document URL, and the fetched DOM goes
   * to the processor's processDocument. Without baseURL, the processor gets only the id through
   * processRefId. Exceptions from either path go to the caller, which decides whether to log or
   * except them.
   */
  private static void processDocument(String refId)
      throws MalformedURLException, IOException, SAXException,
      ProcessorException, XmlFetchingException {
    if (_baseURL != null) { //get XML document filtered for this particular registry
      _log.info("Getting XML document for ID: " + refId);
      String url = _baseURL + refId;
      Document doc = new DocumentFetcher().fetchDocument(url, 60);
      _processor.processDocument(doc);
    } else {                // XML document not required for processing
      _log.info("No XML document to get, simply process the ID: " + refId);
      _processor.processRefId(refId);
    }
  }

  /**
   * The value is split on commas without trimming, so a, b yields a and " b", and an event whose
   * parm 1 is b would not match. A missing property leaves authDomain null, which turns domain
   * filtering off; the return value tells whether a filter was set.
   */
  private static boolean setAuthDomain(Properties props) {
    String filter = props.getProperty("authDomain");
    if (filter == null)
      return false;

    _log.info("authDomain: " + filter);

    authDomain = Arrays.asList(filter.split(","));
    _log.info("Harvester configured to process authDomain: " + authDomain);
    return true;
  }

  /**
   * A batch passes when at least one of its events passes; an empty array returns false.
   */
  private static boolean containsDomain(Event [] someEvents) {
    for (int i=0; i<someEvents.length; i++)
      if (containsDomain(someEvents[i]))
        return true;
    return false;
  }

  /**
   * The domain is read from the event's first parameter and compared exactly, case included, with
   * each configured entry.
   */
  private static boolean containsDomain(Event anEvent) {
    // no filtering, return true for everything
    if (authDomain == null)
      return true;

    String parm1 = anEvent.getParm(1);
    for (int cnt=0; cnt < authDomain.size(); cnt++) {
      if (authDomain.get(cnt).equals(parm1)) {
        _log.debug("Processing authDomain: " + parm1);
        return true;
      }
    }
    return false;
  }

  /**
   * Split like authDomain, on commas and without trimming. A missing property leaves topics null,
   * so every topic passes.
   */
  private static boolean setTopic(Properties props) {
    String topic = props.getProperty("topic");
    if (topic == null) {
      _log.info("Harvester configured to process all topics types");
      return false;
    }

    topics = Arrays.asList(topic.split(","));
    _log.info("Harvester configured to process topics: " + topics);
    return true;
  }
  
  private static boolean containsTopic(Event [] someEvents) {
    for (int i=0; i<someEvents.length; i++)
      if (containsTopic(someEvents[i]))
        return true;
    return false;
  }
  
  /**
   * The event topic must equal a configured entry exactly, case included.
   */
  private static boolean containsTopic(Event anEvent) {
    if (topics == null)
      return true;
    
    String topic = anEvent.getTopic();
    for (int cnt=0; cnt < topics.size(); cnt++) {
      if (topics.get(cnt).equals(topic)) {
        _log.debug("Processing topic: " + topic);
        return true;
      }
    }
    return false;
  }
  
  private static void sendFatalNotification(String msg) {
    if (_mailTo == null)
      return;

    Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg);
  }
  
  /**
   * Builds one line per failed refid, in failure order, and a refid that failed twice appears
   * twice. Nothing is sent when no recipients are configured or no event failed.
   */
  private static void sendExceptionNotification() {
    if (_mailTo == null)
      return;
    
    if (exceptedEventRefId.size() > 0) {
      StringBuilder msg = new StringBuilder();
      msg.append("Harvester encountered exceptions while processing the following regid(s):\n");
      for (int i=0; i < exceptedEventRefId.size(); i++)
        msg.append(exceptedEventRefId.get(i)).append("\n");
      Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg.toString());
    }
  }
}
