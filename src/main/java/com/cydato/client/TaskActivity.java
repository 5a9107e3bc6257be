/*
 * Shows one task on two swipeable pages, an overview and a details page, each a fragment that
 * fetches the task by taskId on a thread pool and fills its own views. Tabs in the action bar and
 * the ViewPager are kept in step: a swipe selects the matching tab, and selecting a tab moves the
 * pager, records mTabPos and refreshes that page. A page whose view is created while its position
 * is current loads itself from onCreateView. The options menu adds refresh, share, edit and
 * delete; delete runs DeleteTask behind a progress view and opens the main screen on success.
 */
package com.cydato.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/* Activity that is displayed after selecting task from task manager.
 * Consists of menu with functions for the task. */
public class TaskActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * Created in onCreate. Because the adapter is an inner class, its getItem writes the fragments
	 * it builds into overviewfragment and detailsfragment.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	ActionBar actionBar;
	/**
	 * Both fields stay null until the pager first asks the adapter for that page;
	 * refreshSelectedTab and the tab callbacks check for null before using them.
	 */
	DetailsSectionFragment detailsfragment;
	OverviewSectionFragment overviewfragment;
	/**
	 * These statics are shared by the activity and its static fragment classes: taskId picks the
	 * task to load, mTabPos decides which fragment loads itself when its view is created, and
	 * mTask holds the task fetched last for this screen; onCreate clears it.
	 */
	private static TaskModel mTask;
	/**
	 * Static so the static fragment classes can read it. It is set from the "taskId" extra, and
	 * keeps its earlier value when the intent carries no extras.
	 */
	static String taskId = null;
	/**
	 * 0 means the overview page and 1 the details page, matching both the pager positions and the
	 * tab indexes.
	 */
	static int mTabPos = 0;
	/**
	 * "login" sends the app to the background, "tasks" finishes this activity, and any other
	 * value, including this default, opens MainActivity.
	 */
	String previousScreen = "default";
	/**
	 * Progress view shown while a delete runs; showProgress swaps it with the pager.
	 */
	private View mTaskDeleteStatusView;
	/**
	 * Set when a delete starts and cleared on completion or on tab selection; clearing the
	 * reference does not cancel the AsyncTask.
	 */
	private DeleteTask mDeleteTask = null;
	@Override
	public void onBackPressed() {
		// go back
		overviewfragment.mGetTask = null;
		// Dropping the references does not cancel the loads, so their onPostExecute still runs if
		// the activity lives on.
		detailsfragment.mGetTask = null;
		if (previousScreen.equals("login"))
			this.moveTaskToBack(true);
		else if(previousScreen.equals("tasks"))
			finish();
		else {
			// This path starts MainActivity without finishing this activity.
			Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.startActivity(intent);
		}
	}
	
	/**
	 * On API 13 and later the status view is made visible first, so a fade-out can be seen. It
	 * then fades to alpha 1 or 0 over 200 ms and swaps visibility with the pager when the fade
	 * ends. Older versions swap at once. Any exception is swallowed, leaving visibility as it was.
	 */
	private void showProgress(final boolean show) {
		// Handles controls when running asynchronous task.
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				mTaskDeleteStatusView.setVisibility(View.VISIBLE);
				mTaskDeleteStatusView.animate().setDuration(200)
						.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mTaskDeleteStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
								mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
							}
						});
			} else {
				mTaskDeleteStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		}
		catch (Exception e) {
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The details web view is released only here: going back to the login or main screen
		// leaves this activity alive for the user to return to.
		detailsfragment.mWebDetailsView.destroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Only the selected tab index is kept, under "lastTab"; onCreate reads it back.
	    outState.putInt("lastTab", actionBar.getSelectedNavigationIndex());
	}
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        // mTask is static and outlives earlier instances, so it is cleared before any load. Until
        // a load finishes, Share finds no task and its try block swallows the resulting exception.
        mTask = null;
        Bundle bundle=this.getIntent().getExtras();
        if(bundle!=null) {
        	taskId = bundle.getString("taskId");
        	if(bundle.containsKey("previous"))
        		previousScreen = bundle.getString("previous");
        }
        
        mTaskDeleteStatusView = findViewById(R.id.get_task_delete_status);
        // Set up the action bar.
        actionBar = getActionBar();
        // Show the sections as tabs in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Create the adapter that will return a fragment for each of the two sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager2);
        // The adapter must be attached before the tabs are added. Adding the first tab selects it
        // and calls onTabSelected, which finds no fragments yet; the overview page then loads
        // itself in onCreateView because mTabPos is 0.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // When swiping between different sections, select the corresponding tab.
        // We can also use ActionBar.Tab#select() to do this if we have a reference to the Tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Selecting the tab calls onTabSelected, which refreshes the new page, so
                        // every swipe reloads that page's data.
                        actionBar.setSelectedNavigationItem(position);
                    }
           });
        
        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by the adapter.
            // Also specify this Activity object, which implements the TabListener interface, as the callback (listener) for when this tab is selected.
        	actionBar.addTab(actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
        // Reselects the saved tab, which runs onTabSelected and loads that page. A bad index
        // throws inside the try block, and the first tab stays selected.
        if(savedInstanceState != null) {
        	try {
        		actionBar.selectTab(actionBar.getTabAt(savedInstanceState.getInt("lastTab")));
        	}
        	catch(Exception e) {}
        }
        // Registration for notifications is skipped in try mode.
        if(Config.isTryMode() == false)
        	NotifManager.register(this);
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.task, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The switch uses the item's order, not its id, so the values 1 to 6 must match the order
		// given to the items in the task menu resource; reordering them there changes which action
		// runs.
		switch(item.getOrder()) {
		case 1: // Refresh
			refreshSelectedTab();
			return true;
		case 2: // Back to menu
			Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.startActivity(intent);
			return true;
		case 3: // PIN
			popupInfoAboutPin();
			return true;
		case 4: // Share
			try {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The shared text and subject come from the static mTask, so sharing works only
				// after a page has loaded the task.
				sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.pagewatch.example/item/?share=" + mTask.sharingKey);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Cydato - " + mTask.definition.name);
				sendIntent.putExtra(Intent.EXTRA_TITLE, "Cydato - " + mTask.definition.name);
				startActivity(Intent.createChooser(sendIntent, "Share..."));
			}
			catch(Exception e) {
			}
			return true;
		case 5: // Delete
			popupInfoDelete();
			return true;
		case 6: // Edit 
			// Only taskId is passed on, and this activity stays on the back stack beneath the
			// editor.
			Intent intent2 = new Intent(this.getApplicationContext(), EditTaskActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("taskId", taskId);
			intent2.putExtras(bundle);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.startActivity(intent2);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void popupInfoAboutPin() {
		// Popup about pin info.
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("To add widget on the desktop go to widgets in your phone and add Cydato widget.").setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog alert = builder1.create();
        alert.show();
	}
	
	private void popupInfoDelete() {
		// Popup info before deleting task.
		TaskActivity thisActivity = this;
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("Do you want to remove this wachet?").setCancelable(true)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           		// Delete asynchronous task
		           		showProgress(true);
		           		// The progress view is shown before the request starts, so the pager is
		           		// hidden while the delete runs.
		           		mDeleteTask = new DeleteTask(thisActivity);
		           		mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog alert = builder1.create();
        alert.show();
	}                

	/**
	 * Only the fragment at mTabPos is refreshed. The null checks cover pages the pager has not
	 * built yet, which load themselves on creation instead.
	 */
	public void refreshSelectedTab() {
		// Refresh the selected tab
		if(overviewfragment != null && mTabPos == 0)
        	overviewfragment.Refresh();
		if(detailsfragment != null && mTabPos == 1)
			detailsfragment.Refresh();
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The pager is moved first, so the page is already current. mTabPos must be set before
        // refreshSelectedTab, which picks the fragment by it.
        mViewPager.setCurrentItem(tab.getPosition());
        // Stop loading the tasks
        if(overviewfragment != null)
        	overviewfragment.mGetTask = null;
        if(detailsfragment != null) {
        	detailsfragment.mGetTask = null;
        	// Stops any chart or table page still loading in the web view, so it does not keep
        	// loading behind another page.
        	detailsfragment.mWebDetailsView.stopLoading();
        }
        mDeleteTask = null;
        mTabPos = tab.getPosition();
        refreshSelectedTab();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Runs the same cleanup as onTabSelected but does not refresh, so tapping the current tab does
	 * not reload it.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Stop loading the tasks
		if(overviewfragment != null)
			overviewfragment.mGetTask = null;
		if(detailsfragment != null) {
        	detailsfragment.mGetTask = null;
        	detailsfragment.mWebDetailsView.stopLoading();
        }
		mDeleteTask = null;
        mTabPos = tab.getPosition();
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment for
		 * that page. Fragments restored after recreation come back without this call, so the
		 * fields can stay null.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// The created fragments are kept so that the tabs can refresh them.
			switch(position)
			{
				case 0: // Overview
					overviewfragment = new OverviewSectionFragment();
					return overviewfragment;
				case 1: // Details
					detailsfragment = new DetailsSectionFragment();
					return detailsfragment;
			}
			// Not reached while getCount returns 2; the fallback fragment is not recorded in
			// either field.
			return new OverviewSectionFragment();
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
				case 0: // Overview
					// Titles are lowercased with the default locale before they become tab text.
					return getString(R.string.title_overview).toLowerCase(l);
				case 1: // Details
					return getString(R.string.title_details).toLowerCase(l);
			}
			return null;
		}
	}

	/**
	 * A fragment representing a section of the app, which makes http call retrieving tasks REST API and displaying overview.
	 */
	public static class OverviewSectionFragment extends Fragment {
	
		/**
		 * Set by Refresh and cleared in onPostExecute. The enclosing activity also clears it,
		 * since a nested class may touch private members.
		 */
		private GetTasks mGetTask = null;
		// Loaded task
		private TaskModel task;
		// UI reference
		private View mTaskStatusView;
		private TextView mTaskStatusMessageView;
		private TextView mTaskOverviewName;
		private TextView mTaskOverviewUrl;
		private TextView mTaskOverviewTimestamp;
		private TextView mTaskOverviewPeriod;
		private TextView mTaskOverviewRaw;
		private TextView mTaskOverviewAlert;
		private ScrollView mTaskOverviewForm;
		
		//Returning time spent;
		private static String getTimeSpanString(long timeSince) {
			String result = "";
			if(timeSince > 2*60*60*24)
				result = Math.round(timeSince/(60*60*24)) + " days";
			else if(timeSince > 60*60*24)
				result = Math.round(timeSince/(60*60*24)) + " day";
			else if(timeSince > 60*60*2)
				result = Math.round(timeSince/(60*60)) + " hours";
			else if(timeSince > 60*60)
				result = Math.round(timeSince/(60*60)) + " hour";
			else if(timeSince >= 60*2)
				result = Math.round(timeSince/(60)) + " minutes";
			else if(timeSince > 60)
				result = Math.round(timeSince/(60)) + " minute";
			else if(timeSince > 1)
				result = Math.round(timeSince) + " seconds";
			else if(timeSince > 0)
				result = Math.round(timeSince) + " second";
			else
				result = "0 seconds";
			result += " ago";
			return result;
		}
		
		/**
		 * Works like the activity's showProgress, fading the status view against the overview
		 * scroll form.
		 */
		private void showProgress(final boolean show) {
			// Handles controls when running asynchronous task.
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					mTaskStatusView.setVisibility(View.VISIBLE);
					mTaskStatusView.animate().setDuration(200)
							.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mTaskStatusView.setVisibility(show ? View.VISIBLE: View.GONE);
									mTaskOverviewForm.setVisibility(show ? View.GONE: View.VISIBLE);
								}
							});
				} else {
					mTaskStatusView.setVisibility(show ? View.VISIBLE: View.GONE);
					mTaskOverviewForm.setVisibility(show ? View.GONE: View.VISIBLE);
				}
			}
			catch (Exception e) {
			}
		}
	
		/**
		 * The view references are looked up again on every view creation. The page loads here only
		 * when it is the current tab; otherwise tab selection loads it later.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
			View rootView = inflater.inflate(R.layout.fragment_task_overview, container, false);
			mTaskStatusView = rootView.findViewById(R.id.get_overview_status);
			mTaskStatusMessageView = (TextView) rootView.findViewById(R.id.get_overview_status_message);
			mTaskOverviewName = (TextView) rootView.findViewById(R.id.task_overview_name);
			mTaskOverviewTimestamp = (TextView) rootView.findViewById(R.id.task_overview_timestamp);
			mTaskOverviewUrl = (TextView) rootView.findViewById(R.id.task_overview_url);
			mTaskOverviewRaw = (TextView) rootView.findViewById(R.id.task_overview_raw);
			mTaskOverviewPeriod = (TextView) rootView.findViewById(R.id.task_overview_period);
			mTaskOverviewAlert = (TextView) rootView.findViewById(R.id.task_alert_message);
			mTaskOverviewForm = (ScrollView) rootView.findViewById(R.id.task_form_overview);
			
			if(mTabPos == 0)
			{
				Refresh();
			}
			
			return rootView;
		}
		
		/**
		 * Needs onCreateView to have run first, since it writes to the status views.
		 */
		public void Refresh(){
			mTaskStatusMessageView.setText("Loading...");
			showProgress(true);
			mGetTask = new GetTasks();
			mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		/**
		 * Loading data from api
		 */
		public class GetTasks extends AsyncTask<Void, Void, Boolean> {
			
			/**
			 * Asks for a single id and takes the first result, writing it both to this fragment
			 * and to the shared static mTask. Success means a non-null task.
			 */
			@Override
			protected Boolean doInBackground(Void... params) {
				// Getting tasks
				try {					
					Log.i("Watchete", "Getting data");
					String [] ids = new String[1];
					ids[0] = taskId;
					TaskModel [] tasks = ConnectionAdapter.get_tasks(getActivity().getApplicationContext(), ids);
					task = tasks[0];
					mTask = task;
					return !(task == null);
				}
				catch(UnauthorizedException e){
					// On an unauthorized reply the login screen opens with "logout" set. Returning
					// true avoids the failure dialog, and the view filling then runs inside its
					// try block.
					Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
					Bundle bundle=new Bundle();
					bundle.putBoolean("logout", true);
					intent.putExtras(bundle);
					startActivity(intent);
					return true;
				}
				catch(Exception e) {
					// Any other failure leads to the "Failed to load data!" dialog.
					return false;
				}
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				// Loading completed
				mGetTask = null;
				if(success) {
					try{
						// An empty name is shown as "Untitled".
						if(task.definition.name.equals(""))
							mTaskOverviewName.setText("Untitled");
						else
							mTaskOverviewName.setText(task.definition.name);
						// The URL is wrapped in an anchor and given LinkMovementMethod, so tapping
						// it opens the link.
						mTaskOverviewUrl.setText(Html.fromHtml("<a href=\"" + task.definition.url + "\">" + task.definition.url +"</a>")); 
						mTaskOverviewUrl.setMovementMethod(LinkMovementMethod.getInstance());
						mTaskOverviewRaw.setText(task.data.raw);
						// Timestamps are read as UTC, and only their first 19 characters are
						// parsed, so any fraction or zone suffix after the seconds is dropped.
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date timestampDate =  sdf1.parse(task.data.valueChangedTimestampUtc.substring(0, 19));
						Date serverDate = sdf1.parse(task.data.serverTimeUtc.substring(0, 19));
						Date nextDate = sdf1.parse(task.data.timestampUtc.substring(0, 19));
						// Milliseconds become whole seconds; for example, a difference of
						// 7,260,000 ms gives 7260 s, shown as "2 hours ago".
						long timeSince = (serverDate.getTime()-timestampDate.getTime())/1000;
						mTaskOverviewTimestamp.setText(getTimeSpanString(timeSince));
						// Measured from the task's timestampUtc to the server time, and formatted
						// the same way.
						long period = (serverDate.getTime()-nextDate.getTime())/1000;
						mTaskOverviewPeriod.setText(getTimeSpanString(period));
						// When both values are non-zero, a rise shows a green up arrow and a fall
						// a red down arrow. Equal values keep the plain text and the color set
						// earlier. If either value is zero, the text turns dark grey.
						if((task.data.open != 0) && (task.data.previous != 0))
						{
							if(task.data.open > task.data.previous)
							{
								mTaskOverviewRaw.setTextColor(0xFF64C864);
								mTaskOverviewRaw.setText("\u25B2 " + task.data.raw);
							}
							if(task.data.open < task.data.previous)
							{
								mTaskOverviewRaw.setTextColor(0xFFC86464);
								mTaskOverviewRaw.setText("\u25BC " + task.data.raw);
							}
						}
						else
						{
							mTaskOverviewRaw.setTextColor(0xFF222222);
						}
						// A non-empty error is shown as an alert, and the raw text is prefixed
						// with a warning sign, replacing any arrow.
						if((task.data.error != null) && !task.data.error.equals(""))
						{
							mTaskOverviewAlert.setText(task.data.error);
							mTaskOverviewRaw.setText("\u26A0 " + task.data.raw);
						}
						else
							mTaskOverviewAlert.setText("");
					}
					catch(Exception e) {
					}
				}
				// The progress view is hidden whether or not the load succeeded.
				showProgress(false);
				try{
					if(!success){
						AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
						builder1.setMessage("Failed to load data!").setCancelable(false)
							   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
								   }
							   });
						AlertDialog alert = builder1.create();
						alert.show();		
					}
				}
				catch(Exception e) {
				}
			}
		}
	}

	/**
	 * A fragment representing of the current value of the task in webview and graph plot of the values available.
	 */
	public static class DetailsSectionFragment extends Fragment {
		/**
		 * The reference is dropped by the activity on tab changes and on back, and by
		 * onPostExecute.
		 */
		private GetTasks mGetTask = null;
		private View mDetailsStatusView;
		private TextView mDetailsStatusMessageView;
		private View mDetailsTaskFormView;
		private WebView mWebDetailsView;
		private TaskModel task;
		
		/**
		 * Hides the progress view again each time a page in the web view finishes loading.
		 */
		private class DetailsWebViewClient extends WebViewClient {
			  @Override
			  public void onPageFinished(WebView view, String url) {
				  showProgress(false);
			  }
		};
		
		/**
		 * Unlike the other showProgress methods it has no try block, so exceptions reach the
		 * caller; Refresh catches them.
		 */
		private void showProgress(final boolean show) {
			// Handles controls when running asynchronous task.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				mDetailsStatusView.setVisibility(View.VISIBLE);
				mDetailsStatusView.animate().setDuration(200)
						.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mDetailsStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
								mDetailsTaskFormView.setVisibility(show ? View.GONE : View.VISIBLE);
							}
						});
			} else {
				mDetailsStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				mDetailsTaskFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_task_details, container, false);
			mDetailsStatusView = rootView.findViewById(R.id.get_task_details_status);
			mDetailsStatusMessageView = (TextView) rootView.findViewById(R.id.get_task_details_status_message);
			mDetailsTaskFormView = rootView.findViewById(R.id.details_task_form);
			mWebDetailsView = (WebView) rootView.findViewById(R.id.webDetailsView);
			// JavaScript is enabled for the chart and table pages, and the client hides the
			// progress view when a page finishes.
			mWebDetailsView.getSettings().setJavaScriptEnabled(true);
			mWebDetailsView.setWebViewClient(new DetailsWebViewClient());
			if(mTabPos == 1) {
				Refresh();
			}
			return rootView;
		}
		
		/**
		 * If showing progress or starting the task throws, the catch tries to hide the progress
		 * view.
		 */
		public void Refresh(){
			try{
				Log.d("Watchete","Loading detail page for task...");
				mDetailsStatusMessageView.setText("Loading...");
				showProgress(true);
				mGetTask = new GetTasks();
				mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch(Exception e) {
				showProgress(false);
			} 
		}
		
		
		/**
		 * Loads the task from the api and then shows its chart or table.
		 */
		public class GetTasks extends AsyncTask<Void, Void, Boolean> {
	
			@Override
			protected Boolean doInBackground(Void... params) {
				// Getting tasks
				try {
					Log.i("Watchete", "Getting data");
					String [] ids = new String[1];
					ids[0] = taskId;
					// Same fetch as the overview page: one id in, the first result kept in both
					// the field and the static mTask.
					TaskModel [] tasks = ConnectionAdapter.get_tasks(getActivity().getApplicationContext(), ids);
					task = tasks[0];
					mTask = task;
					return !(task == null);
				}
				catch(UnauthorizedException e){
					// As on the overview page, an unauthorized reply opens the login screen with
					// "logout" set and counts as success.
					Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
					Bundle bundle=new Bundle();
					bundle.putBoolean("logout", true);
					intent.putExtras(bundle);
					startActivity(intent);
					return true;
				}catch(Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				// Loading completed
				mGetTask = null;
				if(success) {
					try {
						String chartUrl = "https://www.pagewatch.example/standalone/chart?sharingKey=" + mTask.sharingKey;
						String tableUrl = "https://www.pagewatch.example/standalone/table?sharingKey=" + mTask.sharingKey;
						// An empty regex shows the table page and any other value, including null,
						// shows the chart; both pages are keyed by mTask.sharingKey.
						String urlTemp = "".equals(mTask.definition.regex) ? tableUrl : chartUrl;
						mWebDetailsView.loadUrl(urlTemp);
					}
					catch(Exception e) {
					}
				}
				// Hidden as soon as loadUrl has been called; onPageFinished hides it again when
				// the page is done.
				showProgress(false);
				try{
					if(!success){
						AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
						builder1.setMessage("Failed to load data!").setCancelable(false)
							   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
								   }
							   });
						AlertDialog alert = builder1.create();
						alert.show();
					}
				}
				catch(Exception e) {
				}
			}
		}
	}
	
	
	/**
	 * Represents an asynchronous task that deletes the current task.
	 */
	public class DeleteTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Used only as the context for the failure dialog.
		 */
		FragmentActivity mActivity;
		
		DeleteTask(FragmentActivity activity) {
			mActivity = activity;
	    }
		
		@Override
		protected Boolean doInBackground(Void... params) {
		
			// attempt to delete
			try {
				Log.i("Watchete", "Deleting task");
				
				// The result is treated as an HTTP status. A 401 also opens the login screen with
				// "logout" set, and any value above 299 counts as failure. For example, 204
				// succeeds while 401 and 404 both fail.
				int result = ConnectionAdapter.DeleteTask(taskId, getApplicationContext());
				if(result == 401) {
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					Bundle bundle=new Bundle();
					bundle.putBoolean("logout", true);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				if(result > 299) {
					return false;
				}
			}
			catch(Exception e) {
				return false;
			}
	
			return true;
		}

		/**
		 * On success MainActivity is opened, and this activity is not finished. The progress view
		 * is hidden either way, and a failure shows a dialog.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			// Delete request completed
			mDeleteTask = null;
			try{
				if(success) {
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
				showProgress(false);
				if(!success){
					AlertDialog.Builder builder1 = new AlertDialog.Builder(mActivity);
					builder1.setMessage("Failed to remove wachet!").setCancelable(false)
						   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
							   }
						   });
					AlertDialog alert = builder1.create();
			        alert.show();		
				}
			}
			catch(Exception e) {
			}
		}
	}
}
