/*
 * Extends Processor with per-refid filtering, policies on propagating or exiting for exceptions, a
 * document overload carrying the refid and any fetch failure, and a set of problematic refids.
 */
package edu.stanford.harvester;

import java.util.Set;

import org.w3c.dom.Document;

public abstract interface ProcessorFiltered extends Processor {

  public boolean processRefid(String refID);

  public boolean propagateException(Throwable throwable);

  public boolean shouldExit(Exception exception);

  public void processDocument(Document document, String refID, Exception documentFetchFailedException)
                               throws ProcessorException;

  public Set<String> getProblematicRefids();
}
