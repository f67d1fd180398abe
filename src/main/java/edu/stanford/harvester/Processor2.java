/*
 * Adds processing of a bare reference id, used when no document is fetched.
 */
package edu.stanford.harvester;

public abstract interface Processor2 extends Processor {
  public void processRefId(String refId)
      throws ProcessorException;
}
