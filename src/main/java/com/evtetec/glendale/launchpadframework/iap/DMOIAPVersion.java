/*
 * Version constants; kLogTag embeds the version number and tags every DMOIAP log line.
 */
package com.evtetec.glendale.launchpadframework.iap;

public class DMOIAPVersion {

	public static final String kVersionDate="(2014-03-04)";
	public static final String kVersionNumber="1.0.03";
	public static final String kLogTag="[DMOIAP "+kVersionNumber+"]";
	
}
