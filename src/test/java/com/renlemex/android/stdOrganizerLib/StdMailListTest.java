/*
 * Robolectric tests of the mail list against the in-process servers of MailServers. setUp starts
 * them and stores the account's address, password and sender name in StdPrefClass, and tearDown
 * stops them. Tests seed folders with messages built by mail, then open StdMailList from the main
 * screen, by voice, or from a std's context menu. They wait for loading with waitLoaded, then read
 * row views or the server folders to check reading, attachments, archive, trash, forwarding,
 * searches and voice-driven sending. The folder dialogs shown on first use are answered by pick,
 * and the choices end up in preferences.
 */
package com.renlemex.android.stdOrganizerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlemex.android.Device;
import com.renlemex.android.mail.MailServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class StdMailListTest {
	/**
	 * JUnit creates the test object for each method, so each test gets its own servers.
	 */
	private final MailServers mServers = new MailServers();

	@Before
	public void setUp() throws Exception {
		mServers.start();
		StdPrefClass p = new StdPrefClass(Device.app());
		p.putString("Mail_Address", MailServers.ADDRESS);
		p.putString("Mail_PW", MailServers.PASSWORD);
		p.putString("Mail_Sender", "Me");
	}

	@After
	public void tearDown() {
		mServers.stop();
	}

	/**
	 * Builds a message to the account plus a second address. The text and optional HTML become
	 * parts of a multipart/alternative. When attachment is given, that alternative is wrapped in a
	 * multipart/mixed next to an attachment part with that file name whose text is "the notes".
	 */
	private static MimeMessage mail(String from, String subject, String text, String html, String attachment)
			throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setRecipients(Message.RecipientType.TO, MailServers.ADDRESS + ", boss@firm.example");
		m.setSubject(subject);
		MimeMultipart alt = new MimeMultipart("alternative");
		MimeBodyPart t = new MimeBodyPart();
		t.setText(text);
		alt.addBodyPart(t);
		if (html != null) {
			MimeBodyPart h = new MimeBodyPart();
			h.setContent(html, "text/html");
			alt.addBodyPart(h);
		}
		// Without an attachment the alternative part is the whole content, with no mixed layer.
		if (attachment == null) {
			m.setContent(alt);
		} else {
			MimeMultipart mixed = new MimeMultipart("mixed");
			MimeBodyPart body = new MimeBodyPart();
			body.setContent(alt);
			mixed.addBodyPart(body);
			MimeBodyPart a = new MimeBodyPart();
			a.setText("the notes");
			a.setFileName(attachment);
			a.setDisposition(MimeBodyPart.ATTACHMENT);
			mixed.addBodyPart(a);
			m.setContent(mixed);
		}
		return m;
	}

	/**
	 * Waits until the adapter exists and holds exactly count rows; a row count above or below it
	 * keeps waiting.
	 */
	private static StdMailList waitLoaded(final StdMailList list, final int count) throws Exception {
		Device.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return list.getListAdapter() != null && list.getListAdapter().getCount() == count;
			}
		});
		return list;
	}

	/**
	 * Builds a new row view for pos, so it reflects the adapter's current state rather than an
	 * earlier view.
	 */
	private static View row(StdMailList list, int pos) {
		ListView lv = list.getListView();
		return list.getListAdapter().getView(pos, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Finds the dialog by title, clicks its item without a row view, and idles the looper so the
	 * choice is applied before the next dialog is looked up.
	 */
	private static void pick(String title, int item) {
		AlertDialog d = Device.dialog(title);
		d.getListView().performItemClick(null, item, item);
		ShadowLooper.idleMainLooper();
	}

	/** The inbox as the main screen's inbox button opens it, folders already chosen. */
	private StdMailList openInbox(int count) throws Exception {
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ivInbox).performClick();
		StdMailList list = Device.follow(main, StdMailList.class);
		// The folder dialogs come up here when no folders are stored yet. Item 0 of the first and
		// item 1 of the second give the folders checked in foldersListAndRead.
		if (Device.dialog(list.getString(R.string.pref_mail_folderAllMessages_title)) != null) {
			pick(list.getString(R.string.pref_mail_folderAllMessages_title), 0);
			pick(list.getString(R.string.pref_mail_folderTrash_title), 1);
		}
		return waitLoaded(list, count);
	}

	@Test
	public void foldersListAndRead() throws Exception {
		mServers.append("INBOX", mail("ann@mail.example", "older", "old text", null, null));
		mServers.append("INBOX", mail("bob@mail.example", "newer", "plain body", "<p>html <b>body</b></p>", null));
		// The later-appended message is listed first.
		StdMailList list = openInbox(2);
		StdPrefClass p = new StdPrefClass(Device.app());
		assertEquals("[Gmail]/All Mail", p.getString("Mail_FolderAllMessages1", ""));
		assertEquals("[Gmail]/Trash", p.getString("Mail_FolderTrash1", ""));

		View first = row(list, 0);
		assertEquals("newer", text(first, R.id.tvSubject));
		assertEquals("bob@mail.example", text(first, R.id.tvFrom));
		// Recipients are joined with a semicolon and no space.
		assertEquals(MailServers.ADDRESS + ";boss@firm.example", text(first, R.id.tvTo));
		assertFalse(text(first, R.id.tvDate).equals(""));
		// An unread message shows the mail icon and a hidden body.
		assertEquals(R.drawable.mail, shadowOf(((android.widget.ImageView) first.findViewById(R.id.ivSeen)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, first.findViewById(R.id.wvBody).getVisibility());

		// Opening row 0 shows the body with the HTML part, switches the icon to inbox, and sets
		// SEEN on the server.
		list.getListView().performItemClick(null, 0, 0);
		View open = row(list, 0);
		assertEquals(View.VISIBLE, open.findViewById(R.id.wvBody).getVisibility());
		assertTrue(shadowOf((WebView) open.findViewById(R.id.wvBody)).getLastLoadDataWithBaseURL().data.contains("html <b>body</b>"));
		assertEquals(R.drawable.inbox, shadowOf(((android.widget.ImageView) open.findViewById(R.id.ivSeen)).getDrawable()).getCreatedFromResId());
		// Server index 1 is the newer message, which is list row 0; the older one stays unseen.
		assertTrue(mServers.messages("INBOX")[1].isSet(Flags.Flag.SEEN));
		assertFalse(mServers.messages("INBOX")[0].isSet(Flags.Flag.SEEN));
	}

	@Test
	public void attachmentIsSavedAndOpened() throws Exception {
		mServers.append("INBOX", mail("ann@mail.example", "minutes", "see the notes", null, "notes.txt"));
		StdMailList list = openInbox(1);
		list.getListView().performItemClick(null, 0, 0);
		View open = row(list, 0);
		// The opened row lists attachment names in brackets.
		assertEquals("Attachments: [notes.txt]", text(open, R.id.tvAttachments));
		// The click saves the file in a folder named after the app and then starts a text/plain
		// view intent; the intent comes later than the click, so the test waits for it.
		list.onClick(open.findViewById(R.id.tvAttachments));
		final StdMailList l = list;
		Device.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(l).peekNextStartedActivity() != null;
			}
		});
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		File saved = new File(view.getData().getPath());
		assertEquals("notes.txt", saved.getName());
		assertTrue(saved.getPath().contains("/" + list.getString(R.string.app_nameLib) + "/"));
		assertEquals("the notes", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));

		// with no app for the type the attachment stays saved and the progress dialog goes
		shadowOf(Device.app()).checkActivities(true);
		list.onClick(open.findViewById(R.id.tvAttachments));
		// The progress dialog is the latest one shown after the click, and the test ends once it
		// closes.
		final android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Device.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
	}

	@Test
	public void archiveTrashAndForward() throws Exception {
		mServers.append("INBOX", mail("ann@mail.example", "to trash", "bye", null, null));
		mServers.append("INBOX", mail("bob@mail.example", "to archive", "done", null, null));
		mServers.append("INBOX", mail("cy@mail.example", "to forward", "line one", null, null));
		// Rows run newest first: forward, archive, trash.
		StdMailList list = openInbox(3);

		list.getListView().performItemClick(null, 0, 0);
		// The forward chooser's mail intent has an "F: " subject prefix and a body that names the
		// sender and ends with the original text.
		shadowOf(list).clickMenuItem(R.id.menu_forward);
		Intent fwd = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("F: to forward", fwd.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = fwd.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("From: cy@mail.example") && body.endsWith("line one"));

		list.getListView().performItemClick(null, 1, 1);
		// Archive moves the message from the inbox to the all-messages folder, and the reloaded
		// list of two rows has the trash message at row 1.
		shadowOf(list).clickMenuItem(R.id.menu_archive);
		waitLoaded(list, 2);
		assertEquals(2, mServers.messages("INBOX").length);
		assertEquals("to archive", mServers.messages("[Gmail]/All Mail")[0].getSubject());
		assertEquals("to trash", text(row(list, 1), R.id.tvSubject));

		list.getListView().performItemClick(null, 1, 1);
		// Trash moves row 1 to the trash folder, and the all-messages folder still holds only the
		// archived message.
		shadowOf(list).clickMenuItem(R.id.menu_trash);
		waitLoaded(list, 1);
		assertEquals("to forward", mServers.messages("INBOX")[0].getSubject());
		assertEquals("to trash", mServers.messages("[Gmail]/Trash")[0].getSubject());
		assertEquals(1, mServers.messages("[Gmail]/All Mail").length);
	}

	@Test
	public void searchStdsFromAMailAndMailFromAStd() throws Exception {
		mServers.append("INBOX", mail("ann@mail.example", "invoice march", "pay", null, null));
		StdMailList list = openInbox(1);
		list.getListView().performItemClick(null, 0, 0);
		// Both searches start StdList with the mail subject, first as the filter string and then
		// as the filter tag.
		shadowOf(list).clickMenuItem(R.id.menu_searchStdByTitle);
		Intent byTitle = shadowOf(list).getNextStartedActivity();
		assertEquals(StdList.class.getName(), byTitle.getComponent().getClassName());
		assertEquals("invoice march", byTitle.getStringExtra(StdList.EXTRA_FILTERSTRING));
		shadowOf(list).clickMenuItem(R.id.menu_searchStdByTags);
		assertEquals("invoice march", shadowOf(list).getNextStartedActivity().getStringExtra(StdList.EXTRA_FILTERTAG));

		// a std's "search mail by title" looks in the folder of all messages
		mServers.append("[Gmail]/All Mail", mail("ann@mail.example", "invoice march", "pay", null, null));
		mServers.append("[Gmail]/All Mail", mail("bob@mail.example", "holiday", "sea", null, null));
		mServers.append("[Gmail]/All Mail", mail("cy@mail.example", "receipt", "for the invoice", null, null));
		// Two of the three messages contain "invoice", one in its subject and one only in its
		// body; the later-appended one is listed first.
		StdMailList found = waitLoaded(searchMailFromAStd("invoice"), 2);
		assertEquals("receipt", text(row(found, 0), R.id.tvSubject));
		assertEquals("invoice march", text(row(found, 1), R.id.tvSubject));
	}

	/** A std's context menu "search mail by title", as the list of all stds offers it. */
	private static StdMailList searchMailFromAStd(String title) {
		// Context item 19 is the id StdListTest names MENU_SEARCHMAILBYTITLE, sent for row 0 of
		// the All list.
		long id = Device.addStd("Work", 0, title, "");
		StdOrganizerLib main = Device.startMain(true);
		main.findViewById(R.id.mmenu_All).performClick();
		StdList stds = Device.follow(main, StdList.class);
		stds.onContextItemSelected(Device.contextItem(19, 0, id));
		return Device.follow(stds, StdMailList.class);
	}

	@Test
	public void searchMailFromAStdBeforeTheFoldersWereChosen() throws Exception {
		mServers.append("[Gmail]/All Mail", mail("ann@mail.example", "invoice march", "pay", null, null));
		StdMailList found = searchMailFromAStd("invoice");
		pick(found.getString(R.string.pref_mail_folderAllMessages_title), 0);
		pick(found.getString(R.string.pref_mail_folderTrash_title), 1);
		assertEquals("invoice march", text(row(waitLoaded(found, 1), 0), R.id.tvSubject));
	}

	@Test
	public void wrongPasswordShowsNotConnected() throws Exception {
		// With a wrong password the list shows a dialog whose message starts with the
		// not-connected help text, and the activity stays open.
		new StdPrefClass(Device.app()).putString("Mail_PW", "wrong");
		StdOrganizerLib main = Device.startMain(true);
		main.findViewById(R.id.ivInbox).performClick();
		StdMailList list = Device.follow(main, StdMailList.class);
		AlertDialog msg = Device.dialog(null);
		assertTrue(String.valueOf(shadowOf(msg).getMessage()).startsWith(list.getString(R.string.help_mail_notConnected)));
		assertFalse(list.isFinishing());
	}

	@Test
	public void sendMailByVoice() throws Exception {
		// Device.turn feeds one recognised phrase and returns the app's answer. The dialogue asks
		// for subject, text and recipients, each confirmed, and a match picked by its number
		// becomes the recipient.
		Device.installRecognizer();
		Device.installProviders();
		Device.addContact("Ann Lee", "ann@mail.example", null);
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ivVoice).performClick();
		Device.turn(main, "send mail");
		assertEquals("Subject: say the text", Device.turn(main, "meeting moved"));
		Device.turn(main, "confirm");
		assertEquals("Message: say the text", Device.turn(main, "the meeting is at ten tomorrow"));
		Device.turn(main, "confirm");
		assertEquals("Recipients: say the name", Device.turn(main, "Ann Lee"));
		assertTrue(Device.turn(main, "1").contains("ann@mail.example"));
		assertTrue(Device.turn(main, "confirm").contains("1: ann@mail.example"));

		// Exactly one message reached SMTP, with the sender written as the stored name followed by
		// the address in angle brackets.
		jakarta.mail.internet.MimeMessage[] got = mServers.smtp().getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("meeting moved", got[0].getSubject());
		assertEquals("the meeting is at ten tomorrow", String.valueOf(got[0].getContent()).trim());
		assertEquals("ann@mail.example", got[0].getAllRecipients()[0].toString());
		assertEquals("Me <" + MailServers.ADDRESS + ">", got[0].getFrom()[0].toString());
		assertTrue(Device.spoken().startsWith(main.getString(R.string.speak_messageSent)));
	}

	@Test
	public void replyAndForwardByVoice() throws Exception {
		Device.installRecognizer();
		Device.installProviders();
		Device.addContact("Cy Dean", "cy@mail.example", null);
		mServers.append("INBOX", mail("ann@mail.example", "lunch", "at noon?", null, null));
		StdPrefClass p = new StdPrefClass(Device.app());
		// Folders are stored up front, so opening the inbox by voice shows no folder dialogs.
		p.putString("Mail_FolderAllMessages1", "[Gmail]/All Mail");
		p.putString("Mail_FolderTrash1", "[Gmail]/Trash");
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ivVoice).performClick();
		Device.turn(main, "inbox");
		StdMailList list = waitLoaded(Device.follow(main, StdMailList.class), 1);

		// Saying reply reads back the subject; the reply goes to the original sender with an "R: "
		// prefix.
		assertEquals("lunch", Device.turn(list, "reply"));
		Device.turn(list, "yes see you there");
		Device.turn(list, "confirm");
		assertTrue(Device.turn(list, "confirm").contains("1: ann@mail.example"));
		jakarta.mail.internet.MimeMessage[] got = mServers.smtp().getReceivedMessages();
		assertEquals("R: lunch", got[0].getSubject());
		assertEquals("ann@mail.example", got[0].getAllRecipients()[0].toString());
		// Carriage returns are stripped, so the newline after the spoken text matches whatever
		// line endings the body uses.
		String body = String.valueOf(got[0].getContent()).replace("\r", "");
		assertTrue(body, body.startsWith("yes see you there\n") && body.contains("at noon?"));

		// Forward asks for the text and then a recipient by name and number; it is the second
		// message SMTP receives.
		Device.turn(list, "forward");
		Device.turn(list, "for you");
		Device.turn(list, "confirm");
		Device.turn(list, "Cy Dean");
		Device.turn(list, "1");
		Device.turn(list, "confirm");
		got = mServers.smtp().getReceivedMessages();
		assertEquals("F: lunch", got[1].getSubject());
		assertEquals("cy@mail.example", got[1].getAllRecipients()[0].toString());
	}
}
