/*
 * Callback that receives a CalendarList once it has been loaded, in a single calsLoaded call with
 * the whole list.
 */
package com.renlemex.android.gdata;

import com.google.api.services.calendar.model.CalendarList;

//---------------------------------------------------------------------
// Task individuazione calendari
// ---------------------------------------------------------------------
public interface Sync3LoadCalsResponse {
	void calsLoaded(CalendarList cl);
}
