/*
 * Configuration screen for a new home-screen widget. GetTasks loads the user's tasks into a list.
 * When the screen was launched with a widget id, a tap stores the chosen task id under that id in
 * SharedPreferences, draws the widget through GetTask and returns RESULT_OK. WidgetProvider also
 * calls the static loadTitlePref, so both classes share the prefs file name and key prefix. When
 * Config.getmToken returns null, no load runs and a dialog offers to open LoginActivity instead.
 */
package com.cydato.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The configuration screen for the {@link WidgetProvider WidgetProvider} AppWidget.
 */
public class WidgetConfigure extends Activity {

    /**
     * Preference file and key prefix, shared with WidgetProvider through loadTitlePref; widget 42
     * maps to the key "widget_42". Changing either leaves already stored widget entries
     * unreadable.
     */
    private static final String PREFS_NAME = "com.cydato.client.WidgetProvider";
    private static final String PREF_PREFIX_KEY = "widget_";
	/**
	 * The list load that is running; GetTasks.onPostExecute clears it, so onDestroy only cancels a
	 * load that is still in flight.
	 */
	private GetTasks mGetTask = null;
    
    private ListView listView;
    private View mWidgetConfStatusView;
    private TextView mWidgetConfStatusMessageView;
    
    /**
     * GetTasks writes this on a worker thread and it is read after onPostExecute. Its order
     * matches the adapter rows, which the click listener relies on to map a position to a task id.
     */
    private TaskModel[] data;
    
	/**
	 * On API 13 and later, fades the status view in or out over 200 ms and sets GONE only when the
	 * fade ends; older versions switch visibility at once. Any exception is swallowed.
	 */
	private void showProgress(final boolean show) {
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				// Made visible first so that a fade-in starts from a shown view.
				mWidgetConfStatusView.setVisibility(View.VISIBLE);
				mWidgetConfStatusView.animate()
			            .setDuration(200)
			            .alpha(show ? 1.0f : 0.0f)
			            .setListener(new AnimatorListenerAdapter() {
			                @Override
			                public void onAnimationEnd(Animator animation) {
			                	mWidgetConfStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			                }
			            });
			} else {
				mWidgetConfStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		} catch(Exception e) { }
	}
	
	/**
	 * Backing list of the adapter: adapter.add appends to it, and getView reads rows back from it
	 * by position.
	 */
	private ArrayList<TaskModel> tasks;
	private ArrayAdapter<TaskModel> adapter;

    public WidgetConfigure() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_widget_configure);
        mWidgetConfStatusView = findViewById(R.id.widget_conf_get_status);
        mWidgetConfStatusMessageView = (TextView) findViewById(R.id.widget_conf_get_status_message);
        listView = (ListView) findViewById(R.id.widget_conf_view);

        tasks = new ArrayList<TaskModel>();
		// Each row has three TextViews: the task name, the raw value with trend marks, and the
		// time since the value last changed.
		adapter = new ArrayAdapter<TaskModel>(this.getApplicationContext(), R.layout.simple_list_item_3, R.id.text31, tasks) {
		     @Override
		     public View getView(int position, View convertView, ViewGroup parent) {
		         // super.getView fills text31 with the item's toString, which the name set below
		         // then replaces.
		         View view = super.getView(position, convertView, parent);
		         TextView text1 = (TextView) view.findViewById(R.id.text31);
		         TextView text2 = (TextView) view.findViewById(R.id.text32);
		         TextView text3 = (TextView) view.findViewById(R.id.text33);
		         TaskModel item = tasks.get(position);
		         try{
			         SimpleDateFormat sdf		  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	
			         // substring(0, 19) keeps only the yyyy-MM-ddTHH:mm:ss part. A shorter or null
			         // string throws, and the empty catch then leaves the rest of this block
			         // unapplied.
			         Date valueChangedTimestampUtc = sdf.parse(item.data.valueChangedTimestampUtc.substring(0, 19));
			         Date serverTimeUtc			  = sdf.parse(item.data.serverTimeUtc.substring(0, 19));
			         // Age is measured against the server's clock, not the device's. Example:
			         // server 12:00:00 and change 11:58:30 give 90000 ms, then 90 s, then "1
			         // minute ago".
			         long diff = serverTimeUtc.getTime() - valueChangedTimestampUtc.getTime(); 
			         text3.setText(Utils.getTimeSpanString(diff/1000));
			         
			         if(item.definition.name.equals(""))
			        	 text1.setText("Untitled");
			         else
			        	 text1.setText(item.definition.name);
	
			         text2.setText(item.data.raw);
		         }catch(Exception e){}
		         
		         try{ 
			         // A trend shows only when open and previous are both non-zero. Open above
			         // previous gets a green up arrow, open below gets a red down arrow, and equal
			         // values change nothing here.
			         if(item.data.open != 0 && item.data.previous != 0){
		        		if(item.data.open > item.data.previous){
		        			text2.setTextColor(0xff64C864);
		        			text2.setText("\u25B2 " + item.data.raw);
		        		}
		        		if(item.data.open < item.data.previous){
		        			text2.setTextColor(0xffC86464);
		        			text2.setText("\u25BC " + item.data.raw);
		        		}
	        		}else{
	        			text2.setTextColor(0xff222222);
	        		}
			         
		        	// A non-empty error replaces the value text with a warning sign and keeps
		        	// whichever color was set above.
		        	if(item.data.error != null && !item.data.error.equals("")){
		        		text2.setText("\u26A0 " + item.data.raw);
		        	}
		         }catch(Exception e){}
		         				         
	             return view;
		     }
		};
		
		// Indexes data rather than tasks; once GetTasks has finished, both hold the same tasks in
		// the same order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("Watchete","Possition clicked: "+position);
				addWidget(data[position].id);
			}
		});		

		// With notify-on-change on, each adapter.add redraws the list.
		adapter.setNotifyOnChange(true);
		listView.setAdapter(adapter);
		adapter.clear();
		adapter.notifyDataSetChanged();
		
		mWidgetConfStatusMessageView.setText("Loading...");
		// Only a non-null token starts the load; otherwise the dialog below is the only outcome
		// and the list stays empty.
		if(Config.getmToken(this) != null){
			showProgress(true);
			mGetTask = new GetTasks(this);
			// The thread-pool executor lets this load run alongside other AsyncTasks instead of
			// queueing behind them.
			mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You have to login first")
                   .setCancelable(false)
                   .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	    Intent startIntent = new Intent(getApplicationContext(), LoginActivity.class);
							startActivity(startIntent);
                       }
                   })
                   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A list load still running ends without onPostExecute, so no dialog opens on this gone screen.
        if(mGetTask != null) mGetTask.cancel(false);
    }

	public void addWidget(String taskId){
		// Starts invalid, so a launch without the widget id extra ends in the bail-out below.
		int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }        
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishing without setResult leaves the default RESULT_CANCELED.
            finish();
            return;
        }
        
        final Context context = WidgetConfigure.this.getApplicationContext();
        
        // Must come before updateAppWidget, because its GetTask reads the task id back from these
        // prefs.
        saveTitlePref(context, Integer.valueOf( mAppWidgetId).toString(), taskId);
        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context, appWidgetManager, mAppWidgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
	}

    // Write the task id to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, String appWidgetId, String text) {
        // commit writes synchronously, so the id is stored before GetTask's background read
        // begins.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    // Read the task id from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    static String loadTitlePref(Context context, String appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
        	return "";
        }
    }
    
    /**
     * The rendering happens in GetTask once the task arrives; GetTask pushes its own RemoteViews
     * for this widget id.
     */
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget);
        
        Intent loginIntent = new Intent(context, LoginActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(
        		context, 0, loginIntent, PendingIntent.FLAG_IMMUTABLE );
        views.setOnClickPendingIntent(R.id.widget_layout, configPendingIntent);
        
        GetTask getTask = new GetTask(appWidgetManager, appWidgetId);
		getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Fetches the one task stored for a widget and draws it: doInBackground returns that task or
     * null, and onPostExecute fills and pushes the widget layout.
     */
    public class GetTask extends AsyncTask<Void, Void, TaskModel> {
    	AppWidgetManager appWidgetManager;
    	int appWidgetId;
    	public GetTask(AppWidgetManager appWidgetManager, int appWidgetId){
    		this.appWidgetManager = appWidgetManager;
    		this.appWidgetId = appWidgetId;
    	}
		
		@Override
		protected TaskModel doInBackground(Void... params) {
			TaskModel result = null;
			String taskId;
			taskId = loadTitlePref(WidgetConfigure.this.getApplicationContext(), Integer.valueOf( appWidgetId).toString());
			try {
		    	Log.i("Watchete","Getting data");			
		    	String [] ids = {taskId};
		    	TaskModel[] data = ConnectionAdapter.get_tasks(WidgetConfigure.this.getApplicationContext(), ids);
		    	// A null result, an empty array (data[0] throws) and any exception all end as
		    	// null, and onPostExecute then draws nothing.
		    	if(data == null) return null;
		    	
		    	return data[0];
			} catch (Exception e) { }
			
			return result;
		}

    	@Override
		protected void onPostExecute(TaskModel data) {
			if(data != null){
				try{
					final String name;
					// An empty name shows as "Untitled"; a null name throws, and the catch skips
					// the whole update.
					if(data.definition.name.equals(""))
						name = "Untitled";
					else
						name = data.definition.name;
					
					final String value = data.data.raw;

			        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			        
			        // The UTC timestamp is shown in the device's time zone and locale, as month
			        // name, day, year and time.
			        Date utcDate = sdf.parse(data.data.timestampUtc.substring(0, 19));
					SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.getDefault());
					final Calendar calendar = Calendar.getInstance();
					sdf1.setTimeZone(calendar.getTimeZone());
					final String timestamp = sdf1.format(utcDate);
					
					RemoteViews views = new RemoteViews(WidgetConfigure.this.getApplicationContext().getPackageName(), R.layout.widget);
	        		views.setTextViewText(R.id.widget_name, name);
	        		views.setTextViewText(R.id.widget_value, value);
	        		// Same trend and warning rules as the list rows, applied to the widget's value
	        		// view; with no trend the color stays as the layout sets it.
	        		if(data.data.open != 0 && data.data.previous != 0){
		        		if(data.data.open > data.data.previous){
		        			views.setTextColor(R.id.widget_value, 0xff64C864);
		        			views.setTextViewText(R.id.widget_value, "\u25B2 " + value);
		        		}
		        		if(data.data.open < data.data.previous){
		        			views.setTextColor(R.id.widget_value, 0xffC86464);
		        			views.setTextViewText(R.id.widget_value, "\u25BC " + value);
		        		}
	        		}
		        	if(data.data.error != null && !data.data.error.equals("")){
		        		views.setTextViewText(R.id.widget_value, "\u26A0 " + value);
		        	}
		        	
		        	// Shorter values get a larger text size, capped by screen density
		        	int size = 13;
		        	// Sizes by value length: under 5 characters gives 32, 5 gives 28, 6 gives 24,
		        	// 7 gives 22, 8 gives 20, 9 gives 18, 10 gives 16, 11 gives 14, and 12 or more
		        	// stays 13.
		        	if(value.length()<12) size = 14;
		        	if(value.length()<11) size = 16;
		        	if(value.length()<10) size = 18;
		        	if(value.length()<9)  size = 20;
		        	if(value.length()<8)  size = 22;
		        	if(value.length()<7)  size = 24;
		        	if(value.length()<6)  size = 28;
		        	if(value.length()<5)  size = 32;
		        	// The caps apply in turn, so a lower density ends at the smallest cap it
		        	// meets. Example: "12.5" has length 4 and size 32; density 2 caps it to 20,
		        	// then 17. Above density 3 no cap applies.
		        	if(getResources().getDisplayMetrics().density <= 3 && size > 20){
		        		size = 20;
		        	}
		        	if(getResources().getDisplayMetrics().density <= 2 && size > 17){
		        		size = 17;
		        	}
		        	if(getResources().getDisplayMetrics().density <= 1.5 && size > 13){
		        		size = 13;
		        	}
		        	if(getResources().getDisplayMetrics().density <= 1 && size > 10){
		        		size = 10;
		        	}
		        	if(getResources().getDisplayMetrics().density <= 0.75 && size > 8){
		        		size = 8;
		        	}
		        	// setFloat calls TextView.setTextSize(float), so the number is in scaled
		        	// pixels.
		        	views.setFloat(R.id.widget_value, "setTextSize", size);
		        	
		        	views.setTextViewText(R.id.widget_timestamp, timestamp);
		        	
		        	Intent loginIntent = new Intent(WidgetConfigure.this.getApplicationContext(), LoginActivity.class);
		        	loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	
		            Bundle b = new Bundle();
		            // The taskId extra is read from prefs again rather than taken from data.id.
		            b.putString("taskId", loadTitlePref(WidgetConfigure.this.getApplicationContext(), Integer.valueOf( appWidgetId).toString()));
		            loginIntent.putExtras(b); //Put your id to your next Intent
		            
		            // Using appWidgetId as the request code keeps one PendingIntent per widget.
		            // PendingIntent matching ignores extras, so a shared code would reuse another
		            // widget's taskId, and FLAG_UPDATE_CURRENT puts a reconfigured widget's taskId in.
		            PendingIntent configPendingIntent = PendingIntent.getActivity(
		            		WidgetConfigure.this.getApplicationContext(), appWidgetId, 
		            		loginIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
		            views.setOnClickPendingIntent(R.id.widget_layout, configPendingIntent);
		        
		            appWidgetManager.updateAppWidget(appWidgetId, views);
		        }catch(Exception e){}
			}
        }
    }
    
    /**
     * Loads the task list for the picker: doInBackground fills the outer data field, and
     * onPostExecute copies it into the adapter or shows a failure dialog.
     */
    public class GetTasks extends AsyncTask<Void, Void, Boolean> {
    	
    	/**
    	 * The Activity that hosts the dialogs; runOnUiThread and AlertDialog need it rather than
    	 * the application context.
    	 */
    	Activity context;
		public GetTasks(Activity context){
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			
			try {
		    	Log.i("Watchete","Getting data");			
		    	// Passes null as the id list, unlike the widget fetches, which pass the ids they
		    	// want.
		    	data = ConnectionAdapter.get_tasks(WidgetConfigure.this.getApplicationContext(), null);
		    	if(data == null) return false;
		        result = true;
			} catch (UnauthorizedException e) {
				// Dialogs can only be shown on the UI thread
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skipped once onDestroy has cancelled this load.
						if(isCancelled()) return;
						// The result stays false, so onPostExecute shows the failure dialog as
						// well as this login prompt.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("You have to login first")
			                   .setCancelable(false)
			                   .setPositiveButton("Login", new DialogInterface.OnClickListener() {
			                       public void onClick(DialogInterface dialog, int id) {
			                    	    Intent startIntent = new Intent(getApplicationContext(), LoginActivity.class);
										startActivity(startIntent);
			                       }
			                   })
			                   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                       public void onClick(DialogInterface dialog, int id) {
			                       }
			                   });
			            AlertDialog alert = builder.create();
			            alert.show();
					}
				});
			} catch (Exception e) {
			}
			
			// Any other exception also returns false.
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so that onDestroy no longer cancels a finished load.
			mGetTask = null;

			if(success){
				// Appends in data's order, which keeps adapter positions aligned with data indexes
				// for the click listener.
				for(TaskModel one : data){
					adapter.add(one);
				}
			    adapter.notifyDataSetChanged();
			}
			
			showProgress(false);

	        if (!success) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
	            builder.setMessage("Failed to load data!")
	                   .setCancelable(false)
	                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                       }
	                   });
	            AlertDialog alert = builder.create();
	            alert.show();
	        }
		}
    }
}
