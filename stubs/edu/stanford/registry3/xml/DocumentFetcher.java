/*
 * Stand-in for the registry client library's document fetcher, which no registry serves.
 * It reads an http, https or file URL with the given timeout and parses the body as XML.
 */
package edu.stanford.registry3.xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DocumentFetcher {

  public Document fetchDocument(String url, int timeoutSeconds) throws XmlFetchingException {
    try {
      URLConnection conn = new URL(url).openConnection();
      conn.setConnectTimeout(timeoutSeconds * 1000);
      conn.setReadTimeout(timeoutSeconds * 1000);
      if (conn instanceof HttpURLConnection) {
        int status = ((HttpURLConnection) conn).getResponseCode();
        if (status >= 400) {
          throw new XmlFetchingException("HTTP " + status + " fetching " + url, null);
        }
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      try (InputStream in = conn.getInputStream()) {
        return factory.newDocumentBuilder().parse(in, url);
      }
    } catch (XmlFetchingException e) {
      throw e;
    } catch (Exception e) {
      throw new XmlFetchingException("Unable to fetch " + url + ": " + e.getMessage(), e);
    }
  }
}
