/*
 * Fetches XML documents by reference ID from a configured base URL and passes each one to a
 * pluggable Processor. main loads properties from the Spring context, and init fills the static
 * configuration fields; initProcessor must come second because it hands the processor the domain
 * list. With three arguments it reads IDs from a file. Otherwise it drains the event subscription:
 * excepted events first when enabled, then new events filtered by domain and topic. All state is
 * static and shared, and refIds that fail during event processing build up in a list that feeds
 * the optional exception mail.
 */
package edu.stanford.authority.harvester;

import edu.stanford.harvester.DocumentReader;
import edu.stanford.netevents.EmptyQueueException;
import edu.stanford.netevents.EndOfQueueException;
import edu.stanford.netevents.Event;
import edu.stanford.netevents.EventService;
import edu.stanford.netevents.EventServiceFactory;
import edu.stanford.netevents.Subscription;
import edu.stanford.netevents.SubscriptionQueue;
import edu.stanford.registry3.spring.AppContext;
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

/**
 * Harvester main class.
 */
public class SpringHarvester {
	/**
	 * Code passed to queue.except whenever a document fails, with a count of 1 and the exception
	 * message.
	 */
	private static final String ERROR = "ERROR";
	/**
	 * A refId starting with this prefix is cut after its first slash, so "person/123" becomes
	 * "123".
	 */
	private static final String PERSON = "person";
	private static final String SLASH = "/";
	private static Logger _log = Logger.getLogger(SpringHarvester.class.getName());
	
	// Static configuration and state
	private static boolean _groupByReferenceId = true;
	/**
	 * These defaults are overwritten by init from the properties before any processing happens.
	 */
	private static boolean _processExceptions = true;
	private static boolean _sendExceptionReport = false;
	private static boolean _debug = true;
	
	/**
	 * After init this ends with a slash, and processDocument appends the refId directly to it.
	 */
	private static String _baseURL = null; 
	private static DocumentReader _reader = null;
	/**
	 * A null value means no domain filter, so containsDomain accepts every event; the same holds
	 * for _topics.
	 */
	private static List _authDomain = null;
	private static List _topics = null;
	private static Processor _processor = null;
	private static String _mailHost = "smtp.mail.example";
	private static String _mailErrorSubject = "Authority Harvester Error";
	private static String _mailFrom = "harvester@mail.example";
	private static String _mailTo[] = null; 
	/**
	 * Filled only by processEvent; refIds that fail again in processExceptions are not added.
	 */
	private static ArrayList _exceptedEventRefId = new ArrayList();

    /********************* Main harvester method *********************/  
	public static void main(String[] args) {
		// System.exit does not return, so the finally block runs only when main completes without
		// an exception.
		try {
			String beanRegistryObjectFactoryId = "ApplicationProperties";
			Properties props = (Properties)AppContext.getBean(beanRegistryObjectFactoryId);
			init(props);
			initProcessor(props);

			// Exactly three arguments select file mode, and only the third is read, as the path of
			// the ID file; any other count uses the event queue.
			if (args.length == 3) {
				// Process documents from file with list of reference IDs
				_log.info("Processing reference id from file...");
				String fName = args[2];
				processFile(fName);
				_log.info("End processing reference id from file...");
			} else {
				EventService eventService = EventServiceFactory.getService(props);
				Subscription subscription = eventService.getSubscription();

				SubscriptionQueue queue = null;
				
				// Excepted events are retried before new events are harvested.
				if (_processExceptions) {
					// Reprocess excepted events
					queue = subscription.getExceptions();
					_log.info("Processing excepted events...");
					processExceptions(queue);
					_log.info("End processing excepted events...");
				}

				queue = subscription.getEvents();
				_log.info("Processing events...");
				processEvents(queue);
				_log.info("End processing events...");
		
				// Send exception report
				if (_sendExceptionReport) {
					sendExceptionNotification();
				}
			}
			_log.info("Bye until next time :)");
		} catch (Exception ex) {
			sendFatalNotification("Exception: " + ex.getMessage());
			_log.fatal("Exception: " + ex.getMessage(), ex);
			System.exit(1);
		} finally {
			destroyProcessor();
		}
	}
	
	/**
	 * Reads the configuration into the static fields; the logging setup comes first so that the
	 * messages logged below use it.
	 */
	private static void init(Properties props) throws ConfigException, IOException, ParserConfigurationException  {
		PropertyConfigurator.configure(props);
		
		setAuthDomain(props);
		setTopic(props);
    
		// Grouping stays on for any value except "false" in any case, including a missing
		// property.
		String groupByReferenceId = props.getProperty("groupByReferenceId");
		if (groupByReferenceId != null && groupByReferenceId.equalsIgnoreCase("false")) {
			_groupByReferenceId = false;
			_log.info("Events NOT grouped by reference ID...");
		} else {
			_groupByReferenceId = true;
			_log.info("Events grouped by reference ID...");
		}

		String processExceptions = props.getProperty("processExceptions");
		if (processExceptions != null && processExceptions.equalsIgnoreCase("false")) {
			_processExceptions = false;
			_log.info("Exceptions will NOT be processed...");
		} else {
			_processExceptions = true;
			_log.info("Exception processing is ON...");
		}

		// Boolean.valueOf gives true only for "true" ignoring case, so a missing property turns
		// the report off.
		_sendExceptionReport = Boolean.valueOf(props.getProperty("sendExceptionReport")).booleanValue();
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

		// If mailTo is absent, _mailTo stays null, which silences both fatal and exception mails.
		String mailTo = props.getProperty("mailTo");
		if (mailTo != null) {
			_mailTo = Mailer.parseAddresses(mailTo);
		}
		
		_baseURL = props.getProperty("baseURL");
		if (_baseURL != null) {
			if (!_baseURL.endsWith(SLASH)) {
				_baseURL = _baseURL + SLASH;
			}
			_log.info("URL to get XML document: " + _baseURL);
		}
		
		String keystore = props.getProperty("keystore");
		String keystorePassword = props.getProperty("keystorePassword");
		// Validation is off unless the property is "true".
		String validate = props.getProperty("validate", "false");
		boolean validateBoolean = Boolean.valueOf(validate).booleanValue();
		_reader = new DocumentReader(keystore, keystorePassword, validateBoolean);
	}
	
	/**
	 * Instantiates the class named by "processor" through its no-argument constructor and
	 * initialises it with the properties and domain list. Every reflective or init failure is
	 * logged and rethrown as ConfigException for main to report.
	 */
	private static void initProcessor(Properties props) throws ConfigException {
		String processorName = props.getProperty("processor");
		if (processorName == null) {
			throw new ConfigException("No processor specified in properties file");
		}
		try {
			_processor = (Processor)Class.forName(processorName).newInstance();
			_processor.init(props, _authDomain);
		} catch (ClassNotFoundException cnfe) {
			_log.fatal("Failed to load processor", cnfe);
			throw new ConfigException(cnfe.getMessage());
		} catch (InstantiationException ie) {
			_log.fatal("Failed to instantiate processor", ie);
			throw new ConfigException(ie.getMessage());
		} catch (IllegalAccessException iae) {
			_log.fatal("Failed to instantiate processor", iae);
			throw new ConfigException(iae.getMessage());
		} catch (ProcessorException pe) {
			_log.fatal("Failed to initialize processor", pe);
			throw new ConfigException(pe.getMessage());
		}
	}
	
	/**
	 * The null check covers runs where init or initProcessor failed before a processor was
	 * assigned.
	 */
	private static void destroyProcessor() {
		if (_processor != null) {
			_processor.destroy();
		}
	}

	/********************* Process document from file of list of reference IDs *********************/  
	private static void processFile(String fileName) throws IOException {
		// Every line, blank ones included, is treated as a reference ID. A failing line is logged
		// and skipped so that the rest still run, and the reader is closed in the finally block.
		LineNumberReader in = new LineNumberReader(new FileReader(fileName));
		int i = 0;
		String refId = null;
		try {
			while ((refId = in.readLine()) != null) {
				i++;
				try {
					processDocument(refId);
				} catch (Exception ex) {
					String exMsg = ex.getMessage();
					_log.error("Failed to process refid: " + refId + " " + exMsg, ex);
				}
			}
		} finally {
			in.close();
		}
	}

	/********************* Process events *********************/  
	private static void processEvents(SubscriptionQueue queue) {
		// Runs until the queue throws EndOfQueueException. The inner finally checkpoints after
		// every pass, including filtered batches, failed ones and the final pass that hits the end
		// of the queue.
		try {
			Event[] someEvents = null;
			Event anEvent = null;
			
			int i = 0;
			while (true) {
				try {
					i++;
					
					// A batch passes if any event matches a domain and any event, not necessarily
					// the same one, matches a topic. Only the first event's refId is then
					// processed.
					if (_groupByReferenceId) {
						someEvents = queue.harvest();
						// Check if events are in authority domain and topic
						if (containsDomain(someEvents) && containsTopic(someEvents)) {
							processEvent(queue, someEvents[0]);
						}
					} else {
						anEvent = queue.harvestNext();
						// Check if event is in authority domain and topic
						if (containsDomain(anEvent) && containsTopic(anEvent)) {
							processEvent(queue, anEvent);
						}
					}
					// i counts loop passes, not individual events.
					_log.info("Finished processing batch, number of events: " + i);
				} finally {
					try {
						queue.checkpoint();
					} catch (EmptyQueueException eqe) {
						// No more messages
						_log.warn("EmptyQueueException while checkpointing event queue");
					}
				}
			}
		} catch (EndOfQueueException e) {
			_log.debug("End of queue encountered while harvesting events");
		}
	}

	/********************* Process exceptions *********************/  
	private static void processExceptions(SubscriptionQueue queue) {
		// Retries each excepted event. A success is checkpointed, and a failure is excepted again
		// with ERROR. The loop ends when harvestNext throws EndOfQueueException.
		try {
			Event anEvent = null;
			
			int i = 0;
			while (true) {
				anEvent = queue.harvestNext();
				i++;

				String domain = anEvent.getDomain();
				String refId = anEvent.getReferenceId();
				if (refId.startsWith(PERSON)) {
					refId = refId.substring(refId.indexOf(SLASH) + 1);
				}
				
				_log.info("Processing excepted event: " + domain + ":" + refId);
				try {
					processDocument(refId);
					// Checkpoint only after a successful reprocess; an EmptyQueueException here is
					// only logged.
					queue.checkpoint();
				} catch (EmptyQueueException eqe) {
					// No more messages
					_log.warn("EmptyQueueException while checkpointing exception queue");
				} catch (Exception qe) {
					_log.error("Failed to reprocess excepted event: " + domain + ":" + refId);
					// Re-excepted events are not recorded for the exception report.
					queue.except(ERROR, 1, qe.getMessage());
				}
				_log.info("Finished processing batch, number of events: " + i);
			}
		} catch (EndOfQueueException e) {
			_log.debug("End of queue encountered while harvesting exceptions");
		}
	}

	/**
	 * Exceptions are caught here rather than propagated, so one failed document does not stop the
	 * harvest loop; its refId is recorded for the report and the event is excepted.
	 */
	private static void processEvent(SubscriptionQueue queue, Event anEvent) {
		String domain = anEvent.getDomain();
		String refId = anEvent.getReferenceId();
		// Person reference ids carry a "person/" prefix that is stripped off
		if (refId.startsWith(PERSON)) {
			refId = refId.substring(refId.indexOf(SLASH) + 1);
		}
		
		_log.info("Processing event: " + domain + ":" + refId);
		try {
			processDocument(refId);
		} catch (Exception ex) {
			_exceptedEventRefId.add(refId);
			String exMsg = ex.getMessage();
			queue.except(ERROR, 1, exMsg);
			_log.error("Excepting event for refid: " + refId + " " + exMsg, ex);
		}
	}

	/********************* Process a document from a given refId *********************/
	private static void processDocument(String refId) throws MalformedURLException, IOException, SAXException, ProcessorException, XmlFetchingException {
		_log.info("Getting XML document for ID: " + refId);
		String url = _baseURL + refId;
		// Fetch and processing errors propagate to the caller, which decides whether to except,
		// log or skip.
		Document doc = new DocumentFetcher().fetchDocument(url, 60);
		_processor.processDocument(doc);
	}
	
	/********************** Methods to handle authority domain filter *********************/	
	private static boolean setAuthDomain(Properties props) {
		// Values are split on commas without trimming, so "a, b" yields " b", which will not match
		// "b". A missing property leaves _authDomain null, which means no filter.
		String filter = props.getProperty("authDomain");
		if (filter == null) {
			return false;
		}
		_log.info("authDomain: " + filter);
		
		_authDomain = Arrays.asList(filter.split(","));
		_log.info("Harvester configured to process authDomain: " + _authDomain);
		return true;
	}
	
	/**
	 * An empty array returns false, so an empty batch is never processed.
	 */
	private static boolean containsDomain(Event[] someEvents) {
		for (int i = 0; i < someEvents.length; i++) {
			if (containsDomain(someEvents[i])) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean containsDomain(Event anEvent) {
		if (_authDomain == null) {
			return true;
		}
		// The domain filter compares event parameter 1, not getDomain, using exact case-sensitive
		// equality.
		String parm1 = anEvent.getParm(1);
		for (int cnt = 0; cnt < _authDomain.size(); cnt++) {
			if (_authDomain.get(cnt).equals(parm1)) {
				_log.debug("Processing authDomain: " + parm1);
				return true;
			}
		}
		return false;
	}
	
	private static boolean setTopic(Properties props) {
		// Comma-separated like authDomain, with the same lack of trimming.
		String topic = props.getProperty("topic");
		if (topic == null) {
			_log.info("Harvester configured to process all topics types");
			return false;
		}
		_topics = Arrays.asList(topic.split(","));
		_log.info("Harvester configured to process topics: " + _topics);
		return true;
	}	

	private static boolean containsTopic(Event[] someEvents) {
		for (int i = 0; i < someEvents.length; i++) {
			if (containsTopic(someEvents[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsTopic(Event anEvent) {
		if (_topics == null) {
			return true;
		}
		// An event's topic must equal a configured entry exactly.
		String topic = anEvent.getTopic();
		for (int cnt = 0; cnt < _topics.size(); cnt++) {
			if (_topics.get(cnt).equals(topic)) {
				_log.debug("Processing topic: " + topic);
				return true;
			}
		}
		return false;		
	}

	/********************* Mail notifications *********************/
	private static void sendFatalNotification(String msg) {
		// Without recipients, fatal errors are only logged.
		if (_mailTo == null) {
			return;
		}
		
		Mailer.send(_mailFrom, _mailTo, 
			_mailHost, _mailErrorSubject, msg);
	}
	  
	private static void sendExceptionNotification() {
		if (_mailTo == null) {
			return;
		}
		// The refIds are listed one per line; an ID that failed more than once appears once per
		// failure.
		if (_exceptedEventRefId.size() > 0) {
			StringBuffer msg = new StringBuffer();
			msg.append("Harvester encountered exceptions while processing the following regid(s):\n");
			for (int i = 0; i < _exceptedEventRefId.size(); i++) {
				msg.append((String)_exceptedEventRefId.get(i)).append("\n");
			}
			Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg.toString());
		}
	}
	
}
