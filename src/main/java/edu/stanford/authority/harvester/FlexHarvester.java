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
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The Authority Harvester console application. The FlexHarvester polls for
 * updates submitted to the EventService, and invokes the Processor to process
 * those updates.
 */
public class FlexHarvester {
	
	protected static final String ERROR = "ERROR";
	protected static final String PERSON = "person";
	protected static final String SLASH = "/";

	protected static Logger _log = Logger.getLogger(FlexHarvester.class
			.getName());
	private static boolean _groupByReferenceId = true;
	private static boolean _processExceptions = true;
	private static boolean _sendExceptionReport = false;
	private static String _baseURL = null;
	private static DocumentReader _reader = null;
	private static List _authDomain = null;
	private static List _topics = null;
	public static Processor _processor = null;

	// mail parameters
	private static String _mailHost = "smtp.mail.example";
	private static String _mailErrorSubject = "Authority Harvester Error";
	private static String _mailFrom = "harvester@mail.example";
	private static String[] _mailTo = null;

	/**
	 * Reference ids that encountered errors on processing; reported by the
	 * exception notification.
	 */
	protected static List<String> _exceptedEventRefId = new ArrayList<String>();
	public static int maxBatches = 1;
	public static int batchSize = 100;
	
	
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err
					.println("\nUsage:\njava FlexHarvester <harvester properties file> <processor properties file> [<reference id file>]");
			return;
		}
		try {

			/**
			 * Load and initialize harvester
			 */
			Properties props = new Properties();
			FileInputStream propsIn = new FileInputStream(args[0]);
			props.load(propsIn);
			propsIn.close();
			init(props);

			/**
			 * Initialize document processor
			 */
			// use name of the processor class defined in the processor
			// properties file.
			Properties processorProps = new Properties();
			FileInputStream processorPropsIn = new FileInputStream(args[1]);
			processorProps.load(processorPropsIn);
			processorPropsIn.close();
			initProcessor(processorProps);

			/**
			 * Process input from 'process reference id file' if provided;
			 * otherwise, process from the harvester internal queue.
			 */
			if (args.length == 3) {
				_log.info("Processing reference id from file...");
				String fName = args[2];
				processFile(fName);
				_log.info("End processing reference id from file...");
			} else {
				EventService eventService = EventServiceFactory
						.getService(props);
				Subscription subscription = eventService.getSubscription();
				SubscriptionQueue queue = null;
				// Excepted events are retried before new events are harvested.
				if (_processExceptions) {
					queue = subscription.getExceptions();
					_log.info("Processing excepted events...");
					processExceptions(queue);
					_log.info("End processing excepted events...");
				}
				queue = subscription.getEvents();
				_log.info("Processing events...");
				processEvents(queue);
				_log.info("End processing events...");

				// Sent after both queues are drained so the report lists every refid excepted in
				// this run.
				if (_sendExceptionReport)
					sendExceptionNotification();
			}

			_log.info("Bye until next time :)");

		} catch (Exception ex) {
			// The mail is sent before exiting, and the processor is still destroyed by the finally
			// block.
			sendFatalNotification("Exception: " + ex.getMessage());
			_log.fatal("Exception: " + ex.getMessage(), ex);
			System.exit(1);
		} finally {
			destroyProcessor();
		}
	}
	
	
	/**
	 * Initializes the harvester.
	 * 
	 * @param props
	 */
	private static void init(Properties props) throws ConfigException, IOException, ParserConfigurationException {
		PropertyConfigurator.configure(props);
		
		// Missing or blank values keep the defaults of 1 batch and 100; a non-numeric value throws
		// and ends the run.
		String maxBatchesAsString = props.getProperty("maxBatchesForceExit");		
	    if (maxBatchesAsString != null && maxBatchesAsString.length() > 0)
	      maxBatches = Integer.parseInt(maxBatchesAsString);
	    
	    String batchSizeAsString = props.getProperty("cacheSize");
	    if (batchSizeAsString != null && batchSizeAsString.trim().length() > 0)
	    	batchSize = Integer.parseInt(batchSizeAsString.trim());
		
		// set auth domain
		setAuthDomain(props);

		// set topic
		setTopic(props);

		String groupByReferenceId = props.getProperty("groupByReferenceId");
		// Any value other than "false", including a missing one, keeps grouping on.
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

		// A missing property gives false, so the report must be switched on explicitly.
		_sendExceptionReport = Boolean.valueOf(
				props.getProperty("sendExceptionReport")).booleanValue();

		// set mail parameters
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
		// With no mailTo, exception reports are never sent.
		if (mailTo != null)
			_mailTo = Mailer.parseAddresses(mailTo);

		// set baseURL
		_baseURL = props.getProperty("baseURL");
		if (_baseURL == null)
			throw new ConfigException("No baseURL specified in properties file");
		if (!_baseURL.endsWith("/"))
			_baseURL = _baseURL + "/";
		_log.info("URL to get XML document: " + _baseURL);

		String keystore = props.getProperty("keystore");
		String keystorePwd = props.getProperty("keystorePassword");

		boolean validate = Boolean.valueOf(props.getProperty("validate", "false")).booleanValue();
		_reader = new DocumentReader(keystore, keystorePwd, validate);
		// Tests the connection at startup so a bad URL or keystore stops the run before any queue
		// is touched.
		_reader.testConnection(_baseURL);
	}
	
	
	/**
	 * Initializes the document processor.
	 * 
	 * @param props
	 * @throws ConfigException
	 */
	private static void initProcessor(Properties props) throws ConfigException {
		String processorName = props.getProperty("processor");
		if (processorName == null)
			throw new ConfigException(
					"No processor specified in properties file");
		try {
			// The class must have a public no-argument constructor and implement Processor.
			_processor = (Processor) Class.forName(processorName).newInstance();
			// Receives the auth-domain filter, which is null when none is configured.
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
	 * Destroys the processor, if one was initialized.
	 */
	private static void destroyProcessor() {
		if (_processor != null)
			_processor.destroy();
	}
	
	
	/**
	 * Process a file containing a list of reference IDs. The file contains
	 * one reference id per line.
	 * 
	 * @param fileName
	 * @throws IOException
	 */
	private static void processFile(String fileName) throws IOException {

		// One refid per line; a failed line is logged and the rest of the file is still processed.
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
					_log.error("Failed to process refid: " + refId + " " + exMsg,
							ex);
				}
			}
		} finally {
			in.close();
		}
	}
	
	
	/**
	 * Harvests events from the queue and processes them until the configured
	 * number of batches has been processed and no batch is in progress. The
	 * queue is checkpointed after each harvest.
	 * 
	 * @param queue
	 *            the event queue
	 */
	public static void processEvents(SubscriptionQueue queue) {
		int numberOfBatchesProcessed = 0;
		_log.debug("maxBatches = " + maxBatches);
		_log.debug("batchSize = " +  batchSize);
		// Keeps looping past maxBatches while the queue reports a batch in progress, so a batch
		// that was started is always finished before exit.
		while (numberOfBatchesProcessed < maxBatches || queue.isProcessingBatch()) {
		  try {
			  
			  int i = 0;
			  try {
				  i++;
			      // Returns true only when this harvest began a new batch, so
			      // numberOfBatchesProcessed counts batches started rather than harvests.
			      boolean crossedBoundary = processOneRefid(queue);
			      _log.info("Finished processing queuelet, number of events: " + i);
			      if (crossedBoundary) {
			        _log.debug("Crossed batch boundary, so incrementing numberOfBatchesProcessed");
			    	numberOfBatchesProcessed++;
			    	_log.debug("Current batch being processed: " + numberOfBatchesProcessed);
			      }
			  } finally {
			      // Checkpoints even when processing throws, so a harvested event is not handed
			      // out again on the next run.
			      checkpointIt(queue);
			  }
		  } catch (EndOfQueueException e) {
			  _log.info("End of queue encountered while harvesting events");
			  numberOfBatchesProcessed++;
		  }
      }
		
      _log.info("Completed " + numberOfBatchesProcessed + " and now it is time to exit");
	}


	// checkpoints the queue; an empty queue is ignored
	private static void checkpointIt(SubscriptionQueue queue) {
        try {
            queue.checkpoint();
            _log.info("Checkpointed");
        } catch (EmptyQueueException ign) { }
  }


  // harvests and processes one reference id (or one event); returns true
  // if the harvest started a new batch
  private static boolean processOneRefid(SubscriptionQueue queue) throws EndOfQueueException {
        Event anEvent;
        // Read before harvesting: if no batch is in progress, this harvest opens a new one.
        boolean onBoundary = !queue.isProcessingBatch();
        if (_groupByReferenceId) {
          // The events harvested together are all processed through the first one, so only
          // someEvents[0] is used; the filters pass the group if any one event matches.
          Event[] someEvents = queue.harvest();
          _log.info("harvested an array of size " + someEvents.length);
          if (containsDomain(someEvents) && containsTopic(someEvents)) {
        	  processEvent(queue, someEvents[0]);
          }
        }
        else {
          anEvent = queue.harvestNext();
          if (containsDomain(anEvent) && containsTopic(anEvent)) {
        	  processEvent(queue, anEvent);
          }
        }
        return onBoundary;
  }

	/**
	 * Reprocesses the events in the exceptions queue.
	 * 
	 * @param queue
	 *            the exceptions queue
	 */
	private static void processExceptions(SubscriptionQueue queue) {
		/**
		 * Keeping track of refids processed within this boundary; the same
		 * exception queue may have multiple records of the same refid.
		 */
		try {
		int i = 0;
		// One refid may appear several times in the exception queue; only its first occurrence is
		// reprocessed and the others are just checkpointed.
		Set<String> refidsInExceptionQueue = new HashSet<String>(); 
		while (true) {
			Event anEvent = queue.harvestNext();
			i++;
			String domain = anEvent.getDomain();
			String refId = anEvent.getReferenceId();
			
			// allow only one refid per batch
			if (! refidsInExceptionQueue.contains(refId)) {
				refidsInExceptionQueue.add(refId);
				
				// PERSON kludge
				if (refId.startsWith(PERSON))
				refId = refId.substring(refId.indexOf(SLASH) + 1);

				_log.info("Processing excepted event: " + domain + ":" + refId);
				// process the event: get the document and run through the specific processor.
				try {
				processDocument(refId);
				// Checkpointing only after success keeps a failed entry for the except call below.
				queue.checkpoint();
				} catch (EmptyQueueException eqe) {
				_log.warn("EmptyQueueException while checkpointing exception queue");
				} catch (Exception qe) {
					_log.error("Failed to reprocess excepted event: " + domain + ":" + refId);
					// A failure is excepted again, so it stays in the exception queue for the next
					// run, and is listed in the report.
					_exceptedEventRefId.add(refId);
					queue.except(ERROR, 1, qe.getMessage()); 
				}
				
			} else {
				_log.info("Skipping excepted event: " + domain + ":" + refId + "; processed earlier in this batch");
				try {
					queue.checkpoint();
				} catch (EmptyQueueException eqe) {
					_log.warn("EmptyQueueException while checkpointing exception queue"); 	
				} 
			}
			_log.info("Finished processing batch, number of events: " + i);
		  }
		} catch (EndOfQueueException e) { 
			_log.debug("End of queue encountered while harvesting exceptions");
		} 


	}

	
	/**
	 * Fetches the document for the given event and invokes the processor to
	 * process it. If processing fails, the event is excepted unless a
	 * filtered processor decides otherwise.
	 * 
	 * @param queue
	 *            the event queue
	 * @param anEvent
	 *            the event to process
	 */
	static void processEvent(SubscriptionQueue queue, Event anEvent) {
			String domain = anEvent.getDomain();
			String refId = anEvent.getReferenceId();
			
			// Same prefix stripping as for excepted events; a refid starting with "person" but
			// holding no slash stays unchanged, since indexOf returns -1.
			if (refId.startsWith(PERSON))
				refId = refId.substring(refId.indexOf(SLASH) + 1);
			
			// A filtered processor may skip refids before anything is fetched.
			if (_processor instanceof ProcessorFiltered) {
				boolean shouldProcess = ((ProcessorFiltered)_processor).
					processRefid(refId);
				if (!shouldProcess) {
					_log.info("Skipping event: " + domain + ":" + refId);
					return;
				}
			}
			
			_log.info("Processing event: " + domain + ":" + refId);
			
			try {
				processDocument(refId);
			} catch (Exception ex) {
				boolean shouldExcept = true;
				if (_processor instanceof ProcessorFiltered) {
					shouldExcept = ((ProcessorFiltered) _processor).
					propagateException(ex);
					if (!shouldExcept) {
						_log.info("Skipping event: " + domain + ":" + refId + 
								" because " + ex.getMessage());
					}
					
					// A fatal error excepts the event, reports the exceptions gathered so far,
					// then escapes processEvents, and main ends the run.
					if (((ProcessorFiltered) _processor).shouldExit(ex)) {
						if (shouldExcept)
						exceptEvent(queue, refId, ex);
						sendExceptionNotification();
						throw new RuntimeException(ex.getMessage(), ex);
					}
				}
				
				// Non-filtered processors always except the event on failure.
				if (shouldExcept)
				exceptEvent(queue, refId, ex);
				
			} 
	}
	
	/**
	 * Excepts and writes error message to the error log
	 * 
	 * @param queue
	 * @param refId
	 * @param ex
	 */
	private static void exceptEvent(SubscriptionQueue queue, String refId,
			Exception ex) {
		// Recorded so that the end-of-run report can list it.
		_exceptedEventRefId.add(refId);
		String exMsg = ex.getMessage();
		queue.except(ERROR, 1, exMsg);
		_log.error("Excepting event for refid: " + refId + " " + exMsg, ex);
	}
	
	/**
	 * Obtains from the source server, the document represented by the given
	 * 'refId', and invoke the processor to process that document.
	 * 
	 * @param refId
	 */
	protected static void processDocument(String refId)
			throws MalformedURLException, IOException, SAXException,
			ProcessorException, XmlFetchingException {
		// get the document from authority server
		_log.info("Getting XML document for ID: " + refId);
		String url = _baseURL + refId;
		
		// a filtered processor is told about fetch failures instead of
		// having them thrown
		Document doc = null;
		try {
			doc = new DocumentFetcher()
					.fetchDocument(url, 60);
		} catch (Exception e) { 
			if (!(_processor instanceof ProcessorFiltered))
			throw new XmlFetchingException(e.getMessage(), e);
			else
				((ProcessorFiltered)_processor).processDocument(null, refId,
						e);
			return;
		}
		
		if (_processor instanceof ProcessorFiltered)
		((ProcessorFiltered)_processor).processDocument(doc, refId, null);
		else
		_processor.processDocument(doc);
	}

	/**
	 * Filters auth domains
	 * 
	 * @param props
	 */
	private static boolean setAuthDomain(Properties props) {
		String filter = props.getProperty("authDomain");
		if (filter == null)
			return false;

		_log.info("authDomain: " + filter);
		// Comma-separated list compared exactly against event parameter 1; spaces around commas
		// are kept in the values.
		_authDomain = Arrays.asList(filter.split(","));
		_log.info("Harvester configured to process authDomain: " + _authDomain);
		return true;
	}

	/**
	 * Checks if value of the 'authDomain' parameter of the incoming array of
	 * events matches that of the authDomain filter mask.
	 * 
	 * @param someEvents
	 *            the incoming array of events
	 * @return boolean
	 */
	private static boolean containsDomain(Event[] someEvents) {
		for (int i = 0; i < someEvents.length; i++) {
			if (containsDomain(someEvents[i]))
				return true;
		}

		return false;
	}

	/**
	 * Checks if the value of the 'authDomain' parameter of the incoming event
	 * matches that of the authDomain filter mask.
	 * 
	 * @param anEvent
	 *            the incoming event
	 * @return boolean
	 */
	private static boolean containsDomain(Event anEvent) {
		// No filter configured means every domain is accepted.
		if (_authDomain == null)
			return true;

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
	 * Filters by topic types
	 * 
	 * @param props
	 */
	private static boolean setTopic(Properties props) {
		String topic = props.getProperty("topic");
		if (topic == null) {
			_log.info("Harvester configured to process all topics types");
			return false;
		}

		// Comma-separated, exact match against the event topic, with no trimming.
		_topics = Arrays.asList(topic.split(","));
		_log.info("Harvester configured to process topics: " + _topics);
		return true;
	}

	/**
	 * Checks if value of the 'topic' parameter of the incoming array of events
	 * matches that of the topic filter mask.
	 * 
	 * @param someEvents
	 *            the incoming array of events
	 * @return boolean
	 */
	private static boolean containsTopic(Event[] someEvents) {
		for (Event evt : someEvents) {
			if (containsTopic(evt))
				return true;
		}

		return false;
	}

	/**
	 * Checks if the value of 'topic' parameter of the incoming event matches
	 * that of the topic filter mask.
	 * 
	 * @param anEvent
	 *            the incoming event
	 * @return boolean
	 */
	private static boolean containsTopic(Event anEvent) {
		// No filter configured means every topic is accepted.
		if (_topics == null)
			return true;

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
	 * Sends nothing when mailTo is unset.
	 */
	private static void sendFatalNotification(String msg) {
		if (_mailTo == null)
			return;
		Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg);
	}

	private static void sendExceptionNotification() {
		if (_mailTo == null)
			return;

		// Refids the filtered processor recorded as problems are added to those excepted here, so
		// duplicates can appear in the report.
		if (_processor instanceof ProcessorFiltered)
			_exceptedEventRefId.addAll(((ProcessorFiltered) _processor)
					.getProblematicRefids());

		// No mail is sent when nothing failed.
		if (_exceptedEventRefId.size() > 0) {
			StringBuilder msg = new StringBuilder();
			msg.append("Harvester encountered exceptions while processing the following regid(s):\n");
			for (int i = 0; i < _exceptedEventRefId.size(); i++)
				msg.append(_exceptedEventRefId.get(i)).append("\n");

			Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg
					.toString());
		}

	}
}
