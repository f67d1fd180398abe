package edu.stanford.authority.harvester;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * A Processor processes XML documents. How a Processor handles the XML is left up to its implementation.
 * 
 * For example, a Processor could can write information from the XML document into a database, write the
 * XML to some output stream, or rely on XPath to filter select information from the document and use the
 * results to carry out some action.
 *
 */
public interface Processor {

	/**
	 * Called prior to handling any documents
	 *
	 * @param props
	 * @param authDomain
	 * @throws ProcessorException
	 */
	void init(Properties props, List authDomain) throws ProcessorException;

	/**
	 * Called when the Harvester can find no further documents to process.
	 */
	void destroy();

	/**
	 * Process a document. How the document is processed is up to this method;
	 * it might inspect the document by using xpath queries, write the document to
	 * a database, etc.
	 *
	 * @param doc
	 * @throws ProcessorException
	 */
	void processDocument(Document doc) throws ProcessorException;
}
