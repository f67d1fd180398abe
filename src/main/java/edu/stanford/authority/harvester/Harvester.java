package edu.stanford.authority.harvester;

import edu.stanford.harvester.DocumentReader;
import edu.stanford.netevents.EmptyQueueException;
import edu.stanford.netevents.EndOfQueueException;
import edu.stanford.netevents.Event;
import edu.stanford.netevents.EventService;
import edu.stanford.netevents.EventServiceFactory;
import edu.stanford.netevents.Subscription;
import edu.stanford.netevents.SubscriptionQueue;
import edu.stanford.registry3.xml.DocumentFetcher;
import edu.stanford.registry3.xml.XmlFetchingException;

import java.io.FileInputStream;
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
 * The Authority Harvester reads events from its subscription queues, fetches
 * the XML document for each event's reference id and hands it to a configured
 * Processor.  Alternatively it can process reference ids read from a file.
 * How a document is handled (ex. email notification of a person update) is
 * left to the Processor.
 * 
 */
public class Harvester {
	private static final String ERROR = "ERROR";
	private static final String PERSON = "person";
	private static final String SLASH = "/";
	/**
	 * Loggers and settings are static, so one run of main configures the whole class; init must
	 * run before initProcessor, since the processor receives _authDomain.
	 */
	private static Logger _log = Logger.getLogger(Harvester.class.getName());

	private static boolean _groupByReferenceId = true;
	private static boolean _processExceptions = true;
	private static boolean _sendExceptionReport = false;
	/**
	 * This only starts out true; init sets it to true when "debug" is "true" and never sets it to
	 * false.
	 */
	private static boolean _debug = true;

	private static String _baseURL = null;
	private static DocumentReader _reader = null;
	private static List _authDomain = null;
	private static List _topics = null;
	private static Processor _processor = null;

	// Mailing support
	private static String _mailHost = "smtp.mail.example";
	private static String _mailErrorSubject = "Authority Harvester Error";
	private static String _mailFrom = "harvester@mail.example";
	private static String[] _mailTo = null;

	// List of exceptions during processing
	private static ArrayList _exceptedEventRefId = new ArrayList();

	/**
	 * Usage:
	 * java Harvester <harvester-cfg> <processor-cfg> <refid-file>
	 *
	 * If harvester- or processor-cfg are not specified, usage is printed and
	 * nothing is processed.  refid-file is optional.  If not specified harvester
	 * processes the events of its subscription.
	 * @param args
	 */
	public static void main(String[] args) {

		if (args.length < 2) {
			System.err.println(
				"\nUsage:" +
				"\njava Harvester <harvester properties file> <processor properties file> [<reference id file>]");
			return;
		}

		try {
			// Load and init harvester properties and document reader
			Properties props = new Properties();
			// Harvester properties also configure log4j in init, so logging settings belong in
			// this same file.
			FileInputStream propsIn = new FileInputStream(args[0]);
			props.load(propsIn);
			propsIn.close();
			init(props);

			// Load and init processor
			Properties processorProps = new Properties();
			FileInputStream processorPropsIn = new FileInputStream(args[1]);
			processorProps.load(processorPropsIn);
			processorPropsIn.close();
			initProcessor(processorProps);

			// A third argument switches to file mode: the event service is never contacted, and no
			// exception report is sent.
			if (args.length == 3) {
				_log.info("Processing reference id from file...");
				String fName = args[2];
				processFile(fName);
				_log.info("End processing reference id from file...");
			} else {
				EventService eventService = EventServiceFactory.getService(props);
				Subscription subscription = eventService.getSubscription();

				SubscriptionQueue queue = null;

				// First process Exceptions for a particular subscription
				if (_processExceptions) {
					queue = subscription.getExceptions();
					_log.info("Processing excepted events...");
					processExceptions(queue);
					_log.info("End processing excepted events...");
				}

				// Then process events for a particular subscription
				queue = subscription.getEvents();
				_log.info("Processing events...");
				processEvents(queue);
				_log.info("End processing events...");

				if (_sendExceptionReport) {
					sendExceptionNotification();
				}
			}
			_log.info("Bye until next time :)");
		} catch (Exception ex) {
			// Mail goes out before the fatal log entry; if mailTo is not set,
			// sendFatalNotification does nothing.
			sendFatalNotification("Exception: " + ex.getMessage());
			_log.fatal("Exception: " + ex.getMessage(), ex);
			System.exit(1);
		} finally {
			// Runs on success and on failure, but System.exit in the catch ends the JVM before
			// this finally is reached.
			destroyProcessor();
		}
	}

	/**
	 * Initialize harvester configuration and  DocumentReader
	 *
	 * @param props
	 * @throws ConfigException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private static void init(Properties props)
		throws ConfigException, IOException, ParserConfigurationException {

		PropertyConfigurator.configure(props);

		// Anything other than "true", including a missing key, leaves _debug unchanged.
		if ("true".equalsIgnoreCase(props.getProperty("debug"))) {
			_debug = true;
			_log.info("Debug is on...");
		}

		setAuthDomain(props);
		setTopic(props);

		String groupByReferenceId = props.getProperty("groupByReferenceId");
		if (groupByReferenceId != null
			&& groupByReferenceId.equalsIgnoreCase("false")) {
			_groupByReferenceId = false;
			_log.info("Events NOT grouped by reference ID...");
		} else {
			_groupByReferenceId = true;
			_log.info("Events grouped by reference ID...");
		}
		
		String processExceptions = props.getProperty("processExceptions");
		if (processExceptions != null
			&& processExceptions.equalsIgnoreCase("false")) {
			_processExceptions = false;
			_log.info("Exceptions will NOT be processed...");
		} else {
			_processExceptions = true;
			_log.info("Exception processing is ON...");
		}
		
		// Only a case-insensitive "true" turns the report on; a missing or other value turns it
		// off.
		_sendExceptionReport = (new Boolean(props.getProperty("sendExceptionReport"))).booleanValue();

		// Check for properties and set defaults if necessary.
		// If mailTo isn't set, an email wont be sent.
		String mailHost = props.getProperty("mailHost");
		if( mailHost != null )
		{
			_mailHost = mailHost;
		}

		String mailErrorSubject = props.getProperty("mailErrorSubject");
		if( mailErrorSubject != null )
		{
			_mailErrorSubject = mailErrorSubject;
		}

		String mailFrom = props.getProperty("mailFrom");
		if( mailFrom != null )
		{
			_mailFrom = mailFrom;
		}

		String mailTo = props.getProperty("mailTo");
		if( mailTo != null )
		{
			_mailTo = Mailer.parseAddresses(mailTo);
		}

		_baseURL = props.getProperty("baseURL");
		if (_baseURL == null) {
			throw new ConfigException("No baseURL specified in properties file");
		}

		if (!_baseURL.endsWith(SLASH)) {
			_baseURL += SLASH;
		}

		_log.info("URL to get XML document: " + _baseURL);

		// Initialize the reader with keystore and test the connection before we start
		String keystore = props.getProperty("keystore");
		String keystorePwd = props.getProperty("keystorePassword");
		boolean validate = (new Boolean(props.getProperty("validate", "false"))).booleanValue();

		_reader = new DocumentReader(keystore, keystorePwd, validate);
		// Connection problems fail at startup here, before any queue is read or checkpointed.
		_reader.testConnection(_baseURL);
	}

	/**
	 * Initialize specified processor
	 *
	 * @param props
	 * @throws ConfigException
	 */
	private static void initProcessor(Properties props) throws ConfigException {
		String processorName = props.getProperty("processor");
		if (processorName == null) {
			throw new ConfigException("No processor specified in properties file");
		}

		try {
			// The class needs a public no-argument constructor; every failure is rethrown as
			// ConfigException, so main treats it as fatal.
			_processor = (Processor) Class.forName(processorName).newInstance();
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
	 * Destroy processor, if it exists
	 */
	private static void destroyProcessor() {
		if (_processor != null) {
			_processor.destroy();
		}
	}

	/**
	 * Process reference ids found in a file
	 * @param fileName
	 * @throws IOException
	 */
	private static void processFile(String fileName) throws IOException {

		LineNumberReader in = new LineNumberReader(new FileReader(fileName));

		int i = 0;
		String refId = null;
		// Each line is taken as one refid exactly as read, with no trimming; empty lines are
		// fetched too. A failure is logged and the loop goes on to the next line.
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

	/**
	 * Process multiple events found in a queue
	 * @param queue
	 */
	private static void processEvents(SubscriptionQueue queue) {
		try {
			int i = 0;
			// The loop ends only through EndOfQueueException.
			while (true) {
				try {
					i++;
					// In grouped mode the batch passes if any event matches the domain and any
					// event matches the topic, not necessarily the same event; only the first
					// event's refid is processed.
					if (_groupByReferenceId) {
						Event[] someEvents = queue.harvest();
						// Filter by domain	and topic
						if (containsDomain(someEvents) && containsTopic(someEvents)) {
							processEvent(queue, someEvents[0]);
						}
					} else {
						Event anEvent = queue.harvestNext();
						// Filter by domain and topic
						if (containsDomain(anEvent) && containsTopic(anEvent)) {
							processEvent(queue, anEvent);
						}
					}
					_log.info("Finished processing batch, number of events: " + i);
				} finally {
					try {
						queue.checkpoint();
					} catch (EmptyQueueException eqe) {
						_log.warn("EmptyQueueException while checkpointing event queue");
					}
				}
			}

		} catch (EndOfQueueException e) {
			_log.debug("End of queue encountered while harvesting events");
		}
	}

	/**
	 * Process multiple exceptions found in a queue
	 * @param queue
	 */
	private static void processExceptions(SubscriptionQueue queue) {
		try {
			int i = 0;
			while (true) {

				Event anEvent = queue.harvestNext();
				i++;

				// Excepted events are not filtered by domain or topic
				String domain = anEvent.getDomain();
				String refId = anEvent.getReferenceId();
				// A refid such as "person/abc" becomes "abc". With no slash, indexOf returns -1,
				// so the whole refid is kept.
				if (refId.startsWith(PERSON)) { refId = refId.substring(refId.indexOf(SLASH) + 1); }

				_log.info("Processing excepted event: " + domain + ":" + refId);
				try {
					processDocument(refId);
					queue.checkpoint();
				} catch (EmptyQueueException eqe) {
					_log.warn("EmptyQueueException while checkpointing exception queue");
				} catch (Exception qe) {
					_log.error("Failed to reprocess excepted event: " + domain + ":" + refId);
					queue.except(ERROR, 1, qe.getMessage());
				}

				_log.info("Finished processing batch, number of events: " + i);
			}
		} catch (EndOfQueueException e) {
			_log.debug("End of queue encountered while harvesting exceptions");
		}
	}

	/**
	 * Processes the document of the given Event; on failure the event is excepted
	 * in the queue and its refid remembered for the exception report.
	 * @param queue
	 * @param anEvent
	 *
	 */
	private static void processEvent(SubscriptionQueue queue, Event anEvent) {
		String domain = anEvent.getDomain();
		String refId = anEvent.getReferenceId();
		if (refId.startsWith(PERSON)) { refId = refId.substring(refId.indexOf(SLASH) + 1); }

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

	/**
	 * Get document from url and pass it to processor
	 * @param refId
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ProcessorException
	 * @throws XmlFetchingException 
	 */
	private static void processDocument(String refId)
		throws MalformedURLException, IOException, SAXException, ProcessorException, XmlFetchingException {
		_log.info("Getting XML document for ID: " + refId);
		String url = _baseURL + refId;

		// The second argument is 60; a new fetcher is created for every document.
		Document doc = new DocumentFetcher().fetchDocument(url, 60);
		_processor.processDocument(doc);
	}

	/**
	 * Return true if property is set, otherwise false
	 * @param props
	 * @return boolean
	 */
	private static boolean setAuthDomain(Properties props) {
		String filter = props.getProperty("authDomain");
		if (filter == null) {
			return false;
		}
		_log.info("authDomain: " + filter);
		// The list is split on commas without trimming, so "a, b" gives " b", which will not
		// match. The list is fixed-size.
		_authDomain = Arrays.asList(filter.split(","));
		_log.info("Harvester configured to process authDomain: " + _authDomain);
		return true;
	}

	/**
	 * Return true if a list of Events contains the filter
	 * @param someEvents
	 * @return boolean
	 */
	private static boolean containsDomain(Event[] someEvents) {
		for (int i = 0; i < someEvents.length; i++) {
			if (containsDomain(someEvents[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if Event contains the filter
	 * @param anEvent
	 * @return boolean
	 */
	private static boolean containsDomain(Event anEvent) {
		// No filter, so return true
		if (_authDomain == null) {
			return true;
		}
		// Uses exact equals matching, unlike the prefix matching in PrivilegesXML.isInFilter.
		String parm1 = anEvent.getParm(1);
		for (int cnt = 0; cnt < _authDomain.size(); cnt++) {
			if (_authDomain.get(cnt).equals(parm1)) {
				_log.debug("Processing authDomain: " + parm1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if property is set, otherwise false
	 * @param props
	 * @return boolean
	 */
	private static boolean setTopic(Properties props) {
		String topic = props.getProperty("topic");
		if (topic == null) {
			_log.info("Harvester configured to process all topics types");
			return false;
		}
		_topics = Arrays.asList(topic.split(","));
		_log.info("Harvester configured to process topics: " + _topics);
		return true;
	}

	/**
	 * Return true if a list of Events contains the filter
	 * @param someEvents
	 * @return boolean
	 */
	private static boolean containsTopic(Event[] someEvents) {
		for (int i = 0; i < someEvents.length; i++) {
			if (containsTopic(someEvents[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if Event contains the filter
	 * @param anEvent
	 * @return boolean
	 */
	private static boolean containsTopic(Event anEvent) {
		// No filter, so return true
		if (_topics == null) {
			return true;
		}
		String topic = anEvent.getTopic();
		for (int cnt = 0; cnt < _topics.size(); cnt++) {
			if (_topics.get(cnt).equals(topic)) {
				_log.debug("Processing topic: " + topic);
				return true;
			}
		}
		return false;
	}

	/**
	 * Send a message about a fatal error to email.
	 * @param msg
	 */
	private static void sendFatalNotification( String msg )
	{
		if (_mailTo == null ) return;

		Mailer.send( _mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg );
	}

	/**
	 * If this Harvester producted exceptions processing Events from its queue, send
	 * email listing the refids which had the exceptions.
	 */
	private static void sendExceptionNotification( )
	{
		if (_mailTo == null ) return;

		// No mail is sent when nothing failed, or when mailTo is unset.
		if( _exceptedEventRefId.size() > 0 )
		{
			StringBuffer msg = new StringBuffer();

			msg.append("Harvester encountered exceptions while processing the following regid(s):\n");
			for( int i=0; i<_exceptedEventRefId.size(); i++ )
			{
				msg.append((String)_exceptedEventRefId.get(i)).append("\n");
			}

			Mailer.send( _mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg.toString() );
		}
	}
}
