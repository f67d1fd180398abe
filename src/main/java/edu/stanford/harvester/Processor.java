/*
 * Contract for pluggable document processors: each is set up once with properties and a domain
 * filter, handed W3C documents, then destroyed.
 */
package edu.stanford.harvester;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;

public abstract interface Processor {

  public void init(Properties prop, List<String> domainFilter)
                    throws ProcessorException;

  public void destroy();

  public void processDocument(Document doc)
                               throws ProcessorException;
}
