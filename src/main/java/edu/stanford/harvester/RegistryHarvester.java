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
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This Harvester is designed to harvest authority documents from a Web service that returns authority documents in XML format
 * This harvester can be configured to handle exceptions and can process distinct reference ID contained in a text file
 * via the use of command-line properties
 * This Harvester processes ID contained in events received from the eventService
 */
public class RegistryHarvester{
    // Logger 
    private static final Logger LOGGER = Logger.getLogger(RegistryHarvester.class.getName());
    
    // Constant Strings
    private static final String ERROR = "ERROR";
    private static final String PERSON = "person";
    private static final String SLASH = "/";

    // Harvester Properties
    private static boolean groupByReferenceId = true; // by default, group by regid
    private static boolean processExceptions = true; // by default, process excepted events
    private static String _baseURL = null;
    private static DocumentReader documentReader = null;
    private static List<String> authDomain = null;
    private static List<String> topics = null;
    private static Processor processor = null; // process record

    
    /**
     * This Harvester is designed to harvest authority documents from a Web service that returns authority documents in XML format
     * This harvester can be configured to handle exceptions and can process distinct reference ID contained in a text file
     * via the use of command-line properties
     * This Harvester processes ID contained in events received from the eventService
     * 
     * 
     *@param args - command-line parameters/properties
     */
    public static void main(String args[]) {
    	// Both property files are required; a third argument switches from the event service to
    	// batch processing from a file.
    	if (args.length < 2) {
            System.err.println("\nUsage:\njava Harvester <harvester properties file> <processor properties file> [<reference id file>]");
            return;
        }
    	try{
	        // Load Harvester Properties
	        Properties props = new Properties();
	        DecryptData decryptData = new DecryptData();
	        // Both property files are read through DecryptData, so they may hold encrypted values
	        // such as the keystore password.
	        props = decryptData.getDecryptedPropertiesFile(args[0], null);
	        // init must run before initProcessor, because the processor is given the authDomain
	        // list that init sets up.
	        init(props);
	        
	        // Load Processor Properties
	        Properties processorProps = new Properties();
            processorProps = decryptData.getDecryptedPropertiesFile(args[1], null);
	        initProcessor(processorProps); 	
	
	        // Exactly three arguments selects file mode; any extra arguments beyond three fall
	        // through to event-service mode and are ignored.
	        if (args.length == 3) { // Batch Processing from File
	            LOGGER.info("Processing reference id from file...");
	
	            // Process reference ID(s) captured in a text file
	            String fName = args[2];
	            processFile(fName);
	
	            LOGGER.info("End processing reference id from file...");
	
	        } else { // normal processing from event service
	        	
	    		final EventService eventService = EventServiceFactory.getService(props);
				final Subscription subscription = eventService.getSubscription();
				
		        SubscriptionQueue queue = null;
		        
				// Excepted events are replayed before new events are harvested, so earlier
				// failures are retried first on each run.
				if ( processExceptions )
				{
		            queue = subscription.getExceptions();
		            LOGGER.info("Processing excepted events...");
		            processExceptions(queue);
		            LOGGER.info("End processing excepted events...");
				}
				
				queue = subscription.getEvents();
	            LOGGER.info("Processing events...");
	            processEvents(queue);
	            LOGGER.info("End processing events...");
	        }
	        
	        LOGGER.info("Bye until next time :)");
    	} catch ( Exception ex ) {
            // Any failure in setup or processing ends the run with exit status 1; the finally
            // block still destroys the processor first.
            LOGGER.fatal("Exception: " + ex.getMessage(), ex);
            System.exit ( 1 );
        } 
        finally  // Clean-up
        {
            // This runs on normal exit, on early usage exit and on failure, so destroyProcessor
            // must tolerate a processor that was never created.
            destroyProcessor();
        }
    }

    /**
     * Initialize Harvester and its Properties
     * 
     * 
     * @param props - Harvester properties
     * @throws ConfigException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    private static void init(Properties props) throws ConfigException, IOException, ParserConfigurationException {
        
    	// Load log4j properties
    	String log4jProp = System.getProperty("log4j.configuration");
        if ( log4jProp != null ) {
            // log4j is reconfigured only when the system property is set; otherwise the existing
            // log4j setup stays in place.
            PropertyConfigurator.configure(log4jProp);
        }
        
        // Set Debug
        if ("true".equalsIgnoreCase(props.getProperty("debug"))) {
            LOGGER.info("Debug is on...");
        }
        
        // Set AuthDomain
        setAuthDomain(props);
        // Set topic
        setTopic(props);
        
        // Set processing method
        String groupByReferenceIdPropVal = props.getProperty("groupByReferenceId");
        
        // Only the value "false", in any case, turns grouping off; a missing or mistyped value
        // leaves grouping on.
        if ( groupByReferenceIdPropVal != null && groupByReferenceIdPropVal.equalsIgnoreCase("false") ) { // NOT grouping by reference ID
            groupByReferenceId = false;
            LOGGER.info("Events NOT grouped by reference ID...");
            
        } else { // grouping by reference ID
            groupByReferenceId = true;
            LOGGER.info("Events grouped by reference ID...");
        }  
        
        // Set processing of exception methods capability
        String processExceptionsPropVal = props.getProperty("processExceptions");
        
        // As with grouping, only "false" disables replay of the exception queue; any other value
        // keeps it on.
        if ( processExceptionsPropVal != null && processExceptionsPropVal.equalsIgnoreCase("false") ) { // do not process exceptions
        	processExceptions = false;
            LOGGER.info("Exceptions will NOT be processed...");
            
        } else { // Process Exceptions
        	processExceptions = true;
            LOGGER.info("Exception processing is ON...");
        }     
        
        // Initialize document reader
        _baseURL = props.getProperty("baseURL");
        if (_baseURL == null) {
            // A missing baseURL is fatal here because every document URL is built by appending the
            // reference ID to it.
            throw new ConfigException("No baseURL specified in properties file");
        }
        
        if (!_baseURL.endsWith(SLASH)) {
            _baseURL = _baseURL + SLASH;
        }
        LOGGER.info("URL to get XML document: " + _baseURL);
        
        // Setup authentication parameters for authority document server
        String keystore = props.getProperty("keystore");
        String keystorePwd = props.getProperty("keystorePassword");
        // Certificate validation is off unless the property is literally "true", in any case.
        boolean validate = Boolean.valueOf(props.getProperty("validate", "false")).booleanValue();
        
        // Setup document reader
        documentReader = new DocumentReader(keystore,keystorePwd,validate);
        // The connection is tried at startup, so a bad URL or keystore fails the run before any
        // event is taken from a queue.
        documentReader.testConnection(_baseURL); // Test Connection

    }
    
    /**
     * Initialize Processor
     * 
     * @param props - Processor properties
     * @throws ConfigException
     */
    private static void initProcessor(Properties props) throws ConfigException {
        String processorName = props.getProperty("processor");
        if (processorName == null) {
            throw new ConfigException("No processor specified in properties file");
        }
            
        try {
            // Create processor resource and initialize
        	processor = (Processor) Class.forName(processorName).newInstance();   
            // authDomain may be null when no filter is configured; the processor receives it as
            // is.
            processor.init(props, authDomain);              
        } catch (ClassNotFoundException cnfe) {
            LOGGER.fatal("Failed to load processor", cnfe);
            // Every loading or initialization failure becomes a ConfigException, which main treats
            // as fatal.
            throw new ConfigException(cnfe.getMessage());
            
        } catch (InstantiationException ie) {
            LOGGER.fatal("Failed to instantiate processor", ie);
            throw new ConfigException(ie.getMessage());
            
        } catch (IllegalAccessException iae) {
            LOGGER.fatal("Failed to instantiate processor", iae);
            throw new ConfigException(iae.getMessage());
            
        } catch ( ProcessorException pe) {
            LOGGER.fatal("Failed to initialize processor", pe);
            throw new ConfigException(pe.getMessage());
        }
    }

    /**
     * Processor cleanup
     */
    private static void destroyProcessor() {
        // The processor is null if initProcessor failed or was never reached.
        if ( processor != null ) {
        	processor.destroy();
        }
    }
    
    /**
     * This harvester can process distinct reference ID contained in a text file
     * 
     * @param fileName - filename to process
     * @throws IOException 
     */
    private static void processFile(String fileName) throws IOException {
        
        // Each line is taken as one reference ID, with no trimming, so blank lines or stray spaces
        // are fetched as typed. The reader is closed at the end.
        LineNumberReader in = new LineNumberReader(new FileReader(fileName));
        String refId = null;
        
        try {
            while ((refId = in.readLine()) != null) {
                try {
                    // A failing ID is logged and skipped, so one bad line does not stop the rest of
                    // the file.
                    processDocument(refId);
                    
                } catch (Exception ex ) {
                    String exMsg = ex.getMessage();
                    LOGGER.error("Failed to process refid: " + refId + " " + exMsg, ex);
                }
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * This harvester can process events received from the eventService
     * 
     * @param queue - events queue
     */
    private static void processEvents(SubscriptionQueue queue) {
            
        try {
            // i counts loop passes, not events; in grouped mode one pass may cover several events.
            int i = 0;
            // The loop ends only when the queue throws EndOfQueueException; any other unchecked
            // exception escapes to main.
            while (true) {
            
            	try {
            		i++;
            		
            		if (groupByReferenceId) // harvest all events associated with the same reference ID
                    {
                        // In grouped mode all events for one reference ID are harvested together.
                        // The batch passes if any event in it matches the domain and the topic
                        // filters, and only the first event is processed, since they share the
                        // reference ID.
                        Event[] someEvents = queue.harvest();
                        if ( containsDomain(someEvents) && containsTopic(someEvents) )
                        	processEvent(queue, someEvents[0]);                        	                               	
                    } 
                    else { // process each event individually
                    	// In ungrouped mode each event is filtered and processed on its own, so
                    	// the same reference ID may be fetched more than once.
                    	Event anEvent = queue.harvestNext();
                    	if ( containsDomain(anEvent) && containsTopic(anEvent) )
                            processEvent(queue, anEvent);                        	
                    }
                    
                    LOGGER.info("Finished processing batch, number of events: " + i);                     
                    
                } finally {
                    
                	// The checkpoint runs in finally, so a batch is removed from the queue even
                	// when it was filtered out or failed. Failures survive only through
                	// queue.except in processEvent.
                	try {
                        // Remove event from Queue
                        queue.checkpoint();
                    } catch (EmptyQueueException eqe) {
                        LOGGER.warn("EmptyQueueException while checkpointing event queue");
                    }
                }
            }
        } catch (EndOfQueueException e) {
            LOGGER.debug("End of queue encountered while harvesting events");
        }
    }
    
    /**
     * Reprocess excepted events from the exception queue
     * 
     * @param queue - exception queue
     */
    private static void processExceptions(SubscriptionQueue queue) {
        
        try {
        	// i counts the excepted events read so far.
        	int i = 0;
            while (true) {
            
                Event anEvent = queue.harvestNext();
                i++;

                String domain = anEvent.getDomain();
                String refId =  anEvent.getReferenceId();  
                
                // IDs starting with "person" drop everything up to and including the first slash,
                // so "person/AB12" becomes "AB12". With no slash, indexOf gives -1 and the whole
                // ID is kept.
                if ( refId.startsWith(PERSON) )
                	refId = refId.substring(refId.indexOf(SLASH)+1);
                
                LOGGER.info("Processing excepted event: " + domain + ":" + refId);
                
                try {
                    // Reprocess aReference
                    processDocument(refId);
                    
                    // Remove exception from queue
                    queue.checkpoint();
                    
                } catch (EmptyQueueException eqe) {
                    LOGGER.warn("EmptyQueueException while checkpointing exception queue");
                    
                } catch ( Exception qe) {
                    LOGGER.error("Failed to reprocess excepted event: " + domain + ":" + refId);
                    // A failed retry is put back as an exception with code 1 and the new message,
                    // so it is retried on the next run.
                    queue.except(ERROR, 1, qe.getMessage());
                }
                
                LOGGER.info("Finished processing batch, number of events: " + i);
            }
        } catch (EndOfQueueException e) {
            LOGGER.debug("End of queue encountered while harvesting exceptions");
        }
    }
    
    /**
     * Process event passed by event service
     * 
     * @param queue - Event queue
     * @param anEvent - event
     */
    private static void processEvent(SubscriptionQueue queue, Event anEvent) {
       
    	String domain = anEvent.getDomain();
        String refId =  anEvent.getReferenceId();  
        
        // The same "person/" prefix stripping as for excepted events, so both paths build the same
        // URL for one ID.
        if ( refId.startsWith(PERSON) )
        	refId = refId.substring(refId.indexOf(SLASH)+1);
        
        LOGGER.info("Processing event: " + domain + ":" + refId);
        
        try {
            processDocument(refId);
            
        } catch ( Exception ex ) {
            String exMsg = ex.getMessage();
            queue.except(ERROR, 1, exMsg);
            LOGGER.error("Excepting event for refid: " + refId + " " + exMsg, ex);
        }     
    }
    
    /**
     * Process Document(s)
     * 
     * @param refId
     * @throws MalformedURLException
     * @throws IOException
     * @throws SAXException
     * @throws ProcessorException
     * @throws XmlFetchingException
     */
    private static void processDocument(String refId) throws MalformedURLException, IOException, SAXException, ProcessorException, XmlFetchingException {
        // Fetch Document
        LOGGER.info("Getting XML document for ID: " + refId);
        String url = _baseURL + refId;
        // The document is fetched with 60 as the fetcher's limit, then handed to the processor in
        // full. Fetch and processing errors go to the caller.
        Document doc = new DocumentFetcher().fetchDocument(url, 60);
        processor.processDocument(doc);
    }
    
    /**
     * Set AuthDomain
     */
    private static boolean setAuthDomain(Properties props) {
        String filter = props.getProperty("authDomain");
        // With no authDomain property the list stays null, and a null list means every domain is
        // accepted.
        if (filter == null) {
            return false;
        }
        LOGGER.info("authDomain: " + filter);
        // The value is split on commas with no trimming, so "a, b" yields " b" and will not match
        // "b".
        String[] types = filter.split(",");
        authDomain = Arrays.asList(types);
        
        LOGGER.info("Harvester configured to process authDomain: " + authDomain);
        return true;
    }
    
    
    /**
     * Apply policy specifying which authority domains are processed
     * to array of events: if any event belongs to an authority domain being processed, return true
     * @param someEvents
     * @return boolean indicating whether there is some event in someEvents that belongs to an authority domain being processed
     */
    private static boolean containsDomain(Event[] someEvents) {
    	// An empty array has no match and returns false, so the batch is skipped.
    	for ( int i = 0 ; i < someEvents.length ; i++ ) {
    		if ( containsDomain(someEvents[i]) )
    			return true;
    	}
    	return false;
    }
    
    /**
     * Apply policy specifying which authority domains are processed to a single event
     * @param anEvent
     * @return boolean indicating whether anEvent belongs to an authority domain being processed
     */
    private static boolean containsDomain(Event anEvent) {
    	
    	if ( authDomain == null)
    		return true;
    	
    	// The domain is matched against event parameter 1, not getDomain(); a null parameter never
    	// matches.
    	String parm1 = anEvent.getParm(1);
    	for (int cnt = 0; cnt < authDomain.size(); cnt++)
		{
			if (authDomain.get(cnt).equals(parm1))
			{
				LOGGER.debug("Processing authDomain: " + parm1);
				return true;
			}	
		}
		return false;
    }
    
    /**
     * Set topic(s)
     */
    private static boolean setTopic(Properties props) {
        String topic = props.getProperty("topic");
        // With no topic property the list stays null, and a null list means every topic is
        // accepted.
        if (topic == null) {
        	LOGGER.info("Harvester configured to process all topics types");
            return false;
        }        
        
        // The topics are split on commas without trimming, so spaces around entries must match
        // exactly.
        String[] types = topic.split(",");
        topics = Arrays.asList(types);
        
        LOGGER.info("Harvester configured to process topics: " + topics);
        return true;
    }
    
    /**
     * Apply policy specifying which topic(s) are processed
     * to array of events: if any event belongs to a topic being processed, return true
     * @param someEvents
     * @return boolean indicating whether there is some event in someEvents that belongs to a topic being processed
     */
    private static boolean containsTopic(Event[] someEvents) {
    	for ( int i = 0 ; i < someEvents.length ; i++ ) {
    		if ( containsTopic(someEvents[i]) )
    			return true;
    	}
    	return false;
    }
    
    /**
     * Apply policy specifying which topic(s) are processed to a single event
     * @param anEvent
     * @return boolean indicating whether anEvent belongs to a topic being processed
     */
    private static boolean containsTopic(Event anEvent) {
    	
    	if ( topics == null)
    		return true;
    	
    	// Matching is exact and case-sensitive against the event topic.
    	String topic = anEvent.getTopic();
    	for (int cnt = 0; cnt < topics.size(); cnt++)
		{
			if (topics.get(cnt).equals(topic))
			{
				LOGGER.debug("Processing topic: " + topic);
				return true;
			}	
		}
		return false;
    }
}
