package edu.stanford.processor.person;

import edu.stanford.harvester.ProcessorException;
import edu.stanford.processor.GenericXSLTProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Performs the XSLT processing only for persons that have a SLAC identifier;
 * all other person records are skipped.
 */
public class SlacProcessor extends GenericXSLTProcessor {

    /**
     * Only records carrying an identifier that begins with "slac/" reach the XSLT step; all others
     * are skipped silently.
     */
    private static final Logger LOGGER = Logger.getLogger(SlacProcessor.class);

    public static final String SLAC_IDENTIFIER_PREFIX = "slac/";

    @Override
    public void processDocument(Document document) throws ProcessorException {
        if (isSlacPerson(document)) {
            LOGGER.debug("SLAC person - proceed with processing");
            //Do the XSLT processing only for SLAC persons
            super.processDocument(document);
        } else {
            LOGGER.debug("Non-SLAC person - skip processing");
        }
    }

    private static boolean isSlacPerson(Document document) {
        // Matches every "identifier" element anywhere in the document, not only direct children of
        // the person.
        NodeList identifiers = document.getElementsByTagName("identifier");
        if (identifiers == null) {
            //There are no identifiers for this person - perform no processing
            return false;
        }
        for (int i = 0; i < identifiers.getLength(); i++) {
            Node identifier = identifiers.item(i);
            // StringUtils.startsWith returns false for null text, so elements without content do
            // not match; the prefix check is case-sensitive.
            if (StringUtils.startsWith(identifier.getTextContent(), SLAC_IDENTIFIER_PREFIX)) {
                return true;
            }
        }
        //No SLAC identifier found
        return false;
    }

}
