package com.renlemex.android.mail;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

/**
 * Gmail over IMAP (reading) and SMTP (sending). The hosts, ports and protocols are Gmail's unless
 * the system properties gmailreader.imap.* and gmailreader.smtp.* (protocol, host, port) say
 * otherwise.
 */
public class GMailReader {

	private String mAddress;
	private String mPassword;
	private String mSenderName;
	private Session mSession;
	private Store mStore;
	private Folder mFolder;		// the folder of the last readMail, left open read-write
	private boolean mIsHtml;	// the last getContentText returned HTML

	public GMailReader(String address, String password, String appName, String senderName) {
		mAddress = address;
		mPassword = password;
		mSenderName = senderName;
	}

	private static String setting(String key, String defValue) {
		return System.getProperty("gmailreader." + key, defValue);
	}

	private Session getSession() {
		if (mSession == null) {
			Properties props = new Properties();
			String smtp = setting("smtp.protocol", "smtps");
			props.put("mail.transport.protocol", smtp);
			props.put("mail." + smtp + ".host", setting("smtp.host", "smtp.gmail.com"));
			props.put("mail." + smtp + ".port", setting("smtp.port", "465"));
			props.put("mail." + smtp + ".auth", "true");
			mSession = Session.getInstance(props);
		}
		return mSession;
	}

	/**
	 * Connects the IMAP store when it is not connected yet; a wrong address or password throws.
	 */
	public boolean connect() throws MessagingException {
		if (mStore == null || !mStore.isConnected()) {
			mStore = getSession().getStore(setting("imap.protocol", "imaps"));
			mStore.connect(setting("imap.host", "imap.gmail.com"),
					Integer.parseInt(setting("imap.port", "993")), mAddress, mPassword);
		}
		return mStore.isConnected();
	}

	/**
	 * Messages of the folder, oldest first. A filter keeps those whose subject or body holds it;
	 * seen true keeps only the messages not read yet.
	 */
	public Message[] readMail(String folder, String filter, boolean seen) throws MessagingException {
		if (mFolder != null && mFolder.isOpen())
			mFolder.close(true);
		mFolder = mStore.getFolder(folder);
		mFolder.open(Folder.READ_WRITE);

		SearchTerm term = null;
		if (filter != null && !filter.equals(""))
			term = new OrTerm(new SubjectTerm(filter), new BodyTerm(filter));
		if (seen) {
			SearchTerm unseen = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
			term = (term == null) ? unseen : new AndTerm(term, unseen);
		}
		if (term == null)
			return mFolder.getMessages();
		return mFolder.search(term);
	}

	public void closeAll() {
		try {
			if (mFolder != null && mFolder.isOpen())
				mFolder.close(true);
			if (mStore != null)
				mStore.close();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the message from its folder; on Gmail it stays in "All Mail".
	 */
	public void archiveMessage(Message msg) {
		try {
			msg.setFlag(Flags.Flag.DELETED, true);
			msg.getFolder().expunge();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the message to trashFolder, then removes it from its folder.
	 */
	public void trashMessage(Message msg, String trashFolder) {
		try {
			msg.getFolder().copyMessages(new Message[] { msg }, mStore.getFolder(trashFolder));
			archiveMessage(msg);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Full names of the folders under parent ("[Gmail]/Trash" ...); none when it can't be listed.
	 */
	public String[] getFolderArray(String parent) {
		List<String> names = new ArrayList<String>();
		try {
			for (Folder f : mStore.getFolder(parent).list())
				names.add(f.getFullName());
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The text of the message. Of the alternatives of a message, the plain text is taken when
	 * preferText is true, the HTML otherwise; isHtmlText tells which one came back.
	 */
	public String getContentText(Message msg, boolean preferText) throws MessagingException, IOException {
		mIsHtml = false;
		String text = getText(msg, preferText);
		return (text == null) ? "" : text;
	}

	public boolean isHtmlText() {
		return mIsHtml;
	}

	private String getText(Part p, boolean preferText) throws MessagingException, IOException {
		if (p.isMimeType("text/*") && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
			mIsHtml = p.isMimeType("text/html");
			return p.getContent().toString();
		}
		if (p.isMimeType("multipart/alternative")) {
			Multipart mp = (Multipart) p.getContent();
			String wanted = preferText ? "text/plain" : "text/html";
			String other = null;
			boolean otherHtml = false;
			for (int i = 0; i < mp.getCount(); i++) {
				Part bp = mp.getBodyPart(i);
				if (bp.isMimeType(wanted))
					return getText(bp, preferText);
				if (other == null) {
					other = getText(bp, preferText);
					otherHtml = mIsHtml;
				}
			}
			mIsHtml = otherHtml;
			return other;
		}
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String s = getText(mp.getBodyPart(i), preferText);
				if (s != null)
					return s;
			}
		}
		return null;
	}

	public String TextToHtml(String text) {
		return "<html><body>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\n", "<br>") + "</body></html>";
	}

	public static String HtmlToText(String html) {
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
				.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</tr>|</li>", "\n")
				.replaceAll("<[^>]*>", "")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&")
				.trim();
	}

	public static String getFromToString(Message msg) {
		try {
			return addressesToString(msg.getFrom());
		} catch (MessagingException e) {
			return "";
		}
	}

	public static String getAllrecipientsToString(Message msg) {
		try {
			return addressesToString(msg.getAllRecipients());
		} catch (MessagingException e) {
			return "";
		}
	}

	private static String addressesToString(Address[] addresses) {
		String ret = "";
		if (addresses != null) {
			for (Address a : addresses) {
				String s = (a instanceof InternetAddress) ? ((InternetAddress) a).getAddress() : a.toString();
				ret = ret.equals("") ? s : ret + ";" + s;
			}
		}
		return ret;
	}

	/**
	 * File names of the attachments, in the order of the parts.
	 */
	public static List<String> getAttachmentsList(Message msg) throws MessagingException, IOException {
		List<Part> parts = new ArrayList<Part>();
		addAttachments(msg, parts);
		List<String> names = new ArrayList<String>();
		for (Part p : parts)
			names.add(p.getFileName());
		return names;
	}

	private static void addAttachments(Part p, List<Part> parts) throws MessagingException, IOException {
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				addAttachments(mp.getBodyPart(i), parts);
		} else if (p.getFileName() != null
				&& (Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || !p.isMimeType("text/*"))) {
			parts.add(p);
		}
	}

	/**
	 * The folder of the message's attachments: appName/<message id> on the external storage.
	 */
	public static File getRoot(String appName, Message msg) throws MessagingException {
		String id = (msg instanceof MimeMessage) ? ((MimeMessage) msg).getMessageID() : null;
		if (id == null)
			id = String.valueOf(msg.getMessageNumber());
		File root = new File(new File(Environment.getExternalStorageDirectory(), appName),
				id.replaceAll("[^A-Za-z0-9.@_-]", "_"));
		root.mkdirs();
		return root;
	}

	/**
	 * Writes the attachment fileName into getRoot; an existing file is kept unless overwrite.
	 */
	public static void saveAttachment(Message msg, String appName, String fileName, boolean overwrite)
			throws MessagingException, IOException {
		File file = new File(getRoot(appName, msg), fileName);
		if (file.exists() && !overwrite)
			return;
		List<Part> parts = new ArrayList<Part>();
		addAttachments(msg, parts);
		for (Part p : parts) {
			if (fileName.equals(p.getFileName())) {
				((MimeBodyPart) p).saveFile(file);
				return;
			}
		}
		throw new IOException("Attachment not found: " + fileName);
	}

	public void sendMessage(String[] to, String subject, String body)
			throws MessagingException, UnsupportedEncodingException {
		MimeMessage msg = new MimeMessage(getSession());
		msg.setFrom(new InternetAddress(mAddress, mSenderName));
		for (String addr : to)
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(addr));
		msg.setSubject(subject);
		msg.setText(body);
		Transport.send(msg, mAddress, mPassword);
	}
}
