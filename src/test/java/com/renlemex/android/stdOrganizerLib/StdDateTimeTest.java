/*
 * Checks StdDateTime's handling of all-day and timed values. A date-only string gives an all-day
 * value that maps to EventDateTime's date field. A timed value converts to EventDateTime and back
 * unchanged. limitAsDateTo moves an end that is not after its start to a later value. The last
 * test runs in a zone west of UTC to show that all-day values keep their day there.
 */
package com.renlemex.android.stdOrganizerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.EventDateTime;

import org.junit.Test;

public class StdDateTimeTest {

	@Test
	public void dateOnlyIsAllDayAndKeepsItsRfc3339Form() {
		StdDateTime day = new StdDateTime("2030-01-10");
		assertTrue(day.isAllDay());
		assertEquals("2030-01-10", day.getDateTime().toStringRfc3339());
		EventDateTime ev = day.getEventDateTime();
		assertNotNull(ev.getDate());
		assertNull(ev.getDateTime());

		StdDateTime timed = new StdDateTime("2030-01-10T09:30:00.000Z");
		assertFalse(timed.isAllDay());
		assertEquals(timed.getDateTime(), StdDateTime.getDateObj(timed.getEventDateTime()));
		// adding turns an all-day value into a timed one; setAsAllDay strips the time again
		day.add(java.util.Calendar.HOUR, 5);
		assertFalse(day.isAllDay());
		assertTrue(day.setAsAllDay().isDateOnly());
	}

	@Test
	public void limitAsDateToMovesAnEndBeforeTheStart() {
		StdDateTime from = new StdDateTime("2030-01-10");
		StdDateTime to = new StdDateTime("2030-01-09");
		to.limitAsDateTo(from);
		// An all-day end before its start becomes the day after the start.
		assertEquals("2030-01-11", to.getDateTime().toStringRfc3339());

		StdDateTime fromT = new StdDateTime("2030-01-10T10:00:00.000Z");
		StdDateTime toT = new StdDateTime("2030-01-10T09:00:00.000Z");
		toT.limitAsDateTo(fromT);
		// A timed end before its start becomes the start plus 30 minutes, 10:00 to 10:30.
		assertEquals(new DateTime("2030-01-10T10:30:00.000Z").getValue(), toT.getDateTime().getValue());

		StdDateTime later = new StdDateTime("2030-01-12");
		later.limitAsDateTo(from);
		// An end already after the start is left as it is.
		assertEquals("2030-01-12", later.getDateTime().toStringRfc3339());
	}

	@Test
	public void allDayKeepsItsDayWestOfUtc() {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// The default zone is changed for this test only and restored in finally, so other tests
		// keep their zone.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
		try {
			StdDateTime from = new StdDateTime("2030-01-10");
			StdDateTime to = new StdDateTime("2030-01-10");
			to.limitAsDateTo(from);
			// An equal all-day end moves to the next day. toFullString shows the local calendar
			// day, not the day before that a UTC midnight falls on in this zone.
			assertEquals("2030-01-11", to.getDateTime().toStringRfc3339());
			java.util.Date local = new java.util.GregorianCalendar(2030, 0, 10).getTime();
			assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(local), from.toFullString());
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}
}
