/*
 * Runs each harvested person document through two XSLT stylesheets, a person one and a workforce
 * one, and delivers every non-empty result to a single target URL. init builds both transformers,
 * stamps them with the current date, and for a file URL opens one append-mode stream.
 * processDocument either appends to that stream or POSTs each result over HTTP and checks the
 * reply. destroy closes the file stream, and init must run before processDocument.
 */
package edu.stanford.processor.person;

import edu.stanford.harvester.Processor;
import edu.stanford.harvester.ProcessorException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class PeopleSoftELMProcessor implements Processor {
    private static final Logger log = Logger.getLogger(PeopleSoftELMProcessor.class.getName());
    /**
     * Both transformers are built once and reused for every document, so the date parameter set in
     * init stays the same for the whole run.
     */
    protected Transformer personTransformer = null;
    protected Transformer workforceTransformer = null;
    private URL url = null;
    /**
     * For a file URL this is the shared append stream; for an HTTP URL it is overwritten with each
     * connection's request body stream.
     */
    private OutputStream outs = null;
    
    public void init(Properties props, List<String> parmFilters) throws ProcessorException {
    	
        log.info("Initializing processor...");
        
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            personTransformer = tFactory.newTransformer(new StreamSource(props.getProperty("person_xsl")));
            workforceTransformer = tFactory.newTransformer(new StreamSource(props.getProperty("workforce_xsl")));
            // Day of month, abbreviated month name in the default locale, and a four-digit year.
            SimpleDateFormat dateFormat = new SimpleDateFormat ("dd-MMM-yyyy");
            String todayString = dateFormat.format(new GregorianCalendar().getTime());
            personTransformer.setParameter("date", todayString);
            workforceTransformer.setParameter("date", todayString);
            
            url = new URL(props.getProperty("target_url"));
            // For file URLs one append-mode stream is opened here and shared by all documents; it
            // is closed in destroy.
            if (url.getProtocol().equals("file")){
            	outs = new FileOutputStream(url.getPath(), true);
            }
        } catch (TransformerConfigurationException ex) {
            throw new ProcessorException(ex.getMessage());
        } catch (IOException ex) {
        	throw new ProcessorException(ex.getMessage());
        }
        
    }

    public void destroy() {
        // The protocol check makes sure only the stream opened in init is closed, not the request
        // stream left over from the last POST.
        if (outs != null && url.getProtocol().equals("file")) {
            try {
                outs.close();
            } catch (IOException ex) {
                log.warn("Failed to close " + url, ex);
            }
        }
    }

    public void processDocument(Document doc) throws ProcessorException {
    	
    	log.info("Transforming person ... ");
    	
        try {
            DOMSource domSource = new DOMSource(doc);
            // Each stylesheet writes to its own in-memory buffer, so both outputs exist before
            // anything is sent; index 0 holds the person result and index 1 the workforce result.
            List<StreamResult> resultByteArrays = new ArrayList<StreamResult>(2);            
            resultByteArrays.add(new StreamResult(new ByteArrayOutputStream()));
            resultByteArrays.add(new StreamResult(new ByteArrayOutputStream()));
			personTransformer.transform(domSource, resultByteArrays.get(0));
			workforceTransformer.transform(domSource, resultByteArrays.get(1));					
			for (int i=0; i<resultByteArrays.size(); i++){
				byte[] result = ((ByteArrayOutputStream)resultByteArrays.get(i).getOutputStream()).toByteArray();			
				// An empty output is skipped, so a stylesheet that emits nothing for this person
				// sends no request and writes nothing.
				if (result.length > 0){
					HttpURLConnection conn = null;
					// Matching the "http" prefix covers https as well, and a new connection is
					// opened for each result.
					if (url.getProtocol().startsWith("http")){
						conn = (HttpURLConnection) url.openConnection();
						conn.setDoOutput(true);
						conn.addRequestProperty("Host",url.getHost());
						conn.addRequestProperty("User-Agent","Registry");
						conn.setRequestProperty( "Content-Type", "text/xml; charset=UTF-8");
						conn.setRequestMethod( "POST" );
						outs = conn.getOutputStream();
					}
					// For a file URL, results are appended one after another with no separator
					// between them or between documents.
					outs.write(result);
		
					//read response
					if (url.getProtocol().startsWith("http")){
						// Reading the response is what completes the POST; an error HTTP status
						// makes getInputStream throw an IOException, which is wrapped below.
						BufferedReader in = new BufferedReader(
								new InputStreamReader(
										conn.getInputStream()));
						StringBuilder sb = new StringBuilder();
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							sb.append(inputLine);
						}
						log.debug("Response from HTTP:POST: " + sb.toString());
						in.close();
						// Any case-sensitive occurrence of "error" in the reply fails the
						// document, and if it happens on the person result the workforce result is
						// never sent.
						if (sb.indexOf("error") > -1) {
							throw new ProcessorException(sb.toString());
						}
					}				
				}
			}
        } catch (TransformerException ex) {            
        	// Only the message is kept when wrapping, so the original stack trace is not passed
        	// on.
        	throw new ProcessorException(ex.getMessage());
        } catch (IOException ex) {
        	throw new ProcessorException(ex.getMessage());
		}
    }
}
