/*
 * Runs sign-in in a WebView. It opens the sign-in page with a redirect marker and the client id,
 * then watches every navigation for a URL that contains the marker and a non-empty code parameter.
 * AuthTask exchanges that code on a background thread through ConnectionAdapter.auth. Success
 * opens the main screen. Failure, or any exception while handling a URL, opens the login screen
 * with the logout flag. mAuthTask also acts as a guard so only one exchange runs at a time.
 */
package com.cydato.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class AuthActivity extends Activity {

    private WebView mWebAuthView;
    private View mAuthStatusView;
    private TextView mAuthStatusMessageView;
    private View mAuthFormView;

    /**
     * This is non-null only while an exchange runs, and no second task starts while it is set.
     * onPostExecute, onCancelled and onBackPressed clear it.
     */
    private AuthTask mAuthTask;

    /**
     * Every navigation overwrites this on the UI thread, and it becomes null when a URL has no
     * code. The background thread of AuthTask reads it after it is set for the exchange.
     */
    private String mCode = "";
    private String mClientId = "YOUR_CLIENT_ID";
    private String mClientSecret = "YOUR_CLIENT_SECRET";
    /**
     * This is sent as redirect_uri and then searched for in each navigated URL, which is how the
     * return from sign-in is recognised.
     */
    private String mRedirectUrl = "832741dh434fh387";

    @Override
    public void onBackPressed() {
        // A running exchange is cancelled so that it opens no screen after the user has left.
        // Clearing mAuthTask lets a new exchange start if sign-in is opened again.
        mWebAuthView.destroy();
        if (mAuthTask != null) mAuthTask.cancel(false);
        mAuthTask = null;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        mAuthTask = null;
        mWebAuthView = (WebView) findViewById(R.id.webAuthView);

        mAuthFormView = findViewById(R.id.auth_form);
        mAuthStatusView = findViewById(R.id.auth_status);
        mAuthStatusMessageView = (TextView) findViewById(R.id.auth_status_message);

        mAuthStatusMessageView.setText("Loading...");
        showProgress(true);

        String redirectUri = "https://www.pagewatch.example/sign-in?redirect_uri=" + mRedirectUrl + "&client_id=" + mClientId + "&viewType=androidapp";

        // Form data, saved passwords, cache, history and the WebView databases are cleared so
        // values from an earlier sign-in are not offered again.
        mWebAuthView.getSettings().setJavaScriptEnabled(true);
        mWebAuthView.getSettings().setSaveFormData(false);
        mWebAuthView.getSettings().setSavePassword(false);
        mWebAuthView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebAuthView.clearHistory();
        mWebAuthView.clearFormData();
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
        mWebAuthView.clearCache(true);

        // The view starts with the mobile user agent; shouldOverrideUrlLoading swaps it for some
        // hosts.
        mWebAuthView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 9; PageWatch Client) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.63 Safari/537.36");

        mWebAuthView.setWebViewClient(new AuthWebViewClient());
        mWebAuthView.loadUrl(redirectUri);
    }

    /**
     * Cross-fades between the WebView form and the status view over 200 ms. Both are made visible
     * first so each fade can be seen, and each listener sets the final visibility when its own
     * fade ends. Exceptions inside are swallowed.
     */
    private void showProgress(final boolean show) {
        try {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = 200;

                mAuthFormView.setVisibility(View.VISIBLE);
                mAuthFormView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mAuthFormView.setVisibility(show ? View.GONE
                                        : View.VISIBLE);
                            }
                        });

                mAuthStatusView.setVisibility(View.VISIBLE);
                mAuthStatusView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mAuthStatusView.setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                            }
                        });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                mAuthFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                mAuthStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        catch(Exception e) {
        }
    }

    // Catches the redirect carrying the authorization code and starts exchanging it for tokens
    private class AuthWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            try {
                showProgress(false);
            }
            catch(Exception e)
            {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("logout", true);
                intent.putExtras(b);
                startActivity(intent);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {
                // The user agent is chosen by host before the page loads: hosts containing one
                // name get the Windows desktop agent, and hosts containing the other get the
                // mobile one back.
                Uri uri = Uri.parse(url);

                if (uri.getHost().contains("facebook.com"))
                    mWebAuthView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; PageWatch Client) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.63 Safari/537.36");

                if (uri.getHost().contains("google.com"))
                    mWebAuthView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 9; PageWatch Client) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.63 Safari/537.36");

                // Every URL is checked. A URL containing mRedirectUrl with code=abc starts one
                // exchange, while the same URL with an empty code, or one arriving during a
                // running exchange, is just loaded.
                mCode =  uri.getQueryParameter("code");
                if (url.contains(mRedirectUrl) && mCode != null && !mCode.equals("") && mAuthTask == null) {
                    mAuthStatusMessageView.setText("Logging in...");
                    showProgress(true);

                    mAuthTask = new AuthTask();
                    mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                }

                // Loading the URL here and returning true keeps all navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
            catch(Exception e) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("logout", true);
                intent.putExtras(b);
                startActivity(intent);
                return true;
            }
        }
    }

    public class AuthTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                Log.i("PageWatch", "Authenticating in");

                // auth returns an int status. Anything above 299, such as 401, counts as failure,
                // while 200 counts as success. An exception from the call also counts as failure.
                int res = ConnectionAdapter.auth(mCode, mClientId, mClientSecret, getApplicationContext());
                if (res > 299) {
                    return false;
                }
            }
            catch(Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the guard first lets a later code start a new exchange. On failure the
            // logout flag makes the login screen wipe the token, user id and registration time.
            mAuthTask = null;
            showProgress(false);

            if (success) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("logout", true);
                intent.putExtras(b);
                startActivity(intent);
            }
        }

        @Override
        protected void onCancelled() {
            // This runs instead of onPostExecute after a cancel, so no screen is opened; the guard
            // is cleared and the overlay hidden.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
