/*
 * Sends plain-text email through an SMTP host using javax.mail, with a command line entry point
 * that reads the message body from a file. main splits the recipient argument with
 * getRecipientList, reads the body with getFromFile and calls send, exiting with status 1 when
 * either step fails. send reports failure through its boolean result instead of throwing, after
 * logging the details of each nested MessagingException. parseAddresses splits on commas like
 * getRecipientList but keeps the whitespace around each address.
 */
package edu.stanford.authority.harvester;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Simple email sender. Depends on javax.mail and log4j.
 *
 */
public class Mailer
{
	private static Logger _log = Logger.getLogger( Mailer.class.getName() );

	/**
	 * Thin command line wrapper to enter data from a file.
	 * @param args
	 */
	public static void main( String[] args )
	{
		// All five arguments are required; any extra arguments are ignored.
		if (args.length < 5)
		{
			System.err.println(
				"\nUsage:\njava Mailer <host> <subject> <from> <recipients> <body text file>");
			return;
		}

		String host = args[0];
		_log.debug("Mail host: " + host);

		String subject = args[1];
		_log.debug("Mail subject: " + subject );

		String from = args[2];
		_log.debug("Mail from: " + from);

		String[] recipients = getRecipientList(args[3]);
		_log.debug("Mail recipients: " + args[3]);

		try
		{
			String msg = getFromFile(args[4]);
			// send has already logged the cause, so main only turns a false result into exit
			// status 1.
			if ( !send( from, recipients, host, subject, msg ) )
			{
				System.exit(1);
			}
			_log.debug("Message sent");
		}
		catch( IOException ioe )
		{
			_log.fatal( "Unable to read message from file: " + ioe.getMessage() );
			System.exit(1);
		}
	}

	/**
	 * Splits on commas and trims each token, so "a@x , b@y" gives "a@x" and "b@y"; StringTokenizer
	 * skips empty tokens, so ",," adds nothing and an empty string gives an empty array.
	 */
	public static String[] getRecipientList( String to )
	{
		ArrayList theList = new ArrayList();
		StringTokenizer st = new StringTokenizer(to,",");
		while( st.hasMoreTokens())
		{
			theList.add( st.nextToken().trim() );
		}

		return (String[])theList.toArray( new String[0] );
	}

	public static String getFromFile( String fileName ) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		// readLine strips each line terminator and a "\n" is appended, so CRLF line endings become
		// "\n" and a nonempty result always ends with a newline.
		LineNumberReader in = new LineNumberReader( new FileReader( fileName ) );

		String line = null;
		try
		{
			while( ( line = in.readLine()) != null )
			{
				sb.append(line + "\n");
			}
		}
		finally
		{
			// Closing in finally releases the file when a read fails, while the IOException still
			// reaches the caller.
			in.close();
		}
		return sb.toString();
	}

	// Returns false when the mail could not be sent; the failure is logged, not thrown.
	public static boolean send( String from, String[] recipients, String host,
							String subject, String msgText )
	{
		boolean debug = false;

		// Set the host smtp address
		Properties props = new Properties();
		// Only the SMTP host is set; every other mail setting keeps its javax.mail default.
		props.put("mail.smtp.host", host);
	    if( debug )
		{
			props.put("mail.debug", "false");
		}

		// create some properties and get the default Session
		Session session = Session.getDefaultInstance(props, null);
		session.setDebug(debug);

		try {
			// create a message
			Message msg = new MimeMessage(session);
			msg.setSentDate( new Date() );
			msg.setFrom(new InternetAddress(from));

			// A malformed recipient throws AddressException, which is a MessagingException, so
			// nothing is sent and send returns false.
			InternetAddress[] addressTo = new InternetAddress[recipients.length];
			for( int i = 0; i < recipients.length; i++)
			{
				addressTo[i] = new InternetAddress(recipients[i]);
			}
			msg.setRecipients(Message.RecipientType.TO, addressTo);

			msg.setSubject(subject);
			msg.setText(msgText);

			// Send it
			Transport.send(msg);
			return true;
		}
		catch (MessagingException mex)
		{
			_log.error("MessagingException in Mailer", mex);
			Exception ex = mex;
			// Walks the chain built by getNextException, logging the invalid, valid-unsent and
			// valid-sent addresses of each SendFailedException; the loop ends when the next link
			// is null or not a MessagingException.
			do
			{
				if (ex instanceof SendFailedException)
				{
					SendFailedException sfex = (SendFailedException)ex;
					Address[] invalid = sfex.getInvalidAddresses();
					if (invalid != null)
					{
						_log.error("\tInvalid Addresses:");
						if (invalid != null)
						{
							for (int i = 0; i < invalid.length; i++)
							{
								_log.error("\t" + invalid[i]);
							}
						}
					}
					Address[] validUnsent = sfex.getValidUnsentAddresses();
					if (validUnsent != null)
					{
						_log.error("\tValidUnsent Addresses:");
						if (validUnsent != null)
						{
							for (int i = 0; i < validUnsent.length; i++)
							{
								_log.error("\t" + validUnsent[i]);
							}
						}
					}
					Address[] validSent = sfex.getValidSentAddresses();
					if (validSent != null)
					{
						_log.error("\tValidSent Addresses:");
						if (validSent != null)
						{
							for (int i = 0; i < validSent.length; i++)
							{
								_log.error("\t" + validSent[i]);
							}
						}
					}
				}
			}while ((ex = ((MessagingException)ex).getNextException()) instanceof MessagingException);
			return false;
		}
	}

	/**
	 * Tokens are not trimmed, so "a@x, b@y" yields "a@x" and " b@y" with its leading space;
	 * Harvester uses this for its mailTo property.
	 */
	public static String[] parseAddresses( String addresses )
	{
		ArrayList theList = new ArrayList();
		StringTokenizer st = new StringTokenizer( addresses, "," );
		while( st.hasMoreTokens() )
		{
			String addr = st.nextToken();
			theList.add(addr);
		}

		return (String[])theList.toArray( new String[0] );
	}
}
