/*
 * Shows one shared task passed in as JSON under the "popularTask" intent extra and lets the user
 * copy it into their own list. onCreate parses the JSON with Gson into popularTask and fills the
 * name, link and value views. The menu item with order 1 either sends a try-mode user to
 * LoginActivity or asks for confirmation and then runs AddPopularTask on the thread pool. That
 * task calls ConnectionAdapter.CopyTask with the shared key, and onPostExecute hides the progress
 * view and picks a dialog from the returned status code.
 */
package com.cydato.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PopularTaskActivity extends Activity {
    /**
     * Stays null when the extra is missing or is not valid JSON; every later use sits inside a
     * try, so the views keep their layout defaults and a copy attempt ends with status 500.
     */
    private TaskModel popularTask =null;
    private ScrollView mPopularTaskOverviewForm;
    private TextView mPopularTaskOverviewName;
    private TextView mPopularTaskOverviewUrl;
    private TextView mPopularTaskOverviewRaw;
    private TextView mPopularTaskStatusMessageView;
    private View mPopularTaskStatusView;
    /**
     * Holds the running copy task; it is set in the confirmation handler and set back to null in
     * onPostExecute or on back press.
     */
    private AddPopularTask mAddPopularTask = null;


    @Override
    public void onBackPressed() {

        // Release all heavy resources
        mAddPopularTask = null;
        super.onBackPressed();
    }


    /**
     * Shows the progress UI and hides the overview form.
     */
    private void showProgress(final boolean show) {
        // The status view and the form are always given opposite visibility; on API 18 and later
        // the final visibility of both is applied only when the 200 ms fade ends.
        try {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // The view is made visible before the fade so that a fade-out starts from visible;
                // GONE is applied in onAnimationEnd.
                mPopularTaskStatusView.setVisibility(View.VISIBLE);
                mPopularTaskStatusView.animate().setDuration(200)
                        .alpha(show ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mPopularTaskStatusView.setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                                mPopularTaskOverviewForm.setVisibility(show ? View.GONE
                                        : View.VISIBLE);
                            }
                        });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                mPopularTaskStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                mPopularTaskOverviewForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch (Exception ex)
        {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popular_task);

        mPopularTaskStatusView = findViewById(R.id.get_add_popular_task_status);
        mPopularTaskStatusMessageView = (TextView) findViewById(R.id.get_add_popular_task_status_message);

        mPopularTaskOverviewRaw = (TextView) findViewById(R.id.popular_task_overview_raw);
        mPopularTaskOverviewForm = (ScrollView) findViewById(R.id.popular_task_form_overview);
        mPopularTaskOverviewName = (TextView) findViewById(R.id.popular_task_overview_name);
        mPopularTaskOverviewUrl = (TextView) findViewById(R.id.popular_task_overview_url);

        // Extracting information from intent
        Bundle extras = getIntent().getExtras();
        // Without extras data stays "", and getString gives null when the key is absent; Gson
        // returns null for both, so popularTask is null in either case.
        String data = "";
        if (extras != null) {
            data = extras.getString("popularTask");
        }
        try {

            Gson gson = new GsonBuilder()
                    .create();

            this.popularTask = gson.fromJson(data, TaskModel.class);

        } catch (Exception e) {

        }
        // This text appears only once showProgress(true) reveals the status view.
        mPopularTaskStatusMessageView.setText("Adding wachet...");

        try {

            // An empty name shows "Untitled"; a null definition or name throws here and skips
            // every view set below.
            if (popularTask.definition.name.equals(""))
                mPopularTaskOverviewName.setText("Untitled");
            else
                mPopularTaskOverviewName.setText(popularTask.definition.name);

            // The same URL is used as both the href and the link text, and LinkMovementMethod
            // makes the link tappable.
            mPopularTaskOverviewUrl.setText(Html.fromHtml("<a href=\""+popularTask.definition.url+"\">"+popularTask.definition.url+"</a>"));
            mPopularTaskOverviewUrl.setMovementMethod(LinkMovementMethod.getInstance());
            mPopularTaskOverviewRaw.setText(popularTask.data.raw);
            // The arrow and colour need both values to be nonzero. Example: open 12.5 and previous
            // 10.0 gives green "▲ raw", open 8 and previous 10 gives red "▼ raw", and equal
            // nonzero values run neither branch, leaving the plain text and the default colour.
            if (popularTask.data.open != 0.0 && popularTask.data.previous != 0.0)
            {
                if (popularTask.data.open > popularTask.data.previous)
                {
                    mPopularTaskOverviewRaw.setTextColor(0xFF64C864);

                    mPopularTaskOverviewRaw.setText("\u25B2 " + popularTask.data.raw);

                }
                if (popularTask.data.open < popularTask.data.previous)
                {
                    mPopularTaskOverviewRaw.setTextColor(0xFFC86464);
                    mPopularTaskOverviewRaw.setText("\u25BC " + popularTask.data.raw);
                }
            }
            else
            {
                mPopularTaskOverviewRaw.setTextColor(0xFF222222);
            }
            // A non-empty error replaces any arrow prefix with the warning sign but keeps the
            // colour chosen above.
            if (popularTask.data.error != null && !popularTask.data.error.equals(""))
            {
                mPopularTaskOverviewRaw.setText("\u26A0 " + popularTask.data.raw);
            }
        } catch (Exception ex)
        {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.popular_task, menu);
        return true;
    }

    /**
     * Asks for confirmation first; OK shows the progress view and starts the copy on the thread
     * pool, while Cancel only closes the dialog.
     */
    void AddPopularTask()
    {
        AlertDialog.Builder alertadd = new AlertDialog.Builder(this);
        final Activity activity = this;
        alertadd.setMessage("Do you want to add this wachet to your list?")
                .setCancelable(true)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showProgress(true);
                        mAddPopularTask = new AddPopularTask(activity);
                        mAddPopularTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
        alertadd.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = alertadd.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is matched by its order value in the inflated menu, not by its id; any other
        // item goes to the default handler.
        if (item.getOrder() == 1) {

            // In try mode no copy is offered; the Login button opens LoginActivity instead.
            if (Config.isTryMode())
            {
                AlertDialog.Builder alertadd = new AlertDialog.Builder(this);
                alertadd.setMessage("To add wachet to your own list you have to login. Don't worry no need to register and it's free.\n" +
                        "You can use your Facebook, Google and Live account.")
                        .setCancelable(true)
                        .setPositiveButton("Login",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(intent);
                            }
                        });
                alertadd.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = alertadd.create();
                dialog.show();
            }
            else
                AddPopularTask();

            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }


    /**
     * Copies the shared task off the main thread and returns an HTTP-style status code, which
     * onPostExecute turns into a dialog.
     */
    public class AddPopularTask extends AsyncTask<Void, Void, Integer> {

        Activity mActivity;

        AddPopularTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Starts at 500, the same value returned on any exception, such as a null popularTask,
            // so those cases show the generic failure dialog.
            Integer status=500;
            try {
                // Copy the shared task to the user's list
                Log.i("Watchete", "Adding task");
                status = ConnectionAdapter.CopyTask(popularTask.sharingKey ,getApplicationContext());
                // On 401 the login screen is opened with "logout" set to true, and the 401 is
                // still returned, so the generic failure dialog is shown as well.
                if(status==401)//Auth fail
                {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("logout", true);
                    intent.putExtras(b);
                    startActivity(intent);
                }

            }catch (Exception e)
            {
                return 500;
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Integer Status) {
            // The reference is cleared before any UI work, so it is gone even if a dialog below
            // throws.
            mAddPopularTask = null;
            showProgress(false);
            try {
                // Any status below 299 counts as success, for example 200 or 201, and OK on that
                // dialog closes the activity; 1418 gets the limit message and everything else,
                // including 401 and 500, the generic failure.
                if (Status<299) {

                    AlertDialog.Builder alertadd = new AlertDialog.Builder(mActivity);
                    alertadd.setMessage("Added to your wachets").setCancelable(false)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {finish();} });
                    AlertDialog alert = alertadd.create();alert.show();





                } else {

                    if (Status==1418)//Wachet limit reached
                    {
                        AlertDialog.Builder alertadd = new AlertDialog.Builder(mActivity);
                        alertadd.setMessage("You reached maximum number of wachets for your account.").setCancelable(false)
                                .setPositiveButton("OK",new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                                } });
                        AlertDialog alert = alertadd.create();alert.show();
                    }
                    else {
                        // Failed
                        AlertDialog.Builder alertadd = new AlertDialog.Builder(mActivity);
                        alertadd.setMessage("Failed to add wachet!").setCancelable(false)
                                .setPositiveButton("OK",new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                                } });
                        AlertDialog alert = alertadd.create();alert.show();
                    }
                }
            }catch (Exception ex){}
        }
    }



}
