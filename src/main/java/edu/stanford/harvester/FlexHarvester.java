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
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FlexHarvester {

	private static final String ERROR = "ERROR";
	private static final String PERSON = "person";
	private static final String SLASH = "/";
	
	private static Logger log = Logger.getLogger(FlexHarvester.class.getName());

	private static boolean _groupByReferenceId = true;   // event batch handling switch.  If on, groups all events with same reference id together in one batch
	private static boolean _processExceptions = true;    // toggles exception queue processing if on

	private static boolean _sendExceptionReport = false; // Send harvester exception report
	private static String _baseURL = null;               // URL to get XML document
	private static DocumentReader _reader = null;        // Reads the document and returns Document object

	private static List<String> authDomain = null;              // Harvests events only for domains belonging to this set

	private static List<String> topics = null;                  // Harvests only events matching these topics
	public static Processor _processor = null;             // Processes the XML document
	private static String _mailHost = "smtp.mail.example";
	private static String _mailErrorSubject = "Authority Harvester Error";
	private static String _mailFrom = "harvester@mail.example";
	private static String[] _mailTo = null;
	private static List<String> exceptedEventRefId = new ArrayList<String>(); 

	// batch control
	public static int maxBatches= 1; // default is run for one batch
	public static int batchSize = 100;

	// check if we are processing a course
	private static boolean isProcessingCourse = false;

	public static void main(String[] args) {
		// Parse command-line parameters
		if (args.length < 2) {
			System.err.println("\nUsage:\njava FlexHarvester <harvester properties file> <processor properties file> [<reference id file>]");
			return;
		}

		try
		{ 
		    //Decrypt properties file and store properties in temporary Properties object
		    DecryptData decryptData = new DecryptData();
		    Properties harvesterProps = new Properties();
		    // The harvester file is decrypted and also configures log4j in init, so logging setup
		    // comes from the same file.
		    harvesterProps = decryptData.getDecryptedPropertiesFile(args[0], null);
			init(harvesterProps);

			// Initialize the processor - done once before processing
			Properties processorProps = decryptData.getDecryptedPropertiesFile(args[1], null);
			// initProcessor receives authDomain, so init must run first for the processor to see
			// the domain filter.
			initProcessor(processorProps);

			// If there are 3 parameters, that means we're processing a file of reference ids.  If not then that means we're processing from queues (exceptions then events)
			if (args.length == 3) {
				log.info("Processing reference id from file...");
				String fName = args[2];
				processFile(fName);
				log.info("End processing reference id from file...");
			}
			else {
				EventService eventService = EventServiceFactory.getService(harvesterProps);
				Subscription subscription = eventService.getSubscription();

				SubscriptionQueue queue = null;
				if (_processExceptions) {
					queue = subscription.getExceptions();
					log.info("Processing excepted events...");
					// Exceptions are reprocessed before new events, so older failures are handled
					// before newer changes to the same ids.
					processExceptions(queue);
					log.info("End processing excepted events...");
				}
				queue = subscription.getEvents();
				log.info("Processing events...");
				processEvents(queue);
				log.info("End processing events...");
				if (_sendExceptionReport)
					sendExceptionNotification();
			}

			log.info("Bye until next time :)");

		}
		catch (Exception ex) {
			// The fatal mail is sent before logging, unless _mailTo is still null.
			sendFatalNotification("Exception: " + ex.getMessage());
			log.fatal("Exception: " + ex.getMessage(), ex);
			System.exit(1);
		}
		finally {
			// The processor is destroyed on every exit path from the try, but System.exit in the
			// catch may end the JVM before this runs.
			destroyProcessor();
		}
	}


	/**
	 * Performs harvester initialization
	 */
	private static void init(Properties props) throws ConfigException, IOException, ParserConfigurationException {
		PropertyConfigurator.configure(props);
		
		String processingCourse = props.getProperty("processingCourse");
		if (processingCourse != null && processingCourse.equalsIgnoreCase("true")) {
			isProcessingCourse = true;
		}
		
		String maxBatchesAsString = props.getProperty("maxBatchesForceExit");
		if (maxBatchesAsString != null && maxBatchesAsString.length() > 0) {
			// A non-numeric value throws NumberFormatException, which reaches main and ends the
			// run as fatal.
			maxBatches = Integer.parseInt(maxBatchesAsString);
		}

		String batchSizeAsString = props.getProperty("cacheSize");
		if (batchSizeAsString != null && batchSizeAsString.trim().length() >0) {
			// Spaces around the value are trimmed before parsing.
			batchSize = Integer.parseInt(batchSizeAsString.trim());
		}

		// authDomain and topic filters from the properties file
		setAuthDomain(props);
		setTopic(props);

		// group by reference ID is on by default
		String groupByReferenceId = props.getProperty("groupByReferenceId");
		if (groupByReferenceId != null && groupByReferenceId.equalsIgnoreCase("false")) {
			_groupByReferenceId = false;
			log.info("Events NOT grouped by reference ID...");
		}
		else {
			_groupByReferenceId = true;
			log.info("Events grouped by reference ID...");
		}

		// exceptions are processed by default
		String processExceptions = props.getProperty("processExceptions");
		if (processExceptions != null && processExceptions.equalsIgnoreCase("false")) {
			_processExceptions = false;
			log.info("Exceptions will NOT be processed...");
		}
		else {
			_processExceptions = true;
			log.info("Exception processing is ON...");
		}

		// Only "true", in any case, turns the report on; a missing value leaves it off.
		_sendExceptionReport = Boolean.valueOf(props.getProperty("sendExceptionReport"));

		// Mail properties
		String mailHost = props.getProperty("mailHost");
		if (mailHost != null) 
			_mailHost = mailHost;
		String mailErrorSubject = props.getProperty("mailErrorSubject");
		if (mailErrorSubject != null)
			_mailErrorSubject = mailErrorSubject;
		String mailFrom = props.getProperty("mailFrom");
		if (mailFrom != null)
			_mailFrom = mailFrom;
		String mailTo = props.getProperty("mailTo");
		if (mailTo != null)
			_mailTo = Mailer.parseAddresses(mailTo);

		// Gets metadata service's URL and encryption properties and initializes
		// the DocumentReader
		_baseURL = props.getProperty("baseURL");
		if (_baseURL == null) throw new ConfigException("No baseURL specified in properties file");

		if (!_baseURL.endsWith(SLASH)) {
			// A trailing slash is added so reference ids can be joined directly onto the URL.
			_baseURL += SLASH;
		}
		
		log.info("URL to get XML document: " + _baseURL);

		String keystore = props.getProperty("keystore");
		String keystorePwd = props.getProperty("keystorePassword");
		boolean validate = Boolean.valueOf(props.getProperty("validate", "false"));

		_reader = new DocumentReader(keystore, keystorePwd, validate);	
		// The connection is tested during init, so an unreachable service fails the run before any
		// queue is touched.
		_reader.testConnection(_baseURL);
	}

	/**
	 * Performs processor initialization
	 */
	private static void initProcessor(Properties props) throws ConfigException {
		// Load the processor
		String processorName = props.getProperty("processor");
		if (processorName == null) throw new ConfigException("No processor specified in properties file");
		try {
			// The class must be a Processor with a public no-argument constructor; any other type
			// fails the cast with ClassCastException, which is not wrapped in ConfigException.
			_processor = (Processor)Class.forName(processorName).newInstance();
			_processor.init(props, authDomain);
		} 
		catch (ClassNotFoundException cnfe) {
			log.fatal("Failed to load processor", cnfe);
			throw new ConfigException(cnfe.getMessage());
		}
		catch (InstantiationException ie) {
			log.fatal("Failed to instantiate processor", ie);
			throw new ConfigException(ie.getMessage());
		}
		catch (IllegalAccessException iae) {
			log.fatal("Failed to instantiate processor", iae);
			throw new ConfigException(iae.getMessage());
		}
		catch (ProcessorException pe) {
			log.fatal("Failed to initialize processor", pe);
			throw new ConfigException(pe.getMessage());
		}
	}

	/**
	 * Clean up
	 */
	private static void destroyProcessor() {
		if (_processor != null) {
			_processor.destroy();
		}
	}

	/**
	 * Process all reference ids in specified file
	 *
	 * @param fileName
	 * @throws IOException
	 */
	private static void processFile(String fileName) throws IOException {
		LineNumberReader in = new LineNumberReader(new FileReader(fileName));

		int i = 0;
		String refId = null;
		// Each line is one reference id. A failing id is logged and skipped, and nothing is
		// excepted or added to the report.
		try {
			while ((refId = in.readLine()) != null) {
				i++;
				try {
					processDocument(refId);
				}
				catch (Exception ex) {
					String exMsg = ex.getMessage();
					log.error("Failed to process refid: " + refId + " " + exMsg, ex);
				}
			}
		}
		finally {
			in.close();
		}
	}

	/**
	 * Process events in specified queue
	 * 
	 * @param queue
	 */
	public static void processEvents(SubscriptionQueue queue) {
		int numberOfBatchesProcessed = 0;
		log.debug("maxBatches = " + maxBatches);
		log.debug("batchSize = " + batchSize);
		
		// The loop keeps going past maxBatches while the queue is mid-batch, so a run never stops
		// partway through a batch; the batch count only rises when an event is taken at a batch
		// boundary or the queue ends.
		while (numberOfBatchesProcessed < maxBatches || queue.isProcessingBatch()) {
		try {// Since we are processing event by event, num events = 1
			int myNum = 0;
			try {
				myNum++;
				boolean crossedBoundary = processOneRefid(queue);
				log.info("Finished processing queuelet, number of events: " + myNum);
				if (crossedBoundary) {
					log.debug("Crossed batch boundary, so incrementing numberOfBatchesProcessed");
					numberOfBatchesProcessed++;
					log.debug("Current batch being processed: " + numberOfBatchesProcessed);
				}
			}
			finally {
				// Checkpoint the current batch
				checkpointIt(queue);
			}
			}
			catch (EndOfQueueException e) {
				log.info("End of queue encountered while harvesting events");
				// Counting the end of the queue as a finished batch makes sure the loop condition
				// can turn false once no more events arrive. With maxBatches = 1 the first end of
				// queue stops the run, unless the queue still reports a batch in progress.
				numberOfBatchesProcessed++; // we want to make sure the loop still exits at the end of the event stream
			}
			
		}
		log.info("Completed " + numberOfBatchesProcessed + " and now it is time to exit");
		
	}

	private static void checkpointIt(SubscriptionQueue queue) {
		try {
			queue.checkpoint();
			log.info("Checkpointed");
		}
		catch (EmptyQueueException eqe) {
			// ignored: nothing to checkpoint on an empty queue
		}
	}

	/**
	 * Harvest and process the next reference id from the queue
	 * 
	 * @param queue     
	 */
	private static boolean processOneRefid(SubscriptionQueue queue) throws EndOfQueueException {
		// Boundary state is read before harvesting, because harvest() and harvestNext() do not
		// report whether they started a new batch. A true value means this call opened a new
		// batch.
		boolean onBoundary = !queue.isProcessingBatch(); // a workaround for not having a batch boundary return from queue.harvestNext()
		if (_groupByReferenceId) {
			Event[] someEvents = queue.harvest();
			log.info("harvested an array of size " + someEvents.length);
			// With grouping on, every event for one reference id is pulled at once. The whole
			// group is processed once, through its first event, if any event in it passes both
			// filters.
			if (containsDomain(someEvents) && containsTopic(someEvents))
				processEvent(queue, someEvents[0]);
		} else {
			Event anEvent = queue.harvestNext();
			if (containsDomain(anEvent) && containsTopic(anEvent))
				processEvent(queue, anEvent);
		}        	
		return onBoundary;
	}

	/**
	 * Process exceptions from specified queue.
	 */
	private static void processExceptions(SubscriptionQueue queue) {
		try {
			int i = 0;
			Set<String> refidsInExceptionQueue = new HashSet<String>();
			// This loop ends only when harvestNext throws EndOfQueueException.
			while (true) {
				// Read the next exception event from the queue
				Event anEvent = queue.harvestNext();
				i++;

				String domain = anEvent.getDomain();
				String refId = anEvent.getReferenceId();

				// An exception queue can hold several events for one reference id. Only the first
				// is reprocessed; later ones are checkpointed away, since a fresh fetch of the
				// document already covered them.
				if (!refidsInExceptionQueue.contains(refId)) {
					refidsInExceptionQueue.add(refId);
					// If this is for a person <person/123>, remove the leading PERSON label
					if (refId.startsWith(PERSON))
						refId = refId.substring(refId.indexOf(SLASH) + 1);

					log.info("Processing excepted event: " + domain + ":" + refId);

					try {
						// Process this event
						processDocument(refId);
						// The processor returned successfully, delete the event from the queue
						queue.checkpoint();
					}
					catch (EmptyQueueException eqe) {
						log.warn("EmptyQueueException while checkpointing exception queue");
					}
					catch (Exception qe) {
						log.error("Failed to reprocess excepted event: " + domain + ":" + refId);
						// The original error message goes back onto the exception queue with code
						// ERROR and value 1.
						queue.except(ERROR, 1, qe.getMessage());
					}
				} else {
					log.info("Skipping excepted event: " + domain + ":" + refId + "; processed earlier in this batch");
					try {
						queue.checkpoint();    // clear the deferred exception if the refid was processed earlier in the batch
					}
					catch (EmptyQueueException eqe) {
						log.warn("EmptyQueueException while checkpointing exception queue");
					}
				}
				log.info("Finished processing batch, number of events: " + i);

			} 
		}
		catch (EndOfQueueException e) {
			log.debug("End of queue encountered while harvesting exceptions");
		}

	}

	/**
	 * Process the specified event
	 * 
	 * @param queue
	 * @param anEvent
	 */
	static void processEvent(SubscriptionQueue queue, Event anEvent) {
		String domain = anEvent.getDomain();
		String refId = anEvent.getReferenceId();

		// If this is for a person <person/123>, remove the leading PERSON label
		if (refId.startsWith(PERSON))
			refId = refId.substring(refId.indexOf(SLASH)+1);

		// A filtered processor may decide to skip this reference id
		if (_processor instanceof ProcessorFiltered) {
			// The processor decides per id before any fetch, so skipped ids cost no request.
			boolean shouldProcess = ((ProcessorFiltered)_processor).processRefid(refId);
			if (!shouldProcess) {
				log.info("Skipping event: " + domain + ":" + refId); 
				return;
			}
		}

		log.info("Processing event: " + domain + ":" + refId);

		try {
			// Process this event
			processDocument(refId);
		}
		catch (Exception ex) {
			boolean shouldExcept = true;
			if (_processor instanceof ProcessorFiltered) {
				shouldExcept = ((ProcessorFiltered)_processor).propagateException(ex);
				if (!shouldExcept)
					log.info("Skipping event: " + domain + ":" + refId + " because " + ex.getMessage());
				// shouldExit stops the whole run: the event is excepted and the exception report
				// goes out first, then the RuntimeException reaches main, which sends the fatal
				// mail and exits with status 1.
				if (((ProcessorFiltered)_processor).shouldExit(ex)) {
					if (shouldExcept)
						exceptEvent(queue, refId, ex);
					sendExceptionNotification();
					throw new RuntimeException(ex.getMessage(), ex);
				}
			}

			// When a filtered processor chooses not to propagate an error, the event is dropped
			// without being excepted or listed in the report.
			if (shouldExcept)
				exceptEvent(queue, refId, ex);
		}
	}

	/**
	 * Exception this event
	 * 
	 * @param queue
	 * @param refId
	 * @param ex
	 */
	private static void exceptEvent(SubscriptionQueue queue, String refId, Exception ex) {
		// The id is kept for the exception report sent at the end of the run, even though the
		// event also goes back to the queue.
		exceptedEventRefId.add(refId);

		String exMsg = ex.getMessage();
		queue.except(ERROR, 1, exMsg);
		log.error("Excepting event for refid: " + refId + " " + exMsg, ex);
	}

	/**
	 * Processes the specified document
	 * 
	 * @param refId the document's reference id
	 */
	protected static void processDocument(String refId)
	throws MalformedURLException, IOException, SAXException, ProcessorException, XmlFetchingException {
		log.info("Getting XML document for ID: " + refId);

		// Get the XML document
		String url = "";
		
		// add -1 on the end if we are processing a course
		if(isProcessingCourse) {
			// Course documents are fetched under the reference id with "-1" added, for example
			// base/ABC becomes base/ABC-1.
			url = _baseURL + refId + "-1";
		} else {
			url = _baseURL + refId;
		}
		
		Document doc = null;
		
		try {
			// Get the XML document
			doc = new DocumentFetcher().fetchDocument(url, 60);
		} catch (Exception e) {
			// Only a filtered processor handles fetch errors itself
			if (!(_processor instanceof ProcessorFiltered)) {
		    throw new XmlFetchingException(e.getMessage(), e);	
			}
			// If using Filtered then send null document and exception to processDocument
			((ProcessorFiltered)_processor).processDocument(null, refId, e);
			return;
		}

		if (_processor instanceof ProcessorFiltered)
			((ProcessorFiltered)_processor).processDocument(doc,refId, null);
		else
			_processor.processDocument(doc);
	}

	/**
	 * Sets the authDomain filter parameter from the properties file
	 * 
	 * @param props
	 * @return true if filter is not null false if it is null in the props file
	 */
	private static boolean setAuthDomain(Properties props) {
		String filter = props.getProperty("authDomain");

		if (filter == null) {
			return false;
		}

		log.info("authDomain: " + filter);

		// The list is split on commas without trimming, so "a, b" gives "a" and " b", and " b"
		// never matches. The list is fixed in size.
		authDomain = Arrays.asList(filter.split(","));

		log.info("Harvester configured to process authDomain: " + authDomain);

		return true;
	}

	/**
	 * Sets the topic filter from the properties file
	 * 
	 * @param props
	 * @return true if topic is  not null and false if it is null in the props file
	 */
	private static boolean setTopic (Properties props ) {
		String topic = props.getProperty("topic");

		if (topic == null) {
			log.info("Harvester configured to process all topics types");
			return false;
		}

		topics = Arrays.asList(topic.split(","));

		log.info("Harvester configured to process topics: " + topics);

		return true;

	}

	/**
	 * Overloaded method to determine whether event should be harvested based on the domain
	 * Note: if the authDomain list is null in the harvester.properties file then this will return true
	 * for all domains
	 * @param someEvents
	 * @return true if the domain of any of the events is on the filter list
	 */
	private static boolean containsDomain(Event[] someEvents) {
		// An empty array fails the filter, so an empty group is never processed.
		for (int i=0; i < someEvents.length; i++) {
			if(containsDomain(someEvents[i]))
				return true;
		}
		return false;
	}

	/**
	 * Overloaded method to determine whether event should be harvested based on the domain
	 * Note: if the authDomain list is null in the harvester.properties file then this will return true
	 * for all domains
	 * @param anEvent
	 * @return true if the domain of the event can be found on the filter list
	 */

	private static boolean containsDomain(Event anEvent) {
		// With no authDomain set, every domain passes. The domain is taken from event parameter 1,
		// not from getDomain().
		if(authDomain == null) 
			return true;

		String parm1 = anEvent.getParm(1);

		for (int cnt=0; cnt < authDomain.size(); cnt++) {
			if(authDomain.get(cnt).equals(parm1)) {
				log.debug ("Processing authDomain: " + parm1 );
				return true;
			}
		}

		return false;
	}

	/**
	 * Overloaded method to determine whether event matches topic
	 * @param someEvents
	 * @return true if the topic of any of the events is on the filter list
	 */
	private static boolean containsTopic(Event[] someEvents) {
		for (int i=0; i < someEvents.length; i++) {
			if(containsTopic(someEvents[i]))
				return true;
		}
		return false;
	}

	/**
	 * Overloaded method to determine whether event matches topic.
	 * @param anEvent
	 * @return true if the topic of the event can be found on the filter list
	 */

	private static boolean containsTopic(Event anEvent) {
		// With no topic set, every topic passes.
		if(topics == null) 
			return true;

		String topic = anEvent.getTopic();

		for (int cnt=0; cnt < topics.size(); cnt++) {
			if(topics.get(cnt).equals(topic)) {
				log.debug ("Processing topic: " + topic);
				return true;
			}
		}

		return false;
	}

	/**
	 * Send notification of fatal event encountered during processing
	 * 
	 * @param msg
	 */
	private static void sendFatalNotification(String msg) {
		if (_mailTo == null)
			return;
		Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg);
	}

	/**
	 * Send notification of any events encountered during processing
	 */
	private static void sendExceptionNotification() {
		// Without recipients, the report is not sent and the processor's problem ids are never
		// collected.
		if (_mailTo == null)
			return;
		if (_processor instanceof ProcessorFiltered)
			exceptedEventRefId.addAll(((ProcessorFiltered)_processor).getProblematicRefids());

		if (exceptedEventRefId.size() > 0) {
			StringBuilder msg = new StringBuilder();
			msg.append("Harvester encountered exceptions while processing the following regid(s):\n");
			for (int i=0; i < exceptedEventRefId.size(); i++)
				msg.append(exceptedEventRefId.get(i)).append("\n");

			Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg.toString());
		}
	}

}
