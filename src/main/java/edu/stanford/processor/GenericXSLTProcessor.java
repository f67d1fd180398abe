/*
 * Implements the harvester Processor by running each DOM document through an XSLT stylesheet and
 * sending the result either to a file or by HTTP(S) POST to a target URL. `init` builds the
 * transformer, sets a "date" stylesheet parameter, builds the target URL and, for `file:` URLs,
 * opens an append stream kept in `outs` for the whole run. For HTTP targets, `processDocument`
 * opens a new connection per document and points `outs` at that connection's output. For HTTPS, it
 * can also install a TLS socket factory built from a configured keystore. `destroy` closes `outs`
 * only for file targets.
 */
package edu.stanford.processor;

import edu.stanford.harvester.Processor;
import edu.stanford.harvester.ProcessorException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public class GenericXSLTProcessor implements Processor
{

    private final static Logger LOGGER = Logger.getLogger(GenericXSLTProcessor.class.getName());
    private Transformer transformer = null;
    private URL url = null;
    /**
     * Shared output stream: opened once in init for file targets, but replaced with a fresh
     * connection stream on every HTTP document.
     */
    private OutputStream outs = null;
    private String targetKSType = null;
    private String targetKS = null;
    private String targetKSPassword = null;
    private boolean targetShowError = false;

    @Override
    public void init(Properties props, List<String> parmFilters) throws ProcessorException
    {
        LOGGER.info("Initializing processor...");
        try
        {
            // Without a readable `xsl_file`, the factory's identity transformer is used, so
            // documents are serialized unchanged.
            File xslFile = new File(props.getProperty("xsl_file"));
            if (xslFile.exists())
            {
                transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslFile));
            }
            else
            {
                transformer = TransformerFactory.newInstance().newTransformer();
            }

            // See if password needs to be base64 decoded
            String password = props.getProperty("ibServicePassword");
            // `encodePassword` defaults to "true", so the password is Base64-decoded unless the
            // property is explicitly set to something else.
            boolean encodePassword = Boolean.valueOf(props.getProperty("encodePassword", "true"));
            if (encodePassword && StringUtils.isNotBlank(password))
            {
                password = new String(Base64.decodeBase64(password.getBytes("UTF-8")), "UTF-8");
            }

            // The "date" parameter is fixed at init time: a two-digit day, a short month name in
            // the default locale and a four-digit year, joined by dashes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String todayString = dateFormat.format(new GregorianCalendar().getTime());
            transformer.setParameter("date", todayString);

            String targetUrl = props.getProperty("target_url");
            // If we are attaching the password
            if (targetUrl.startsWith("http") && StringUtils.isNotBlank(password))
            {
                // The password is joined with "&" as an extra query parameter, and only for
                // targets whose URL text starts with "http".
                targetUrl += "&Password=" + password;
            }
            // target keystore used for https
            targetKSType = props.getProperty("target_keystore_type");
            targetKS = props.getProperty("target_keystore");
            targetKSPassword = props.getProperty("target_keystore_password");

            url = new URL(targetUrl);
            if (url.getProtocol().equals("file"))
            {
                // Opened in append mode, so output from repeated runs accumulates in the same
                // file.
                outs = new FileOutputStream(url.getPath(), true);
            }
            // `parseBoolean` treats a missing property as false, so error bodies are not logged
            // unless this is set to "true".
            targetShowError = Boolean.parseBoolean(props.getProperty("target_show_error"));

        } catch (TransformerConfigurationException ex)
        {
            throw new ProcessorException(ex.getMessage());
        } catch (IOException ex)
        {
            throw new ProcessorException(ex.getMessage());
        }
    }

    @Override
    public void destroy()
    {
        if (outs != null && url.getProtocol().equals("file"))
        {
            try
            {
                outs.close();
            } catch (IOException ex)
            {
                LOGGER.warn("Failed to close " + url, ex);
            }
        }
    }

    @Override
    public void processDocument(Document doc) throws ProcessorException
    {
        LOGGER.info("Transforming person ... ");
        try
        {
            HttpURLConnection conn = null;
            // Checked per document, so each HTTP(S) document gets its own connection and POST.
            if (url.getProtocol().startsWith("http"))
            {
                conn = (HttpURLConnection)url.openConnection();
                
                if (url.getProtocol().startsWith("https")) {
                  try {
                    // A custom TLS context is built only when both the keystore path and its
                    // password are given; otherwise the JVM's default HTTPS settings apply.
                    if (StringUtils.isNotBlank(targetKS) 
                          && StringUtils.isNotBlank(targetKSPassword)) {
                      
                      // A blank keystore type falls back to "jks"; the field is overwritten, so
                      // later documents reuse that value.
                      if (!StringUtils.isNotBlank(targetKSType)) {
                        targetKSType="jks";
                      }
                      
                      SSLContext ctx = SSLContext.getInstance("TLS");
                      KeyManager[] keyManagers = this.getKeyManagers(targetKSType, targetKS, targetKSPassword);
                      // The same keystore file serves as both the client key store and the trust
                      // store.
                      TrustManager[] trustManagers = this.getTrustManagers(targetKSType, targetKS, targetKSPassword);
                      ctx.init(keyManagers, trustManagers, new SecureRandom());
                      ((HttpsURLConnection)conn).setSSLSocketFactory(ctx.getSocketFactory());
                    }
                  } catch (Exception ex ){
                    // Any TLS setup failure is only logged, and the POST still goes ahead without
                    // the custom socket factory.
                    LOGGER.warn("Problem connecting using target_keystore ", ex);
                  }
                }
                
                conn.setDoOutput(true);
                conn.addRequestProperty("Host", url.getHost());
                conn.addRequestProperty("User-Agent", "Registry");
                conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                conn.setRequestMethod("POST");
                // Getting the output stream opens the connection, so all request settings above
                // must be made before this call.
                outs = conn.getOutputStream();
            }

            StreamResult result = new StreamResult(new ByteArrayOutputStream());

            // Preserve a reference to any doctype delcaration
            // systemId to allow output document to be validated if needed
            DocumentType docType = doc.getDoctype();
            if (docType != null)
            {
                // The stylesheet's output keeps the source document's DOCTYPE system id.
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
            }
            else
            {
                // Back to the stylesheet's own output settings, without an earlier document's
                // system id.
                transformer.setOutputProperties(null);
            }

            // Transforme the XML
            transformer.transform(new DOMSource(doc), result);

            // Get a reference to the transformation output
            byte[] resultByteArray = ((ByteArrayOutputStream) result.getOutputStream()).toByteArray();

            LOGGER.debug("before:========");
            LOGGER.debug("Streamresult is:" + result.getOutputStream().toString());
            LOGGER.debug("after:=================================");

            // Send the transformation output to a file or URI
            if (resultByteArray.length > 0)
            {
                // Empty transform output is neither written nor posted, and for HTTP no response
                // is read.
                outs.write(resultByteArray);

                // This is a normal HTTP connection so read the response
                if (url.getProtocol().startsWith("http"))
                {
                    // Get the response and check for errors
                    LOGGER.info("Response Code from HTTP:POST: " + conn.getResponseCode());
                    // The error body is logged only when all three conditions hold; the code then
                    // still goes on to read the normal input stream below.
                    if (conn.getResponseCode() != 200 
                        && this.targetShowError
                        && conn.getErrorStream() != null ) {
                      // dump error message;
                      BufferedReader err = null;
                      try {
                        err = new BufferedReader(
                                    new InputStreamReader(conn.getErrorStream()));
                        StringBuilder sb = new StringBuilder();
                        String inputLine;
                        while ((inputLine = err.readLine()) != null) {
                          sb.append(inputLine);
                        }

                        LOGGER.error("Erro Response from HTTP:POST: " + sb.toString());
                      } catch (Exception ex) { //don't let exception on exception
                        LOGGER.warn("Failed to log error response from HTTP:POST due to " + ex.getMessage() + ", skip logging");
                      } finally  { 
                        if (err != null) {
                          // `close` is inside the finally but outside the catch, so an IOException
                          // from it escapes to the outer IOException handler.
                          err.close();
                        }
                      }
                    }
                    
                    // `HttpURLConnection` throws IOException from `getInputStream` for error
                    // status codes, which the outer catch turns into a `ProcessorException`.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    StringBuilder sb = new StringBuilder();
                    while ((inputLine = in.readLine()) != null)
                    {
                        sb.append(inputLine);
                    }
                    LOGGER.debug("Response from HTTP:POST: " + sb.toString());
                    in.close();

                    // A case-sensitive substring test: any response body containing "error"
                    // anywhere, even "no errors", fails the document.
                    if (sb.indexOf("error") > -1)
                    {
                        throw new ProcessorException(sb.toString());
                    }
                }
            }
        } catch (TransformerException ex)
        {
            ex.printStackTrace();
            throw new ProcessorException(ex.getMessage());
        } catch (IOException ex)
        {
            ex.printStackTrace();
            throw new ProcessorException(ex.getMessage());
        }
    }
    
    /**
     * Loads the keystore from the file with the given password and returns key managers from the
     * platform's default algorithm. The same password unlocks both the store and its private keys.
     */
    protected static KeyManager[] getKeyManagers(String keyStoreType,
                        String keyStoreFile, 
                        String keyStorePassword) throws Exception {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      FileInputStream fileStream = new FileInputStream(new File(keyStoreFile));
      keyStore.load(fileStream, keyStorePassword.toCharArray());

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, keyStorePassword.toCharArray());

      return kmf.getKeyManagers();
    }

    /**
     * Loads the same kind of store and returns trust managers from the platform's default
     * algorithm, which trust the certificates it contains.
     */
    protected static TrustManager[] getTrustManagers(String trustStoreType,
                                                     String trustStoreFile, 
                                                     String trustStorePassword)
                      throws Exception {
      KeyStore trustStore = KeyStore.getInstance(trustStoreType);
      FileInputStream fileStream = new FileInputStream(new File(trustStoreFile));
      trustStore.load(fileStream, trustStorePassword.toCharArray());
 
      TrustManagerFactory tmf = 
                  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);

      return tmf.getTrustManagers();
    }
}
