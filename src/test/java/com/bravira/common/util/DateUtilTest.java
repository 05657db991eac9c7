/*
 * Checks DateUtil's Julian day conversion, pattern parsing, week and month bounds, time-zone
 * formatting and year list. Setup fixes the default locale and time zone so the expected strings
 * do not depend on the machine, and teardown puts the old defaults back. Week bounds follow the
 * locale's first day of the week, and month bounds stretch out to whole weeks.
 */
package com.bravira.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DateUtilTest {

	private static final String MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";
	private static Locale locale;
	private static TimeZone zone;

	/**
	 * Runs once before all tests. US makes Sunday the first day of the week, and UTC makes text()
	 * show the same clock time that getDate parsed.
	 */
	@BeforeClass
	public static void setDefaults() {
		locale = Locale.getDefault();
		zone = TimeZone.getDefault();
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@AfterClass
	public static void restoreDefaults() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	private static String text(Date date) {
		return new SimpleDateFormat(MILLIS).format(date);
	}

	@Test
	public void julianDateMatchesKnownValues() {
		// Noon on 1 January 2000 is Julian day 2451545.0; 18:00 is three quarters of a day after
		// midnight.
		assertEquals(2451545.0, DateUtil.getJulianDate(new GregorianCalendar(2000, Calendar.JANUARY, 1, 12, 0, 0)), 1e-9);
		double midnight = DateUtil.getJulianDate(new GregorianCalendar(2026, Calendar.DECEMBER, 18, 0, 0, 0));
		double evening = DateUtil.getJulianDate(new GregorianCalendar(2026, Calendar.DECEMBER, 18, 18, 0, 0));
		assertEquals(0.75, evening - midnight, 1e-9);
	}

	@Test
	public void getDateParsesItsPatternOnly() throws Exception {
		assertEquals("2026-12-18 10:30:00.000", text(DateUtil.getDate("2026-12-18 10:30:00", DateUtil.yyyy_MM_DD_HH_mm_ss)));
		try {
			DateUtil.getDate("18/12/2026", DateUtil.yyyy_MM_DD_HH_mm_ss);
			fail("text that does not match the pattern was parsed");
		} catch (ParseException expected) {
		}
	}

	@Test
	public void weekAndMonthBoundsSpanWholeWeeks() throws Exception {
		// 18 December 2026 is a Friday, so its Sunday-based week runs from the 13th to Saturday
		// the 19th. December starts on a Tuesday and ends on a Thursday, so the month bounds widen
		// to Sunday 29 November and Saturday 2 January.
		Date friday = DateUtil.getDate("2026-12-18 10:30:00", DateUtil.yyyy_MM_DD_HH_mm_ss);
		assertEquals("2026-12-13 00:00:00.000", text(DateUtil.getStartOfWeek(friday)));
		assertEquals("2026-12-19 23:59:59.999", text(DateUtil.getEndOfWeek(friday)));
		assertEquals("2026-11-29 00:00:00.000", text(DateUtil.getStartOfMonth(friday)));
		assertEquals("2027-01-02 23:59:59.999", text(DateUtil.getEndOfMonth(friday)));
	}

	@Test
	public void boundsHoldForOtherFirstDaysOfWeek() throws Exception {
		try {
			// The fw extension makes Monday the first day. Sunday the 20th then belongs to the
			// week starting Monday the 14th. June 2025 starts on a Sunday, so its month starts on
			// Monday 26 May.
			Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-mon"));
			Date sunday = DateUtil.getDate("2026-12-20 10:30:00", DateUtil.yyyy_MM_DD_HH_mm_ss);
			assertEquals("2026-12-14 00:00:00.000", text(DateUtil.getStartOfWeek(sunday)));
			Date june = DateUtil.getDate("2025-06-10 10:30:00", DateUtil.yyyy_MM_DD_HH_mm_ss);
			assertEquals("2025-05-26 00:00:00.000", text(DateUtil.getStartOfMonth(june)));
			// With Saturday first, weeks end on Friday. 30 November 2025 is a Sunday, so the
			// month's end moves to Friday 5 December.
			Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-sat"));
			Date november = DateUtil.getDate("2025-11-10 10:30:00", DateUtil.yyyy_MM_DD_HH_mm_ss);
			assertEquals("2025-12-05 23:59:59.999", text(DateUtil.getEndOfMonth(november)));
		} finally {
			// Restores US so any test that runs afterwards still has a Sunday start.
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void formatAndParseInNamedTimeZone() throws Exception {
		// Parsed as UTC. New York is five hours behind in December, so 15:00 prints as 10:00, and
		// parsing that text back gives the same instant.
		Date instant = DateUtil.getDate("2026-12-18 15:00:00", DateUtil.yyyy_MM_DD_HH_mm_ss);
		assertEquals("2026-12-18 10:00", DateUtil.formatDate("America/New_York", instant, "yyyy-MM-dd HH:mm"));
		assertEquals(instant, DateUtil.parseDate("America/New_York", "2026-12-18 10:00", "yyyy-MM-dd HH:mm"));
	}

	@Test
	public void yearOptionsRunThirteenYearsFromLastYear() {
		// Thirteen entries: last year followed by the next twelve years, this year included.
		int year = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR);
		List<Integer> years = DateUtil.getYearOptions("UTC");
		assertEquals(13, years.size());
		assertEquals(year - 1, (int) years.get(0));
		assertEquals(year + 11, (int) years.get(12));
	}
}
