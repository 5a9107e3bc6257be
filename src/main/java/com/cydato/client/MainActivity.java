package com.cydato.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/* Main screen: the task list with its folders, the alerts and the popular sample tasks, each in
 * a tab of the action bar. */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * Number of app starts, counted by LoginActivity, after which the review prompt is shown.
	 */
	static final int REVIEW_THRESHOLD = 5;
	static final int TASKS = 0;
	static final int ALERTS = 1;
	static final int POPULAR = 2;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	ActionBar actionBar;
	SectionFragment[] fragments = new SectionFragment[3];
	/**
	 * Decides, as in TaskActivity, which fragment loads itself when its view is created.
	 */
	static int mTabPos = 0;

	@Override
	public void onBackPressed() {
		// In a subfolder, back returns to its parent folder.
		SectionFragment tasks = fragments[TASKS];
		if(mTabPos == TASKS && tasks != null && !tasks.folders.isEmpty()) {
			tasks.folders.remove(tasks.folders.size() - 1);
			tasks.Refresh();
		}
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
		// Without an account only the popular tasks can be browsed, so that tab comes first.
		if(Config.isTryMode() && Config.getmToken(this) == null)
			actionBar.setSelectedNavigationItem(POPULAR);

		if(!Config.ismReviewShowed(this) && Config.getmReviewCounter(this) >= REVIEW_THRESHOLD)
			popupReview();
	}

	private void popupReview() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("Do you like Cydato? Please rate it in the store.").setCancelable(false)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Config.setmReviewShowed(true, getApplicationContext());
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
						}
						catch(Exception e) {
						}
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Config.setmReviewShowed(true, getApplicationContext());
					}
				});
		AlertDialog alert = builder1.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their order value, as on the other screens.
		Intent intent;
		switch(item.getOrder()) {
		case 1: // Refresh
			refreshSelectedTab();
			return true;
		case 2: // Add
			intent = new Intent(getApplicationContext(), AddTaskActivity.class);
			break;
		case 3: // About
			intent = new Intent(getApplicationContext(), AboutActivity.class);
			break;
		case 4: // Logout
			intent = new Intent(getApplicationContext(), LoginActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("logout", true);
			intent.putExtras(b);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		return true;
	}

	public void refreshSelectedTab() {
		if(fragments[mTabPos] != null)
			fragments[mTabPos].Refresh();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
		mTabPos = tab.getPosition();
		refreshSelectedTab();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mTabPos = tab.getPosition();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The created fragments are kept so that the tabs and the menu can refresh them.
			SectionFragment fragment = new SectionFragment();
			Bundle args = new Bundle();
			args.putInt("section", position);
			fragment.setArguments(args);
			fragments[position] = fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int[] titles = {R.string.title_tasks, R.string.title_alerts, R.string.title_popular};
			return getString(titles[position]).toLowerCase(Locale.getDefault());
		}
	}

	/**
	 * One tab: the current folder's content, the alerts, or the popular sample tasks, as ListModel
	 * rows.
	 */
	public static class SectionFragment extends Fragment {
		private int section;
		private Load mLoad = null;
		private final ArrayList<ListModel> rows = new ArrayList<ListModel>();
		private ArrayAdapter<ListModel> adapter;
		/** Ids of the open folders, from the root down; empty at the root. */
		final ArrayList<String> folders = new ArrayList<String>();
		/** The alerts' next page, null after the last one. */
		private String continuationToken;
		private TaskModel[] popularTasks = new TaskModel[0];
		private final ArrayList<String> labels = new ArrayList<String>();
		private ArrayAdapter<String> labelsAdapter;
		/** The chosen label; null shows all the sample tasks. */
		private String label;
		private View mStatusView;
		private TextView mStatusMessageView;

		private void showProgress(final boolean show) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					mStatusView.setVisibility(View.VISIBLE);
					mStatusView.animate().setDuration(200)
							.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
								}
							});
				} else {
					mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
			catch (Exception e) {
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			section = getArguments().getInt("section");
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			mStatusView = rootView.findViewById(R.id.get_main_status);
			mStatusMessageView = (TextView) rootView.findViewById(R.id.get_main_status_message);
			ListView listView = (ListView) rootView.findViewById(R.id.main_list);

			adapter = new ArrayAdapter<ListModel>(getActivity(), R.layout.simple_list_item_3, R.id.text31, rows) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					showRow(rows.get(position), (TextView) view.findViewById(R.id.text31),
							(TextView) view.findViewById(R.id.text32), (TextView) view.findViewById(R.id.text33));
					return view;
				}
			};
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					open(position);
				}
			});
			// The next page of alerts is loaded once the list is scrolled to its end.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if(section == ALERTS && mLoad == null && continuationToken != null
							&& totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
						load(false);
				}
			});

			if(section == POPULAR) {
				Spinner labelsView = (Spinner) rootView.findViewById(R.id.main_labels);
				labelsView.setVisibility(View.VISIBLE);
				labelsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
				labelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				labelsView.setAdapter(labelsAdapter);
				labelsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						String chosen = (position == 0) ? null : labels.get(position);
						if(!Objects.equals(chosen, label)) {
							label = chosen;
							Refresh();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}

			if(mTabPos == section)
				Refresh();
			return rootView;
		}

		public void Refresh() {
			continuationToken = null;
			load(true);
		}

		private void load(boolean first) {
			try {
				mStatusMessageView.setText("Loading...");
				showProgress(true);
				mLoad = new Load(first);
				mLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch(Exception e) {
			}
		}

		private void open(int position) {
			ListModel item = rows.get(position);
			if(item.type == ListModel.Type.folder) {
				folders.add(item.id);
				Refresh();
				return;
			}
			Intent intent;
			Bundle bundle = new Bundle();
			if(section == POPULAR) {
				intent = new Intent(getActivity(), PopularTaskActivity.class);
				bundle.putString("popularTask", new GsonBuilder().create().toJson(popularTasks[position]));
			}
			else {
				intent = new Intent(getActivity(), TaskActivity.class);
				bundle.putString("taskId", item.id);
				bundle.putString("previous", "tasks");
			}
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}

		private static ListModel toRow(TaskModel task) {
			ListModel row = new ListModel();
			row.id = task.id;
			row.type = ListModel.Type.task;
			row.name = task.definition.name;
			row.raw = task.data.raw;
			row.open = task.data.open;
			row.previous = task.data.previous;
			row.valueChangedTimestampUtc = task.data.valueChangedTimestampUtc;
			row.serverTimeUtc = task.data.serverTimeUtc;
			row.error = task.data.error;
			return row;
		}

		private static void showRow(ListModel item, TextView text1, TextView text2, TextView text3) {
			text3.setText("");
			text2.setTextColor(0xff222222);
			if(item.type == ListModel.Type.folder) {
				text1.setText(item.name);
				text2.setText(item.count + " wachets");
				return;
			}
			text1.setText((item.name == null || item.name.equals("")) ? "Untitled" : item.name);
			text2.setText(item.raw);
			// The same arrows, colours and warning sign as the other lists.
			if(item.open != 0 && item.previous != 0) {
				if(item.open > item.previous) {
					text2.setTextColor(0xff64C864);
					text2.setText("\u25B2 " + item.raw);
				}
				if(item.open < item.previous) {
					text2.setTextColor(0xffC86464);
					text2.setText("\u25BC " + item.raw);
				}
			}
			if(item.error != null && !item.error.equals(""))
				text2.setText("\u26A0 " + item.raw);
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date changed = sdf.parse(item.valueChangedTimestampUtc.substring(0, 19));
				Date server = sdf.parse(item.serverTimeUtc.substring(0, 19));
				text3.setText(Utils.getTimeSpanString((server.getTime() - changed.getTime()) / 1000));
			}
			catch(Exception e) {
			}
		}

		/**
		 * Loads the section's rows from the api; the first page replaces the rows, a later page of
		 * alerts is added to them.
		 */
		public class Load extends AsyncTask<Void, Void, Boolean> {
			private final boolean first;
			private final ArrayList<ListModel> loaded = new ArrayList<ListModel>();
			private final ArrayList<String> loadedLabels = new ArrayList<String>();
			private TaskModel[] loadedTasks = new TaskModel[0];
			private String nextToken;
			private boolean unauthorized = false;

			Load(boolean first) {
				this.first = first;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Log.i("Watchete", "Getting data for section " + section);
					if(section == TASKS) {
						String parentId = folders.isEmpty() ? null : folders.get(folders.size() - 1);
						FolderModel folder = ConnectionAdapter.get_folder_content(getActivity().getApplicationContext(), parentId);
						for(SubFolder one : folder.subfolders) {
							ListModel row = new ListModel();
							row.id = one.id;
							row.type = ListModel.Type.folder;
							row.name = one.name;
							row.count = one.count;
							loaded.add(row);
						}
						for(TaskModel one : folder.tasks)
							loaded.add(toRow(one));
					}
					else if(section == ALERTS) {
						AlertRange range = ConnectionAdapter.get_alerts(null, continuationToken, getActivity().getApplicationContext());
						for(AlertModel one : range.data) {
							ListModel row = new ListModel();
							row.id = one.task.id;
							row.type = ListModel.Type.task;
							row.name = one.task.definition.name;
							row.raw = one.getType();
							row.valueChangedTimestampUtc = one.timestampUtc;
							row.serverTimeUtc = one.serverTimeUtc;
							loaded.add(row);
						}
						nextToken = range.continuationToken;
					}
					else {
						if(labels.isEmpty()) {
							loadedLabels.add("All");
							for(String one : ConnectionAdapter.get_popular_labels(getActivity().getApplicationContext()))
								loadedLabels.add(one);
						}
						loadedTasks = (label == null) ? ConnectionAdapter.get_popular_tasks(getActivity().getApplicationContext())
								: ConnectionAdapter.get_popular_tasks_by_labels(getActivity().getApplicationContext(), label);
						for(TaskModel one : loadedTasks)
							loaded.add(toRow(one));
					}
					return true;
				}
				catch(UnauthorizedException e) {
					unauthorized = true;
					return false;
				}
				catch(Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				mLoad = null;
				showProgress(false);
				if(success) {
					if(first)
						adapter.clear();
					adapter.addAll(loaded);
					continuationToken = nextToken;
					if(section == POPULAR) {
						popularTasks = loadedTasks;
						labelsAdapter.addAll(loadedLabels);
					}
					adapter.notifyDataSetChanged();
					return;
				}
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					if(unauthorized) {
						builder.setMessage("You have to login first")
								.setCancelable(false)
								.setPositiveButton("Login", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
										Bundle bundle = new Bundle();
										bundle.putBoolean("logout", true);
										intent.putExtras(bundle);
										startActivity(intent);
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
					}
					else {
						builder.setMessage("Failed to load data!").setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
					}
					builder.create().show();
				}
				catch(Exception e) {
				}
			}
		}
	}
}
