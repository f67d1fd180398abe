package edu.stanford.harvester;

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
 * This Harvester is designed to harvest authority documents from a Web service that returns authority documents in XML format
 * This harvester can be configured to handle exceptions and can process distinct reference ID contained in a text file
 * via the use of command-line properties
 * This Harvester processes ID contained in events received from the eventService
 */
public class SpringHarvester{
    // Logger 
    private static final Logger _log = Logger.getLogger(SpringHarvester.class.getName());
    
    // Constant Strings
    private static final String ERROR = "ERROR";
    private static final String PERSON = "person";
    private static final String SLASH = "/";

    // Harvester Properties
    private static boolean _groupByReferenceId = true; // by default, group by regid
    private static boolean _processExceptions = true; // by default, process excepted events
    private static boolean _sendExceptionReport = false; 
    private static String _baseURL = null;
    private static List<String> authDomain = null;
    private static List<String> topics = null;
    private static Processor _processor = null; // process record
    private static String _mailHost = "smtp.mailhost.example";
    private static String _mailErrorSubject = "Authority Harvester Error";
    private static String _mailFrom = "harvester-admin@mailhost.example";
    private static String[] _mailTo = null;
    private static List<String> exceptedEventRefId = new ArrayList<String>();

    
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
    	try{
	        // All settings come from the Spring-managed "ApplicationProperties" bean rather than
	        // from files on the command line.
	        String beanRegistryObjectFactoryId = "ApplicationProperties";
	      
	        // Load Harvester Properties
	        Properties props = (Properties) AppContext.getBean(beanRegistryObjectFactoryId);
	        init(props);
	        initProcessor(props);
	
	        // args[2] is still the batch file, so file mode needs three arguments even though the
	        // first two are not read here.
	        if (args.length == 3) { // Batch Processing from File
	            _log.info("Processing reference id from file...");
	
	            // Process reference ID(s) captured in a text file
	            String fName = args[2];
	            processFile(fName);
	
	            _log.info("End processing reference id from file...");
	
	        } else { // normal processing from event service
	        	
	    		final EventService eventService = EventServiceFactory.getService(props);
				final Subscription subscription = eventService.getSubscription();
				
		        SubscriptionQueue queue = null;
		        
				if ( _processExceptions )
				{
		            queue = subscription.getExceptions();
		            _log.info("Processing excepted events...");
		            processExceptions(queue);
		            _log.info("End processing excepted events...");
				}
				
				queue = subscription.getEvents();
	            _log.info("Processing events...");
	            processEvents(queue);
	            _log.info("End processing events...");
	            
	            // The report covers only the events that failed in this run's processEvents, and
	            // is sent only when enabled.
	            if ( _sendExceptionReport ) {
	            	sendExceptionNotification();
	            }
	        }
	        
	        _log.info("Bye until next time :)");
    	} catch ( Exception ex ) {
    		// The mail notice is sent before logging; it is skipped when no recipients are
    		// configured.
    		sendFatalNotification("Exception: " + ex.getMessage());
            _log.fatal("Exception: " + ex.getMessage(), ex);
            System.exit ( 1 );
        } 
        finally  // Clean-up
        {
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
    	PropertyConfigurator.configure(props);
        
        
        // Set AuthDomain
        setAuthDomain(props);
        // Set topic
        setTopic(props);
        
        // Set processing method
        String groupByReferenceId = props.getProperty("groupByReferenceId");
        
        if ( groupByReferenceId != null && groupByReferenceId.equalsIgnoreCase("false") ) { // NOT grouping by reference ID
            _groupByReferenceId = false;
            _log.info("Events NOT grouped by reference ID...");
            
        } else { // grouping by reference ID
            _groupByReferenceId = true;
            _log.info("Events grouped by reference ID...");
        }  
        
        // Set processing of exception methods capability
        String processExceptions = props.getProperty("processExceptions");
        
        if ( processExceptions != null && processExceptions.equalsIgnoreCase("false") ) { // do not process exceptions
        	_processExceptions = false;
            _log.info("Exceptions will NOT be processed...");
            
        } else { // Process Exceptions
        	_processExceptions = true;
            _log.info("Exception processing is ON...");
        }     
        
        // Boolean.valueOf is false for a missing value, so the exception report is off by default.
        _sendExceptionReport = Boolean.valueOf(props.getProperty("sendExceptionReport")).booleanValue();
        String mailHost = props.getProperty("mailHost");
        if ( mailHost != null ) {
        	_mailHost = mailHost;
        }
        String mailErrorSubject = props.getProperty("mailErrorSubject");
        if ( mailErrorSubject != null ) {
        	_mailErrorSubject = mailErrorSubject;
        }
        String mailFrom = props.getProperty("mailFrom");
        if ( mailFrom != null ) {
        	_mailFrom = mailFrom;
        }
        String mailTo = props.getProperty("mailTo");
        if ( mailTo != null ) {
        	// Recipients stay null unless mailTo is set, and null disables all mail notices.
        	_mailTo =  Mailer.parseAddresses(mailTo);
        }
        
        // Base URL of the document service
        _baseURL = props.getProperty("baseURL");
        // Unlike RegistryHarvester, a missing baseURL is allowed; document URLs would then start
        // with "null".
        if (_baseURL != null) {
	        if (!_baseURL.endsWith(SLASH)) {
	            _baseURL = _baseURL + SLASH;
	        }
	        _log.info("URL to get XML document: " + _baseURL);
        }
        
        
        // Setup authentication parameters for authority document server
        String keystore = props.getProperty("keystore");
        String keystorePwd = props.getProperty("keystorePassword");
        boolean validate = Boolean.valueOf(props.getProperty("validate", "false")).booleanValue();
        new DocumentReader(keystore, keystorePwd, validate);
        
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
        	_processor = (Processor) Class.forName(processorName).newInstance(); 
            _processor.init(props, authDomain);              
        } catch (ClassNotFoundException cnfe) {
            _log.fatal("Failed to load processor", cnfe);
            throw new ConfigException(cnfe.getMessage());
            
        } catch (InstantiationException ie) {
            _log.fatal("Failed to instantiate processor", ie);
            throw new ConfigException(ie.getMessage());
            
        } catch (IllegalAccessException iae) {
            _log.fatal("Failed to instantiate processor", iae);
            throw new ConfigException(iae.getMessage());
            
        } catch ( ProcessorException pe) {
            _log.fatal("Failed to initialize processor", pe);
            throw new ConfigException(pe.getMessage());
        }
    }

    /**
     * Processor cleanup
     */
    private static void destroyProcessor() {
        if ( _processor != null ) {
        	_processor.destroy();
        }
    }
    
    /**
     * This harvester can process distinct reference ID contained in a text file
     * 
     * @param fileName - filename to process
     * @throws IOException 
     */
    private static void processFile(String fileName) throws IOException {
        
        // Each line is one reference ID, taken as is. The reader is closed at the end.
        LineNumberReader in = new LineNumberReader(new FileReader(fileName));
        int i = 0;
        String refId = null;
        
        try {
            while ((refId = in.readLine()) != null) {
            	
            	i++;
            	
                try {
                    // A failing ID is logged and skipped, so the rest of the file still runs.
                    processDocument(refId);
                    
                } catch (Exception ex ) {
                    String exMsg = ex.getMessage();
                    _log.error("Failed to process refid: " + refId + " " + exMsg, ex);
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
            int i = 0;
            // The loop ends only when the queue throws EndOfQueueException.
            while (true) {
            
            	try {
            		i++;
            		
            		if (_groupByReferenceId) // harvest all events associated with the same reference ID
                    {
                        // In grouped mode the whole batch passes if any event matches both
                        // filters, and only the first event is processed.
                        Event[] someEvents = queue.harvest();
                        if ( containsDomain(someEvents) && containsTopic(someEvents) ) {
                        	processEvent(queue, someEvents[0]);                        	
                        }
                    } 
                    else { // process each event individually
                    	Event anEvent = queue.harvestNext();
                    	if ( containsDomain(anEvent) && containsTopic(anEvent) ) {
                            processEvent(queue, anEvent);                        	
                        }
                    }
                    
                    _log.info("Finished processing batch, number of events: " + i);                     
                    
                } finally {
                    
                	// The checkpoint runs in finally, so every batch is removed from the queue,
                	// even one that was filtered out or failed.
                	try {
                        // Remove event from Queue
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
                
                // A "person" prefix up to the first slash is removed, so "person/AB12" becomes
                // "AB12".
                if ( refId.startsWith(PERSON) )
                	refId = refId.substring(refId.indexOf(SLASH)+1);
                
                _log.info("Processing excepted event: " + domain + ":" + refId);
                
                try {
                    // Reprocess aReference
                    processDocument(refId);
                    
                    // Remove exception from queue
                    queue.checkpoint();
                    
                } catch (EmptyQueueException eqe) {
                    _log.warn("EmptyQueueException while checkpointing exception queue");
                } catch ( Exception qe) {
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
     * Process event passed by event service
     * 
     * @param queue - Event queue
     * @param anEvent - event
     */
    private static void processEvent(SubscriptionQueue queue, Event anEvent) {
       
    	String domain = anEvent.getDomain();
        String refId =  anEvent.getReferenceId();  
        
        // Same "person/" prefix stripping as for excepted events.
        if ( refId.startsWith(PERSON) )
        	refId = refId.substring(refId.indexOf(SLASH)+1);
        
        _log.info("Processing event: " + domain + ":" + refId);
        
        try {
            processDocument(refId);
            
        } catch ( Exception ex ) {
        	// The ID is recorded for the end-of-run report before the event is excepted. The list
        	// only grows and may hold duplicates.
        	exceptedEventRefId.add(refId);
            String exMsg = ex.getMessage();
            queue.except(ERROR, 1, exMsg);
            _log.error("Excepting event for refid: " + refId + " " + exMsg, ex);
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
        _log.info("Getting XML document for ID: " + refId);
        String url = _baseURL + refId;
        // The document is fetched with 60 as the fetcher's limit, then processed; errors go to the
        // caller.
        Document doc = new DocumentFetcher().fetchDocument(url, 60);
        _processor.processDocument(doc);
    }
    
    /**
     * Set AuthDomain
     */
    private static boolean setAuthDomain(Properties props) {
        String filter = props.getProperty("authDomain");
        // A null authDomain list means all domains pass the filter.
        if (filter == null) {
            return false;
        }
        _log.info("authDomain: " + filter);
        String[] types = filter.split(",");
        authDomain = Arrays.asList(types);
        
        _log.info("Harvester configured to process authDomain: " + authDomain);
        return true;
    }
    
    
    /**
     * Apply policy specifying which authority domains are processed
     * to array of events: if any event belongs to an authority domain being processed, return true
     * @param someEvents
     * @return boolean indicating whether there is some event in someEvents that belongs to an authority domain being processed
     */
    private static boolean containsDomain(Event[] someEvents) {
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
    	
    	// The domain filter tests event parameter 1 with an exact match.
    	String parm1 = anEvent.getParm(1);
    	for (int cnt = 0; cnt < authDomain.size(); cnt++)
		{
			if (authDomain.get(cnt).equals(parm1))
			{
				_log.debug("Processing authDomain: " + parm1);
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
        // A null topic list means all topics pass the filter.
        if (topic == null) {
        	_log.info("Harvester configured to process all topics types");
            return false;
        }        
        
        // Entries are not trimmed, so spaces in the property value become part of each topic.
        String[] types = topic.split(",");
        topics = Arrays.asList(types);
        
        _log.info("Harvester configured to process topics: " + topics);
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
    	
    	String topic = anEvent.getTopic();
    	for (int cnt = 0; cnt < topics.size(); cnt++)
		{
			if (topics.get(cnt).equals(topic))
			{
				_log.debug("Processing topic: " + topic);
				return true;
			}	
		}
		return false;
    }
    
    /**
     * This is a no-op when no recipients are configured.
     */
    private static void sendFatalNotification(String msg) {
    	if ( _mailTo == null ) {
    		return;
    	}
    	Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg);
    }
    
    private static void sendExceptionNotification() {
    	if ( _mailTo == null) {
    		return;
    	}
    	
    	// No mail is sent when no event failed; each failed ID goes on its own line.
    	if ( exceptedEventRefId.size() > 0 ) {
    		StringBuilder msg = new StringBuilder();
    		msg.append("Harvester encountered exceptions while processing the following regid(s):\n");
    		for ( int i=0; i< exceptedEventRefId.size(); i++) {
    			msg.append(exceptedEventRefId.get(i)).append("\n");
    		}
    		Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg.toString());
    	}
    	
    }
}
