/*
 * Wraps one rate shortcut read from a JSON object, using opt methods so missing keys become 0,
 * false or an empty string instead of throwing. The original JSON text is kept and returned by
 * toString.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PShortcut
{
	/**
	 * Values compared against type; PICKER also decides whether valueinseconds is read.
	 */
	@SuppressWarnings("unused")
	public class RateShortcutTypes
	{
		public static final int TIME_OF_DAY = 0;
		public static final int DURATION = 1;
		public static final int PICKER = 2;
	}

	private final String fullName;
	private final String shortcutData;
	private final int type;
	private final String value;
	private final int incrementalMinutes;
	private final int defaultTimeInMinutes;
	/**
	 * Stays null for PICKER shortcuts or when the key is absent.
	 */
	private String valueinseconds;
	private final boolean convFeeBreakBasedOnThreshold;
	private final int maxtimeInSeconds;
	private final int mintimeInSeconds;
	/**
	 * Null when quotedlocaltime is absent, unlike the opt-based strings, which default to empty.
	 */
	private String quotedlocaltime;

	public PShortcut(JSONObject jsonObject)
	{
		this.shortcutData = jsonObject.toString();
		this.fullName = jsonObject.optString("fulldisplaydetails");
		this.type = jsonObject.optInt("type");
		this.value = jsonObject.optString("value");
		// JSON keys are case-sensitive, and these spellings differ in case, such as
		// incrementalMinutes against defaulttimeInMinutes, so each must match the server's key
		// exactly.
		this.incrementalMinutes = jsonObject.optInt("incrementalMinutes");
		this.defaultTimeInMinutes = jsonObject.optInt("defaulttimeInMinutes");
		this.convFeeBreakBasedOnThreshold = jsonObject.optBoolean("convfeebreakbasedonthreshold", false);
		/* PICKER shortcuts don't use this value, so it is ignored for them.
		 */
		if (jsonObject.has("valueinseconds")
				&& this.type 	!= RateShortcutTypes.PICKER)
		{
			valueinseconds = jsonObject.optString("valueinseconds");
		}

		if (jsonObject.has("maxtimeInSeconds"))
		{
			this.maxtimeInSeconds = jsonObject.optInt("maxtimeInSeconds");
		}
		else
		{
			this.maxtimeInSeconds = 0;
		}

		if (jsonObject.has("mintimeInSeconds"))
		{
			this.mintimeInSeconds = jsonObject.optInt("mintimeInSeconds");
		}
		else
		{
			this.mintimeInSeconds = 0;
		}

		if (jsonObject.has("quotedlocaltime"))
		{
			this.quotedlocaltime = jsonObject.optString("quotedlocaltime");
		}
	}

	public String toString()
	{
		return this.shortcutData;
	}

	public String getFullName()
	{
		return this.fullName;
	}

	public int getType()
	{
		return this.type;
	}

	public String getValue()
	{
		return this.value;
	}

	public int getMaxtimeInSeconds()
	{
		return maxtimeInSeconds;
	}

	public int getIncrementalMinutes()
	{
		return this.incrementalMinutes;
	}

	public String getValueInSeconds() { return this.valueinseconds; }

	public boolean isConvFeeBreakBasedOnThreshold() { return this.convFeeBreakBasedOnThreshold; }

	public String getQuotedlocaltime()
	{
		return this.quotedlocaltime;
	}

	public int getMintimeInSeconds() {
		return mintimeInSeconds;
	}

	public int getDefaultTimeInMinutes()
	{
		return defaultTimeInMinutes;
	}
}
