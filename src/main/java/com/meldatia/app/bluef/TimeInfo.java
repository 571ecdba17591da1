package com.meldatia.app.bluef;

import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day with a tag. toString() gives "tag:hour:minute", which holds no '-', so two of
 * them can be stored as TIMER "from-to"; TimeInfo(String) reads it back.
 */
public class TimeInfo {
	private final String tag;
	private final int hour;
	private final int minute;

	public TimeInfo(String tag, int hour, int minute) {
		this.tag = tag;
		this.hour = hour;
		this.minute = minute;
	}

	public TimeInfo(String s) {
		String[] a = s.split(":");
		tag = a[0];
		hour = Integer.parseInt(a[1]);
		minute = Integer.parseInt(a[2]);
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	// 24-hour HH:mm
	public String getTimeString() {
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	// Today at this hour and minute, local time
	public long getTimeInMillis() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Override
	public String toString() {
		return tag + ":" + hour + ":" + minute;
	}
}
