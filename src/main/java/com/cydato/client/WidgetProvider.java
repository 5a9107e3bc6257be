/*
 * Refreshes home-screen widgets in two steps, both run by GetTasks, which onUpdate starts. The
 * background step reads each widget's stored task id through WidgetConfigure.loadTitlePref and
 * fetches them all in one ConnectionAdapter.get_tasks call. The UI-thread step matches the results
 * back to widgets by task id and pushes a RemoteViews for each. Rendering follows the same name,
 * trend, warning, size and click-intent rules as WidgetConfigure.GetTask. Both steps read the
 * context of the latest onUpdate from a static field.
 */
package com.cydato.client;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Every onUpdate overwrites this, so a GetTasks still running uses the context of the most
	 * recent call.
	 */
	private static Context mContext;
    public WidgetProvider() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
    		int[] appWidgetIds) {
    	mContext = context;
    	GetTasks mGetTasks = new GetTasks(appWidgetManager, appWidgetIds);
		mGetTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public class GetTasks extends AsyncTask<Void, Void, TaskModel[]> {
    	AppWidgetManager appWidgetManager;
    	int[] appWidgetIds;
    	public GetTasks(AppWidgetManager appWidgetManager, int[] appWidgetIds){
    		this.appWidgetManager = appWidgetManager;
    		// Copied so that later changes to the caller's array do not change which widgets this
    		// run updates.
    		this.appWidgetIds = appWidgetIds.clone();
    	}

    	/**
    	 * Returns a new array one longer with e at the end; {"a"} plus "b" gives {"a", "b"}. The
    	 * input array is left as it was.
    	 */
    	private String[] addElement(String[] a, String e) {
    	    a  = Arrays.copyOf(a, a.length + 1);
    	    a[a.length - 1] = e;
    	    return a;
    	}
    	
		@Override
		protected TaskModel[] doInBackground(Void... params) {
			String ids [] = new String[0]; 
	    	Log.d("Watchete","Updating "+appWidgetIds.length+" widgets");			

			try{			
	            for (int appWidgetId : appWidgetIds) {
	            	String taskId = WidgetConfigure.loadTitlePref(mContext, Integer.valueOf( appWidgetId).toString());
	            	// Widgets with no stored task id are left out, and if every widget lacks one
	            	// an empty array is still sent. Two widgets on one task add that id twice.
	            	if(taskId != null && !taskId.equals("")){
	            		ids = addElement(ids, taskId);
	            		Log.d("Watchete","Task Id to update: " + taskId + " and widget id: " + appWidgetId);
	            	}
		    	}
	            
	    		Log.i("Watchete","widget Getting data for taskIds of len "+ids.length);
	        	TaskModel[] data;
		    	data = ConnectionAdapter.get_tasks(mContext, ids);
		    	// A null result or any exception returns null, and onPostExecute then leaves every
		    	// widget as it was.
		    	if(data == null){
		    		Log.e("Watchete","widget no data received");
		    		return null;
		    	}
		        
    	        return data;
	        } catch(Exception e){
	        	Log.e("Watchete","widget exception occured when receiving data");
	        }
	        return null;
		}

    	@Override
		protected void onPostExecute(TaskModel[] data) {
			if(data != null){
				Log.i("Watchete","widget data received: " + data.length);
		        // One try wraps the whole loop, so an exception on one widget leaves the widgets
		        // after it unchanged.
		        try{			
		            for (int appWidgetId : appWidgetIds) {
		            	// The id is read from prefs again here, so a widget reconfigured during
		            	// the fetch is matched by its new id and may find no result.
		            	String taskId = WidgetConfigure.loadTitlePref(mContext, Integer.valueOf( appWidgetId).toString());
		            	
		            	if(taskId == null || taskId.equals(""))
		            		continue;
		            	
		                boolean found = false;
		                TaskModel matchedData = null;
		                Log.i("Watchete","widget finding in results: "+taskId);
		                // Linear search: the first task whose id matches wins, and widgets with no
		                // match keep their current view.
		                for(TaskModel one : data){
		            		if(one.id.equals(taskId)){
		                        Log.i("Watchete","widget found received data for: "+taskId);
		                        matchedData = one;
		                        found = true;
		            			break;
		            		}
		            	}
		            	if(found == true){
		            		final String name;
		            		// An empty name shows as "Untitled".
		            		if(matchedData.definition.name.equals(""))
		            			name = "Untitled";
		            		else
		            			name = matchedData.definition.name;
		            		
		            		final String value = matchedData.data.raw;

		 			        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		 			        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		 			        
		 			        // Only the first 19 characters are parsed as UTC, then shown in the
		 			        // device's zone and locale.
		 			        Date utcDate = sdf.parse(matchedData.data.timestampUtc.substring(0, 19));
		 					SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.getDefault());
		 					final Calendar calendar = Calendar.getInstance();
		 					sdf1.setTimeZone(calendar.getTimeZone());
		 					final String timestamp = sdf1.format(utcDate);
		            		
				        	Log.d("Watchete","received data: "+appWidgetId + " name: "+name);
		            		RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget);
			        		views.setTextViewText(R.id.widget_name, name);
			        		views.setTextViewText(R.id.widget_value, value);
			        		// Trend arrows need both open and previous to be non-zero; a non-empty
			        		// error then replaces the text with a warning sign.
			        		if(matchedData.data.open != 0 && matchedData.data.previous != 0){
				        		if(matchedData.data.open > matchedData.data.previous){
				        			views.setTextColor(R.id.widget_value, 0xff64C864);
				        			views.setTextViewText(R.id.widget_value, "\u25B2 " + value);
				        		}
				        		if(matchedData.data.open < matchedData.data.previous){
				        			views.setTextColor(R.id.widget_value, 0xffC86464);
				        			views.setTextViewText(R.id.widget_value, "\u25BC " + value);
				        		}
			        		}
				        	if(matchedData.data.error != null && !matchedData.data.error.equals("")){
				        		views.setTextViewText(R.id.widget_value, "\u26A0 " + value);
				        	}
			        		views.setTextViewText(R.id.widget_timestamp, timestamp);
				        	
				        	// Shorter values get a larger text size, capped by screen density
			        	  	int size = 13;
				        	// Length 4 gives 32, and length 12 or more keeps 13. The density caps
				        	// below then lower it; for example, density 1.5 brings 32 down to 13.
				        	if(value.length()<12) size = 14;
				        	if(value.length()<11) size = 16;
				        	if(value.length()<10) size = 18;
				        	if(value.length()<9)  size = 20;
				        	if(value.length()<8)  size = 22;
				        	if(value.length()<7)  size = 24;
				        	if(value.length()<6)  size = 28;
				        	if(value.length()<5)  size = 32;
				        	if(mContext.getResources().getDisplayMetrics().density <= 3 && size > 20){
					        		size = 20;
				        	}
				        	if(mContext.getResources().getDisplayMetrics().density <= 2 && size > 17){
				        		size = 17;
				        	}
				        	if(mContext.getResources().getDisplayMetrics().density <= 1.5 && size > 13){
				        		size = 13;
				        	}
				        	if(mContext.getResources().getDisplayMetrics().density <= 1 && size > 10){
				        		size = 10;
				        	}
				        	if(mContext.getResources().getDisplayMetrics().density <= 0.75 && size > 8){
				        		size = 8;
				        	}
				        	views.setFloat(R.id.widget_value, "setTextSize", size);
				        	
				        	Intent loginIntent = new Intent(mContext, LoginActivity.class);
				        	loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        	
				            Bundle b = new Bundle();
				            // Uses the id the widget was matched by, unlike
				            // WidgetConfigure.GetTask, which reads it from prefs again.
				            b.putString("taskId", taskId);
				            loginIntent.putExtras(b); //Put your id to your next Intent
				            
				            // A request code per widget keeps each click intent and its taskId
				            // extra separate, because matching ignores extras. FLAG_UPDATE_CURRENT
				            // puts the taskId of a reconfigured widget into its existing intent.
				            PendingIntent configPendingIntent = PendingIntent.getActivity(
				            		mContext, appWidgetId, 
				            		loginIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				            views.setOnClickPendingIntent(R.id.widget_layout, configPendingIntent);
				        
				            appWidgetManager.updateAppWidget(appWidgetId, views);
		            	}
			    	}
		        }catch(Exception e){
		        	Log.e("Watchete","Widget:" + e.getMessage());
		        }
			}
		}
    }

}
