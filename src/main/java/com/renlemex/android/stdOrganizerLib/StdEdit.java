/*
 * Activity that edits one organizer entry received as intent extras: collection, title, task,
 * place, link, start and end date-time, all-day flag, tags and star, and hands them back as result
 * extras when confirmed. Start and end are edited by chaining a date dialog into a time dialog
 * through managed dialogs, with one-shot flags reset on each touch. The link and place fields
 * share mEditTextTmp1 and mEditLabelTmp to remember which field an open, shortcut or edit action
 * targets, because shortcut and contact results arrive later in onActivityResult. Link text drives
 * a preview: an app icon from resolving it as an intent, a web view for http text, otherwise an
 * image fetched from the URL.
 */
package com.renlemex.android.stdOrganizerLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renlemex.android.common.SpaceTokenizer;
import com.renlemex.android.common.StdContacts;
import com.renlemex.android.common.VoiceActivity;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class StdEdit extends Activity {
	private static final String TAG = "StdOrganizer.StdEdit";

	/**
	 * Supplies the collection names listed by the DIALOG_SELECT_COLL dialog.
	 */
	private StdPrefClass mStdPref;

	private EditText mEditTextCollection;
	private EditText mEditTextTitle;
	private EditText mEditTextTask;
	private EditText mEditTextPlace;
	private EditText mEditTextLink1;
	private EditText mEditTextDtFrom;
	private EditText mEditTextDtTo;

	private ImageView mImageButtonLink;
	private ImageView mImageViewLinkPreview;
	private LinearLayout mLLPreview;
	private WebView mWebViewLink;
	
	private TextView mLabelTextPlace;
	private TextView mLabelTextLink;
	private TextView mLabelTextTags;
	
	/**
	 * Target field and its label text for the pending open, shortcut or edit action;
	 * completePickLink compares mEditLabelTmp with the link label to pick how the result is
	 * stored.
	 */
	private EditText mEditTextTmp1;
	private String mEditLabelTmp;

	private MultiAutoCompleteTextView macTextViewTags;

	private ImageView mEditImgStarred;

	private CheckBox mCheckBoxAllday;


	private StdDateTime mDTFrom;
	private StdDateTime mDTTo;
	
	/**
	 * One-shot guards reset by the date field touch listeners; each set-listener acts only while
	 * its flag is false and then sets it, so a repeated callback for the same pick cannot reopen
	 * the time dialog or overwrite the value again.
	 */
	private boolean mDateCallBack;
	private boolean mTimeCallBack;

	/**
	 * Stays null when the activity starts without extras; otherwise taken from "_id".
	 */
	private Long mRowId;


	/**
	 * 0 shows the star off, any other value shows it on; the star click toggles between 0 and 1.
	 */
	private int mStarred;
	/**
	 * Tag choices for both the autocomplete adapter and the pickTags checklist; assigned only when
	 * extras are present.
	 */
	private String[] mTagsArray;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	static final int ACTIVITY_PICK_APP = 1;
	static final int ACTIVITY_PICK_LINK = 3;
	static final int ACTIVITY_PICK_CONTACT = 5;

	/**
	 * Ids for showDialog, built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	static final int TIME_DIALOG_FROM = 0;
	static final int DATE_DIALOG_FROM = 1;
	static final int TIME_DIALOG_TO = 2;
	static final int DATE_DIALOG_TO = 3;
	static final int DIALOG_SELECT_COLL = 4;

	private DatePickerDialog.OnDateSetListener mDateFromSetListener =
		new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			// The picker month is zero-based like Calendar.MONTH, so it is passed on plus one.
			if (!mDateCallBack) {
				mDateCallBack = true;
				// In all-day mode the end is reset to the day after the start, e.g. start 10 March
				// gives end 11 March; otherwise the start time dialog opens next so date and time
				// are chosen in sequence.
				if (mDTFrom.isAllDay()) {
					mDTFrom = new StdDateTime (year, monthOfYear+1, dayOfMonth);
					mDTFrom.setAsAllDay();
					// Built from the start's millis so the end is a separate object that can be
					// moved without changing the start.
					mDTTo = new StdDateTime(mDTFrom.getAsCalendar().getTimeInMillis());
					mDTTo.add(Calendar.DATE, 1);
					mDTTo.setAsAllDay();
					refreshDateFields();
				} else {
					mDTFrom = new StdDateTime (year, monthOfYear+1, dayOfMonth);
					mDTFrom.setNoAllDay();
					showDialog(TIME_DIALOG_FROM);
				}
			}
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeFromSetListener =
		new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (!mTimeCallBack) {
				mTimeCallBack = true;
				// Only hour and minute change; the date part keeps what the date listener just
				// set.
				mDTFrom.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mDTFrom.set(Calendar.MINUTE, minute);
				refreshDateFields();
			}
		}
	};

	private DatePickerDialog.OnDateSetListener mDateToSetListener =
		new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			if (!mDateCallBack) {
				mDateCallBack = true;
				// The mode is read from the start because both ends share the all-day setting.
				if (mDTFrom.isAllDay()) {
					mDTTo = new StdDateTime(year, monthOfYear+1, dayOfMonth);
					mDTTo.setAsAllDay();
					refreshDateFields();
				} else {
					mDTTo = new StdDateTime(year, monthOfYear+1, dayOfMonth);
					mDTTo.setNoAllDay();
					showDialog(TIME_DIALOG_TO);
				}
			}
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeToSetListener =
		new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (!mTimeCallBack) {
				mTimeCallBack = true;
				mDTTo.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mDTTo.set(Calendar.MINUTE, minute);
				refreshDateFields();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.std_edit);
		VoiceActivity.setActionBarDisplayHomeAsUpEnabled(this);
		VoiceActivity.setActionBarIcon(this, R.drawable.ib_edit);

		mStdPref = new StdPrefClass(this);	// x array finale

		mEditTextCollection = (EditText)findViewById(R.id.editTextCollection);
		mEditTextTitle = (EditText)findViewById(R.id.editTextTitle);
		mEditTextTask = (EditText)findViewById(R.id.editTextTask);
		mEditTextLink1 = (EditText)findViewById(R.id.editTextLink);
		mLabelTextLink = (TextView)findViewById(R.id.labelTextLink);
		mImageButtonLink = (ImageButton)findViewById(R.id.imageButtonLink);
		mImageViewLinkPreview = (ImageView)findViewById(R.id.imageViewLinkPreview);
		mLLPreview = (LinearLayout)findViewById(R.id.LLPreview);
		mWebViewLink = (WebView)findViewById(R.id.webViewLink);
		mEditTextPlace = (EditText)findViewById(R.id.editTextPlace);
		mLabelTextPlace = (TextView)findViewById(R.id.labelTextPlace);
		mEditTextDtFrom = (EditText)findViewById(R.id.editTextDtFrom);
		mEditTextDtTo = (EditText)findViewById(R.id.editTextDtTo);
		mLabelTextTags = (TextView)findViewById(R.id.labelTextTags);
		mEditImgStarred =  (ImageView)findViewById(R.id.editImgStarred);
		mCheckBoxAllday =  (CheckBox)findViewById(R.id.cbAllDay);
				

		mRowId = null;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			mEditTextCollection.setText( bundle.getString("calendar"));
			mEditTextTitle.setText( bundle.getString("title"));
			mEditTextTask.setText( bundle.getString("task"));
			// Routed through setEditTextLink_Text so the link preview is built as soon as the
			// screen opens.
			setEditTextLink_Text (bundle.getString("link"));
			mEditTextPlace.setText( bundle.getString("place"));

			mDTFrom = new StdDateTime(bundle.getString("dtFrom"));
			mDTTo = new StdDateTime(bundle.getString("dtTo"));
			refreshDateFields();

			// Without extras this view, mTagsArray and both date-times stay null, so the date,
			// tag, all-day and confirm handlers depend on the caller passing the extras.
			macTextViewTags = (MultiAutoCompleteTextView) findViewById(R.id.macTextViewTags);
			mTagsArray = bundle.getStringArray("tagsArray");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mTagsArray);
			macTextViewTags.setAdapter(adapter);
			// Space-separated tokens match the " " separator used by pickTags and by the contact
			// e-mail append.
			macTextViewTags.setTokenizer(new SpaceTokenizer());
			macTextViewTags.setText( bundle.getString("tags"));
	
			showStarred(bundle.getInt("starred"));			
			// Bundle.getLong returns 0 when "_id" is missing, so mRowId is non-null whenever
			// extras exist.
			mRowId = bundle.getLong("_id");
		}


		//
		// Listener
		//

		mEditTextCollection.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch still reach the EditText; a managed dialog is
				// reused per id, so repeated touch events show the same instance.
				showDialog(DIALOG_SELECT_COLL); 
				return false;
			}

		});

		mLabelTextPlace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// -1 makes onClickLinkBtn first ask whether to open the place or pick a shortcut.
				onClickLinkBtn(mEditTextPlace, mLabelTextPlace.getText().toString(), -1);
			}
		});
		
		mCheckBoxAllday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Comparing with the start's current mode makes the programmatic setChecked in
				// refreshDateFields a no-op here.
				if ( isChecked && !mDTFrom.isAllDay()) {
					mDTFrom.setAsAllDay();
					mDTTo.setAsAllDay();
					refreshDateFields();
				} else if ( !isChecked && mDTFrom.isAllDay()) {
					mDTFrom.setNoAllDay();
					mDTTo.add(Calendar.HOUR_OF_DAY, -2400);
					refreshDateFields();
				}
			}
			
		});

		mEditTextDtFrom.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Re-arming both guards lets the next date and time choice be applied.
				mDateCallBack = false;
				mTimeCallBack = false;
				showDialog(DATE_DIALOG_FROM); 
				return false;
			}
		});

		mEditTextDtTo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDateCallBack = false;
				mTimeCallBack = false;
				showDialog(DATE_DIALOG_TO); 
				return false;
			}

		});

		mLabelTextTags.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickTagBtn();
			}
		});

		mLabelTextLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickLinkBtn(mEditTextLink1, mLabelTextLink.getText().toString(), 1);
			}
		});
			
		mImageButtonLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickLinkBtn(mEditTextLink1, mLabelTextLink.getText().toString(), 0);
			}
		});

	    mEditTextLink1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	        	// Leaving the field re-reads the typed link and rebuilds the preview for it.
	        	if (!hasFocus) setEditTextLink_Text(mEditTextLink1.getText().toString());
	        }
	    });

		//
		// Cambia stelletta
		//
		mEditImgStarred.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if ( mStarred == 0 ) {
					showStarred(1);
				} else {
					showStarred(0);
				}
			}
		});

		mEditTextLink1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clicking the link or place field opens editTextLinkPlace instead of editing
				// inline, recording which field the dialog writes back to.
				mEditTextTmp1 = mEditTextLink1;
				mEditLabelTmp = mLabelTextLink.getText().toString();
				editTextLinkPlace();
			}
		});

		mEditTextPlace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mEditTextTmp1 = mEditTextPlace;
				mEditLabelTmp = mLabelTextPlace.getText().toString();
				editTextLinkPlace();
			}
		});

		Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
	    btnConfirm.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	ok();
	        }
	    });

	    ImageButton ib = (ImageButton) findViewById(R.id.ibHelp);
	    // Captured because inside the listener "this" refers to the anonymous class, not the
	    // activity.
	    final Activity edit = this;
	    ib.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    		Intent ihelp = new Intent(edit, StdWebView.class);		    	
		    	ihelp.setData(Uri.parse("http://organizer-help.example/search/label/stdedit"));
		    	startActivity(ihelp);        	
	        }
	    });
	}

	// refresh date widgets
	private void refreshDateFields() {
		// The start is shown and the checkbox synced first; the end goes through limitAsDateTo
		// with the start before it is displayed, so the field shows the value after that call.
		mEditTextDtFrom.setText( mDTFrom.toString() );
		mCheckBoxAllday.setChecked(mDTFrom.isAllDay());
		mDTTo.limitAsDateTo(mDTFrom);
		mEditTextDtTo.setText( mDTTo.toString() );
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.std_edit, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		int iid = item.getItemId();

		// Home and cancel finish without setResult, so the caller receives RESULT_CANCELED and
		// nothing is saved.
		if ((iid == R.id.menu_cancel) || (iid == android.R.id.home)) {
			finish();
		} else if (iid == R.id.menu_confirm) {
			ok();
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	/**
	 * Opens the system activity picker over shortcut creators, with one extra labelled entry added
	 * through the shortcut name and icon extras; the choice comes back as ACTIVITY_PICK_APP, is
	 * started by pickLink, and its shortcut arrives as ACTIVITY_PICK_LINK.
	 */
	private void pickApp () {
		Bundle bundle = new Bundle();
		ArrayList<String> shortcutNames = new ArrayList<String>();
		shortcutNames.add(getString(R.string.label_application));
		bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
		ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
		shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.icon) );
		bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);

		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent( Intent.ACTION_CREATE_SHORTCUT));
		pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.label_link));
		pickIntent.putExtras(bundle);
		startActivityForResult(pickIntent, ACTIVITY_PICK_APP);
	}

	void pickLink (Intent intentLink) {
		startActivityForResult (intentLink , ACTIVITY_PICK_LINK);
	}

	private void completePickLink (Intent sourceIntent) {
		Intent intent = sourceIntent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// toUri(0) produces the form that Intent.getIntent parses back in lunchBrowser and
		// setEditTextLink_Text, so the stored link can be relaunched.
		String szData = intent.toUri(0);

		// A match means the target is the link field, which goes through setEditTextLink_Text to
		// refresh the preview; the place field only gets the text.
		if (mEditLabelTmp.equals (mLabelTextLink.getText().toString()))
			setEditTextLink_Text(szData);
		else 
			mEditTextTmp1.setText(szData);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent contactData) {
	    // Cancelled or failed picks are ignored, leaving every field unchanged.
	    if (resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
	        case ACTIVITY_PICK_APP:
	        	pickLink (contactData);
	        	break;
	        case ACTIVITY_PICK_LINK:
	        	completePickLink(contactData);
	        	break;	        	
	        case ACTIVITY_PICK_CONTACT:
	        	StdContacts sc = new StdContacts (this);
	        	String idc = sc.onActivity_pickContact ( requestCode, resultCode, contactData) ;
	        	// The picked contact's e-mail addresses become the choice list; a contact without
	        	// any only shows a toast.
	        	List<StdContacts.ContactData> cds = sc.getEMails( idc, ""); 
	        	if (cds.size()>0) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       			List<String> is = new ArrayList<String>();
	        		for(Iterator<StdContacts.ContactData> iterator = cds.iterator(); iterator.hasNext(); ) {
	        			StdContacts.ContactData cd=iterator.next();
	        			is.add(cd.value);
	        		}
	        		final String[] items = is.toArray(new String[0]);

	        		builder.setTitle(getString(R.string.label_contact));
	        		builder.setItems(items, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int item) {
	        				String sz1 = macTextViewTags.getText().toString();
	        				// The leading space keeps the address a separate token for the space
	        				// tokenizer.
	        				macTextViewTags.setText(sz1+" "+items[item]);
	        			}
	        		});
	        		AlertDialog alert = builder.create();
	        		alert.show();	        		
	        	} else {
        			Toast.makeText(this, getString(R.string.label_noItems), Toast.LENGTH_SHORT).show();
	        	}
	        }
	    }
	}

	/**
	 * Parses the field recorded in mEditTextTmp1 as an intent URI. Text without an intent fragment
	 * becomes an ACTION_VIEW of that URI. A malformed URI, or one that no app opens, is only logged.
	 */
	private void lunchBrowser() {
		String szCompletUri = mEditTextTmp1.getText().toString(); 
		try {
			// Text produced by completePickLink parses back to the stored shortcut intent.
			startActivity( Intent.getIntent(szCompletUri));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	//
	// <<<<<<<<<<<<<<<<<<< TAGS >>>>>>>>>>>>>>>>
	//
	private void pickTags() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_tags);

		// Initial checks are derived from the tags currently typed; clicks update sel in place.
		final boolean[] sel = StdPrefClass.getSelectedItems(mTagsArray, macTextViewTags.getText().toString(), " ");
		builder.setMultiChoiceItems(mTagsArray, sel, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				sel[which] = isChecked;
			}
		});
		builder.setPositiveButton(R.string._confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only confirm writes back, replacing the text with what getSelectedItemToString
				// builds from mTagsArray and sel; dismissing leaves the text as it was.
				macTextViewTags.setText(StdPrefClass.getSelectedItemToString(mTagsArray, sel, " "));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	// <<<<<<<<<<<<<<<<<<< RITORNO WIDGET <<<<<<<<<<<<<<<<<<

	// ritorno
	private void ok() {
		Bundle bundle = new Bundle();
		bundle.putString("calendar", mEditTextCollection.getText().toString());
		bundle.putString("title", mEditTextTitle.getText().toString());
		bundle.putString("task", mEditTextTask.getText().toString());
		bundle.putString("place", mEditTextPlace.getText().toString());
		bundle.putString("link", mEditTextLink1.getText().toString());
		// Priority is always sent as 1; this screen has no control for it.
		bundle.putInt("priority", 1);
		// Dates travel as RFC 3339 strings, the text form the caller also passes in "dtFrom" and
		// "dtTo".
		bundle.putString("dtFrom", mDTFrom.getDateTime().toStringRfc3339());
		bundle.putString("dtTo", mDTTo.getDateTime().toStringRfc3339());
		// Tags are lowercased on the way out, whatever case was typed or picked.
		bundle.putString("tags", macTextViewTags.getText().toString().toLowerCase()); 
		bundle.putInt("starred", mStarred);

		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);
		// setResult must precede finish for the caller to receive the extras.
		setResult(RESULT_OK, resultIntent);
		finish();

	}

	// <<<<<<<<<<<<<<<<<<<  STELLETTA <<<<<<<<<<<<<<<<<<<
	private void showStarred(int iStarred) {
		mStarred = iStarred ;
		if ( mStarred == 0 ) 
					mEditImgStarred.setImageResource(StdPrefClass.IMAGERES_STAR_OFF);
		else    mEditImgStarred.setImageResource(StdPrefClass.IMAGERES_STAR_ON);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Calendar cal; 
		switch (id) {
		case TIME_DIALOG_FROM:
			cal = mDTFrom.getAsCalendar();
	        dialog =  new TimePickerDialog(this,
	        		mTimeFromSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
	        break;
		case DATE_DIALOG_FROM:
			cal = mDTFrom.getAsCalendar();
	        dialog =  new DatePickerDialog(this,
	        		mDateFromSetListener, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
            break;
		case TIME_DIALOG_TO:
			cal = mDTTo.getAsCalendar();
	        dialog =  new TimePickerDialog(this,
	        		mTimeToSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
	        break;
		case DATE_DIALOG_TO:
			cal = mDTTo.getAsCalendar();
	        dialog =  new DatePickerDialog(this,
	        		mDateToSetListener, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
            break;

		case DIALOG_SELECT_COLL: 
    		// The collection list is read when the dialog is first built and reused on later
    		// showings.
    		final String[] items = mStdPref.getCalendarsArray();
    		builder.setTitle(getString(R.string.label_collections));
    		builder.setItems(items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
    				mEditTextCollection.setText(items[item]);
    			}
    		});
    		dialog = builder.create();
			break;
			
		// Unknown ids yield null, which showDialog treats as no dialog.
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		Calendar cal;
		switch (id) {
		case TIME_DIALOG_FROM:
			cal = mDTFrom.getAsCalendar();
			((TimePickerDialog) dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			break;
		case DATE_DIALOG_FROM:
			cal = mDTFrom.getAsCalendar();
			((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
			break;
		case TIME_DIALOG_TO:
			cal = mDTTo.getAsCalendar();
			((TimePickerDialog) dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			break;
		case DATE_DIALOG_TO:
			cal = mDTTo.getAsCalendar();
			((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
		    break;
		}
	}

	
	/**
	 * selected 0 opens the field's target, 1 starts shortcut picking, -1 asks which of the two;
	 * the target field and label are recorded first in every case.
	 */
	private void onClickLinkBtn (EditText editTextTmp, String labelString, int selected) {
		mEditTextTmp1 = editTextTmp;
		mEditLabelTmp = labelString;
		if (selected == 0 ) lunchBrowser();
		else if ((selected == 1 ))    pickApp();
		else if (selected == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String[] items = {getString(R.string._open),getString(R.string.menu_shortcut)};

			builder.setTitle(mEditLabelTmp);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if ( item == 0 ) lunchBrowser();
					else if ( item == 1 ) pickApp();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}
	
	private void onClickTagBtn() {
		final StdEdit edit = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] items = {getString(R.string.label_contact),getString(R.string.label_tags)};

		builder.setTitle(getString(R.string._edit)+" "+getString(R.string.label_tags));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The chosen contact is handled in onActivityResult under ACTIVITY_PICK_CONTACT.
				if ( item == 0 ) (new StdContacts(edit)).pickContact(ACTIVITY_PICK_CONTACT);
				else if ( item == 1 ) pickTags();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * A null argument re-reads the link field instead of writing it; editTextLinkPlace relies on
	 * this after storing the new text.
	 */
	private void setEditTextLink_Text(String txt) {
		if (txt == null) txt = mEditTextLink1.getText().toString();
		else mEditTextLink1.setText(txt);
		// Every preview view is hidden first so nothing from the previous link stays visible when
		// the new one yields no preview.
		mWebViewLink.setVisibility(View.GONE);
		mImageButtonLink.setVisibility(View.GONE);
		mImageViewLinkPreview.setVisibility(View.GONE);
		mLLPreview.setVisibility(View.GONE);

		if (!txt.equals("")) {
			try {

				// A parse failure, no resolving activity (info is then null) or a missing icon all
				// land in the catch, leaving the icon button hidden.
				Intent i = Intent.getIntent(txt);
				PackageManager pm = getPackageManager();

				ResolveInfo info = pm.resolveActivity(i, 0);
				Drawable draw = pm.getApplicationIcon(info.activityInfo.applicationInfo);
				mImageButtonLink.setImageDrawable(draw);
				mImageButtonLink.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			} 

			// The prefix also matches https text.
			if (txt.startsWith("http")) {		 		
				mLLPreview.setVisibility(View.VISIBLE);
				mWebViewLink.setVisibility(View.VISIBLE);
				mWebViewLink.getSettings().setJavaScriptEnabled(true);
				mWebViewLink.getSettings().setDomStorageEnabled(true);
				mWebViewLink.setWebViewClient(new WebViewClient() {
					@Override 
					public boolean shouldOverrideUrlLoading(WebView view , String url) {
						view.loadUrl(url);
						return true;
					}
				});
				mWebViewLink.loadUrl(txt);
			} else {

				// The previous preview bitmap is recycled before a new one may replace it.
				BitmapDrawable bd = (BitmapDrawable)mImageViewLinkPreview.getDrawable();
				if (bd != null) {
					Bitmap b = bd.getBitmap();
					b.recycle();
				}

				try {
					// The URL content is read as a stream and decoded into a drawable; the preview
					// shows only when decoding yields a drawable.
					InputStream is = (InputStream) new URL(txt).getContent();
					if (is != null ) {
						Drawable d = Drawable.createFromStream(is, "src");
						is.close();
						if (d != null) {
							mImageViewLinkPreview.setImageDrawable(d);
							mImageViewLinkPreview.setVisibility(View.VISIBLE);
							mLLPreview.setVisibility(View.VISIBLE);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void editTextLinkPlace() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// The dialog edits a copy of the target field's text, so dismissing it changes nothing.
		final EditText input = new EditText(this);		
		input.setText(mEditTextTmp1.getText().toString());
		alert.setView(input);

		input.requestFocus();
		// The 200 ms delay lets the input attach to the shown dialog before the keyboard is
		// requested.
		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(input, 0);
			}
		}, 200);


		alert.setPositiveButton(R.string._confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard opened for the input so it closes along with the
				// dialog.
				imm.toggleSoftInput (InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);		
				String txt = input.getText().toString().trim();
				// The text is trimmed before storing, then the link preview is rebuilt from the
				// link field.
				mEditTextTmp1.setText(txt);
				setEditTextLink_Text(null);
			}
		});

		alert.setNegativeButton(R.string._cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput (InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);		
			}
		});

		alert.show();
	}


}
