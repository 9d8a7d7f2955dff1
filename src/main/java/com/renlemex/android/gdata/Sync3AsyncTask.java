/*
 * Runs a two-way sync on a background thread between the local stds table and the events of the
 * user's writable Google calendars. run() marks the status as running, clears the error log and
 * starts the task. doInBackground then makes three passes. First, it pages through remote events
 * whose summary contains "=>", matches each to a local row by gid and settles differences by
 * updated timestamp. Second, it inserts local rows with no gid into the calendar of the same name.
 * Third, it deletes local rows that still have sync=0 and a gid. The extra fields starred,
 * priority, tags and link travel in the event description as a small XML document, or in an older
 * "name=>value;" list. The outcome is stored in preferences, and onPostExecute refreshes the view
 * and, on success, notifies the response.
 */
package com.renlemex.android.gdata;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renlemex.android.common.Utils;
import com.renlemex.android.stdOrganizerLib.StdDateTime;
import com.renlemex.android.stdOrganizerLib.StdDbAdapter;
import com.renlemex.android.stdOrganizerLib.StdPrefClass;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Sync3AsyncTask extends AsyncTask<Void, Void, Boolean> {

	/** fields to request in the listCalendars call */
	private static final String FEED_FIELDS = "items(id,summary)";

	private static final String FIELDS = "id,summary";

	/**
	 * Separates the name=>value pairs of the older description format that splitEventEntry still
	 * reads.
	 */
	private static final String CONTENT_SEPARATOR = ";";

	/**
	 * Root name and version attribute written by copyCursorToEntry. splitEventEntry recognizes the
	 * XML form by the "<STD" prefix, so renaming the root breaks that detection.
	 */
	private static final String XML_ROOT = "STD";
	private static final String XML_VERNAME = "version";
	private static final String XML_VER1 = "1";

	// Cursore delle Std scritte
	private Cursor mStdCursor;
	private Activity mActivity;
	private StdDbAdapter mDbHelper;
	private StdPrefClass mPrefs;

	/**
	 * Notified only when doInBackground returns true.
	 */
	Sync3AsyncResponse mResponse;
	final Sync3Service mSync3Service;
	final Sync3UI mSync3UI;

	/**
	 * Writable calendars loaded in the first pass and reused in the insert pass, where they are
	 * matched by summary against a row's calendar column.
	 */
	List<CalendarListEntry> calsEntry;

	// Dati della std letti da description
	private String event_title;
	private String event_task;
	private String event_tags;
	private String event_link;
	private int event_starred;
	private int event_priority;

	/**
	 * Written only after a complete sync, as an RFC 3339 string.
	 */
	public static final String PREF_LASTSYNC_DATETIME = "StdOrganizer.Sync3Task.Last_sync_datetime";
	// esito ultima sincro GOOGLE (-1 sincro non eseguita)
	public static final String PREF_STATUS = "StdOrganizer.Sync3Task.Status";
	// errorlog visualizzabile in caso di errore in PREF... se non vuoto
	public static final String PREF_LASTSYNC_ERRORLOG = "StdOrganizer.Sync3Task.ErrorLog";

	public static int STATUS_OK = 0;
	public static int STATUS_RUNNING = 1;
	public static int STATUS_ERROR = -1;

	private static final String TAG = "StdOrganizer.Sync3Task";

	/**
	 * Activity and preferences come from the service. The database adapter is created here but
	 * opened only in doInBackground.
	 */
	public Sync3AsyncTask(Sync3AsyncResponse response, Sync3Service s3service,
			Sync3UI s3UI) {
		mResponse = response;
		mSync3Service = s3service;
		mSync3UI = s3UI;
		mActivity = s3service.getActivity();
		mPrefs = s3service.getPrefs();
		mDbHelper = new StdDbAdapter(mActivity);
	}

	/**
	 * Runs on the UI thread after the background work. The view is refreshed in both outcomes, and
	 * a failure is reported only through PREF_STATUS and PREF_LASTSYNC_ERRORLOG.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		mSync3UI.refreshView();
		if (result) {
			mResponse.syncFinish("");
		}
		super.onPostExecute(result);
	}

	/**
	 * Use this instead of execute() so that RUNNING status and an empty error log are visible
	 * before the work starts. An AsyncTask runs only once, so each sync needs a new instance.
	 */
	public void run() {
		mPrefs.putInt(PREF_STATUS, STATUS_RUNNING);
		mPrefs.putString(PREF_LASTSYNC_ERRORLOG, "");
	    mSync3UI.refreshView();
		execute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Resetta tutti i campi sync
			mDbHelper.open();
			// rendi tutte le std non sincronizzate
			String zQryReset = "UPDATE stds SET sync=0 ";
			mDbHelper.execSQL(zQryReset);

			// Because of the reset just before it, this query selects every row. It is reused for
			// the insert pass.
			String zQrySelect = "Select * from stds WHERE sync=0";

			//Creo liste di calendario
			final Calendar.Events events = mSync3Service.getClient().events();
			// Lists only calendars at or above the writer access role and fetches only their id
			// and summary.
			final CalendarList cl = mSync3Service.getClient().calendarList()
					.list().setMinAccessRole(Sync3LoadCalsTask.ACCESSROLE_WRITER).setFields(FEED_FIELDS)
					.execute();
			calsEntry = cl.getItems();

			// This single cursor is rescanned by positionStdTo for every event, so matching costs
			// one pass over all rows per event.
			mStdCursor = mDbHelper.rawQuery(zQrySelect);
			for (CalendarListEntry calEntry : calsEntry) {
				String pageToken = null;
				// A null pageToken requests the first page, and the loop ends when the response
				// gives no next-page token.
				do {
					final Events eventsTmp = mSync3Service.getClient()
							.events().list(calEntry.getId())
							.setPageToken(pageToken).execute();
					final List<Event> eventsList = eventsTmp.getItems();

					Log.v(TAG,
							"calendar: " + calEntry.getSummary()
									+ ". Start to scan eventEntry");
					for (Event event : eventsList) {
						Log.v(TAG, "eventFeed title:" + event.getSummary());

						// Only events with "=>" in the summary and a start time are treated as
						// stds. All other events are left alone.
						if (event.getSummary() == null
								|| !event.getSummary().contains("=>")
								|| event.getStart() == null) {
							Log.v(TAG, "std not contain =>");
							continue;
						}
						Log.v(TAG, "ok eventEntry to check");

						// Update standard data from EventEntry
						splitEventEntry(event);

						// Se la std con quella GId non esiste la inserisco in
						// qualunque caso
						if (positionStdTo(mStdCursor, event.getId()) == 0) {
							Log.v(TAG, "std not exists: create new std");
							// Remote start and end are converted to RFC 3339 strings for storage.
							String szStart = StdDateTime.getDateObj(
									event.getStart()).toStringRfc3339();
							String szEnd = StdDateTime.getDateObj(
									event.getEnd()).toStringRfc3339();

							// After the row is created, updateGId stores the event id, etag and
							// update time in milliseconds.
							long newStdId = mDbHelper.createStd(event.getId(), "",
									calEntry.getSummary(), event_priority,
									event_starred, event_title, event_task,
									event_link, event.getLocation(), szStart,
									szEnd, event_tags);

							mDbHelper.updateGId(newStdId, event.getId(),
									event.getEtag(), event.getUpdated()
											.getValue());
							continue;
						}

						// std e EventEntry esiste
						long lUpdated = mStdCursor.getLong(mStdCursor
								.getColumnIndex("dtUpdated"));
						int stdId = mStdCursor.getInt(mStdCursor
								.getColumnIndex("_id"));
						int stdTrash = mStdCursor.getInt(mStdCursor
								.getColumnIndex("trash"));
						String stdCalendar = mStdCursor.getString(mStdCursor
								.getColumnIndex("calendar"));

						Log.v(TAG, "std exists. DtStd=" + lUpdated
								+ " DtEventEntry=" + event.getUpdated().toString());

						DateTime dtUpdated = event.getUpdated();
						long eventUpdated = dtUpdated.getValue();
						if (lUpdated > eventUpdated) {
							// Se la std e piu' nuova del feed

							Log.v(TAG, "std more new");

							// A trashed local row removes both the remote event and the row.
							if (stdTrash > 0) {
								// Se è nel cestino cancello l'evento e la std
								Log.v(TAG,
										"std with trash=1, delete evententry and std");
								events.delete(calEntry.getId(), event.getId()).execute();
								mDbHelper.deleteStd(stdId);
							} else if (stdCalendar.equals(calEntry.getSummary())) {
								Log.v(TAG,
										"std with same calendar, update evententry");
								// update EventEntry with new data
								copyCursorToEntry(mStdCursor, event);
								Event ret = events.update(calEntry.getId(),
										event.getId(), event).execute();
								String id = ret.getId();
								String etag = ret.getEtag();
								Long updated = ret.getUpdated().getValue();
								mDbHelper.updateGId(stdId, id, etag, updated);
							} else {
								Log.v(TAG,
										"std with different calendar delete event and reset std");
								// Se è associata ad un altro calendario cancello
								// l'evento e resetto gid e sync della std
								events.delete(calEntry.getId(), event.getId()).execute();
								mDbHelper.updateGId(stdId, "", "", 0L);
								mDbHelper.updateStdField(stdId, "sync", "0");
							}
						} else if (lUpdated < eventUpdated) {
							// Se il feed è più nuovo aggiorno i dati della std
							Log.v(TAG, "update std");
							String szStart = StdDateTime.getDateObj(
									event.getStart()).toStringRfc3339();
							String szEnd = StdDateTime.getDateObj(
									event.getEnd()).toStringRfc3339();

							mDbHelper.updateStd(stdId, calEntry.getSummary(),
									event_priority, event_starred, event_title,
									event_task, event_link,
									event.getLocation(), szStart, szEnd,
									event_tags, event.getId(), event.getEtag(),
									event.getUpdated().getValue(), 0);
						} else {
							// In tutti gli altri casi non faccio quasi nulla
							// (in caso update lista gid std)
							Log.v(TAG,
									"Dt eventEntry equal to std: nothing todo and update std.GId");
							// With equal timestamps only the id, etag and update time are
							// refreshed.
							String id = event.getId();
							String etag = event.getEtag();
							long updated = event.getUpdated().getValue();
							mDbHelper.updateGId(stdId, id, etag, updated);
						}

					}
					pageToken = eventsTmp.getNextPageToken();
				} while (pageToken != null);
			}
			mStdCursor.close();

			//---------------------------------------------------------------------
			// Aggiungo su goggle le std nuove
			// ---------------------------------------------------------------------
			Log.v(TAG, "start syncFromStd");
			// The cursor is queried again so that it reflects the writes of the first pass.
			mStdCursor = mDbHelper.rawQuery(zQrySelect);

			mStdCursor.moveToPosition(-1);
			while (mStdCursor.moveToNext()) {
				Log.v(TAG,
						"std title: "
								+ mStdCursor.getString(mStdCursor
										.getColumnIndex("title")));

				String stdGId = mStdCursor.getString(mStdCursor
						.getColumnIndex("gid"));
				int stdId = mStdCursor.getInt(mStdCursor
						.getColumnIndex("_id"));
				String calName = mStdCursor.getString(mStdCursor
						.getColumnIndex("calendar"));

				// An empty gid means the row has never been pushed or was reset above. It is
				// inserted into each calendar whose summary equals calName, and a name with no
				// match leaves the row without a gid.
				if (stdGId.equals("")) {

					Log.v(TAG, "create new eventEntry");
					Event event = copyCursorToEntry(mStdCursor, null);
				    calName = mStdCursor.getString(mStdCursor.getColumnIndex("calendar"));

				    for (CalendarListEntry calEntry : calsEntry) {
				    	if(calName.equals(calEntry.getSummary())) {
							Event createdEvent = mSync3Service.getClient().events().insert(calEntry.getId(), event).execute();
							mDbHelper.updateGId(stdId, createdEvent.getId(), createdEvent.getEtag(), createdEvent.getUpdated().getValue());
				    	}
					}
				}
			}
			mStdCursor.close();

			// ---------------------------------------------------------------------
			// Cancello le std rimaste con sync=0
			// ---------------------------------------------------------------------
			Log.v(TAG, "start to delete stds remaines");
			// Third pass: rows still at sync=0 that carry a gid are deleted locally only, with no
			// remote call.
			String zQryDelete = "select * from stds WHERE sync=0 AND gid!=''";
			mStdCursor = mDbHelper.rawQuery(zQryDelete);
			while (mStdCursor.moveToNext()) {
				long stdId = mStdCursor.getLong(mStdCursor
						.getColumnIndex("_id"));
				String stdTitle = mStdCursor.getString(mStdCursor
						.getColumnIndex("title"));
				mDbHelper.deleteStd(stdId);
				Log.v(TAG, "std deleted: " + stdTitle);
			}
			mStdCursor.close();
			mDbHelper.close();
			// Reached only when all three passes finish without an exception.
			mPrefs.putInt(PREF_STATUS, STATUS_OK);
			mPrefs.putString(PREF_LASTSYNC_DATETIME, new StdDateTime()
					.getDateTime().toStringRfc3339());
			// end sync-----------------------------------------------------------------
			return true;
		} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
			// Passes the connection status code so the service can show the matching Play services
			// dialog.
			mSync3Service.showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
			mPrefs.putString(PREF_LASTSYNC_ERRORLOG,
					availabilityException.toString());
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			// The caller's onActivityResult must handle REQUEST_AUTHORIZATION to retry after the
			// user grants access.
			mActivity.startActivityForResult(
					userRecoverableException.getIntent(),
					Sync3Service.REQUEST_AUTHORIZATION);
			mPrefs.putString(PREF_LASTSYNC_ERRORLOG,
					userRecoverableException.toString());
		} catch (IOException e) {
			Utils.logAndShow(mActivity, TAG, e);
			mPrefs.putString(PREF_LASTSYNC_ERRORLOG, e.toString());
		}
		// Shared cleanup for all three catch blocks. mStdCursor is null if the failure came before
		// the first query.
		if (mStdCursor != null)
			mStdCursor.close();
		mDbHelper.close();
		mPrefs.putInt(PREF_STATUS, STATUS_ERROR);
		return false;
	}

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	public int positionStdTo(Cursor cursor, String gid) {
		// ritorna 1 se trovata (cursore posizionato sulla riga), altrimenti 0
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			String rowGid = cursor.getString(cursor
					.getColumnIndex("gid"));
			if (gid.compareTo(rowGid) == 0) {
				//posizione corrispondente
				return 1;
			}
		}
		return 0;
	}

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	@SuppressWarnings("unused")
	private void splitEventEntry(Event entry) {
		String[] art;
		boolean completed = false;
		String desc;

		art = entry.getSummary().split("=>");
		event_title = art[0];
		if (art.length > 1)
			event_task = art[1];
		else
			event_task = "";

		desc = entry.getDescription();
		if (desc != null) {
			// The "<STD" prefix marks the XML form that copyCursorToEntry writes. Any other
			// description is read as the ";"-separated list.
			if (desc.startsWith("<STD")) {
				// Se uso lo standard XML
				org.jdom2.Element root;
				SAXBuilder builder = new SAXBuilder();
				// Ignore external entities in the event description
				builder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Reader in = new StringReader(desc);
				// Any parse error, a missing element or a non-numeric value leaves completed false,
				// so the defaults below replace partly read values.
				try {
					org.jdom2.Document doc = builder.build(in);
					root = doc.getRootElement();
					event_starred = Integer.parseInt(root.getChild("starred")
							.getText());
					event_priority = Integer.parseInt(root.getChild("priority")
							.getText());
					event_tags = root.getChild("tags").getText();
					event_link = root.getChild("link").getText();
					completed = true;
				} catch (JDOMException e) {
					e.printStackTrace();
					Log.e(TAG, e.toString());
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, e.toString());
				} catch (NullPointerException | NumberFormatException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				try {

					// "starred=>1;priority=>3" splits into pairs that getSubContent searches by
					// name. Missing names take the given defaults, and a non-numeric value throws,
					// so completed stays false.
					String[] arc = desc.split(CONTENT_SEPARATOR);

					event_starred = Integer.parseInt(getSubContent(arc,
							"starred", "0"));
					event_priority = Integer.parseInt(getSubContent(arc,
							"priority", String.valueOf(StdDbAdapter.DEFAULT_PRIORITY)));
					event_tags = getSubContent(arc, "tags",
							"");
					event_link = getSubContent(arc, "link",
							"");
					completed = true;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		// Also applies when the description is null, so every event leaves all four fields set.
		if (!completed) {
			event_starred = 0;
			event_priority = StdDbAdapter.DEFAULT_PRIORITY;
			event_tags = "";
			event_link = "";
		}
	}

	/**
	 * Returns the value of the first element whose text before "=>" equals name exactly. Given
	 * ["starred=>1","priority=>2"] and name "priority", it returns "2". "tags=>" splits to one
	 * part, so it falls back to defValue.
	 */
	private String getSubContent(String[] carray, String name, String defValue) {
		String[] ar1;
		String ret = defValue;
		for (String s : carray) {
			ar1 = s.split("=>");
			if (ar1.length > 1 && ar1[0].compareTo(name) == 0) {
				ret = ar1[1];
				break;
			}
		}
		return ret;
	}

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	private Event copyCursorToEntry(Cursor cursor, Event ret) {
		if(ret == null)
			ret =  new Event();

		String title = cursor.getString(cursor
				.getColumnIndex("title"));
		String task = cursor.getString(cursor
				.getColumnIndex("task"));

		ret.setSummary(title + "=>" + task);

		// Imposta le date di partenza e fine
		String szStart = cursor.getString(cursor
				.getColumnIndex("dtFrom"));
		String szEnd = cursor.getString(cursor
				.getColumnIndex("dtTo"));

		// Date 'from'
		StdDateTime dts = new StdDateTime(szStart);
		EventDateTime df = dts.getEventDateTime();
		ret.setStart(df);

		// Date 'To'
		StdDateTime dte = new StdDateTime(szEnd);
		EventDateTime dt = dte.getEventDateTime();
		ret.setEnd(dt);

		ret.setLocation(cursor.getString(cursor
				.getColumnIndex("place")));

		//----------------------------------------------------
		// Content
		//----------------------------------------------------
		org.jdom2.Element root = new org.jdom2.Element(XML_ROOT);
		root.setAttribute(XML_VERNAME, XML_VER1);
		org.jdom2.Document doc = new org.jdom2.Document(root);

		org.jdom2.Element e = new org.jdom2.Element(
				"starred");
		e.setText(String.valueOf(cursor.getInt(cursor
				.getColumnIndex("starred"))));
		root.addContent(e);

		e = new org.jdom2.Element("priority");
		e.setText(String.valueOf(cursor.getInt(cursor
				.getColumnIndex("priority"))));
		root.addContent(e);

		e = new org.jdom2.Element("tags");
		e.setText(cursor.getString(cursor
				.getColumnIndex("tags")));
		root.addContent(e);

		e = new org.jdom2.Element("link");
		e.setText(cursor.getString(cursor
				.getColumnIndex("link")));
		root.addContent(e);

		// The compact format without a declaration makes the output start with "<STD", for example
		// <STD version="1"><starred>1</starred>…</STD>, which is what splitEventEntry tests for.
		org.jdom2.output.Format f = org.jdom2.output.Format.getCompactFormat();
		f.setOmitDeclaration(true);
		org.jdom2.output.XMLOutputter xmOut = new org.jdom2.output.XMLOutputter(
				f);
		String desc = xmOut.outputString(doc);

		ret.setDescription(desc);

		return ret;
	}

	
	
}
