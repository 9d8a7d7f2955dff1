/*
 * Starts the IMAP server as a child process and an SMTP server without authentication, each on a
 * free port. It publishes both through gmailreader.* system properties and waits until the IMAP
 * port accepts connections. imap, append and messages open a new session and store on each call,
 * to seed and read folders. start must run first, because it sets the port and the SMTP server
 * that the other methods use.
 */
package com.renlemex.android.mail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * The mail servers of the tests, on this machine: Debian's dovecot for IMAP (stubs/dovecot) and
 * GreenMail for SMTP; GMailReader is pointed at both through its settings.
 */
public class MailServers {
	public static final String ADDRESS = "me@mail.example";
	public static final String PASSWORD = "secret";

	private Process mDovecot;
	private GreenMail mSmtp;
	private int mImapPort;
	private long mTime = 1700000000000L;

	/**
	 * Port 0 lets the system pick a free port; the socket is closed at once so the server can bind
	 * that port.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public void start() throws Exception {
		mImapPort = freePort();
		// A directory per port gives each run its own mail storage; the script's output goes to a
		// log file named by the same port.
		File dir = new File(System.getProperty("java.io.tmpdir"), "dovecot-" + mImapPort);
		mDovecot = new ProcessBuilder("sh", "stubs/dovecot/start.sh", dir.getPath(), String.valueOf(mImapPort), PASSWORD)
				.redirectErrorStream(true).redirectOutput(new File("target/dovecot-" + mImapPort + ".out")).start();
		int smtpPort = freePort();
		mSmtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mSmtp.start();
		System.setProperty("gmailreader.imap.protocol", "imap");
		System.setProperty("gmailreader.imap.host", "127.0.0.1");
		System.setProperty("gmailreader.imap.port", String.valueOf(mImapPort));
		System.setProperty("gmailreader.smtp.protocol", "smtp");
		System.setProperty("gmailreader.smtp.host", "127.0.0.1");
		System.setProperty("gmailreader.smtp.port", String.valueOf(smtpPort));
		// Polls until the IMAP port accepts a connection: up to 202 attempts 50 ms apart, about 10
		// seconds, then the last IOException is rethrown.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", mImapPort).close();
				break;
			} catch (java.io.IOException e) {
				if (i > 200)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	public void stop() {
		mDovecot.destroy();
		mSmtp.stop();
	}

	public GreenMail smtp() {
		return mSmtp;
	}

	/**
	 * Each call connects a new store as the test account; the caller owns it and closes it.
	 */
	public Store imap() throws Exception {
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", mImapPort, ADDRESS, PASSWORD);
		return store;
	}

	/** Puts a message into a folder, each one a minute after the one before. */
	public void append(String folder, MimeMessage msg) throws Exception {
		// mTime grows by 60000 before each use, so successive messages get sent dates exactly one
		// minute apart. saveChanges updates the headers before the message is stored.
		msg.setSentDate(new Date(mTime += 60000));
		msg.saveChanges();
		Store store = imap();
		store.getFolder(folder).appendMessages(new Message[] { msg });
		store.close();
	}

	public Message[] messages(String folder) throws Exception {
		Store store = imap();
		Folder f = store.getFolder(folder);
		f.open(Folder.READ_ONLY);
		Message[] all = f.getMessages();
		// Reading the flags loads them while the folder is open; the store is left open so the
		// returned messages stay usable.
		for (Message m : all)
			m.getFlags();
		return all;
	}
}
