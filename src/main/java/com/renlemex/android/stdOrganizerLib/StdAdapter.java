/*
 * Binds cursor rows to list rows showing calendar colour, title, task text, start date, star,
 * optional link preview and tags. The task text is either collapsed or expanded, and that mode is
 * stored in StdPrefClass under a key that includes the caller's suffix, so each list keeps its own
 * mode. In expanded mode, an http link also loads into an embedded WebView. The date line is
 * coloured by comparing the start with the current time.
 */
package com.renlemex.android.stdOrganizerLib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.client.util.DateTime;

import java.util.Date;

public class StdAdapter extends CursorAdapter  {

	private static String PREF_TASKMAXLINES = "StdAdapter_maxTaskLines";
	
	// Global Definitions 
	public static int COLLAPSE = 1;
	/**
	 * COLLAPSE and EXPAND are passed straight to setMaxLines, so they count visible task lines.
	 */
	public static int EXPAND = 100;
	
	private StdPrefClass mPrefClass;
	private int mTaskMaxLinesA;	
	private String mPrefLinesSuffix;
	private int mDisplayWidthA;
	private int mDisplayHeightA;
	
	public StdAdapter(Context context, Cursor c, StdPrefClass prefClass, String szPrefSuffix) {
		super(context, c);
		mPrefLinesSuffix = szPrefSuffix;
		mPrefClass = prefClass;
		// The suffix keeps one stored mode per caller, and the mode starts as COLLAPSE when none
		// is stored.
		mTaskMaxLinesA = mPrefClass.getInt(PREF_TASKMAXLINES+"_"+mPrefLinesSuffix, COLLAPSE);
		// Only the width is used in this class, to size the link preview.
		mDisplayWidthA = mPrefClass.getInt(StdPrefClass.DISPLAY_WIDTH, 300);
		mDisplayHeightA = mPrefClass.getInt(StdPrefClass.DISPLAY_HEIGHT, 300);
	}
	
	
	/**
	 * Toggles between COLLAPSE and EXPAND and stores the new mode. notifyDataSetChanged rebinds
	 * the visible rows, so line limits and link previews change at once.
	 */
	public int changeViewMode()
	{
		if(mTaskMaxLinesA == COLLAPSE) 
			mTaskMaxLinesA = EXPAND;
		else 
			mTaskMaxLinesA =COLLAPSE;
		
		mPrefClass.putInt(PREF_TASKMAXLINES+"_"+mPrefLinesSuffix, mTaskMaxLinesA);
		
		notifyDataSetChanged();

		return mTaskMaxLinesA;
	}
	
	public int getViewMode()
	{
		return mTaskMaxLinesA;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		return convertView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		String calendarName = cursor.getString(cursor.getColumnIndex("calendar"));
		LinearLayout ll1 = (LinearLayout)view.findViewById(R.id.LLColor);
		// The first character of the stored colour is dropped and the rest is parsed as hex, and
		// parseInt throws NumberFormatException if it is not hex.
		String bgColor=mPrefClass.getCalendarColor(calendarName).substring(1);
		int intColor = Integer.parseInt(bgColor,16);
			
		// This equals intColor - 0x1000000 and adds full alpha: 0x00FF00 becomes 0xFF00FF00,
		// opaque green.
		ll1.setBackgroundColor(-(0x1000000-intColor));
		
		TextView txtTitle = (TextView) view.findViewById(R.id.tvTitle);
		txtTitle.setText(cursor.getString(cursor.getColumnIndex("title")));

		TextView txtTask = (TextView) view.findViewById(R.id.tvTask);
		txtTask.setText(cursor.getString(cursor.getColumnIndex("task")));
		txtTask.setMaxLines(mTaskMaxLinesA);

		String dtFrom = cursor.getString(cursor.getColumnIndex("dtFrom"));
		// The parsed start date is used both for the text and for the colour check further down.
		StdDateTime stdDateTimeFrom = new StdDateTime(dtFrom);
		
		TextView txt2 = (TextView) view.findViewById(R.id.stdText2);
		String text2 = calendarName;
		text2 += " - " + stdDateTimeFrom.toFullString();
		txt2.setText(text2);
		
		ImageView ivStarred = (ImageView)view.findViewById(R.id.ivStarred);
		int starred = cursor.getInt(cursor.getColumnIndex("starred"));
		if(starred==0) {
			ivStarred.setImageResource(StdPrefClass.IMAGERES_STAR_OFF);
		} else {
			ivStarred.setImageResource(StdPrefClass.IMAGERES_STAR_ON);
		}
		
		ImageView ivLink = (ImageView)view.findViewById(R.id.ivLink);
		LinearLayout llLink = (LinearLayout)view.findViewById(R.id.llLink);
		final String szLink = cursor.getString(cursor.getColumnIndex("link"));

		// An empty link hides both the link icon and the preview area.
		if(szLink.equals("")) {
			ivLink.setVisibility(View.GONE);
			llLink.setVisibility(View.GONE);
		} else {
			ivLink.setVisibility(View.VISIBLE);
			
			// The preview needs both a link starting with "http" in any case and expanded mode.
			// Otherwise only the icon shows.
			if(szLink.toLowerCase().startsWith("http") && mTaskMaxLinesA == EXPAND)  {
				llLink.setVisibility(View.VISIBLE);
				
				final WebView wvLink = (WebView) view.findViewById(R.id.webViewLink);
				final ProgressBar pbLoading = (ProgressBar)view.findViewById(R.id.pbLink);
			
				ViewGroup.LayoutParams lp = wvLink.getLayoutParams();
				wvLink.getSettings().setJavaScriptEnabled(true);
				wvLink.getSettings().setDomStorageEnabled(true);
				
				// This uses integer arithmetic: with the default width 300, the height is 3*300/4
				// = 225.
				lp.height = 3*mDisplayWidthA/4;
				
				// Returning true after loadUrl keeps followed links inside this WebView.
				wvLink.setWebViewClient(new WebViewClient() {

				    @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				        view.loadUrl(url);
				        return true;
				    }
				});
				 // The progress bar is visible while loading is below 100 and hidden once it
				 // reaches 100.
				 wvLink.setWebChromeClient(new WebChromeClient() {

				        public void onProgressChanged(WebView view, int progress) {

				            pbLoading.setProgress(progress);
				            if (progress < 100) {
				            	pbLoading.setVisibility(View.VISIBLE);
				            } else {
				            	pbLoading.setVisibility(View.GONE);
				            }
				        }
				}); 
				 // The WebView is made non-focusable and non-clickable, so it does not take focus
				 // or clicks for itself within the row.
				 wvLink.setFocusable(false);
				 wvLink.setClickable(false);
				 wvLink.loadUrl(szLink);
			} else {
				llLink.setVisibility(View.GONE);
			}
		}

		
		// Red for what has passed
		// Blue for today
		// Black for later than today
		DateTime now = new DateTime(new Date());
		DateTime dt = stdDateTimeFrom.getDateTime();
		// The past check runs first, so a start earlier today is red, not blue.
		if(now.getValue() > dt.getValue())  {
			txt2.setTextColor(Color.RED);
		} else if(now.toStringRfc3339().substring(0, 10).equals(dt.toStringRfc3339().substring(0, 10))) {
			txt2.setTextColor(Color.BLUE);
		}
		else {
			txt2.setTextColor(Color.BLACK);
		}
	
		// Populate fields with extracted properties
		String tags = cursor.getString(cursor.getColumnIndex("tags"));
		TextView txt3 = (TextView) view.findViewById(R.id.stdText3);
		txt3.setText(tags);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// The view is inflated with the parent for layout parameters but is not attached, which
		// the adapter requires.
		View v = inflater.inflate(R.layout.std_row, parent, false);
		bindView(v, context, cursor);

		return v;

	}

}
