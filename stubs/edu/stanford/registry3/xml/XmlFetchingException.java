/*
 * Stand-in for the registry client library's fetch failure, which no registry serves.
 */
package edu.stanford.registry3.xml;

public class XmlFetchingException extends Exception {

  public XmlFetchingException(String message, Throwable cause) {
    super(message, cause);
  }
}
