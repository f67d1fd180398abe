/*
 * Runs a one-shot harvesting job: it reads two decrypted property files and configures logging,
 * filters, mail settings and a Processor loaded by reflection. For each reference id it then
 * fetches an XML document from baseURL plus the refId and hands it to that processor. With a third
 * argument the ids come from a text file, one per line; otherwise they come from an event
 * subscription, first its exception queue (unless disabled) and then its main queue, each read
 * until EndOfQueueException. All state lives in static fields set by init and then initProcessor,
 * which must run before any processing.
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

public class Harvester
{
	private static final String ERROR = "ERROR";
	private static final String PERSON = "person";
	private static final String SLASH = "/";
	private static Logger _log = Logger.getLogger(Harvester.class.getName());
	
	/**
	 * Both defaults are overwritten by init; only the value "false" in any case turns either flag
	 * off.
	 */
	private static boolean _groupByReferenceId = true;
	private static boolean _processExceptions = true;
	/**
	 * Set through Boolean.valueOf, so only "true" in any case enables the summary mail; a missing
	 * or other value leaves it off.
	 */
	private static boolean _sendExceptionReport = false;
	private static String _baseURL = null;
	private static DocumentReader _reader = null;
	/**
	 * Null means no domain filter, so containsDomain accepts every event; entries from the comma
	 * list are not trimmed, so "a, b" yields " b", which must match exactly.
	 */
	private static List<String> authDomain = null;
	/**
	 * Null means no topic filter, so containsTopic accepts every event; entries are split like
	 * authDomain and also not trimmed.
	 */
	private static List<String> topics = null;
	private static Processor _processor = null;
	
	// mail config
	private static String _mailHost = "smtp.harvester.example";
	private static String _mailErrorSubject = "Authority Harvester Error";
	private static String _mailFrom = "harvester@harvester.example";
	/**
	 * Null turns off both the fatal mail and the exception summary mail.
	 */
	private static String[] _mailTo = null;
	/**
	 * Only processEvent adds to this, once per failure and duplicates included; failures while
	 * reprocessing the exception queue are not recorded here.
	 */
	private static List<String> exceptedEventRefId = new ArrayList<String>();
    
	/**
	 * Mainline
	 */
	public static void main( String[] args )
	{
		// Fewer than two arguments prints usage and returns normally without touching any queue.
		if ( args.length < 2 )
		{
			System.err.println("\nUsage:\n" +
					"java Harvester <harvester properties file> <processor properties file> [<reference id file>]");
			return;
		}
        
		try
		{                       
			// Get harvest properties.
			Properties props = new Properties();
			// Both property files are read through this one DecryptData instance; the returned
			// Properties replaces the empty one created just above.
			DecryptData decryptData = new DecryptData();
			props = decryptData.getDecryptedPropertiesFile(args[0],null);
			// Initialize everything.
			init(props);
			
			// Get processor properties.
			Properties processorProps = new Properties();
			processorProps = decryptData.getDecryptedPropertiesFile(args[1],null);
			// Must follow init because it passes authDomain, which init sets from the harvester
			// properties.
			initProcessor(processorProps);
			
			// Only exactly three arguments select file mode; four or more fall through to event
			// mode and ignore the extras.
			if(args.length==3) {
				_log.info("Processing reference id from file...");
				String fName = args[2];
				processFile(fName); 
				_log.info("End processing reference id from file...");
			}
			else {
				// Get reference to Harvester event service.
				EventService eventService = EventServiceFactory.getService(
	                props);
				Subscription subscription = eventService.getSubscription();
				SubscriptionQueue queue = null;
				
				// Earlier exceptions are retried before any new event is harvested.
				if(_processExceptions) {
					queue = subscription.getExceptions();
					_log.info("Processing excepted events...");
					processExceptions(queue);
					_log.info("End processing excepted events...");
				}

				queue = subscription.getEvents();
				
				_log.info("Processing events...");
				processEvents(queue);
				_log.info("End processing events...");
				// The summary mail is sent only in event mode and only after the main queue has
				// ended.
				if (_sendExceptionReport)
					sendExceptionNotification();
				
			}
			
			_log.info("Bye until next time :)");
		}
        catch( Exception ex)
		{
        	// Mail is sent before logging; without mailTo no mail is sent.
        	sendFatalNotification("Exception: " + ex.getMessage());
			// System.exit stops the JVM here, so the finally block's destroyProcessor does not run
			// on this path.
			_log.fatal("Exception: " + ex.getMessage(), ex);
			System.exit(1);
		}
		finally
		{
			destroyProcessor();
		} 
	}
	
	private static void init(Properties props) 
		throws ConfigException,
			IOException,
			ParserConfigurationException
	{
		// Logging is configured from the same harvester properties, so the log4j keys belong in
		// that file.
		PropertyConfigurator.configure(props);

		if ("true".equalsIgnoreCase(props.getProperty("debug"))) { 
			_log.info("Debug is on...");
		}
		// Set authDomain filter.
		setAuthDomain(props);
		// Set topic filter.
		setTopic(props);
		
		// Check whether flag to group by reference ID is set to false.
		// Default flag value is true.
		String groupByReferenceId = props.getProperty("groupByReferenceId");
		// Example: "FALSE" gives false; a missing value, "no" or "0" all give true.
		if(groupByReferenceId != null && groupByReferenceId.equalsIgnoreCase("false")) {
			_groupByReferenceId = false;//Events NOT grouped by reference ID...
			_log.info("Events NOT grouped by reference ID...");
		}
		else {		
			_groupByReferenceId = true;//Events grouped by reference ID...
			_log.info("Events grouped by reference ID...");
		}
		
		String processExceptions = props.getProperty("processExceptions");
		if(processExceptions != null && processExceptions.equalsIgnoreCase("false")) {
			_processExceptions = false;//Exceptions will NOT be processed...
			_log.info("Exceptions will NOT be processed...");
		}
		else {
			_processExceptions = true;//Exception processing is ON...
			_log.info("Exception processing is ON...");
		}

        _sendExceptionReport = Boolean.valueOf(props.getProperty("sendExceptionReport")).booleanValue();

		String mailHost = props.getProperty("mailHost");
		if(mailHost != null) {
			_mailHost = mailHost;
		}
		
		String mailErrorSubject = props.getProperty("mailErrorSubject");
		if(mailErrorSubject != null) {
			_mailErrorSubject = mailErrorSubject;
		}
		
		String mailFrom = props.getProperty("mailFrom");
		if(mailFrom != null) {
			_mailFrom = mailFrom;
		}
		
		String mailTo = props.getProperty("mailTo");
		if(mailTo != null) {
			_mailTo = Mailer.parseAddresses(mailTo);
		}
		
		// Get base URL for XML documents.
		_baseURL = props.getProperty("baseURL");
		if( _baseURL == null )
		{
			throw new ConfigException(
				"No baseURL specified in properties file");
		}
		// Example: baseURL "docs" becomes "docs/", so refId "123" later yields the URL "docs/123"
		// in processDocument.
		if( ! _baseURL.endsWith(SLASH) )
		{
			_baseURL = _baseURL + SLASH;
		}
		_log.info("URL to get XML document: " + _baseURL);
		
		// Get some parameters for the document reader.
		String keystore = props.getProperty("keystore");
		String keystorePwd = props.getProperty("keystorePassword");
		// Validation is off when the property is absent.
		boolean validate = Boolean.valueOf(props.getProperty("validate","false")).booleanValue();
		
		// Initialize the reader.
		_reader = new DocumentReader(keystore, keystorePwd, validate);
		
		// Test connectivity to server.
		_reader.testConnection(_baseURL);
	}
	
	private static void initProcessor(Properties props)
		throws ConfigException
	{
		// Create and initialize processor.
		String processorName = props.getProperty("processor");
		if( processorName == null )
		{
			throw new ConfigException(
				"No processor specified in properties file");
		}
		try
		{
			// The property must name a class with an accessible no-argument constructor; a class
			// that is not a Processor throws ClassCastException, which is not turned into
			// ConfigException and goes to main's general handler.
			Class clazz = Class.forName(processorName);
			_processor = (Processor) clazz.newInstance();
            _processor.init(props, authDomain);
        }
		catch( ClassNotFoundException cnfe )
		{
            _log.fatal("Failed to load processor", cnfe);
			throw new ConfigException(cnfe.getMessage());
		}
		catch( InstantiationException ie )
		{
            _log.fatal("Failed to instantiate processor", ie);
			throw new ConfigException(ie.getMessage());
		}
		catch( IllegalAccessException iae )
		{
            _log.fatal("Failed to instantiate processor", iae);
			throw new ConfigException(iae.getMessage());
		}
        catch( ProcessorException pe )
        {
            _log.fatal("Failed to initialize processor", pe);
            throw new ConfigException(pe.getMessage());
        }
	}
	
	private static void destroyProcessor()
	{
		// Null when setup failed before a processor was created, so main's finally block can call
		// this even after an early failure.
		if( _processor != null )
		{
			_processor.destroy();
		}
	}
	
	private static void processFile(String fileName) throws IOException {
		// Each line is used as a refId exactly as read, blanks and spaces included, and the
		// "person" prefix is not stripped here, unlike in the event paths.
		LineNumberReader in = new LineNumberReader(new FileReader(fileName));	
		int i = 0;
		String refId = null;
		try {
			while((refId = in.readLine()) != null) {
				i++;
				try {
					processDocument(refId);
				}
				catch(Exception ex) {
					String exMsg = ex.getMessage();
					_log.error("Failed to process refid: " + refId + " " + exMsg , ex);
				}
			}
		}
		finally {
			in.close();
		}
	}
	
	/**
	 * Processes events.
	 */
	private static void processEvents(SubscriptionQueue queue)
	{
		try
		{
			int i = 0;
			// Leaves the loop only through EndOfQueueException; i counts harvest rounds, including
			// filtered-out ones, so the logged number is a round count.
			while( true )
			{	
				i++;
				// Harvest next batch of events, grouped by referenceId.
				try
				{
					if(_groupByReferenceId) {
						Event[]	someEvents = queue.harvest();		
						// A batch passes if any event matches the domain and any event, possibly a
						// different one, matches the topic; only someEvents[0] is then processed.
						// An empty batch fails both checks and is skipped.
						if(containsDomain(someEvents) && containsTopic(someEvents))	{	
							processEvent(queue,someEvents[0]);
						}
					}
					else {
						Event anEvent = queue.harvestNext();
						if(containsDomain(anEvent) && containsTopic(anEvent)) {
							processEvent(queue,anEvent);	
						}
					}
      
					_log.info("Finished processing batch, number of events: " + i);
				}
				finally
				{
					// Runs on every round, including filtered batches and the round where
					// harvesting throws EndOfQueueException; an EmptyQueueException here is
					// logged, not rethrown.
					try
					{
						queue.checkpoint();
					}
					catch(EmptyQueueException eqe )
					{
						_log.warn("EmptyQueueException while checkpointing event queue");
					}
				}
			}
		}
		catch(EndOfQueueException e )
		{
			_log.debug("End of queue encountered while harvesting events");
		}
	}
	
	/**
	 * Reprocesses exceptions.
	 */
	private static void processExceptions( SubscriptionQueue queue )
	{
		try
		{
			int i = 0;
			while( true )
			{	
				// Harvest next excepted event.
				Event anEvent = queue.harvestNext();
				i++;

				String domain = anEvent.getDomain();
				String refId = anEvent.getReferenceId();
				
				// Example: "person/12345" becomes "12345"; with no slash indexOf gives -1, so
				// substring(0) keeps the whole id.
				if (refId.startsWith(PERSON)) {//Strip of person file
					refId = refId.substring(refId.indexOf("/")+1);
				}

				_log.info("Processing excepted event: " + domain + ":" + refId);	
				try
				{
					processDocument(refId);
					// Checkpointing happens only after a successful reprocess; on failure the
					// event is excepted again with ERROR, 1 and the message, and no checkpoint is
					// taken.
					queue.checkpoint();
				}
				catch( EmptyQueueException eqe )
				{
					_log.warn("EmptyQueueException while checkpointing exception queue");
				}
				catch( Exception qe )
				{
					_log.error("Failed to reprocess excepted event: " + domain + ":" + refId);
					queue.except(ERROR,1, qe.getMessage());
				}
				
				_log.info("Finished processing batch, number of events: " + i);
			  
			}
		}
		catch(EndOfQueueException eoqe)
		{
			_log.debug("End of queue encountered while harvesting exceptions");
		}
	}
	
	/**
	 * Processes an event.
	 */		
	private static void processEvent(SubscriptionQueue queue,Event anEvent)
	{
		String domain = anEvent.getDomain();
		String refId = anEvent.getReferenceId();
		if (refId.startsWith(PERSON)) {//Strip of person file
			refId = refId.substring(refId.indexOf("/")+1);
		}

		_log.info("Processing event: " + domain + ":" + refId);
				
		try
		{
			processDocument(refId);
		}
		catch( Exception qe )
		{
			// The stored refId is the stripped form used for the fetch.
			exceptedEventRefId.add(refId);
			String exMsg = qe.getMessage();
			// The exception is not rethrown, so the batch loop in processEvents goes on and its
			// finally block still checkpoints.
			queue.except(ERROR, 1, exMsg);
			_log.error("Excepting event for refid: " + refId + " " + exMsg , qe);
		}
	}
	
	/**
	 * Processes a document.
	 */
	private static void processDocument(String refId)
		throws MalformedURLException,
			IOException,
			SAXException,
			ProcessorException,
			XmlFetchingException
	{
		_log.info("Getting XML document for ID: " + refId);
		
		// The refId is appended as is, with no URL encoding.
		String url = _baseURL + refId;
		Document doc = new DocumentFetcher().fetchDocument(url, 60);
		_processor.processDocument(doc);  
	}
	
	/**
	 * Gets Authority domain filter from properties file to determine what data
	 * to process
	 */
	private static boolean setAuthDomain(Properties props)
	{		
		String filter = props.getProperty("authDomain");
		if (filter == null) {
			return false;
		}
		_log.info("authDomain: " + filter);
		// Example: "a,b" gives ["a", "b"]; Arrays.asList returns a fixed-size list.
		authDomain = java.util.Arrays.asList(filter.split(","));
		_log.info("Harvester configured to process authDomain: " + authDomain);
		return true;
	}
	

	private static boolean containsDomain(Event[] someEvents) 
	{
		for (int i=0;i<someEvents.length;i++){
			if (containsDomain(someEvents[i])) return true;
		}

		return false;
	}
		
	
	private static boolean containsDomain(Event anEvent) 
	{
		if (authDomain == null) {//# null filter process all domain type
			return true;
		}
	        
	        
		// Events are matched on parameter 1; a null parameter never matches, because
		// String.equals(null) is false.
		String parm1 = anEvent.getParm(1);
		
		for (int cnt=0;cnt<authDomain.size();cnt++){
			if (authDomain.get(cnt).equals(parm1)) {
				_log.debug("Processing authDomain: " + parm1);
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Gets Authority topic filter from properties file to determine what topic
	 * to process
	 */
	private static boolean setTopic(Properties props)
	{		
		String topic = props.getProperty("topic");
		if (topic == null) {
			_log.info("Harvester configured to process all topics types");
			return false;
		}
		// Example: "x,y" gives ["x", "y"], matched exactly against Event.getTopic().
		topics = java.util.Arrays.asList(topic.split(","));
		_log.info("Harvester configured to process topics: " + topics);
		return true;
	}

	
	private static boolean containsTopic(Event[] someEvents) 
	{
		for (int i=0;i<someEvents.length;i++){
			if (containsTopic(someEvents[i])) return true;
		}

		return false;
	}

	private static boolean containsTopic(Event anEvent) 
	{
		if (topics == null) {//# null filter process all topic type
			return true;
		}
	        String topic = anEvent.getTopic();
		for (int cnt=0;cnt<topics.size();cnt++){
			if (topics.get(cnt).equals(topic)) {
				_log.debug("Processing topic: " + topic);
				return true;
			}
		}

		return false;
	}
	
	// Sends notificaton email of fatal Harvester error.
	private static void sendFatalNotification( String msg )
	{
		// Without mailTo a fatal error is only logged.
		if (_mailTo == null)
			return;
		Mailer.send(
			_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg);
	}

	// Sends notificaton email of exception(s) detected while harvesting.
	private static void sendExceptionNotification() {
		if (_mailTo == null)
			return;
		else if (exceptedEventRefId.size() > 0) {
			StringBuilder msg = new StringBuilder();
			msg.append("Harvester encountered exceptions while processing the following regid(s):\n");
			for (int i = 0; i < exceptedEventRefId.size(); i++) {
				msg.append(exceptedEventRefId.get(i)).append("\n");
			}
			Mailer.send(_mailFrom, _mailTo, _mailHost, _mailErrorSubject, msg
					.toString());
		}
	}
}
