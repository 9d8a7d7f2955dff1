/*
 * Shows each calendar of a list as a grid cell with its name, its counter in parentheses and a
 * background made from its colour. getView fills a cell from the entry at the same list position.
 * getItem and getItemId return fixed values, so callers work by position only.
 */
package com.renlemex.android.stdOrganizerLib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CalendarAdapter extends BaseAdapter {
    private Context context;

    static class CalendarsCursor  {String Name; int id; int Counter; int Color; };

    List<CalendarsCursor> mCals;

    // Constructor
    public CalendarAdapter(Context context, List<CalendarsCursor> cals) {
        this.context = context;
        this.mCals = cals;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;

        // A recycled cell is filled again from scratch, so every field below must be set on each
        // call.
        if (convertView == null) {
            // get layout from xml
            gridView = inflater.inflate(R.layout.calendar_item, null);
        } else {
            gridView = convertView;
        }

        // set Calendar name
        TextView textView = (TextView) gridView.findViewById(R.id.tvTitle);
        textView.setText(mCals.get(position).Name);
        // tvCounter
        TextView tvCounter = (TextView) gridView.findViewById(R.id.tvCounter);
        tvCounter.setText(" ("+mCals.get(position).Counter+")");

        LinearLayout ll = (LinearLayout)gridView.findViewById(R.id.mmenu_Calendar);
        // Subtracting 0x1000000 sets the alpha byte to FF when Color holds a 24-bit RGB value:
        // 0xFF0000 - 0x1000000 = 0xFFFF0000, opaque red.
        ll.setBackgroundColor(mCals.get(position).Color-0x1000000);

        return gridView;
    }

    @Override
    public int getCount() {
        return mCals.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
