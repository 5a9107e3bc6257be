/*
 * Hosts the web page for creating a new watched task inside a WebView, with the stored token
 * passed in the URL. A status view with a loading message covers the form until the first page
 * finishes loading. The WebView client looks at every resource the page loads, and when one has a
 * state query parameter ending in "created" it starts the main screen. Going back destroys the
 * WebView before the activity finishes.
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

public class AddTaskActivity extends Activity {

    private WebView mWebAddTaskView;
    private View mAddTaskStatusView;
    private TextView mAddTaskStatusMessageView;
    private View mAddTaskFormView;

    @Override
    public void onBackPressed() {
        // The WebView is destroyed before super so that it stops loading once the user leaves.
        mWebAddTaskView.destroy();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);

        mWebAddTaskView = (WebView) findViewById(R.id.webAddTaskView);

        mAddTaskFormView = findViewById(R.id.add_task_form);
        mAddTaskStatusView = findViewById(R.id.add_task_status);
        mAddTaskStatusMessageView = (TextView) findViewById(R.id.add_task_status_message);

        mAddTaskStatusMessageView.setText("Loading...");
        showProgress(true);

        // The token is read from ConnectionAdapter when the screen is created and added as a query
        // parameter.
        String redirectUri = "https://www.pagewatch.example/new-wachet?viewType=WP8&token=" + ConnectionAdapter.get_token();

        // Script is enabled and the custom client is set before loadUrl, so the first load is
        // already watched.
        mWebAddTaskView.getSettings().setJavaScriptEnabled(true);
        mWebAddTaskView.setWebViewClient(new AddTaskWebViewClient());
        mWebAddTaskView.loadUrl(redirectUri);
    }

    /**
     * Fades the status view in or out over 200 ms, and only when the fade ends hides whichever of
     * status and form is not wanted. Exceptions are swallowed, so a view problem does not stop the
     * page from loading.
     */
    private void showProgress(final boolean show) {
        try {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = 200;

                mAddTaskStatusView.setVisibility(View.VISIBLE);
                mAddTaskStatusView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mAddTaskStatusView.setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                                mAddTaskFormView.setVisibility(show ? View.GONE
                                        : View.VISIBLE);
                            }
                        });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                mAddTaskStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                mAddTaskFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }
        catch(Exception e) {
        }
    }

    // Watches the loaded resources and returns to the main screen once the task is created
    private class AddTaskWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // This runs for every finished page, so the loading overlay is also removed after
            // later navigations.
            showProgress(false);
        }

        @Override
        public void onLoadResource (WebView view, String url) {

            try {
                Uri uri = Uri.parse(url);
                String state = uri.getQueryParameter("state");
                // A URL without a state parameter gives null here, and the exception that follows
                // is swallowed. Only URLs whose state ends in "created", such as state=created,
                // open the main screen.
                if (state.endsWith("created")) {

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
            catch(Exception e){
            }
        }
    }
}
