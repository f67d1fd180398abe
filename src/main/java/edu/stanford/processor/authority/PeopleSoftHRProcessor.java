/*
 * Writes a plain-text report of each principal's entitlements and row-level scopes to a
 * timestamped file. init loads a tab-separated mapping from entitlement to display name, opens the
 * output file and reads mail settings from the properties, and must run before processDocument,
 * which appends one block per document. Entitlements found in the mapping are printed under their
 * mapped name, others as they are. destroy closes the file.
 */
package edu.stanford.processor.authority;

import edu.stanford.harvester.Mailer;
import edu.stanford.harvester.PrivilegesXML;
import edu.stanford.harvester.Processor;
import edu.stanford.harvester.ProcessorException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class PeopleSoftHRProcessor implements Processor
{
	private static final Logger log = Logger.getLogger(PeopleSoftHRProcessor.class.getName());
	
	private List<String> _authDomain;
	/**
	 * Entitlement to mapped security class name, filled once by loadEntitlementMapping; a later
	 * line with the same entitlement replaces an earlier one.
	 */
	private Map<String, String> _entitlementMapping = new HashMap<String, String>(20);
	private FileWriter _outputFile = null;
	
    // Mail attributes
    private static String _mailHost = "smtp.mail.example";
    /**
     * These mail settings are static, so the values one instance's init reads from its properties
     * apply to every instance in the process.
     */
    private static String _mailSubject = "Authority Report";
    private static String _mailFrom = "reports@mail.example";
    private static String[] _mailTo = null;	
	
	public PeopleSoftHRProcessor()
	{		
	}

	public void init(final Properties props, final List<String> authDomain)
	throws ProcessorException
	{
		log.info("Initializing processor...");
		_authDomain = authDomain;

		String fileName = props.getProperty("entitlementMapping");
		try {
			loadEntitlementMapping(fileName);
		} catch (IOException ioe) {
			log.fatal("Failed to initialize processor", ioe);
			throw new ProcessorException(ioe.getMessage());
		}
		
		String outputFile = props.getProperty("outputFile");
		try {
			openOutputFile(outputFile);
		} catch (IOException ioe) {
			log.fatal("Failed to initialize processor", ioe);
			throw new ProcessorException(ioe.getMessage());
		}
		
        String mailHost = props.getProperty("mailHost");
        if (mailHost != null) _mailHost = mailHost;

        String mailSubject = props.getProperty("mailSubject");
        if (mailSubject != null) _mailSubject = mailSubject;

        String mailFrom = props.getProperty("mailFrom");
        if (mailFrom != null) _mailFrom = mailFrom;
        
        String mailTo = props.getProperty("mailTo");
        // The mailTo property is split into addresses by Mailer.parseAddresses; without it the
        // recipients stay null.
        if (mailTo != null) _mailTo = Mailer.parseAddresses(mailTo); 
	}

	public void destroy()
	{
		if (_outputFile != null)
		{
			try {
				_outputFile.close();
			} catch (IOException ioe) {
				log.error("Unable to close output file", ioe);
			}
		}
	}

	/**
	 * Each block starts with a blank line, then the name with sunetid and univid in parentheses,
	 * then Security classes: and one tab-indented line per entitlement. The Row level security:
	 * section listing each scope admin id follows only when there is at least one entitlement; a
	 * principal with none gets a single NONE line and no scope section.
	 */
	public void processDocument(final Document document) throws ProcessorException
	{
		PrivilegesXML doc = new PrivilegesXML(document, _authDomain);
		
		log.info("Writing output for: " + doc.getPrincipalName());

		try {
			Iterator iter = null;
			Set<String> entitlements = doc.getAllEntitlements();

			writeToOutputFile("\n" + doc.getPrincipalName() + " (" +
				doc.getPrincipalSunetId() + ", " + doc.getPrincipalUnivId() + ")");
			writeToOutputFile("Security classes:");
			if (entitlements.size() == 0)
			{
				writeToOutputFile("\tNONE");
			} else {
				for (String entitlement : entitlements) {
					String mappedValue = _entitlementMapping.get(entitlement);

					if (mappedValue != null)
						writeToOutputFile("\t" + mappedValue);
					else
						writeToOutputFile("\t" + entitlement);
				}
		
				writeToOutputFile("Row level security:");
				Set scopes = doc.getAllScopeAdminID();
				for (iter = scopes.iterator(); iter.hasNext(); ) {
					String scope = (String)iter.next();
					writeToOutputFile("\t" + scope);
				}
			}
		} catch (IOException ioe) {
			log.error("Failed to initialize processor", ioe);
			throw new ProcessorException(ioe.getMessage());
		}
	}

	private void loadEntitlementMapping(String fileName) throws IOException
	{
		log.info("Loading entitlement mappings.");
		
		LineNumberReader in = new LineNumberReader(new FileReader(fileName));
		int i = 0;
		String line = null;
		try {
			while ((line = in.readLine()) != null) {
				// StringTokenizer treats consecutive tabs as one delimiter, so empty fields are
				// skipped, and any tokens after the second are ignored.
				StringTokenizer st = new StringTokenizer(line, "\t");
				// each mapping line needs an entitlement and its mapped value
				if (st.countTokens() < 2)
					continue;
				String entitlement = st.nextToken();
				String mappedValue = st.nextToken();
				
				_entitlementMapping.put(entitlement, mappedValue);
			}
		} finally {
			in.close();
		}
	}
	
	private void openOutputFile(String fileName) throws IOException
	{
		// Appends a dot and a year_month_day_hour_minute_second stamp to the configured name, so
		// each run writes a new file unless two start within the same second, in which case
		// FileWriter overwrites it.
		_outputFile = new FileWriter(fileName + "." +
			new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()));
	}

	private void writeToOutputFile(String str) throws IOException
	{
		// Every call adds a newline, so callers pass lines without one; the close in destroy
		// flushes whatever the writer still holds.
		_outputFile.write(str + "\n");
	}
}
