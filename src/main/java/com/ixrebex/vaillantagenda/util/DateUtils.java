/*
 * Keeps one shared SimpleDateFormat per supported pattern and returns it by Format key. FULL is
 * the ISO-like date-time pattern with a literal T, YMD is year-month-day, DMY is day/month/year
 * with slashes, and HHMM is hours:minutes.
 */
package com.ixrebex.vaillantagenda.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

	public enum Format {
		FULL, YMD, DMY, HHMM

	}

	private static final SimpleDateFormat sdfISO86 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final SimpleDateFormat sdfENG = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat sdfHours = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat sdfITA = new SimpleDateFormat("dd/MM/yyyy");

	private static final HashMap<Format, SimpleDateFormat> map = new HashMap<Format, SimpleDateFormat>();

	static {
		map.put(Format.FULL, sdfISO86);
		map.put(Format.YMD, sdfENG);
		map.put(Format.DMY, sdfITA);
		map.put(Format.HHMM, sdfHours);
	}
	
	/**
	 * Returns the same instance on every call, so a caller that changes it, for example its time
	 * zone, affects every other user. It returns null for a null key.
	 */
	public static SimpleDateFormat getSdf(Format df) {
		return map.get(df);
	}

}
