/*
 * Implements the harvester Processor by transforming each DOM document with XSLT and appending the
 * output to one local file. For `tsfile:` targets, the file name carries a timestamp fixed when
 * `init` runs. The file is opened lazily on the first document, and the optional header is written
 * just once, at that point. When `sftp_enable` is true, `init` also sets up a `GenericSftpAccess`,
 * and `destroy` uploads the finished file and then runs the SFTP resend and cleanup. `init` must
 * run before `processDocument`, and `destroy` must come last.
 */
package edu.stanford.processor;

import edu.stanford.harvester.Processor;
import edu.stanford.harvester.ProcessorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * This class transforms data to a file, with timestamp appended to filename.
 * The timestamp pattern allows only one amendment to end of the filename,
 * before file ext. For instance, if timestamp_format is '-'yyyyMMdd
 * and the container's date is 28 Oct 2013, the file name for a target_file
 * valued "tsfile:~/test.log" will get a timestamp part of "-20131028",
 * making the target file "~/test-20131028.log"
 */
public class TSFileXSLTProcessor implements Processor
{
    private static final Logger LOGGER = Logger.getLogger(TSFileXSLTProcessor.class.getName());
    /**
     * Quoted literals are kept as-is by SimpleDateFormat, so this default yields a dash, then the
     * date digits, a "T", and the hour and minute.
     */
    private static final String DEF_TIMESTAMP_FORMAT = "'-'yyyyMMdd'T'HHmm";
    private static final String PROP_XSL_FILE = "xsl_file";
    private static final String PROP_TARGET_FILE = "target_file";
    private static final String PROP_TIMESTAMP_FORMAT = "timestamp_format";
    private static final String PROP_FILE_HEADER = "file_header";
    private static final String PROP_SFTP_ENABLE = "sftp_enable";

    /**
     * Loaded only when an XSL file exists, so the identity-transform case never writes a header.
     */
    private String m_header = null;
    private String m_targetFile = null;
    private Transformer m_transformer = null;
    /**
     * Null until the first document is processed; `destroy` uses this to tell whether a file was
     * written and should be uploaded.
     */
    private OutputStream m_outs = null;
    private boolean m_needsHeader = false;
    private GenericSftpAccess m_sftpAccess = null;

    @Override
    public void init(Properties props, List<String> parmFilters) throws ProcessorException
    {
        LOGGER.info("Initializing processor...");
        initFile(props);
        initSftp(props);
    }
    
    private void initFile(Properties props) throws ProcessorException {
        try
        {
            File xslFile = new File(props.getProperty(PROP_XSL_FILE));
            if (xslFile.exists())
            {
                m_transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslFile));
                m_header = props.getProperty(PROP_FILE_HEADER);
                if (m_header != null) {
                    m_needsHeader = true;
                    m_header += "\n";
                }
            }
            else
            {
                m_transformer = TransformerFactory.newInstance().newTransformer();
            }
            
            String filename = props.getProperty(PROP_TARGET_FILE);
            LOGGER.debug("target_file is : " + filename);
            
            // The scheme is matched only as a prefix, and everything after the first colon is
            // taken as a local path.
            if (filename.startsWith("tsfile")) {
                // format filename with timestamp for tsfiles
                // default timestamp is "'-'yyyyMMdd'T'HHmm". Apply caution to quote 
                // any literals intended in DateFormat string
                String tsFormat = props.getProperty(PROP_TIMESTAMP_FORMAT);
                if (tsFormat == null || tsFormat.isEmpty()) {
                    tsFormat = DEF_TIMESTAMP_FORMAT;
                }
                // The timestamp is computed once here, so every document in a run goes to the same
                // file.
                SimpleDateFormat format = new SimpleDateFormat(tsFormat);
                String nowTS = format.format(new Date());
                
                int scIdx = filename.indexOf(':');
                String tsfilepath = filename.substring(scIdx + 1);
                // lastIndexOf finds only the final dot, so "a.tar.gz" becomes "a.tar" + ts +
                // ".gz".
                int dotIdx = tsfilepath.lastIndexOf('.');
                // no extension in the file name: append the timestamp at the end
                if (dotIdx <= tsfilepath.lastIndexOf('/')) {
                    dotIdx = tsfilepath.length();
                }
                
                m_targetFile = tsfilepath.substring(0, dotIdx) + nowTS + tsfilepath.substring(dotIdx);
                LOGGER.debug("timestamped targetFile is : " + m_targetFile);
            } else if (filename.startsWith("file")) {
                int scIdx = filename.indexOf(':');
                // A plain "file:" prefix is stripped with no timestamp; any other value is used as
                // a path unchanged.
                m_targetFile = filename.substring(scIdx + 1);
            } else {
                m_targetFile = filename;
            }
            
        }
        catch (TransformerConfigurationException ex)
        {
            throw new ProcessorException(ex.getMessage());
        }
    }
    
    private void initSftp(Properties props) throws ProcessorException {
        String enableStr = (String)props.get(PROP_SFTP_ENABLE);
        // SFTP setup runs after the target file name is known, and any missing SFTP properties
        // make init fail.
        if (enableStr != null && Boolean.parseBoolean(enableStr)) {
            LOGGER.info(PROP_SFTP_ENABLE + " is set to " + enableStr + ", enable SFTP access");
            this.m_sftpAccess = new GenericSftpAccess();
            this.m_sftpAccess.init(props);
        }
    }

    @Override
    public void processDocument(Document doc) throws ProcessorException
    {
        LOGGER.info("Transforming document ... ");
        try
        {
            if (m_outs == null) {
                // The file is opened in append mode, so if it already exists the new output,
                // including the header, is added at the end.
                m_outs = new FileOutputStream(m_targetFile, true);

                if (m_needsHeader) {
                    // `getBytes()` uses the platform default charset for the header, unlike the
                    // transformer's own output encoding.
                    m_outs.write(m_header.getBytes());
                }
            }

            StreamResult result = new StreamResult(new ByteArrayOutputStream());

            // Preserve a reference to any doctype delcaration
            // systemId to allow output document to be validated if needed
            DocumentType docType = doc.getDoctype();
            if (docType != null)
            {
                // Unlike `GenericXSLTProcessor`, the output properties are not reset when a
                // document has no doctype, so a system id set by an earlier document stays in
                // effect.
                m_transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
            }

            // Transforme the XML
            m_transformer.transform(new DOMSource(doc), result);

            // Get a reference to the transformation output
            byte[] resultByteArray = ((ByteArrayOutputStream) result.getOutputStream()).toByteArray();

            LOGGER.debug("before:========");
            LOGGER.debug("Streamresult is:" + result.getOutputStream().toString());
            LOGGER.debug("after:=================================");

            // Write into outputfile
            if (resultByteArray.length > 0)
            {
                m_outs.write(resultByteArray);
            }
        }
        catch (TransformerException ex)
        {
            LOGGER.error("Error processing document - " + ex.getMessage(), ex);
            throw new ProcessorException(ex.getMessage());
        } 
        catch (IOException ex)
        {
            LOGGER.error("Error processing document - " + ex.getMessage(), ex);
            throw new ProcessorException(ex.getMessage());
        }
    }

    @Override
    public void destroy()
    {
        // Without any processed document there is no file, so neither writing nor the single-file
        // upload takes place.
        if (m_outs == null) {
            LOGGER.debug("Nothing done with TSFileXSLTProcessor, ready to exit");
        } else {
            try
            {
                m_outs.flush();
                m_outs.close();
                LOGGER.debug("File written and closed, done with TSFileXSLTProcessor");
            }
            catch (IOException e)
            {
                LOGGER.error("Error closing output file - " + e.getMessage(), e);
            }
        }
        
        // Whether the upload fails or succeeds, the `GenericSftpAccess` destroy still runs its
        // resend and close, unless the upload threw. Errors from either step are only logged.
        if (m_sftpAccess != null) {
            try {
                if (this.m_outs != null) {
                    // Upload uses the base remote URL, and on success `GenericSftpAccess` deletes
                    // this local file.
                    this.m_sftpAccess.sftpFile(this.m_targetFile);
                }
                this.m_sftpAccess.destroy();
            } catch (ProcessorException e) {
                LOGGER.error("Error sftp file - " + e.getMessage(), e);
            }
        }
    }
}
