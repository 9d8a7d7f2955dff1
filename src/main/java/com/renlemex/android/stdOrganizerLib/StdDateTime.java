package com.renlemex.android.stdOrganizerLib;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.EventDateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Wraps a DateTime. A date-only DateTime means an all-day value.
 */
public class StdDateTime {
	private static final String DATE_FORMAT_BASE  = "yyyy-MM-dd";
	private static final String DATE_FORMAT_TIME = "HH:mm";
	private static final String DATE_FORMAT_SHORTDATETIME = DATE_FORMAT_BASE + " " + DATE_FORMAT_TIME;
	// DateTime holds all internal data's
	private DateTime mDateTime;
	
	
	// Constructor ( empty ) - Constructor holds actual Date & Time
	public StdDateTime() {
		// setToday
		mDateTime = new DateTime(new Date());
	}

	// Constructor with RFC Timestring : yyyy-MM-dd Thh:mm
	public StdDateTime(String szRFC) {
		// A "yyyy-MM-dd" string gives a date-only, all-day value. A string with a time gives a
		// timed one.
		mDateTime = new DateTime(szRFC);
	}

	// Constructor with milliseconds
	public StdDateTime(long time) {
		mDateTime = new DateTime(time);
	}

	// Constructor with Date/Time
	public StdDateTime(int year, int month, int day, int hour, int min) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month-1, day, hour, min); // Calendar months are zero based
		mDateTime = new DateTime(cal.getTimeInMillis());
	}
	
	
	// Constructor with Date only, As AllDay
	public StdDateTime(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// cal.set leaves the current time of day in place, and setAsAllDay strips it afterwards.
		cal.set(year, month-1, day); // Calendar months are zero based
		mDateTime = new DateTime(cal.getTimeInMillis());
		// Set as All Day
		setAsAllDay();
	}
	
	// Get DateTime object
	public DateTime getDateTime() {
		return mDateTime;
	}
	
	// Get EventDateTime object ( holds the Allday information )
	public EventDateTime getEventDateTime()
	{
		EventDateTime ev = new EventDateTime();
		// A date-only value goes to setDate so it is an all-day event. Everything else goes to
		// setDateTime.
		if(mDateTime.isDateOnly()) ev.setDate(mDateTime);
		else ev.setDateTime(mDateTime);
		return ev;
	}


	// Convert DateTime into a Calendar instance
	public Calendar getAsCalendar()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDateTime.getValue());
		// A date-only value holds midnight UTC of its day: the local calendar gets that day at
		// local midnight, also west of UTC.
		if(mDateTime.isDateOnly()) cal.setTimeInMillis(mDateTime.getValue() - cal.getTimeZone().getOffset(mDateTime.getValue()));
		return cal;
	}


	// Convert DateTime into the localized long date (and short time) format
	public String toString()
	{
		String ret;
		
		if(mDateTime.isDateOnly()) ret = DateFormat.getDateInstance(DateFormat.LONG).format(getAsCalendar().getTime());
		else ret = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(mDateTime.getValue());
		return ret;
	}
	
	// Convert DateTime into the localized full date (and short time) format
	public String toFullString()
	{
		String ret;
		
		if(mDateTime.isDateOnly()) ret = DateFormat.getDateInstance(DateFormat.FULL).format(getAsCalendar().getTime());
		else ret = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(mDateTime.getValue());
		return ret;
	}
	
	// True if only A Date ( No Time )
	public boolean isAllDay() {return mDateTime.isDateOnly();}
	
	// Adds value to the given Calendar field ( DAY, WEEK, MONTH ... )
	public DateTime add( int calendarField,  int value )
	{
		// Uses the default time zone, and Calendar handles month and year rollover. new
		// DateTime(long) is never date-only, so add and set turn an all-day value into a timed
		// one.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDateTime.getValue());
		cal.add( calendarField,  value );
		
		mDateTime = new DateTime(cal.getTimeInMillis());

		return mDateTime;
	}
	
	public DateTime set( int calendarField,  int value )
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDateTime.getValue());
		cal.set( calendarField,  value );
		mDateTime = new DateTime(cal.getTimeInMillis());
		return mDateTime;
	}
	
	/**
	 * Converts a non allDay Date/Time to a Allday Date. ( Eliminates Time )
	 */
	public DateTime setAsAllDay() {
		
		// Formats the day in the default time zone, then reparses it so the result is date-only.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_BASE);
		String szDate = sdf.format(mDateTime.getValue());
		mDateTime = new DateTime(szDate);
		return mDateTime;
	}


	/**
	 * 	changes a DateTime to a Time ( No Allday Date )
	 */
	public DateTime setNoAllDay() {

		if(isAllDay())
		{
			// ZONE_OFFSET excludes DST. At 14:00 in a UTC+2 zone, this adds 14 - 2 = 12 hours.
			Calendar tmpcal = Calendar.getInstance();
			// Add the current hour minus the time zone offset in hours
			add(Calendar.HOUR_OF_DAY, tmpcal.get(Calendar.HOUR_OF_DAY)-tmpcal.get(Calendar.ZONE_OFFSET)/(1000*60*60));
		}

		return mDateTime;
	}


	/**
	 * Get the valid DateObject prom EventDateTime (.getDate() or .getDateTime())
	 */
	public static DateTime getDateObj(EventDateTime eventDT)
	{
		// The date wins when both are set. Returns null when neither is set.
		return (eventDT.getDate() != null) ? eventDT.getDate() : eventDT.getDateTime();
	}
	
	/**
	 * Checks if DateTime ( _to_) date/time is older than param dtFrom, if that is
	 * the case _to_ is set to fromDate/time + 30min for dateTime, and
	 * +1day for allDay events
	 */
	public void limitAsDateTo(StdDateTime dtFrom)
	{

		// Only a _to_ at or before dtFrom is moved, and equal counts. dtFrom's all-day flag
		// decides which rule applies. For example, from 10:00 and to 09:00 gives 10:30, since
		// 1800000 ms is 30 minutes.
		long lFrom = dtFrom.getDateTime().getValue();
		long lTo = mDateTime.getValue();
		//--- No negative time values 
		if(dtFrom.isAllDay() && ( lTo <= lFrom )) { 
			// The start's day at local midnight, so the day added and setAsAllDay keep to local days
			mDateTime = new DateTime(dtFrom.getAsCalendar().getTimeInMillis());
			add(Calendar.DATE, 1);
			// Remove minut & hour 
			setAsAllDay();
		}
		else if(! dtFrom.isAllDay() && ( lTo <= lFrom )) { 
			// ms in half an hour 
			mDateTime = new DateTime(dtFrom.getDateTime().getValue() + 1800000);
		}

	}
	
	
}
