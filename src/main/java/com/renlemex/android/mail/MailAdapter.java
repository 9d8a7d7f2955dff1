/*
 * Adapts an array of javax.mail messages to list rows and shows them newest-first by reading the
 * array from its end. Every row gets sender, recipients, date, subject and a seen or unseen icon.
 * Only the row at mListPos also shows the attachment list and the body, and showing that body
 * marks the message seen. Child views are cached per row in a MessageHolder so recycled rows skip
 * findViewById.
 */
package com.renlemex.android.mail;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlemex.android.stdOrganizerLib.R;

import java.io.IOException;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

public class MailAdapter extends ArrayAdapter<Message> {
	Context context;
	int layoutResourceId;
	Message data[] = null;
	int mListPos;
	GMailReader mGMail; // necessary to read the body of the mail
	private View.OnClickListener mOnClickL; // needed for the attachments click

	public MailAdapter(Context context, int aLayoutResourceId, int aRowResource,
			Message[] aMessages, int aListPos,
			View.OnClickListener aOnClickListener) {
		super(context, aLayoutResourceId, aRowResource, aMessages);
		// Rows are inflated from aRowResource; aLayoutResourceId only goes to the superclass.
		this.layoutResourceId = aRowResource;
		this.context = context;
		this.data = aMessages;
		mListPos = aListPos;
		mOnClickL = aOnClickListener; // needed for the attachments click

		// In the shown code this reader is used only for body extraction, the HTML check and
		// text-to-HTML conversion.
		this.mGMail = new GMailReader("", "", context
				.getString(R.string.app_nameLib), "");

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MessageHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new MessageHolder();
			holder.tvFrom = (TextView) row.findViewById(R.id.tvFrom);
			holder.tvTo = (TextView) row.findViewById(R.id.tvTo);
			holder.tvSubject = (TextView) row.findViewById(R.id.tvSubject);
			holder.tvDate = (TextView) row.findViewById(R.id.tvDate);
			holder.tvAttachments = (TextView) row
					.findViewById(R.id.tvAttachments);
			holder.llAttachments = (LinearLayout) row
					.findViewById(R.id.llAttachments);
			holder.ivSeen = (ImageView) row.findViewById(R.id.ivSeen);
			holder.wvBody = (WebView) row.findViewById(R.id.wvBody);

			row.setTag(holder);
		} else {
			holder = (MessageHolder) row.getTag();
		}

		// var message is necessary because the messages are shown from the most
		// recent to the oldest
		Message message = data[data.length - 1 - position];
		holder.tvFrom.setText(GMailReader.getFromToString(message));
		holder.tvTo.setText(GMailReader.getAllrecipientsToString(message));
		// Attachments are hidden by default so that a recycled row that was selected does not keep
		// showing them.
		holder.llAttachments.setVisibility(View.GONE);

		// If the message is selected
		if (position == mListPos) {
			// Shows the attachments
			try {
				// Cleared first so a recycled row shows no stale list when this message has no
				// attachments; a failure while listing leaves the attachment area hidden.
				holder.tvAttachments.setText("");
				List<String> att = GMailReader.getAttachmentsList(message);
				
				if (att.size() > 0) {
					holder.tvAttachments.setText(this.context
							.getString(R.string.label_attachments)
							+ ": " + att.toString());
				}
				holder.tvAttachments.setOnClickListener(mOnClickL);
				holder.llAttachments.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}			
			// Shows the body of the mail
			holder.wvBody.setVisibility(View.VISIBLE);
			try {
				// SEEN is set before the date block below checks the flag, so the selected row
				// gets the read icon.
				message.setFlag(Flags.Flag.SEEN, true);
				String body = mGMail.getContentText(message, false);
				// Plain text is converted to HTML because the WebView is loaded as text/html.
				if (!mGMail.isHtmlText())
					body = mGMail.TextToHtml(body);
				holder.wvBody.loadDataWithBaseURL("fake://not/needed", body,
						"text/html", "utf-8", "");
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// Hidden on every other row, including recycled rows that earlier held the selected
			// message.
			holder.wvBody.setVisibility(View.GONE);

		}

		// Shows the date, seen state and subject of the mail
		try {
			holder.tvDate.setText(message.getSentDate().toLocaleString());
			// vemos si ha sio leido (visto) o hay que marcarlo como no leido
			// (visto)
			if (message.isSet(Flags.Flag.SEEN))
				holder.ivSeen.setImageResource(R.drawable.inbox);
			else
				holder.ivSeen.setImageResource(R.drawable.mail);
			holder.tvSubject.setText(message.getSubject());

		} catch (MessagingException e) {
			e.printStackTrace();
		} ;

		return row;
	}

	/**
	 * Holds a row's child views; it is stored as the row tag so getView finds them again when the
	 * row is reused.
	 */
	static class MessageHolder {
		TextView tvFrom;
		TextView tvTo;
		TextView tvSubject;
		TextView tvDate;
		TextView tvAttachments;
		LinearLayout llAttachments;
		ImageView ivSeen;
		WebView wvBody;

	}
}
