/*
 * Converts between strings, Date, Timestamp and Calendar values using SimpleDateFormat patterns
 * and time zone IDs, and computes day, week and month boundaries. A new formatter is built on
 * every call, so no formatter state is shared. Boundaries use the JVM default Calendar and its
 * first day of week, and widen a month to whole weeks. getJulianDate turns a Calendar's fields
 * into a Julian Date number.
 */
package com.bravira.common.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DateUtil {

	private static Logger logger = Logger.getLogger(DateUtil.class);

	public static final String QB_DATE_FORMAT = "yyyy-MM-dd";
	public static final String QB_TS_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
	public static final String yyyy_MM_DD_HH_mm_ss = "yyyy-MM-dd HH:mm:ss";
	public static final String yyyy_MM_DD_HH_mm_ss_z = "yyyy-MM-dd HH:mm:ss z";
	public static final String MM_dd_yyyy_HH_mm = "MM/dd/yyyy HH:mm";
	public static final String MM_dd_yyyy_SLASH = "MM/dd/yyyy";
	public static final String MM_dd_SLASH = "MM/dd";
	public static final String EEEE = "EEEE";
	public static final String MM_dd_yyyy_DASH = "MM-dd-yyyy";
	public static final String M_d_yyyy_H_m_DASH = "M-d-yyyy H:m";
	public static final String M_d_yyyy_DASH = "M-d-yyyy";
	public static final String E_MMMM_d_yyyy = "EEEE MMMM d, yyyy";
	public static final String MMMM_d_yyyy = "MMMM d, yyyy";
	public static final String MMMM_d = "MMMM d";
	public static final String MMMM_yyyy = "MMMM yyyy";
	public static final String hh_mm = "h:mma";
	
	/**
	 * The returned Date is the current instant whatever timeZoneId is. The zone only affects
	 * fields read from getCalendar.
	 */
	public static Date getCurrentDate(String timeZoneId) {
		return new Date(getCalendar(timeZoneId).getTimeInMillis());
	}
	
	/**
	 * TimeZone.getTimeZone resolves an unknown ID to GMT rather than failing.
	 */
	public static Calendar getCalendar(String timeZoneId) {
		return Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
	}
	
	public static List<Integer> getYearOptions(String timeZoneId) {
		List<Integer> yearOptions = new ArrayList<Integer>();
		int currentYear = getCalendar(timeZoneId).get(Calendar.YEAR);
		// Yields 13 years: for current year Y, from Y-1 through Y+11.
		for (int i = currentYear - 1; i < currentYear + 12; i++) {
			yearOptions.add(i);
		}
		return yearOptions;
	}

	public static Timestamp getTimestamp(String dateTime, String format, String timezone) throws ParseException {
		DateFormat formatter = new SimpleDateFormat(format);
		// The text is read as wall time in the given zone, and the resulting instant depends on
		// it.
		formatter.setTimeZone(TimeZone.getTimeZone(timezone));
        return new Timestamp(formatter.parse(dateTime).getTime());
	}
	
	public static Date getDate(String date, String format) throws ParseException {
		DateFormat formatter = new SimpleDateFormat(format);
        // Parses in the JVM default zone and throws ParseException when the text does not match
        // format.
        return new Date(formatter.parse(date).getTime());
	}
	
	public static Date getDate(String date) throws ParseException {
		DateFormat formatter = new SimpleDateFormat(MM_dd_yyyy_SLASH);
        return new Date(formatter.parse(date).getTime());
	}

	public static Timestamp getTimestamp(String dateTime) throws ParseException {
		// Only the MM/dd/yyyy date part is parsed, so the timestamp is midnight in the default
		// zone.
		DateFormat format = new SimpleDateFormat(MM_dd_yyyy_SLASH);
        return new Timestamp(format.parse(dateTime).getTime());
	}

	
	public static String getDateString(Date date, SimpleDateFormat formatter) {
		return formatter.format(date);
	}

	public static String getDefaultDateString(Date date) {
		return getDateString(date, new SimpleDateFormat(MM_dd_yyyy_SLASH));
	}
	
	public static String getDefaultDateTimeString(Timestamp timestamp) throws ParseException {
		return getDateString(new Date(timestamp.getTime()), new SimpleDateFormat(MM_dd_yyyy_HH_mm));
	}
	
	public static Date parseDate(String timeZoneId, String date, String format) throws ParseException {
		DateFormat dateFormatter = new SimpleDateFormat(format);
		dateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		dateFormatter.parse(date);
		// The instant is taken from the formatter's Calendar after parsing, not from parse's
		// return value.
		Calendar c = dateFormatter.getCalendar();
		return new Date(c.getTimeInMillis());
	}

	public static String formatDate(String timeZoneId, Date date, String format) {
		DateFormat dateFormatter = new SimpleDateFormat(format);
		dateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return dateFormatter.format(date.getTime());
	}

	public static Date convertDateToTimeZone(Date date, String timeZoneId) {
		// Formats the instant as New York wall time with its zone name, then parses that text in
		// timeZoneId. If parsing fails, the input Date is returned unchanged.
		String sDate = formatDate("America/New_York", date, yyyy_MM_DD_HH_mm_ss_z);
		try {
			return parseDate(timeZoneId, sDate, yyyy_MM_DD_HH_mm_ss_z);
		} catch (Exception e) {
			logger.error("Failed to convert date to TimeZone");
			return date;
		}
	}
	
	
	public static Calendar getCompanyCalendar(String timeZoneId) {
		return new GregorianCalendar(TimeZone.getTimeZone(timeZoneId));
	}

	public static Date getStartOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
	    c.setTime(date);
	    // Moves to day 1, then back to the first day of that week, so the result can fall in the
	    // previous month. Example: with Sunday first, a month starting Wednesday (4) steps back
	    // 4-1=3 days; with Monday first, one starting Sunday (1) steps back (1-2+7)%7=6 days.
	    c.set(Calendar.DAY_OF_MONTH, 1);
	    
	    if (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {        
	        int diff = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;   
	        c.add(Calendar.DAY_OF_MONTH, -diff );
	    }
	    
	    return getStartOfDay(c.getTime());	    
	}
	
	public static Date getEndOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
	    c.setTime(date);
	    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	    
	    // Day numbers run from Sunday (1) to Saturday (7), so the week's last day is the one
	    // before the first, wrapping Sunday to 7.
	    int lastDayOfWeek = c.getFirstDayOfWeek() > Calendar.SUNDAY ? c.getFirstDayOfWeek() - 1 : Calendar.SATURDAY;
	    if (c.get(Calendar.DAY_OF_WEEK) != lastDayOfWeek) {        
	    	// Example with Sunday first: a month ending Thursday (5) adds (7+1-1)-5=2 days to
	    	// reach Saturday; with Saturday first, one ending Sunday (1) adds (7+7-1-1)%7=5.
	    	int add = ((7 + c.getFirstDayOfWeek() - 1) - c.get(Calendar.DAY_OF_WEEK)) % 7;   
	        c.add(Calendar.DAY_OF_MONTH, add);
	    }

	    return getEndOfDay(c.getTime());
	}
	
	public static Date getStartOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
	    // Example with Sunday first: a Wednesday (4) moves (4-1+7)%7=3 days back to Sunday; with
	    // Monday first, a Sunday (1) moves (1-2+7)%7=6 days back.
	    c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
	    return getStartOfDay(c.getTime());	
	}
	
	public static Date getEndOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
	    c.setTime(getStartOfWeek(date));
	    // Six days after the week start, then the end of that day.
	    c.add(Calendar.DAY_OF_MONTH, 6);
	    return getEndOfDay(c.getTime());	
	}
	
	public static Date getStartOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
	
	public static Date getEndOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		// The last millisecond of the day, so a range check with <= includes the whole day.
		c.set(Calendar.MILLISECOND, 999);
		return c.getTime();
	}
	
	/**
	 * Determines the JD (Julian Date) for the given calendar date.
	 */
	public static double getJulianDate(Calendar calendarDate) {
		int year = calendarDate.get(Calendar.YEAR);
		// Milliseconds are not read, so the result is exact only to the second.
		int month = calendarDate.get(Calendar.MONTH) + 1; // 1st month is 0
		int day = calendarDate.get(Calendar.DAY_OF_MONTH);
		double hour = calendarDate.get(Calendar.HOUR_OF_DAY);
		double minute = calendarDate.get(Calendar.MINUTE);
		double second = calendarDate.get(Calendar.SECOND);
		// Day plus the time as a fraction of a day. For example, 18:00:00 adds 0.75.
		double fraction = day + (hour + (minute / 60.0) + (second / 60.0 / 60.0)) / 24.0;
		int isGregorianCal = 1; 
		if (year < 1582) {
			isGregorianCal = 0;
		}
		// January and February count as months 13 and 14 of the year before, which puts any leap
		// day at the end of the counting year.
		if (month < 3) {
			year--;
			month += 12;
		}
		int A = year / 100;
		// The Gregorian correction applies only from year 1582 onward. For year 2000, A=20 and
		// B=2-20+5=-13.
		int B = (2 - A + (A / 4)) * isGregorianCal;
		int C;
		if (year < 0) {
			// Subtracting 0.75 before the cast makes truncation toward zero act as a floor for
			// negative years.
			C = (int) (365.25 * year - 0.75);
		} else {
			C = (int) (365.25 * year);
		}
		// 30.6001 keeps the truncation from landing a day short where 30.6 times the month is an
		// exact whole number.
		int D = (int) (30.6001 * (month + 1));
		double JD = (B + C + D + 1720994.5 + fraction);
		return JD;
	}
}
