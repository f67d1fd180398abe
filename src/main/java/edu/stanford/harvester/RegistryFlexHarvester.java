/*
 * Harvests XML documents and hands each one to a pluggable processor. `main` reads two decrypted
 * property files and runs `init` (logging, batch limits, domain and topic filters, base URL,
 * connection test), then `initProcessor` (loads a `Processor` class by name). It then either reads
 * reference IDs line by line from a file, or drains an event-service subscription: the exception
 * queue first when enabled, then the main queue in batches. Each reference ID becomes a URL under
 * the base URL; the fetched document goes to the processor, and failures are logged or handed back
 * to the queue with `except`. All state lives in static fields set by `init` and `initProcessor`,
 * so those must run before any processing method.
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
 * Harvester that harvests network events and gets the related XML documents,
 * or reads reference IDs from a file.
 * It requires a harvester configuration file and a processor configuration file.
 * Processing of XML documents is accomplished by an implementation of Processor.
 *
 */

public class RegistryFlexHarvester {
    private static final Logger LOGGER = Logger.getLogger(RegistryFlexHarvester.class.getName());

    /**
     * Passed as the first argument of `queue.except`, together with the count 1 and the exception
     * message.
     */
    private static final String ERROR = "ERROR";
    /**
     * Used as a prefix test only; the part up to and including the first `SLASH` is cut off, so
     * "person/abc" becomes "abc".
     */
    private static final String PERSON = "person";
    private static final String SLASH = "/";
    
    /**
     * Both flags default to true, and `init` always resets them; only the exact value "false", in
     * any case, turns one off.
     */
    private static boolean _groupByReferenceId = true;
    private static boolean _processExceptions  = true;
    /**
     * After `init` this always ends with `SLASH`, so `processDocument` can append a reference ID
     * directly.
     */
    private static String  _baseURL            = null;
    /**
     * Built in `init` and used there only to test the connection; `processDocument` fetches with a
     * new `DocumentFetcher` each time.
     */
    private static DocumentReader _reader      = null;

    /** Harvest only authDomain defined in the properties file */
    private static List<String> authDomain     = null;
    /** Harvest only topics defined in the properties file */
    private static List<String> topics         = null;
    
    /**
     * Set by `initProcessor`; stays null if configuration fails before that, which
     * `destroyProcessor` allows for.
     */
    public static Processor _processor          = null;

    /**
     * `exceptEvent` adds one entry per excepted event, duplicates included.
     */
    private static List<String> exceptedEventRefId = new ArrayList<String>();

    /**
     * Counts batch boundaries, plus end-of-queue hits, that `processEvents` may pass before it
     * stops; overridden by `maxBatchesForceExit`.
     */
    public static int maxBatches = 1;
    /**
     * Overridden by the trimmed `cacheSize` property.
     */
    public static int batchSize = 100;
    
    /**
     * When true, `processDocument` appends "-1" to the reference ID in the URL.
     */
    private static boolean isProcessingCourse = false;

    /**
     * Harvest events from the event service, or, when a third argument is given,
     * process the reference IDs listed in that file instead.
     * @param args harvesterProperties processorProperties [referenceIdFileNameAndPath]
     */
    public static void main(String args[]) {
        // inputs
        if (args.length < 2) {
            System.err.println("\nUsage:\n" +
                    "java FlexHarvester <harvester properties file> <processor properties file> [<reference id file>]");
            return;
        }

        // configure
        try {
        	// Decrypt properties
        	DecryptData decryptData = new DecryptData();

        	// get harvester properties file
            Properties harvesterProps = new Properties();
            harvesterProps = decryptData.getDecryptedPropertiesFile(args[0], null);
            // `init` must run before `initProcessor`, because the processor receives the
            // `authDomain` list that `init` fills in; `init` also configures log4j for all later
            // log lines.
            init(harvesterProps);

            // configure processor
            Properties processorProps = decryptData.getDecryptedPropertiesFile(args[1], null);
            initProcessor(processorProps);

            // Exactly three arguments selects the file path; any other count of two or more
            // harvests events.
            if (args.length == 3) { // process reference ids from file
                LOGGER.info("Processing reference id from file...");
                String fName = args[2];
                processFile(fName);
                LOGGER.info("End processing reference id from file...");
            } else {
                // get network event service subscription
                EventService eventService = EventServiceFactory.getService(harvesterProps);
                Subscription subscription = eventService.getSubscription();
                SubscriptionQueue queue = null;

                // process exceptions first
                if (_processExceptions) {
                    // Exceptions are drained before new events, so reference IDs that failed
                    // earlier are retried first.
                    queue = subscription.getExceptions();
                    LOGGER.info("Processing excepted events...");
                    processExceptions(queue);
                    LOGGER.info("End processing excepted events...");
                }

                // process events from the queue
                queue = subscription.getEvents();
                LOGGER.info("Processing events...");
                processEvents(queue);
                LOGGER.info("End processing events...");
            }

            LOGGER.info("Bye until next time :)");
        } catch (Exception ex) {
            // Any configuration or processing failure that reaches here, including a
            // `RuntimeException` from a processor's `shouldExit`, ends the JVM with status 1.
            LOGGER.fatal("Exception: " + ex.getMessage(), ex);
            System.exit(1);
        } finally {
            destroyProcessor();
        }
    } // end main

    private static void init(Properties props) throws ConfigException, IOException, ParserConfigurationException {
        // The same harvester properties carry the log4j settings.
        PropertyConfigurator.configure(props);

        // Determine whether this is for processing courses
        String processingCourse = props.getProperty("processingCourse");
        if (processingCourse != null && processingCourse.equalsIgnoreCase("true")) {
        	isProcessingCourse = true;
        }
        
        // Number of batches to process before the harvester exits.
        String maxBatchesAsString = props.getProperty("maxBatchesForceExit");
        if (maxBatchesAsString !=null && maxBatchesAsString.length()>0) {
        	// Not trimmed, unlike `cacheSize`; a non-numeric value throws `NumberFormatException`,
        	// which `main` treats as fatal.
        	maxBatches = Integer.parseInt(maxBatchesAsString);
        }

        String batchSizeAsString = props.getProperty("cacheSize");
        if (batchSizeAsString != null && batchSizeAsString.trim().length() > 0) {
        	batchSize = Integer.parseInt(batchSizeAsString.trim());
        }
        
        // filtering/configuration
        setAuthDomain(props);
        setTopic(props);

        String groupByReferenceId = props.getProperty("groupByReferenceId");
        if (groupByReferenceId != null && groupByReferenceId.equalsIgnoreCase("false")) {
            _groupByReferenceId = false;
            LOGGER.info("Events NOT grouped by reference ID...");
        } else {
            _groupByReferenceId = true;
            LOGGER.info("Events grouped by reference ID...");
        }

        String processExceptions = props.getProperty("processExceptions");
        if (processExceptions != null && processExceptions.equalsIgnoreCase("false")) {
            _processExceptions = false;
            LOGGER.info("Exceptions will NOT be processed...");
        } else {
            _processExceptions = true;
            LOGGER.info("Exception processing is ON...");
        }

        // Required; a value ending in "docs" is stored as "docs/".
        _baseURL = props.getProperty("baseURL");
        if (_baseURL == null) {
            throw new ConfigException("No baseURL specified in properties file");
        }
        if (!(_baseURL.endsWith(SLASH))) {
        	_baseURL = _baseURL + SLASH;
        }
        LOGGER.info("URL to get XML document: " + _baseURL);

        // test XML document reader
        String keystore = props.getProperty("keystore");
        String keystorePwd = props.getProperty("keystorePassword");
        // `Boolean.valueOf` yields true only for "true", ignoring case, so any other value means
        // no validation.
        boolean validate = Boolean.valueOf(props.getProperty("validate", "false")).booleanValue();
        _reader = new DocumentReader(keystore, keystorePwd, validate);
       	// Testing the connection at startup makes a bad URL or keystore fail before any event is
       	// harvested.
       	_reader.testConnection(_baseURL);
    }

    private static void initProcessor(Properties props) throws ConfigException {
        // get processor
        String processorName = props.getProperty("processor");
        if (processorName == null) {
            throw new ConfigException("No processor specified in properties file");
        }
        // create and initialize processor
        try {
        	// The class named by `processor` is created reflectively and must have an accessible
        	// no-argument constructor; each failure is logged and rethrown as `ConfigException`
        	// carrying only the message.
        	_processor = (Processor) Class.forName(processorName).newInstance();
        	// `authDomain` is null when the harvester properties set none.
        	_processor.init(props, authDomain);
        } catch (ClassNotFoundException cnfe) {
            LOGGER.fatal("Failed to load processor", cnfe);
            throw new ConfigException(cnfe.getMessage());
        } catch (InstantiationException ie) {
            LOGGER.fatal("Failed to instantiate processor", ie);
            throw new ConfigException(ie.getMessage());
        } catch (IllegalAccessException iae) {
            LOGGER.fatal("Failed to instantiate processor", iae);
            throw new ConfigException(iae.getMessage());
        } catch (ProcessorException pe) {
            LOGGER.fatal("Failed to initialize processor", pe);
            throw new ConfigException(pe.getMessage());
        }
    }

    private static void destroyProcessor() {
        if (_processor != null)
            _processor.destroy();
    }

    // Process a file of reference Ids
    private static void processFile(String fileName) throws IOException {
        // Each line, blank ones included, is used as a reference ID exactly as read, with no
        // trimming or prefix stripping.
        LineNumberReader in = new LineNumberReader(new FileReader(fileName));
        String refId = null;
        try {
            while ((refId = in.readLine()) != null) {
                try {
                    // A failure for one ID is logged and the loop goes on with the next line.
                    processDocument(refId);
                } catch (Exception ex) {
                    String exMsg = ex.getMessage();
                    LOGGER.error("Failed to process refid: " + refId + " " + exMsg, ex);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Stops only when enough batches are counted and the queue is not mid-batch, so a batch once
     * started is finished. Example with `maxBatches` 1: the first call starts on a boundary and
     * the count becomes 1; calls repeat while `isProcessingBatch` is true, then the loop ends. An
     * empty queue also adds 1 through `EndOfQueueException`, so the loop ends after that.
     */
    public static void processEvents(SubscriptionQueue queue) {
    	int numberOfBatchesProcessed = 0;
    	LOGGER.debug("maxBatches = " + maxBatches);
     	LOGGER.debug("batchSize = " + batchSize);
    	
    	while (numberOfBatchesProcessed < maxBatches || queue.isProcessingBatch()) {
    		try {
				int i = 0;
				try {
					i++;
					boolean crossedBoundary = processOneRefid(queue);
					LOGGER.info("Finished processing queuelet, number of events: " + i);
					if (crossedBoundary) {
						LOGGER.debug("Crossed batch boundary, so incrementing numberOfBatchesProcessed");
						numberOfBatchesProcessed++;
						LOGGER.debug("Current batch being processed: " + numberOfBatchesProcessed);
					}
				} finally {
					// Checkpointing in `finally` runs even when harvesting hits end of queue or a
					// processor's `shouldExit` throws, so the harvested events are acknowledged
					// before the exception leaves.
					checkpointIt(queue);
				}
    		} catch (EndOfQueueException e) {
    			LOGGER.info("End of queue encountered while harvesting events");
    			numberOfBatchesProcessed++;
    		}
		}
    	LOGGER.info("Completed " + numberOfBatchesProcessed + " and now it is time to exit");
    }
    
    /**
     * An `EmptyQueueException` on checkpoint is ignored without logging.
     */
    private static void checkpointIt(SubscriptionQueue queue) {
    	try {
    		queue.checkpoint();
        	LOGGER.info("Checkpointed");
    	} catch (EmptyQueueException eqe) {
    	}
    } // end checkpointIt()

	/**
	 * Handle the retrieval of one event or set of events by refid.
	 * When events are grouped by reference ID, the harvested array is
	 * filtered as a whole and only its first event is processed.
	 * Otherwise the next single event is harvested and processed.
	 * 
	 * @param queue the queue to harvest from
	 * @return indicator of whether the beginning of a batch has been reached
	 */
	private static boolean processOneRefid(SubscriptionQueue queue)
			throws EndOfQueueException {
		// Read before harvesting: true when the queue is not mid-batch, so this harvest starts a
		// new batch.
		boolean onBoundary = !queue.isProcessingBatch();
		if (_groupByReferenceId) {
		    Event[] someEvents = queue.harvest();
		    LOGGER.info("harvested an array of size " + someEvents.length);
		    // The domain and topic matches may come from different events in the array; the array
		    // passes if any event matches each filter.
		    if (containsDomain(someEvents) && containsTopic(someEvents)) {
		    	// We only process one at a time, so we only send one Event to processEvent().
		    	// Ignore any others in the array.
		        processEvent(queue, someEvents[0]);
		    }
		} else {
		    Event anEvent = queue.harvestNext();
		    if (containsDomain(anEvent) && containsTopic(anEvent)) {
		        processEvent(queue, anEvent);
		    }
		}
		return onBoundary;
	}

    /**
     * Loops until `harvestNext` throws `EndOfQueueException`. Excepted events skip the domain,
     * topic and `processRefid` filters used for new events. A reference ID seen earlier in this
     * run is only checkpointed, not fetched again.
     */
    private static void processExceptions(SubscriptionQueue queue) {
       	try {
	    	int i = 0;
	        Set<String> refidsInExceptionQueue = new HashSet<String>();
       		while (true) {
                Event anEvent = queue.harvestNext();
                i++;
                
                // Get event data.
                String domain = anEvent.getDomain();
                String refId = anEvent.getReferenceId();
                
                // The set holds the raw reference ID, before the prefix is stripped.
                if (!refidsInExceptionQueue.contains(refId)) {
                	refidsInExceptionQueue.add(refId);
                	// Strip off the "person/" prefix from refId.
                    if (refId.startsWith(PERSON)) {
                        refId = refId.substring(refId.indexOf(SLASH) + 1);
                    }
                    LOGGER.info("Processing excepted event: " + domain + ":" + refId);
                    try {
                        processDocument(refId);
                        // Checkpoints only after a successful fetch and process; on failure the
                        // event is excepted again instead.
                        queue.checkpoint();
                    } catch (EmptyQueueException eqe) {
                    	LOGGER.warn("EmptyQueueException while checkpointing exception queue");
                    } catch (Exception qe) {
                    	LOGGER.error("Failed to reprocess excepted event: " + domain + ":" + refId);
                        queue.except(ERROR, 1, qe.getMessage());
                    }
                } else {
                	LOGGER.info("Skipping excepted event: " + domain + ":" + refId + "; processed earlier in this batch");
                	try {
                        queue.checkpoint();
                    } catch (EmptyQueueException e) {
                    	LOGGER.warn("EmptyQueueException while checkpointing exception queue");
                    }
                }
		        // `i` counts every excepted event harvested so far in this run, duplicates
		        // included.
		        LOGGER.info("Finished processing batch, number of events: " + i);
       		}
       	} catch (EndOfQueueException e) {
       		LOGGER.debug("End of queue encountered while harvesting exceptions");
       	}
    }

    /**
     * Strips the prefix, lets a `ProcessorFiltered` veto the ID, fetches and processes the
     * document, and decides whether a failure is sent back to the queue.
     */
    static void processEvent(SubscriptionQueue queue, Event anEvent) {
        // Get event data.
        String domain = anEvent.getDomain();
        String refId = anEvent.getReferenceId();
        // Strip off the "person/" prefix from refId.
        if (refId.startsWith(PERSON)) {
            refId = refId.substring(refId.indexOf(SLASH) + 1);
        }

        // check if it should be processed
        if (_processor instanceof ProcessorFiltered) {
            boolean shouldProcess = ((ProcessorFiltered) _processor).processRefid(refId);
            if (! shouldProcess) {
                LOGGER.info("Skipping event: " + domain + ":" + refId);
                return;
            }
        }

        // process the event
        LOGGER.info("Processing event: " + domain + ":" + refId);
        try {
            processDocument(refId);
        } catch (Exception ex) {
            // Without a `ProcessorFiltered`, every failure is excepted.
            boolean shouldExcept = true;
            if (_processor instanceof ProcessorFiltered) {
                shouldExcept = ((ProcessorFiltered) _processor).propagateException(ex);
                
                if (!shouldExcept) {
                    LOGGER.info("Skipping event: " + domain + ":" + refId + " because " + ex.getMessage());
                } 
                // When the processor asks to stop, the event is excepted first if allowed, then
                // the `RuntimeException` travels up through `processEvents` to `main`.
                if (((ProcessorFiltered) _processor).shouldExit(ex)) {
                	// The filtered processor decides when the harvester has to stop; the event is
                	// excepted first, so it is not lost.
                	if (shouldExcept) {
                		exceptEvent(queue, refId, ex);
                	}
                	throw new RuntimeException(ex.getMessage(), ex);
                }
            }
            // Reached when no exit is requested; the filtered processor's `propagateException`
            // result decides whether to except.
            if (shouldExcept) {
                exceptEvent(queue, refId, ex);
            }
        }
    } // end processEvent()

    /**
     * Records the ID, re-queues the event as `ERROR` with count 1, and logs the failure with its
     * stack trace.
     */
    private static void exceptEvent(SubscriptionQueue queue, String refId, Exception ex) {
        exceptedEventRefId.add(refId);
        String exMsg = ex.getMessage();
        queue.except(ERROR, 1, exMsg);
        LOGGER.error("Excepting event for refid: " + refId + " " + exMsg, ex);
    }

    protected static void processDocument(String refId) throws MalformedURLException, IOException, SAXException, ProcessorException, XmlFetchingException {
        // get the XML document
        LOGGER.info("Getting XML document for ID: " + refId);
        
        // With base "docs/" and ID "123", the URL is "docs/123", or "docs/123-1" when processing
        // courses.
        String url = "";
        if (isProcessingCourse) {
        	url = _baseURL + refId + "-1";
        } else {
        	url = _baseURL + refId;
        }

        Document doc = null;
        try {
        	// Timeout argument of 60 is passed to the fetcher. On fetch failure a filtered
        	// processor gets the exception and a null document, once.
        	doc = new DocumentFetcher().fetchDocument(url,60);
        } catch (Exception e) {
            // without a filtered processor, report the fetch failure to the caller
            if (! (_processor instanceof ProcessorFiltered)) {
                // A plain processor never sees fetch failures; the caller gets an
                // `XmlFetchingException` instead.
                throw new XmlFetchingException(e.getMessage(), e);
            }
            // pass exception to ProcessorFiltered.processDocument()
            ((ProcessorFiltered) _processor).processDocument(null, refId, e);
            // Returning here keeps the filtered processor from also being called a second time
            // with a null document.
            return;
        }

        // process the doc
        if (_processor instanceof ProcessorFiltered) {
            ((ProcessorFiltered) _processor).processDocument(doc, refId, null);
        } else {
            // A plain processor receives only the document, not the reference ID.
            _processor.processDocument(doc);
        }
    }

    /**
     * Splits on commas with no trimming, so "a, b" yields " b", which never matches. When the
     * property is absent the list stays null and every domain passes; `init` ignores the return
     * value.
     */
    private static boolean setAuthDomain(Properties props) {
        String filter = props.getProperty("authDomain");
        if (filter == null)
            return false;
        LOGGER.info("authDomain: "+filter);
        authDomain  = Arrays.asList(filter.split(",")); 
        LOGGER.info("Harvester configured to process authDomain: " + authDomain);
        return true;
    }

    /**
     * True if at least one event in the array passes the domain filter; an empty array yields
     * false.
     */
    private static boolean containsDomain(Event[] someEvents) {
        boolean containsDomain = false;
        for (int i=0; i < someEvents.length; i++) {
            if (containsDomain(someEvents[i])) {
                containsDomain = true;
                break;
            }
        }
        return containsDomain;
    }

    private static boolean containsDomain(Event anEvent) {
        if (authDomain == null) {
            return true;
        }

        // The domain is matched against event parameter 1, not `getDomain`, by exact
        // case-sensitive `equals`; a null parameter never matches.
        String parm1 = anEvent.getParm(1);
        for (int cnt=0; cnt<authDomain.size(); cnt++) {
        	if (authDomain.get(cnt).equals(parm1)) {
                LOGGER.debug("Processing authDomain: " + parm1);
                return true;
            }
        }
        return false;
    }
    
    /**
     * As with `authDomain`, the value is split on commas with no trimming, and a missing property
     * leaves `topics` null so that every topic passes.
     */
    private static boolean setTopic(Properties props) {
		String topic = props.getProperty("topic");
        if (topic == null) {
        	LOGGER.info("Harvester configured to process all topics types");
            return false;
        }
        topics = Arrays.asList(topic.split(","));
        LOGGER.info("Harvester configured to process topics: " + topics);
        return true;
	}

    /**
     * True if at least one event in the array passes the topic filter; an empty array yields
     * false.
     */
    private static boolean containsTopic(Event[] someEvents) {
        boolean containsTopic = false;
        for (int i=0; i < someEvents.length; i++) {
            if (containsTopic(someEvents[i])) {
                containsTopic = true;
                break;
            }
        }
        return containsTopic;
    }

    private static boolean containsTopic(Event anEvent) {
        if (topics == null) {
            return true;
        }

        // Compared by exact case-sensitive `equals`, so a null topic never matches a configured
        // one.
        String topic = anEvent.getTopic();
        for (int cnt=0; cnt<topics.size(); cnt++) {
            if (topics.get(cnt).equals(topic)) {
                LOGGER.debug("Processing topic: " + topic);
                return true;
            }
        }
        return false;
    }
    
}
