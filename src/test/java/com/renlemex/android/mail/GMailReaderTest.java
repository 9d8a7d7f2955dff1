/*
 * Checks GMailReader's parsing of hand-built MIME messages, without any server. alternative()
 * builds a mixed message: an alternative part with plain and HTML bodies, followed by two
 * attachments. The tests check which body getContentText picks and the address and attachment
 * lists it reports. They also check the static text/HTML conversions.
 */
package com.renlemex.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class GMailReaderTest {

	/**
	 * The alternative part is nested inside the mixed part so that the body has to be found below
	 * the top level.
	 */
	private static MimeMessage alternative() throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress("ann@mail.example", "Ann"));
		m.setRecipients(Message.RecipientType.TO, "me@mail.example, bob@mail.example");
		m.setRecipients(Message.RecipientType.CC, "cy@mail.example");
		MimeMultipart mixed = new MimeMultipart("mixed");
		MimeMultipart alt = new MimeMultipart("alternative");
		MimeBodyPart t = new MimeBodyPart();
		t.setText("plain");
		alt.addBodyPart(t);
		MimeBodyPart h = new MimeBodyPart();
		h.setContent("<p>rich</p>", "text/html");
		alt.addBodyPart(h);
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(alt);
		mixed.addBodyPart(body);
		for (String name : new String[] { "a.pdf", "b.txt" }) {
			MimeBodyPart a = new MimeBodyPart();
			a.setText("x");
			a.setFileName(name);
			a.setDisposition(MimeBodyPart.ATTACHMENT);
			mixed.addBodyPart(a);
		}
		m.setContent(mixed);
		m.saveChanges();
		return m;
	}

	@Test
	public void textOrHtmlAsAsked() throws Exception {
		GMailReader r = new GMailReader("", "", "app", "");
		MimeMessage m = alternative();
		// Asking for plain text picks the plain alternative, and asking for HTML picks the HTML
		// one. isHtmlText reports the kind of the last result, so it is read after each call.
		assertEquals("plain", r.getContentText(m, true));
		assertFalse(r.isHtmlText());
		assertEquals("<p>rich</p>", r.getContentText(m, false));
		assertTrue(r.isHtmlText());

		MimeMessage onlyHtml = new MimeMessage(Session.getInstance(new Properties()));
		onlyHtml.setContent("<b>only</b>", "text/html");
		onlyHtml.saveChanges();
		// With only an HTML body, HTML comes back even when plain text is asked for.
		assertEquals("<b>only</b>", r.getContentText(onlyHtml, true));
		assertTrue(r.isHtmlText());
	}

	@Test
	public void addressesAttachmentsAndConversions() throws Exception {
		MimeMessage m = alternative();
		// Only the sender's address is returned, without its personal name. Recipients are joined
		// by ';', TO addresses before CC.
		assertEquals("ann@mail.example", GMailReader.getFromToString(m));
		assertEquals("me@mail.example;bob@mail.example;cy@mail.example", GMailReader.getAllrecipientsToString(m));
		assertEquals(Arrays.asList("a.pdf", "b.txt"), GMailReader.getAttachmentsList(m));

		// TextToHtml escapes <, > and &, turns a newline into <br> and wraps the result in html
		// and body tags.
		assertEquals("<html><body>a &lt;b&gt; &amp; c<br>d</body></html>",
				new GMailReader("", "", "app", "").TextToHtml("a <b> & c\nd"));
		// HtmlToText ends a paragraph with a newline, drops the style block and decodes the
		// entities.
		assertEquals("one\ntwo & <three>", GMailReader.HtmlToText("<p>one</p><style>p{}</style>two &amp; &lt;three&gt;"));
	}
}
