/*
 * Configures HTTPS client authentication for the whole JVM from a keystore file, and offers a
 * reachability probe for the document service. The constructor installs a default SSL socket
 * factory on HttpsURLConnection, so HTTPS connections opened afterwards in the process present the
 * keystore's key; it must run before those connections are opened. testConnection only connects,
 * so an unreachable service shows up as an IOException.
 */
package edu.stanford.harvester;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * Sets up this JVM's connections to the document service: with a keystore, HTTPS connections
 * authenticate with its client key.
 */
public class DocumentReader {

  private static Logger _log = Logger.getLogger(DocumentReader.class.getName());

  public DocumentReader(String keystore, String keystorePassword, boolean validate)
      throws IOException {
    // With no keystore the JVM's default SSL setup is left as it is.
    if (keystore == null) {
      return;
    }
    // A null password is passed as null to both load and init.
    char[] password = keystorePassword == null ? null : keystorePassword.toCharArray();
    try (InputStream in = new FileInputStream(keystore)) {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(in, password);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, password);
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Null trust managers make the context use the JVM's default truststore, so server
      // certificates are still checked against it.
      ctx.init(kmf.getKeyManagers(), null, null);
      HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
      _log.info("Client keystore loaded: " + keystore);
    } catch (GeneralSecurityException e) {
      // Key store and TLS failures are rethrown as IOException, keeping the cause.
      throw new IOException("Unable to use keystore " + keystore + ": " + e.getMessage(), e);
    }
  }

  /**
   * Throws IOException when the service at url cannot be reached.
   */
  public void testConnection(String url) throws IOException {
    URLConnection conn = new URL(url).openConnection();
    // Bounds only the connect phase, at 60 000 ms; no read timeout is set.
    conn.setConnectTimeout(60000);
    conn.connect();
    _log.info("Connection to " + url + " tested");
  }
}
