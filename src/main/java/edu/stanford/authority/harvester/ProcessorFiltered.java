package edu.stanford.authority.harvester;

import java.util.Collection;

import org.w3c.dom.Document;

/**
 * A "Filtered Processor" allows the Processor in the Harvester to filter out
 * unwanted refids. 
 */
public interface ProcessorFiltered extends Processor {
	/**
	 * Unlike Processor, these hooks carry the refid and any fetch failure.
	 */
	public boolean processRefid( String refid );
	public boolean propagateException( Throwable t );
	public boolean shouldExit( Exception e );
	public void processDocument(Document doc, String refid, Exception processDocumentException) throws ProcessorException;
	public Collection getProblematicRefids();
}
