/*
 * Turns elapsed seconds into a coarse label such as "3 days ago" for the list rows in
 * WidgetConfigure.
 */
package com.cydato.client;

public class Utils {
	public static String getTimeSpanString(long seconds){
		String ret = "";
		if(seconds>2*24*3600){
			// Integer division truncates first, so 200000 seconds gives "2 days ago".
			ret = "" + Math.round(seconds/(24*3600)) + " days";
		}else if(seconds>24*3600){
			ret = "" + Math.round(seconds/(24*3600)) + " day";
		}else if(seconds>2*3600){
			ret = "" + Math.round(seconds/(3600)) + " hours";
		}else if(seconds>1*3600){
			ret = "" + Math.round(seconds/(3600)) + " hour";
		}else if(seconds>=2*60){
			ret = "" + Math.round(seconds/(60)) + " minutes";
		}else if(seconds>1*60){
			ret = "" + Math.round(seconds/(60)) + " minute";
		}else{
			// Zero or negative spans give "0 seconds ago".
			if(seconds>1)
				ret = "" + Math.round(seconds) + " seconds";
			else if(seconds>0)
				ret = "" + Math.round(seconds) + " second";
			else
				ret = "0 seconds";
		}
		return ret + " ago";
	}
}
