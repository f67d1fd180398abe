package edu.stanford.harvester;

/**
 * Signals that a processor failed to initialize or to process a document.
 */
public class ProcessorException extends Exception {

  /**
   * The message is the only detail kept; no cause exception is attached.
   */
  public ProcessorException(String msg) {
    super(msg);
  }
  
}
