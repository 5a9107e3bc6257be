/*
 * Hosts the web page for editing one task in a WebView, with the task id taken from the starting
 * intent and the stored token placed in the URL. A loading overlay covers the form until a page
 * finishes. The WebView client looks at every resource URL, and when its state parameter ends in
 * "updated" it reopens the task screen for the same id. Going back destroys the WebView first.
 */
package com.cydato.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class EditTaskActivity extends Activity {

    private WebView mWebEditTaskView;
    private View mEditTaskStatusView;
    private TextView mEditTaskStatusMessageView;
    private View mEditTaskFormView;
    /**
     * This is set from the "taskId" extra and used both in the edit URL and when returning to
     * TaskActivity.
     */
    private String mTaskId;

    @Override
    public void onBackPressed() {
        mWebEditTaskView.destroy();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_task);

        // Without extras mTaskId stays null, and the concatenation below then puts the text null
        // in the path.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            mTaskId = extras.getString("taskId");

        mWebEditTaskView = (WebView) findViewById(R.id.webEditTaskView);

        mEditTaskFormView = findViewById(R.id.edit_task_form);
        mEditTaskStatusView = findViewById(R.id.edit_task_status);
        mEditTaskStatusMessageView = (TextView) findViewById(R.id.edit_task_status_message);

        mEditTaskStatusMessageView.setText("Loading...");
        showProgress(true);

        // The token is read from ConnectionAdapter when the screen is created, so a later token
        // change does not reach this page.
        String redirectUri = "https://www.pagewatch.example/edit-wachet/" + mTaskId + "?viewType=WP8&token=" + ConnectionAdapter.get_token();

        // Script is enabled and the client is attached before loadUrl so that the first page is
        // already watched.
        mWebEditTaskView.getSettings().setJavaScriptEnabled(true);
        mWebEditTaskView.setWebViewClient(new EditTaskWebViewClient());
        mWebEditTaskView.loadUrl(redirectUri);
    }

    /**
     * Shows or hides the loading overlay. On older platforms the status and form visibility are
     * simply swapped, and any exception is swallowed.
     */
    private void showProgress(final boolean show) {

        try {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = 200;

                mEditTaskStatusView.setVisibility(View.VISIBLE);
                mEditTaskStatusView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mEditTaskStatusView.setVisibility(show ? View.GONE
                                        : View.VISIBLE);
                            }
                        });

                mEditTaskStatusView.setVisibility(View.VISIBLE);
                mEditTaskStatusView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mEditTaskStatusView.setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                                mEditTaskFormView.setVisibility(show ? View.GONE
                                        : View.VISIBLE);
                            }
                        });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                mEditTaskStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                mEditTaskFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }
        catch(Exception e) {
        }
    }

    // Watches the loaded resources and returns to the task screen once the task is updated
    private class EditTaskWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // This runs after every page, so later navigations inside the form also end with the
            // overlay hidden.
            showProgress(false);
        }
        @Override
        public void onLoadResource (WebView view, String url) {

            try {
                Uri uri = Uri.parse(url);
                String state = uri.getQueryParameter("state");
                // Resource URLs with no state parameter make state null, and the exception that
                // follows is swallowed. Only matching URLs, such as state=updated, go back to the
                // task screen.
                if (state.endsWith("updated")){

                    // The same task id is passed back so TaskActivity shows the task that was just
                    // edited, and the no-animation flag makes the switch instant.
                    Intent intent = new Intent(getApplicationContext(), TaskActivity.class);
                    Bundle b = new Bundle();
                    b.putString("taskId", mTaskId);
                    intent.putExtras(b);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
            catch(Exception e){
            }
        }
    }
}
