/*
 * Holds one alert's title, body, flags and code in public mutable fields, all set together by the
 * constructor.
 */
package com.alvito.vplus.data;

public class Alert
{

	public String Title;
	public String Body;
	public boolean serious;
	public boolean autoClearable;
	public boolean ignoreable;
	public String alert_code;
	
	/**
	 * The parameter order starts with serious, not title.
	 */
	public Alert(boolean serious, String title, String body,
			boolean autoClearable, boolean ignoreable,
			String alert_code) {
		super();
		this.serious = serious;
		Title = title;
		Body = body;
		this.autoClearable = autoClearable;
		this.ignoreable = ignoreable;
		this.alert_code = alert_code;
	}
	

}
