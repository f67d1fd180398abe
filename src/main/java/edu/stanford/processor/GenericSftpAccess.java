package edu.stanford.processor;

import edu.stanford.harvester.ProcessorException;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.log4j.Logger;

public class GenericSftpAccess {
	private static final Logger LOGGER = Logger.getLogger(GenericSftpAccess.class);
	private static final String SFTP_FORCE_WRITE = "sftpForceWrite";
	private static final String SFTP_SERVER = "sftpServer";
	private static final String SFTP_USERNAME = "sftpUsername";
	private static final String SFTP_PASSWORD = "sftpPassword";
	private static final String SFTP_DEST_FOLDER = "sftpDestFolder";
	private static final String SFTP_FILE_RESEND = "sftpFileResend";
	private static final String SFTP_FILE_RESEND_PATH = "sftpFileResendPath";

	private String m_sftpServer = null;
	private String m_sftpDestFolder = null;
	/**
	 * Base remote URL built by init, used whenever a caller passes no remote path.
	 */
	private String m_sftpUrl = null;
	private boolean m_sftpForceWrite = false;
	private boolean m_sftpFileResend = false;
	private String m_sftpFileResendPath = null;
	private UserAuthenticator m_sftpAuth = null;
	/**
	 * Set in `sftpFile`'s finally block from the last resolved local file object, and closed by
	 * `closeFsManager`.
	 */
	private FileSystem m_fileSystem = null;
	
	public void init(Properties props) throws ProcessorException {
		LOGGER.info("Initializing GenericSftpAccess ...");

		String forceStr = (String)props.get(SFTP_FORCE_WRITE);
		// `Boolean.parseBoolean` is true only for "true" in any letter case, so any other value
		// leaves force-write off.
		if (forceStr != null && Boolean.parseBoolean(forceStr)) {
			LOGGER.info(SFTP_FORCE_WRITE + " is set to " + forceStr + ", enable SFTP force-write");
			m_sftpForceWrite = true;
		}
		
		String resendStr = (String)props.get(SFTP_FILE_RESEND);
		if (resendStr != null && Boolean.parseBoolean(resendStr)) {
			LOGGER.info(SFTP_FILE_RESEND + " is set to " + resendStr + ", enable SFTP file-resend");
			m_sftpFileResend = true;
			// Read only when resend is enabled; `destroy` throws if it is then null or empty.
			m_sftpFileResendPath = (String)props.get(SFTP_FILE_RESEND_PATH);
		}
		
		m_sftpServer = props.getProperty(SFTP_SERVER);
		if (StringUtils.isBlank(m_sftpServer)) {
			throw new ProcessorException("SFTP Server not specified");
		}
		
		// Optional: when absent the base URL is just the server.
		m_sftpDestFolder = props.getProperty(SFTP_DEST_FOLDER);
		
		String m_sftpUsername = props.getProperty(SFTP_USERNAME);
		if (StringUtils.isBlank(m_sftpUsername)) {
			throw new ProcessorException("SFTP User not specified");
		}

		String m_sftpPassword = props.getProperty(SFTP_PASSWORD);
		if (StringUtils.isBlank(m_sftpPassword)) {
			throw new ProcessorException("SFTP Password not specified");
		}
		
		LOGGER.info("SFTP Server [" + m_sftpServer + "], User [" + m_sftpUsername + "] and password retrieved.");
		
		m_sftpAuth = new StaticUserAuthenticator(null, m_sftpUsername, m_sftpPassword);
		
		StringBuilder urlSB = new StringBuilder("sftp://");
		urlSB.append(m_sftpServer);
		if (m_sftpDestFolder != null) {
			urlSB.append(m_sftpDestFolder);
		}
		m_sftpUrl = urlSB.toString();

		LOGGER.debug("SFTP URL: " + urlSB.toString());
	}

	public void sftpFile(String localFilepath) throws ProcessorException {
		sftpFile(localFilepath, null);
	}
	
	public void sftpFile(String localFilepath, String remoteFilepath) throws ProcessorException {
		String filename = null;
		// Only a separator after index 0 splits off the file name; otherwise the whole string is
		// used as the name.
		int sepIdx = localFilepath.lastIndexOf(File.separator);
		if (sepIdx > 0) { 
			filename = localFilepath.substring(sepIdx+1);
		} else {
			filename = localFilepath;
		}

		LOGGER.debug("file to SFTP: " + filename);
		FileObject localFileObject = null;
		FileObject remoteFileObject = null;
		
		FileSystemManager manager = null;
		try {
			FileSystemOptions opts = new FileSystemOptions();
			// The authenticator goes only into the options used for the remote resolve; the local
			// file is resolved without them.
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, m_sftpAuth);
			manager = VFS.getManager();
			if (remoteFilepath == null) {
				remoteFilepath = m_sftpUrl;
			}
			LOGGER.debug("resolve LOCAL file " + localFilepath);
			localFileObject = manager.resolveFile(localFilepath);
			LOGGER.debug("resolve REMOTE file " + remoteFilepath + File.separator+ filename);
			remoteFileObject = manager.resolveFile(remoteFilepath + File.separator+ filename, opts);
			// Without force-write, an existing remote file aborts the upload before any copy, and
			// the local file is kept.
			if (remoteFileObject.exists() && !m_sftpForceWrite) {
				throw new ProcessorException(m_sftpDestFolder + File.separator+ filename + " already exists, SFTP aborted");
			}
			
		    remoteFileObject.copyFrom(localFileObject, Selectors.SELECT_SELF);
		    LOGGER.info(localFileObject.getURL() + " SFTP'd to " + m_sftpServer);
		    
		    // The local file is deleted only after a successful copy; a failed delete is logged
		    // and does not fail the upload.
		    try {
		    	localFileObject.delete();
		    } catch (FileSystemException e) {
		    	LOGGER.warn("Unable to remove local file " + localFileObject.getName(), e);
		    }

		} catch (FileSystemException fse) {
			throw new ProcessorException(fse.getMessage());
		} finally {
			if (localFileObject != null) {
				// Runs on success and failure alike, so `closeFsManager` later closes whichever
				// file system was resolved last.
				m_fileSystem = localFileObject.getFileSystem();
			}
		}
	}
	
	public void sftpFiles(String localFileOrWCExp) throws ProcessorException {
		sftpFiles(localFileOrWCExp, null);
	}
	
	public void sftpFiles(String localFileOrWCExp, String remoteFilepath) throws ProcessorException {
		int sepIdx = localFileOrWCExp.lastIndexOf(File.separator);
		String dirStr = localFileOrWCExp.substring(0, sepIdx);
		File dir = new File(dirStr);
		String pattern = localFileOrWCExp.substring(sepIdx+1);
		FileFilter fileFilter = new WildcardFileFilter(pattern);
		File[] files = dir.listFiles(fileFilter);
		// `listFiles` returns null when the directory does not exist or cannot be read, which is
		// treated as nothing to send.
		if (files == null) {
			return;
		}
		
		for (File f : files) {
			// Files are sent one by one, so the first `ProcessorException` stops the rest of the
			// batch.
			sftpFile(f.getAbsolutePath(), remoteFilepath);
		}
	}
	
	/**
	 * With resend enabled, the resend path is treated as a wildcard expression, and every matching
	 * local file is uploaded before the file system is closed.
	 */
	public void destroy() throws ProcessorException {
		if (m_sftpFileResend) {
			if (m_sftpFileResendPath == null || m_sftpFileResendPath.isEmpty()) {
				// Closes the file system before throwing, so the error does not skip cleanup.
				closeFsManager();
				throw new ProcessorException("empty sftp_file_resend_path, cannot resend!");
			} else {
				LOGGER.debug("Checking old files to resend...");
				sftpFiles(m_sftpFileResendPath);
			}
		}
		closeFsManager();
	}
	
	private void closeFsManager() throws ProcessorException {
		if (m_fileSystem != null) {
			try {
				VFS.getManager().closeFileSystem(m_fileSystem);
			} catch (FileSystemException e) {
				throw new ProcessorException(e.getMessage());
			}
		}
	}
}
