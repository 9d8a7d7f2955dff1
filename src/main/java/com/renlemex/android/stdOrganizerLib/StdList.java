/*
 * Shows a filtered, sorted list of records read through StdDbAdapter and lets the user open,
 * create, star, move, re-date, delete, mail and share them by touch, menus or voice. onCreate
 * reads the launch extras and any shared text, normalises them and calls fillData. fillData builds
 * a where clause and an order, swaps in a new cursor and adapter, and selects a row through
 * setPosition, which keeps mCursorPos and mCursorId in step. Each edit goes through the database
 * helper and is followed by fillData. Speech results return through onActivityResult and are
 * dispatched in onSpeechMenuSelected.
 */
package com.renlemex.android.stdOrganizerLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renlemex.android.common.StdVoice;
import com.renlemex.android.common.VoiceActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Uses mPrefs, mVoice and EXTRA_ISSPEAKING without declaring them, so they come from the
 * VoiceActivity side; mPrefs holds preferences and calendar names, and mVoice does speech output
 * and command recognition.
 */
public class StdList extends VoiceActivity {
    private static final String TAG = StdList.class.getName();
    //constant
    public static final String EXTRA_BTNTEXT = "btnText";
    public static final String EXTRA_BTNID = "btnId";
    public static final String EXTRA_FILTERSTRING = "filterString";
    public static final String EXTRA_FILTERTAG = "filterTag";
    public static final String EXTRA_CURSORID = "cursorId";
    /**
     * Request codes for startActivityForResult. They share one switch in onActivityResult with the
     * StdVoice.ACT_REC_* codes, so an equal value would not compile.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT = 1;
    private static final int ACTIVITY_SENDMAIL = 2;
    private static final int ACTIVITY_SEARCHMAIL = 4;
    private static final int ACTIVITY_SEARCHSTD = 5;
    private static final int DIALOG_FILTER = 0;
    // Menu item ids
    private static final int MENU_INSERT = Menu.FIRST;
    private static final int MENU_DELETE = Menu.FIRST + 1;
    /**
     * Ids of the context-menu items that onCreateContextMenu adds and onContextItemSelected
     * dispatches on.
     */
    private static final int MENU_SPEECH_ID = 3;
    private static final int MENU_REFRESHTAGS = 15;
    private static final int MENU_TOGGLESTARRED = 14;
    private static final int MENU_MOVETO = 17;
    private static final int MENU_MOVEDT = 16;
    private static final int MENU_FILTERTAG = 12;
    private static final int MENU_FILTERSTRING = 13;
    private static final int MENU_SENDMAIL = 18;
    private static final int MENU_SEARCHMAILBYTITLE = 19;
    private static final int MENU_SEARCHMAILBYTAGS = 20;
    private static final int MENU_OPEN_SHORTCUT = 21;

    /**
     * Prefix of the sort preference key. getPrefSuffix appends the button id and text, so each
     * list, such as one calendar's list, keeps its own sort order.
     */
    private static String PREF_SORT = "StdList_Sort_";
    /**
     * Holds a string resource id (label_title, label_lastUpdate or label_dt), used both as the
     * sort mode and as the label shown in the title.
     */
    private int mSort;

    /**
     * Current query result. It is also the cursor handed to the list adapter, so moving it moves
     * the row the adapter reads.
     */
    private Cursor mStdCursor;
    private StdDbAdapter mDbHelper;

    /**
     * Saved in onCreateOptionsMenu so updateOptionMenu can later change icons and visibility. It
     * stays null until the options menu is first created.
     */
    private Menu mOpnionMenu;

    //view
    private TextView mTvExtraInfo;

    private String mBtnText;
    private int mBtnId;
    private String mExtraUrl;
    private String mFilterTag;
    private String mFilterString;
    /**
     * Last where clause built by fillData.
     */
    private String szWhere;
    //for menu selection
    private long mCursorId;
    /**
     * Selected list position, clamped by setPosition to 0..count-1, or -1 when the list is empty.
     */
    private int mCursorPos;
    //for filter (set/cancel) records
    private int mLastCursorPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.std_list);

        VoiceActivity.setActionBarDisplayHomeAsUpEnabled(this);

        mTvExtraInfo = (TextView)findViewById(R.id.tvExtraInfo);

        // The launch intent is expected to carry extras: the builders below always add a button id
        // and text, and a null Bundle would throw on the next line.
        Intent intent = getIntent();
        Bundle extra =intent.getExtras();
        mBtnText = extra.getString(EXTRA_BTNTEXT);
        mBtnId = extra.getInt(EXTRA_BTNID);
        mFilterTag = extra.getString(EXTRA_FILTERTAG);
        mFilterString = extra.getString(EXTRA_FILTERSTRING);
        mCursorId = extra.getLong(EXTRA_CURSORID);

        String action= intent.getAction();
        String type = intent.getType();
        mExtraUrl=null;
        // For a share (ACTION_SEND with a MIME type), the shared text becomes mExtraUrl, or the
        // stream URI if there is no text. It is then passed as the link of the record opened in
        // StdEdit.
        if (action !=null && Intent.ACTION_SEND.equals(action) && type != null) {
            mExtraUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (mExtraUrl ==null) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null)
                    mExtraUrl = uri.toString();
            }
            // The shared subject becomes the title filter, and the button text becomes a "choose"
            // prompt, only when the launch did not already set a filter string.
            if (mExtraUrl !=null && mFilterString==null)
            {
                mFilterString = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
                mBtnText = getString(R.string.menu_chooseStd);
            }
        }
        // Empty strings mean "no filter". Later code calls equals and compareTo on these fields,
        // so they must never stay null.
        if (mFilterString==null) mFilterString="";
        if (mFilterTag==null) mFilterTag="";

        // A missing button id (0) falls back to the all-records list.
        if (mBtnId ==0) mBtnId = R.id.mmenu_All;
        if (mBtnText ==null) mBtnText="";
        // A record id of 0 means none was given, so the list starts at position 0 and looks up by
        // position. Otherwise position -1 makes fillData find the row by id.
        if (mCursorId==0) {
            mCursorId=-1;
            mCursorPos=0;
        } else mCursorPos=-1;

        // The helper must be open before fillData queries it; onDestroy closes it.
        mDbHelper = new StdDbAdapter(this);
        mDbHelper.open();
        registerForContextMenu(getListView());

        // The stored sort mode defaults to the date order (label_dt).
        mSort = mPrefs.getInt(PREF_SORT + getPrefSuffix(), R.string.label_dt);

        fillData(mCursorPos, mCursorId);

        // The list of records in calendars not in use opens with an explanatory message box.
        if (mBtnId ==R.id.tvNoCalendars1)
        {
            mPrefs.showMsgBox(this, "", getString(R.string.help_noCalendarsList));
        }

        //service actions
        if (action != null){
            if (action.equals(Intent.ACTION_INSERT)){
                if (mFilterString.equals(""))
                    createStdAndEdit();
                else
                    createStdHere();
            } else if (action.equals(Intent.ACTION_SEARCH)){
                filterByString();
            } else if (action.equals(Intent.ACTION_EDIT)){
                editStd(mCursorPos);
            } else if (action.equals(Intent.ACTION_SEND)){
                createStdAndEdit();
            }
        }

        // When started from a voice flow, the current row is read aloud right away.
        boolean isSpeaking = getIntent().getExtras().getBoolean(EXTRA_ISSPEAKING);
        if (isSpeaking){
            speakStd(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id,dialog);
    }

    /**
     * Builds the where clause from the button, tag and title filters and the order from mSort. It
     * replaces the cursor and adapter, then selects by record id when iRecordIdPos >= 0, otherwise
     * by list position iListPos.
     */
    private void fillData(int iListPos, long iRecordIdPos) {
        //Cursor
        if (mBtnId==R.id.tvNoCalendars1) {
            // The not-in-use calendars list accepts any trash value except 99; every other list
            // shows only rows with trash = 0.
            szWhere = "trash != 99";
        } else {
            szWhere = "trash = 0";
        }
        setActionBarIcon(R.drawable.icon);
        if (mBtnId ==R.id.mmenu_All) {
            szWhere = szWhere + "";
            setActionBarIcon(R.drawable.ib_all);
        }
        else if (mBtnId ==R.id.mmenu_Favorite) {
            szWhere = szWhere + " AND starred = 1";
            setActionBarIcon(R.drawable.ib_favorite);
        }
        else if (mBtnId ==R.id.mmenu_Custom) {
            setActionBarIcon(R.drawable.ib_customized);
            // The preference holds one boolean flag per calendar index, joined by
            // SEPARATOR_PREFER. Each true flag ORs in that calendar's name with single quotes
            // doubled. Example: flags true,false,true give "(calendar='-' OR calendar='<name 0>'
            // OR calendar='<name 2>')". Calendar '-' is always included.
            String[] arSet=mPrefs.getString(StdPrefClass.SYNC_CALENDARS_SELECTED, StdPrefClass.SYNC_CALENDARS_SELECTED_DEF).split(StdPrefClass.SEPARATOR_PREFER);
            szWhere = szWhere + " AND (calendar='-'";
            for (int c=0; c< arSet.length; c++) {
                if (Boolean.parseBoolean(arSet[c])) {
                    szWhere += " OR calendar='"+mPrefs.getCalendarName(c).replace("'", "''")+"'";
                }
            }
            szWhere += ")";
        }
        else if (mBtnId ==R.id.tvNoCalendars1) {
            szWhere = szWhere + " AND "+mPrefs.getWhereForNotCalsUsed();
        }
        else if (mBtnId ==R.id.mmenu_Calendar) {
            setActionBarIcon(R.drawable.ib_collection);
            // Single quotes in the calendar name are doubled so the SQL string literal stays
            // closed around it.
            szWhere = szWhere + " AND calendar='"+mBtnText.replace("'", "''")+"'";
        }
        // Each space-separated tag word becomes tags LIKE '%word%', and the words are ORed
        // together. Example: "work home" appends " AND (tags LIKE '%work%' OR tags LIKE
        // '%home%')". Apostrophes in a word are turned into spaces.
        if (mFilterTag.compareTo("")!=0) {
            szWhere = szWhere+" AND (";
            String[] arf = mFilterTag.split(" ");
            Boolean isFirst=true;
            for (String f: arf) {
                f = f.replace("'", " ");
                if (isFirst) {
                    szWhere = szWhere + "tags LIKE '%" + f + "%'";
                } else {
                    szWhere = szWhere + " OR tags LIKE '%" + f + "%'";
                }
                isFirst = false;
            }
            szWhere = szWhere + ")";
        }
        // Same scheme as the tag filter, matching words against the title column.
        if (mFilterString.compareTo("")!=0) {
            szWhere = szWhere+" AND (";
            String[] arf = mFilterString.split(" ");
            Boolean isFirst=true;
            for (String f: arf) {
                f = f.replace("'", " ");
                if (isFirst) {
                    szWhere = szWhere + "title LIKE '%" + f + "%'";
                } else {
                    szWhere = szWhere + " OR title LIKE '%" + f + "%'";
                }
                isFirst = false;
            }
            szWhere = szWhere + ")";
        }
        // The previous cursor is closed before being replaced, so only one query result is held at
        // a time.
        if(mStdCursor!=null)
            mStdCursor.close();
        String szOrder;
        // The secondary sort key breaks ties. Title order falls back to start date, date order to
        // title, and last-update order has no tie-breaker.
        if (mSort ==R.string.label_title) szOrder = "title,dtFrom";
        else if (mSort ==R.string.label_lastUpdate) szOrder = "dtUpdated";
        else szOrder = "dtFrom,title";
        mStdCursor = mDbHelper.fetchStds(szWhere, szOrder);

        StdAdapter notes = new StdAdapter(this, mStdCursor, mPrefs, getPrefSuffix());
        setListAdapter(notes);
        // After an insert or edit, the row is found by id because its position may have changed
        // under the new sort or filter.
        if (iRecordIdPos >=0)
            setPosition(getListViewPosById(iRecordIdPos));
        else
            setPosition(iListPos);
    }

    /**
     * Shows a 1-based position, the row count and the sort label. Example: mCursorPos 2 in a
     * 10-row cursor gives " (3 <of> 10) <sort>: <label>". An empty list gives "(0 <of> 0)". It
     * reads mStdCursor, so it must run after fillData has set it.
     */
    public void updateTitle() {
        String title="";
        title += " (";
        title += (mCursorPos +1)+" "+getString(R.string.label_of)+" "+mStdCursor.getCount();
        title += ")";

        title += " "+getString(R.string.menu_sort)+": "+getString(mSort);
        setTitle(title);

        // The second line lists the active title and tag filters, one per line, and the view is
        // hidden when neither is set.
        title="";
        if (!mFilterString.equals(""))
            title =getString(R.string.menu_filterByString)+": "+mFilterString;
        if (!mFilterTag.equals("")) {
            if (!title.equals("")) title += "\n";
            title +=getString(R.string.menu_filterByTag)+": "+mFilterTag;
        }
        mTvExtraInfo.setText(title);

        if (mFilterTag.equals("") && mFilterString.equals(""))
            mTvExtraInfo.setVisibility(View.GONE);
        else
            mTvExtraInfo.setVisibility(View.VISIBLE);
    }

    //
    // action bar
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.std_list, menu);
        mOpnionMenu = menu;
        updateOptionMenu();
        return true;
    }

    /**
     * Sets the sort icon to match mSort and shows only the collapse or expand item that switches
     * away from the adapter's current view mode. It needs mOpnionMenu to be set, and each id must
     * be in the inflated menu, because getMenuItem returns null otherwise.
     */
    private void updateOptionMenu()
    {
        if (mSort ==R.string.label_title){
            getMenuItem(R.id.menu_sort).setIcon(R.drawable.ic_action_sort_title);
        } else if (mSort ==R.string.label_lastUpdate) {
            getMenuItem(R.id.menu_sort).setIcon(R.drawable.ic_action_sort_edit);
        } else {
            getMenuItem(R.id.menu_sort).setIcon(R.drawable.ic_action_sort_date);
        }

        StdAdapter ad = (StdAdapter)getListAdapter();
        if (ad!=null) {
            int iViewMode = ad.getViewMode();
            if (iViewMode == StdAdapter.COLLAPSE) {
                getMenuItem(R.id.menu_collapse).setVisible(false);
                getMenuItem(R.id.menu_expand).setVisible(true);
            } else { //EXTEND
                getMenuItem(R.id.menu_collapse).setVisible(true);
                getMenuItem(R.id.menu_expand).setVisible(false);
            }
        }
    }

    /**
     * Linear search of the top-level menu items for the given id; returns null when none matches.
     */
    private MenuItem getMenuItem(int itemID)
    {
        MenuItem item;
        for (int c=0; c<mOpnionMenu.size(); c++){
            item = mOpnionMenu.getItem(c);
            if (item.getItemId() == itemID) return item;
        }
        return null;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        int iid = item.getItemId();
        // Home closes the screen rather than navigating to a parent activity.
        if (iid == android.R.id.home) {
            finish();
        } else if(iid == R.id.menu_help){
            // Opens the help page in the app's own StdWebView.
            Intent ihelp = new Intent(this, StdWebView.class);
            ihelp.setData(Uri.parse("http://help.example/search/label/stdlist"));
            startActivity(ihelp);
            result = super.onMenuItemSelected(featureId, item);
        } else if (iid == R.id.menu_share){
            share();
            result = super.onMenuItemSelected(featureId, item);
        } else if (iid == R.id.menu_collapse || iid == R.id.menu_expand) {
            StdAdapter sa = (StdAdapter)getListAdapter();
            sa.changeViewMode();
            updateOptionMenu();
        } else if (iid == R.id.menu_filterCancel){
            // Clears both filters. setFilter then restores the position held before filtering
            // began.
            setFilter("", "");
        } else if (iid == R.id.menu_insert) { //Insert
            createStdAndEdit();
        } else if (iid == R.id.menu_refreshTags) {
            mDbHelper.refreshTagsDatabase();
        } else if (iid == R.id.menu_filterByString){
            filterByString();
        } else if (iid == R.id.menu_filterByTags){
            filterByTag();
        } else if (iid == R.id.menu_sortByTitle){
            // Each sort choice is stored under this list's key, then the list reloads from the top
            // (position 0, no id) and the sort icon is refreshed.
            mSort= R.string.label_title;
            mPrefs.putInt(PREF_SORT+getPrefSuffix(), R.string.label_title);
            fillData(0, -1);
            updateOptionMenu();
        } else if (iid == R.id.menu_sortByDt){
            mSort= R.string.label_dt;
            mPrefs.putInt(PREF_SORT+getPrefSuffix(), R.string.label_dt);
            fillData(0, -1);
            updateOptionMenu();
        } else if (iid == R.id.menu_sortByLastUpdate){
            mSort= R.string.label_lastUpdate;
            mPrefs.putInt(PREF_SORT+getPrefSuffix(), R.string.label_lastUpdate);
            fillData(0, -1);
            updateOptionMenu();
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    //
    //Context Menu
    //
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info;
        try {
            // A menu not built for an adapter item has no position to act on, so it is logged and
            // no items are added.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        // The adapter item is a cursor moved to the pressed row. mStdCursor is moved as well to
        // read the link, and a non-empty link adds the "open link" item. The link column is
        // expected to be non-null here.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor != null) {
            mStdCursor.moveToPosition(info.position);

            String szLink = mStdCursor.getString(
                    mStdCursor.getColumnIndex("link"));

            cursor.moveToPosition(info.position);
            menu.setHeaderTitle(cursor.getString(cursor
                    .getColumnIndex("title")));
            menu.add(0, MENU_SPEECH_ID, 0, R.string.menu_speak);
            menu.add(0, MENU_TOGGLESTARRED, 0, R.string.menu_toggleFavorite);
            menu.add(0, MENU_MOVETO, 0, R.string.menu_moveCal);
            menu.add(0, MENU_MOVEDT, 0, R.string.menu_moveDt);
            if (!szLink.equals(""))
                menu.add(0, MENU_OPEN_SHORTCUT, 0, getString(R.string._open) + " " + getString(R.string.label_link));
            menu.add(0, MENU_SENDMAIL, 0, R.string.menu_sendMail);
            menu.add(0, MENU_SEARCHMAILBYTITLE, 0, R.string.menu_searchMailByTitle);
            menu.add(0, MENU_SEARCHMAILBYTAGS, 0, R.string.menu_searchMailByTags);
            menu.add(0, MENU_DELETE, 0, R.string._delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The pressed position is stored first, because toggleStarred, deleteStd, sendMail and
        // searchMail1 read mStdCursor at mCursorPos rather than at info.id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        mCursorPos = info.position;

        switch (item.getItemId()) {
            case MENU_TOGGLESTARRED:
                toggleStarred(false, info.id);
                break;
            case MENU_MOVETO:
                // fillData here runs as soon as the dialog is shown. The reload after the user's
                // choice comes from moveToColls or moveDt inside the dialog's click handler.
                showMoveToColls(false, info.id);
                fillData(mCursorPos, -1);
                break;
            case MENU_MOVEDT:
                showMoveDtDialog(false, info.id);
                fillData(mCursorPos, -1);
                break;
            case MENU_DELETE:
                deleteStd(false, info.id);
                break;
            case MENU_SPEECH_ID:
                mCursorPos = info.position;
                speakStd(null);
                break;
            case MENU_SEARCHMAILBYTITLE:
                searchMail1("title", false);
                break;
            case MENU_SEARCHMAILBYTAGS:
                searchMail1("tags", false);
                break;
            case MENU_SENDMAIL:
                sendMail(false, null);
                break;
            case MENU_OPEN_SHORTCUT:
                // The link text is parsed as an intent URI by Intent.getIntent. A parse failure is
                // only printed, and nothing is launched.
                mStdCursor.moveToPosition(info.position);
                String szLink = mStdCursor.getString(
                        mStdCursor.getColumnIndex("link"));
                try {
                    startActivity(Intent.getIntent(szLink));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Clamps pos into 0..count-1. Example: 5 rows and pos 7 select row 4, while pos -3 selects row
     * 0. With no rows, mCursorPos becomes -1, mCursorId is left unchanged and only the title is
     * refreshed.
     */
    private void setPosition(int pos) {
        if (pos <0) pos=0;
        if (pos >= mStdCursor.getCount()) mCursorPos =mStdCursor.getCount()-1;
        else mCursorPos = pos;

        if (mCursorPos >=0)
        {
            mStdCursor.moveToPosition(mCursorPos);
            mCursorId = mStdCursor.getInt(mStdCursor.getColumnIndex("_id"));
            ListView lw= getListView();
            // The list view is set to the row before the chosen one, so the chosen row appears
            // second from the top; row 0 is set directly.
            if (mCursorPos >0)
                lw.setSelection(mCursorPos -1);
            else
                lw.setSelection(mCursorPos);
            // the list reads its adapter's cursor (the same one) while selecting outside touch mode
            mStdCursor.moveToPosition(mCursorPos);
        }
        updateTitle();
    }

    //
    // Filter
    //
    private void filterByString() {
        // Prompt for a title filter, prefilled with the current one.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setText(mFilterString);
        alert.setView(input);
        input.requestFocus();
        //toggle soft keyboard to show
        input.postDelayed(new Runnable()
        {
            public void run()
            {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(input, 0);
            }

        }, 200);
        alert.setPositiveButton(R.string._confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // Both buttons toggle the soft keyboard that was shown when the prompt opened.
                keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT,0);

                // The trimmed text replaces the title filter and keeps the tag filter. An empty
                // entry clears only the title filter.
                String txt = input.getText().toString().trim();
                setFilter(txt, mFilterTag);
            }
        });
        alert.setNegativeButton(R.string._cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT,0);
            }
        });
        alert.show();
    }

    /**
     * Multi-choice list of all known tags, with the words of the current tag filter pre-checked.
     * The sel array is updated in place as boxes change, and on confirm the checked tags are
     * joined with spaces into the new tag filter.
     */
    private void filterByTag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_tags);
        final String[] items = mDbHelper.getTagsArray(false);
        final boolean [] sel = StdPrefClass.getSelectedItems(items, mFilterTag, " ");
        builder.setMultiChoiceItems(items, sel, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                sel[which] = isChecked;
            }

        });
        builder.setPositiveButton(R.string._confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setFilter(mFilterString, StdPrefClass.getSelectedItemToString(items, sel, " "));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Applies both filters and reloads from the top. The position is saved only on the change from
     * "no filter" to "some filter", and restored only when both become empty. Example: filtering
     * at row 12 shows row 0, later changing filters keeps the saved 12, and cancelling both
     * returns to row 12.
     */
    private void setFilter(String byString, String byTag)
    {
        if (mFilterString.equals("") && mFilterTag.equals(""))
            mLastCursorPos=mCursorPos;

        mCursorPos=0;
        mFilterString = byString;
        mFilterTag = byTag;

        if (mFilterString.equals("") && mFilterTag.equals(""))
            mCursorPos=mLastCursorPos;

        fillData(mCursorPos, -1);
    }

    //
    // Voice
    //
    private void speakStd(String szColName) {
        // Clamps first, because the voice next and previous commands add or subtract steps from
        // mCursorPos without bounds.
        setPosition(mCursorPos);
        String szText;
        if (mCursorPos >=0) {
            // With no column name it reads title, task, calendar and, for starred rows, the
            // favourite label. "dtFrom" is formatted as a full date, any other column is read raw,
            // and an empty list speaks the no-items text.
            if (szColName==null) {
                szText = mStdCursor.getString(mStdCursor.getColumnIndexOrThrow("title")) + ": "
                        + mStdCursor.getString(mStdCursor.getColumnIndexOrThrow("task")) + " "
                        + mStdCursor.getString(mStdCursor.getColumnIndexOrThrow("calendar"));
                int starred = mStdCursor.getInt(mStdCursor.getColumnIndexOrThrow("starred"));
                if (starred != 0) {
                    szText += " " +getString(R.string.label_favorite);
                }
            } else if (szColName.equals("dtFrom")) {
                StdDateTime dt1 = new StdDateTime(mStdCursor.getString(mStdCursor.getColumnIndexOrThrow(szColName)));
                szText = dt1.toFullString();
            } else {
                szText = mStdCursor.getString(mStdCursor.getColumnIndexOrThrow(szColName));
            }
        } else {
            szText = getString(R.string.label_noItems);
        }
        mVoice.speak(szText, StdVoice.UTR_SPEAKITEM, 0);
    }

    /**
     * Handles recognised speech. iActivityRecognition is the request code that started
     * recognition: a general command, confirmation of a dictated body, or confirmation of a spoken
     * date.
     */
    private void onSpeechMenuSelected(ArrayList<String> matches, int iActivityRecognition)
    {
        int steps;
        switch (iActivityRecognition)
        {
            case StdVoice.ACT_REC_MENUINPUT:
                // Next and previous move by an optional spoken number, 1 by default; speakStd
                // clamps the result. Example: at row 3 of 6 rows, "next 5" gives 8, which is
                // clamped to 5.
                if (mVoice.recognizeCmd(matches, R.string._next, true)) {
                    steps=mVoice.recognizeExtraInt(matches,1);
                    mCursorPos +=steps;
                    speakStd(null);
                } else if (mVoice.recognizeCmd(matches, R.string._previous, true)) {
                    steps=mVoice.recognizeExtraInt(matches,1);
                    mCursorPos -=steps;
                    speakStd(null);
                } else if (mVoice.recognizeCmd(matches, R.string.menu_toggleFavorite, true)) {
                    // setPosition is called first so that mCursorId matches the row at the
                    // current, possibly changed, mCursorPos.
                    setPosition(mCursorPos);
                    toggleStarred(true, mCursorId);
                } else if (mVoice.recognizeCmd(matches, R.string._delete, true)) {
                    setPosition(mCursorPos);
                    deleteStd(true, mCursorId);
                } else if (mVoice.recognizeCmd(matches, R.string.menu_moveDt, true)) {
                    // The spoken extra must be a day count. Non-numeric text leaves the date
                    // unchanged, but the row is still read back.
                    if (mVoice.mCommandExtra.compareTo("")!=0) {
                        try {
                            int nDays = Integer.parseInt(mVoice.mCommandExtra);
                            moveDt(mCursorId, nDays);
                        } catch (NumberFormatException e) {
                        }
                        speakStd(null);
                    } else {
                        mVoice.speakHelp(getString(R.string.shelp_commandNotCompleted), R.string.menu_moveDt, getString(R.string.shelp_moveDt), StdVoice.UTR_SPEAKITEM);
                    }
                } else if (mVoice.recognizeCmd(matches, R.string.label_dt, true)) {
                    speakStd("dtFrom");
                } else if (mVoice.recognizeDate(matches)) {
                    mVoice.speak(mVoice.mStdDateTime.toString()+", "+getString(R.string.speak_pronounce) +" "
                                    +getString(R.string.speak_hours) +" "+getString(R.string.speak_minutes)+"?",
                            StdVoice.UTR_PRONOUNCE_HOURS, -1);
                } else if (mVoice.recognizeCmd(matches, R.string.menu_moveTask, true)) {
                    setPosition(mCursorPos);
                    // Starts dictation of a new task text, seeded with the current task and any
                    // spoken extra. The confirmed text is saved in the ACT_REC_CONFIRMBODY branch.
                    mVoice.initializeBody(
                            mStdCursor.getString(mStdCursor.getColumnIndex("task")),
                            mVoice.mCommandExtra, getString(R.string.label_task), false);
                } else if (mVoice.recognizeCmd(matches, R.string.menu_filter, true)) {
                    try {
                        setFilter(mVoice.mCommandExtra, mFilterTag);
                        speakStd(null);
                    } catch (NumberFormatException e){
                        speakStd(null);
                    }
                } else if (mVoice.recognizeCmd(matches, R.string._insert, true)) {
                    // A spoken extra becomes the title filter and the new record's title. Without
                    // an extra, an existing title filter is used. With neither, the user hears how
                    // to complete the command.
                    if (mVoice.mCommandExtra.compareTo("")!=0) {
                        mFilterString = mVoice.mCommandExtra;
                        try {
                            createStdHere();
                            speakStd(null);
                        } catch (NumberFormatException e){
                            speakStd(null);
                        }
                    } else if (!mFilterString.equals("")) {
                        try {
                            createStdHere();
                            speakStd(null);
                        } catch (NumberFormatException e){
                            speakStd(null);
                        }
                    } else {
                        mVoice.speakHelp(getString(R.string.shelp_commandNotCompleted), R.string._insert, getString(R.string.shelp_insert), StdVoice.UTR_SPEAKITEM);
                    }
                } else if (mVoice.recognizeCmd(matches, R.string.menu_sendMail, true)) {
                    setPosition(mCursorPos);
                    //to, subject, body
                    sendMail(true, mStdCursor.getString(mStdCursor.getColumnIndex("task")));
                } else if (mVoice.recognizeCmd(matches, R.string._search, true)) {
                    searchMail1("title", true);
                } else if (mVoice.recognizeCmd(matches, R.string._help, true)) {
                    // Only sets the guide text listing the commands; this branch speaks nothing
                    // itself.
                    mVoice.mGuide = getString(R.string.shelp_canPronounce) +", "
                            +getString(R.string._next) +", "
                            +getString(R.string._previous) +", "
                            +getString(R.string.menu_toggleFavorite) +", "
                            +getString(R.string._insert) +", "
                            +getString(R.string.menu_moveDt) +", "
                            +getString(R.string.label_dt) +", "
                            +getString(R.string.menu_moveTask) +", "
                            +getString(R.string._delete) +", "
                            +getString(R.string.menu_filter) +", "
                            +getString(R.string._search) +", "
                            +getString(R.string.menu_sendMail) +", ";
                } else {
                    // Anything else is compared with each calendar name. The first one recognised
                    // receives the current record, and the loop stops.
                    boolean cmdFound=false;
                    String[] cals = mPrefs.getCalendarsArray();
                    for (String cal : cals) {
                        if (mVoice.recognizeCmd(matches, cal, true)) {
                            moveToColls(mCursorId, cal);
                            speakStd(null);
                            cmdFound=true;
                        }
                        if (cmdFound) break;
                    }
                }
                break;
            case StdVoice.ACT_REC_CONFIRMBODY:
                // The dictated body is saved only when the pending command was the move-task one.
                if (mVoice.recognizeCmd(matches, R.string._confirm, false)) {
                    if (mVoice.recognizeCmd(mVoice.mCommand, R.string.menu_moveTask, false)) {
                        moveTask(mCursorId, mVoice.getBody());
                        speakStd(null);
                    }
                }
                break;
            case StdVoice.ACT_REC_DATE_CONFIRMCANCEL:
                if (mVoice.recognizeCmd(matches, R.string._confirm, false)) {
                    String dtFrom, dtTo;
                    // With no spoken length, start and end are equal. Otherwise the end is the
                    // start plus mDate_len1 minutes; for example 14:00 with 30 gives 14:30. add()
                    // changes mVoice.mStdDateTime itself, so the start must be read first.
                    if (mVoice.mDate_len1 == 0) {
                        dtFrom = mVoice.mStdDateTime.getDateTime().toStringRfc3339();
                        dtTo = mVoice.mStdDateTime.getDateTime().toStringRfc3339();
                    } else {
                        dtFrom = mVoice.mStdDateTime.getDateTime().toStringRfc3339();
                        mVoice.mStdDateTime.add(Calendar.MINUTE, mVoice.mDate_len1);
                        dtTo = mVoice.mStdDateTime.getDateTime().toStringRfc3339();
                    }
                    mDbHelper.moveDtStd(mCursorId, dtFrom, dtTo);
                    fillData(mCursorPos, -1);
                    speakStd(null);
                }
                break;
        }
    }

    private void moveTask(long stdId, String value)
    {
        mDbHelper.updateStdField(stdId, "task", value);
        fillData(mCursorPos, -1);
    }

    /**
     * Lists the calendar names; picking one moves the record there and reloads the list.
     */
    private void showMoveToColls(boolean bSpeaking, final long stdId) {
        final String[] items = mPrefs.getCalendarsArray();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.label_collections));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                moveToColls(stdId, items[item]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void moveToColls(long stdId, String newCalendar)
    {
        if (mBtnId ==R.id.tvNoCalendars1) {
            // move every listed item, clearing the remote ids of those in the selected item's calendar
            mStdCursor.moveToPosition(mCursorPos);
            String oldCal = mStdCursor.getString(mStdCursor.getColumnIndex("calendar"));
            // Rewinds to before the first row so the loop visits every row of the current list.
            // The cursor is not requeried during the loop, and the fillData below reloads the
            // list.
            mStdCursor.moveToPosition(-1);
            while(mStdCursor.moveToNext()) {
                String checkCal = mStdCursor.getString(mStdCursor.getColumnIndex("calendar"));
                if (oldCal.equals(checkCal)) {
                    mDbHelper.updateGId(mStdCursor.getLong(mStdCursor.getColumnIndex("_id")), "", "", 0);
                }
                mDbHelper.moveToStd(mStdCursor.getLong(mStdCursor.getColumnIndex("_id")), newCalendar);
            }
        } else {
            // In every other list only the chosen record moves.
            mDbHelper.moveToStd(stdId, newCalendar);
        }
        fillData(mCursorPos, -1);
    }

    private void deleteStd(boolean bSpeaking, long stdId)
    {
        // The calendar and gid are read at mCursorPos, so that position must hold the record
        // stdId. Records with a gid in a calendar other than the default one are marked as trash
        // through trashStd; all others are deleted outright.
        mStdCursor.moveToPosition(mCursorPos);
        String calName = mStdCursor.getString(mStdCursor.getColumnIndex("calendar"));
        String gid = mStdCursor.getString(mStdCursor.getColumnIndex("gid"));

        if (!calName.equals(getString(R.string.pref_sync_calendars_defCalendar)) && !gid.equals(""))
        {
            mDbHelper.trashStd(stdId);
            fillData(mCursorPos, -1);
        } else {
            mDbHelper.deleteStd(stdId);
            fillData(mCursorPos, -1);
        }
        if (bSpeaking) {
            speakStd(null);
        }
    }

    private void toggleStarred(boolean bSpeaking, long stdId)
    {
        // The current star state is read at mCursorPos, so that position must hold stdId. The flag
        // is then flipped.
        mStdCursor.moveToPosition(mCursorPos);
        int starred = mStdCursor.getInt(mStdCursor.getColumnIndex("starred"));
        if (starred==0)
            mDbHelper.starredStd(stdId);
        else
            mDbHelper.unStarredStd(stdId);
        fillData(mCursorPos, -1);

        if (bSpeaking) {
            speakStd(null);
        }
    }

    private void showMoveDtDialog(boolean bSpeaking, final long stdId){
        // Day offsets offered for the new date.
        final String[] items = {"1","2","3","4","5","6", "7", "14", "21", "28"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.label_daysToDt));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int gg =Integer.parseInt(items[item]);
                moveDt(stdId, gg);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The start becomes now plus gg×24 hours, made all-day, and the end is the following day, also
     * all-day. Example: gg = 3 spans the day three days ahead until the next day. Any move of more
     * than one day also clears the favourite flag.
     */
    private void moveDt(long stdId, int gg) {
        StdDateTime dt1 = new StdDateTime();
        dt1.add(Calendar.HOUR, gg * 24);
        dt1.setAsAllDay();
        // dt2 is built from dt1's millisecond value, so adding a day to it leaves dt1 unchanged.
        StdDateTime dt2 = new StdDateTime(dt1.getAsCalendar().getTimeInMillis());
        dt2.add(Calendar.DATE, 1);
        dt2.setAsAllDay();
        String dtFrom = dt1.getDateTime().toStringRfc3339();
        String dtTo = dt2.getDateTime().toStringRfc3339();
        mDbHelper.moveDtStd(stdId, dtFrom, dtTo);

        if (gg > 1) {
            mDbHelper.unStarredStd(stdId);
        }
        fillData(mCursorPos, -1);
    }

    /**
     * Opens StdEdit with defaults for a new record: the calendar and star state suit the current
     * list, the title filter becomes the title, the tag filter becomes the tags, start and end are
     * now, and a shared link is included. The record is inserted only in onActivityResult under
     * ACTIVITY_CREATE.
     */
    private void createStdAndEdit()
    {
        Intent i = new Intent(this, StdEdit.class);
        String calendar = getDefNewCalName();
        int starred = getDefNewStarred();
        i.putExtra("calendar", calendar);
        i.putExtra("priority", StdDbAdapter.DEFAULT_PRIORITY);
        i.putExtra("starred", starred);
        i.putExtra("title", mFilterString);
        i.putExtra("task", "");
        i.putExtra("place", "");
        if (mExtraUrl==null)
            i.putExtra("link", "");
        else
            i.putExtra("link", mExtraUrl);
        StdDateTime dt;
        dt = new StdDateTime();
        i.putExtra("dtFrom", dt.getDateTime().toStringRfc3339());
        i.putExtra("dtTo", dt.getDateTime().toStringRfc3339());
        i.putExtra("tags", mFilterTag);
        i.putExtra("tagsArray", mDbHelper.getTagsArray(false));
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    private String getDefNewCalName()
    {
        // Starts from the inbox calendar preference. A single-calendar list uses its own name, and
        // a custom list uses the first calendar flagged as selected; other lists keep the inbox
        // value.
        String calendar=mPrefs.getString(StdPrefClass.SYNC_CALENDARINBOX, getString(R.string.pref_sync_calendars_defCalendar));
        if (mBtnId !=R.id.mmenu_All) {
            if (mBtnId ==R.id.mmenu_Calendar)
                calendar = mBtnText;
            else if (mBtnId ==R.id.mmenu_Custom) {
                String[] arSet=mPrefs.getString(StdPrefClass.SYNC_CALENDARS_SELECTED, StdPrefClass.SYNC_CALENDARS_SELECTED_DEF).split(StdPrefClass.SEPARATOR_PREFER);
                for (int c=0; c< arSet.length; c++) {
                    if (Boolean.parseBoolean(arSet[c])) {
                        calendar = mPrefs.getCalendarName(c);
                        break;
                    }
                }
            }
        }
        return calendar;
    }

    private int getDefNewStarred()
    {
        int starred=0;
        // New records created from the favourites list start starred, so they show up in that
        // list.
        if (mBtnId ==R.id.mmenu_Favorite)
            starred=1;
        return starred;
    }

    /**
     * Inserts a record directly without the editor. The title is the filter string, or the
     * placeholder when there is none, and the tags are the tag filter. mFilterString is then set
     * to the title so the new row passes the title filter, and fillData selects it by its new id.
     */
    private void createStdHere()
    {
        String calendar =getDefNewCalName();
        int starred =getDefNewStarred();

        String title="new title";
        String tags = mFilterTag;
        if (!mFilterString.equals("")) {
            title = mFilterString;
        }
        String task= "";
        String link="";
        String place="";
        StdDateTime dt = new StdDateTime();
        String dtFrom = dt.getDateTime().toStringRfc3339();
        dt.limitAsDateTo(dt);
        String dtTo = dt.getDateTime().toStringRfc3339();
        int priority =0;

        mCursorId = mDbHelper.createStd(calendar, priority, starred, title, task, link, place, dtFrom, dtTo, tags, 0);
        mFilterString = title;

        fillData(-1, mCursorId);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        editStd(position);
    }

    private void editStd(int position) {
        Cursor c = mStdCursor;
        // The position must be a valid row; mCursorId is set from it so that onActivityResult
        // updates this record.
        c.moveToPosition(position);

        Intent i = new Intent(this, StdEdit.class);
        mCursorId = c.getInt(c.getColumnIndex("_id"));

        i.putExtra("calendar", c.getString(c.getColumnIndex("calendar")));
        i.putExtra("priority", c.getInt(c.getColumnIndex("priority")));
        i.putExtra("starred", c.getInt(c.getColumnIndex("starred")));
        i.putExtra("title", c.getString(c.getColumnIndex("title")));
        i.putExtra("task", c.getString(c.getColumnIndex("task")));
        // A link shared into this screen replaces the stored link in the editor.
        if (mExtraUrl == null)
            i.putExtra("link", c.getString(c.getColumnIndex("link")));
        else
            i.putExtra("link", mExtraUrl);
        i.putExtra("place", c.getString(c.getColumnIndex("place")));
        String dtFrom = c.getString(c.getColumnIndex("dtFrom"));
        i.putExtra("dtFrom", dtFrom);
        String dtTo = c.getString(c.getColumnIndex("dtTo"));
        i.putExtra("dtTo", dtTo);
        i.putExtra("tags", c.getString(c.getColumnIndex("tags")));
        i.putExtra("tagsArray", mDbHelper.getTagsArray(false));
        startActivityForResult(i, ACTIVITY_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            case StdVoice.ACT_REC_MENUINPUT:
            case StdVoice.ACT_REC_CONFIRMBODY:
            case StdVoice.ACT_REC_DATE_CONFIRMCANCEL:
                // Recognised phrases are stored in mVoice, then dispatched with the request code
                // that started recognition.
                if (resultCode == Activity.RESULT_OK) {
                    mVoice.setMatches(intent);
                    onSpeechMenuSelected(mVoice.getMatches(), requestCode);
                }
                break;
            case ACTIVITY_CREATE:
            case ACTIVITY_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = intent.getExtras();

                    String title = extras.getString("title");
                    String task = extras.getString("task");
                    String link = extras.getString("link");
                    String place = extras.getString("place");
                    String dtFrom = extras.getString("dtFrom");
                    String dtTo = extras.getString("dtTo");
                    String tags = extras.getString("tags");
                    int priority = extras.getInt("priority");
                    int starred = extras.getInt("starred");
                    String calendar = extras.getString("calendar");

                    switch (requestCode) {
                        case ACTIVITY_CREATE:
                            // Both branches reload with the record id, so the list lands on the
                            // inserted or edited row wherever the sort places it.
                            mCursorId = mDbHelper.createStd(calendar, priority, starred, title, task, link, place, dtFrom, dtTo, tags, 0);
                            fillData(mCursorPos, mCursorId);
                            break;
                        case ACTIVITY_EDIT:
                            // The update targets mCursorId, which editStd set before launching the
                            // editor.
                            mDbHelper.updateStd(mCursorId, calendar, priority, starred, title, task, link, place, dtFrom, dtTo, tags, null, null, 0, 0);
                            fillData(mCursorPos, mCursorId);
                            break;
                    }
                }
                break;
            case ACTIVITY_SEARCHMAIL:
                if (intent!=null) {
                    Boolean isSpeaking = intent.getExtras().getBoolean(EXTRA_ISSPEAKING);
                    if (isSpeaking){
                        speakStd(null);
                    }
                }
                break;
            case ACTIVITY_SEARCHSTD:
                // The list reloads on return from a record search, and the row is read aloud if
                // that screen reports it was speaking.
                fillData(mCursorPos, -1);
                if (intent!=null) {
                    Boolean isSpeaking = intent.getExtras().getBoolean(EXTRA_ISSPEAKING);
                    if (isSpeaking){
                        speakStd(null);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mStdCursor!=null)
        {
            mStdCursor.close();
            mStdCursor=null;
        }
        if(mDbHelper!=null)
        {
            mDbHelper.close();
            mDbHelper=null;
        }
    }

    /**
     * Linear scan of the list for the row with the given id; an id that is not found gives
     * position 0.
     */
    private int getListViewPosById(long stdId) {
        ListView lw= getListView();
        for (int c = 0; c< lw.getCount(); c++){
            long itemId = lw.getItemIdAtPosition(c);
            if (itemId == stdId)
                return c;
        }
        return 0;
    }

    private void sendMail(boolean isSpeaking, String szBody) {
        setPosition(mCursorPos);

        String szTitle = mStdCursor.getString(
                mStdCursor.getColumnIndex("title"));
        String szTags = mStdCursor.getString(
                mStdCursor.getColumnIndex("tags"));
        if (szBody==null) {
            szBody = mStdCursor.getString(mStdCursor.getColumnIndex("task"));
        }
        String[] arTags = szTags.split(" ");
        ArrayList<String> arTo = new ArrayList<String>();
        for (int c = 0; c < arTags.length; c++) {
            if (arTags[c].contains("@")) {
                arTo.add(arTags[c]);
            }
        }
        if (isSpeaking) {
            mVoice.initializeMail(arTo, szTitle, szBody);
        } else {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arTo.toArray(new String[0]));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, szTitle);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, szBody);
            startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), ACTIVITY_SENDMAIL);
        }
    }

    /**
     * The selected row's value in columnName (title or tags) becomes the mail search text.
     */
    private void searchMail1(String columnName, boolean isSpeaking)
    {
        setPosition(mCursorPos);
        String szTitle = mStdCursor.getString(
                mStdCursor.getColumnIndex(columnName));
        Intent i = StdMailList.searchMail(this, szTitle, 0, isSpeaking);
        startActivityForResult(i, ACTIVITY_SEARCHMAIL);
    }

    //
    //
    // Intent
    //
    //
    public static Intent getIntentSearchStdByTitle(Context context, String sz, int minChars, boolean isSpeaking)
    {
        // Opens the all-records list with a title filter made from the given words by
        // StdPrefClass.arrayToString with minChars.
        Intent i = new Intent(context, StdList.class);
        i.putExtra(EXTRA_BTNID, R.id.mmenu_All);
        i.putExtra(EXTRA_BTNTEXT, "");
        String subject = StdPrefClass.arrayToString(sz.split(" "), minChars, " ");
        i.putExtra(EXTRA_FILTERSTRING, subject);
        i.putExtra(EXTRA_ISSPEAKING, isSpeaking);
        return i;
    }

    /**
     * Same as the title search, but the words become the tag filter.
     */
    public static Intent getIntentSearchStdByTag(Context context, String sz, int minChars, boolean isSpeaking)
    {
        Intent i = new Intent(context, StdList.class);
        i.putExtra(EXTRA_BTNID, R.id.mmenu_All);
        i.putExtra(EXTRA_BTNTEXT, "");
        String subject = StdPrefClass.arrayToString(sz.split(" "), minChars, " ");
        i.putExtra(EXTRA_FILTERTAG, subject);
        i.putExtra(EXTRA_ISSPEAKING, isSpeaking);
        return i;
    }

    /**
     * Opens the all-records list with an action that onCreate dispatches: insert, search, edit or
     * send.
     */
    public static Intent getIntentForAction(Context context, String action)
    {
        Intent i = new Intent(context, StdList.class);
        i.putExtra(EXTRA_BTNID, R.id.mmenu_All);
        i.putExtra(EXTRA_BTNTEXT, "");
        i.setAction(action);
        return i;
    }

    public static Intent getIntentFavs(Context context)
    {
        // Opens the starred-records list.
        Intent i = new Intent(context, StdList.class);
        i.putExtra(EXTRA_BTNID, R.id.mmenu_Favorite);
        i.putExtra(EXTRA_BTNTEXT, "");
        return i;
    }

    public static Intent getIntentCalendar(Context context, String calName)
    {
        // Opens the list of one calendar. Its name is the button text, which fillData matches
        // against the calendar column.
        Intent i = new Intent(context, StdList.class);
        i.putExtra(EXTRA_BTNID, R.id.mmenu_Calendar);
        i.putExtra(EXTRA_BTNTEXT, calName);
        return i;
    }

    /**
     * Key suffix that tells lists apart. Example: a calendar list named Work gives "<id>_Work",
     * while the all-records list gives "<id>_" because its text is empty.
     */
    private String getPrefSuffix()
    {
        return mBtnId +"_"+mBtnText;
    }

    /**
     * Writes each row of the current list to a text file in an external-storage folder, as
     * labelled lines with a blank line after each record. The file is then offered through a send
     * chooser. Write errors are only printed.
     */
    private void share()
    {
        File root = new File(Environment.getExternalStorageDirectory(), "stdOrganizer");
        if (!root.exists()) {
            root.mkdirs();
        }
        File listFile = new File(root, "stdOrganizer_share_list.txt");
        try {
            FileWriter writer = new FileWriter(listFile);
            mStdCursor.moveToPosition(-1);
            while (mStdCursor.moveToNext()) {
                writer.append(getString(R.string.label_collections)+": ");
                writer.append(mStdCursor.getString(mStdCursor.getColumnIndex("calendar")) + "\n");
                writer.append(getString(R.string.label_title)+": ");
                writer.append(mStdCursor.getString(mStdCursor.getColumnIndex("title")) + "\n");
                String task = mStdCursor.getString(mStdCursor.getColumnIndex("task"));
                if (task!=null && !task.equals("")) {
                    writer.append(getString(R.string.label_task)+": ");
                    writer.append(task + "\n");
                }
                StdDateTime dt1 = new StdDateTime(mStdCursor.getString(mStdCursor.getColumnIndex("dtFrom")));
                writer.append(dt1.toString()+ "\n");
                StdDateTime dt2 = new StdDateTime(mStdCursor.getString(mStdCursor.getColumnIndex("dtTo")));
                writer.append(dt2.toString()+ "\n");
                String link = mStdCursor.getString(mStdCursor.getColumnIndex("link"));
                if (link!=null && !link.equals("")) {
                    writer.append(getString(R.string.label_link)+": ");
                    writer.append(link + "\n");
                }
                String place = mStdCursor.getString(mStdCursor.getColumnIndex("place"));
                if (place!=null && !place.equals("")) {
                    writer.append(getString(R.string.label_place)+": ");
                    writer.append(place + "\n");
                }
                String tags = mStdCursor.getString(mStdCursor.getColumnIndex("tags"));
                if (tags!=null && !tags.equals("")) {
                    writer.append(getString(R.string.label_tags)+": ");
                    writer.append(tags + "\n");
                }
                writer.append("\n");
            }
            writer.flush();
            writer.close();
            // Writing leaves the cursor past the last row, so setPosition(-1) clamps to the first
            // row and refreshes the selection and title.
            setPosition(-1);
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://nomefile.url"));
            Uri uri = Uri.fromFile(listFile);
            share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "stdOrganizer"));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
