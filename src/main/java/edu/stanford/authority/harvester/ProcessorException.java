package edu.stanford.authority.harvester;

/**
 * Checked failure of a processor while initializing or processing a document.
 */
public class ProcessorException extends Exception {

	/**
	 * The message is the only detail kept; no cause exception is attached.
	 */
	public ProcessorException(String msg) {
		super(msg);
	}

}
