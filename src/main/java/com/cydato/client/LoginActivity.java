/*
 * Serves as the entry screen: it offers sign-in, scanning and try mode, opens the about screen
 * from its menu, and moves straight on when a token is already stored. When started with the
 * logout extra, it unregisters notifications, clears the token, user id, registration time and
 * cookies, and stays on this screen. A taskId extra makes an existing session open that task
 * instead of the main list.
 */
package com.cydato.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

public class LoginActivity extends Activity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is recognised by its order in the menu, not its id: order 1 opens the about
        // screen, and others get the default handling.
        int id = item.getOrder();
        if (id != 1)
            return super.onOptionsItemSelected(item);

        Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView visitUsText = (TextView) findViewById(R.id.visit_us_text);
        visitUsText.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.sign_in_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sign-in and scanning both clear try mode, which TryMode() below sets.
                        Config.setTryMode(false);

                        Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                });

        findViewById(R.id.scan_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Config.setTryMode(false);

                        Intent intent = new Intent(getApplicationContext(), ScanActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                });

        findViewById(R.id.try_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TryMode();
                    }
                });


        Boolean isLogout = false;
        String taskId = null;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isLogout = b.getBoolean("logout");
            taskId = b.getString("taskId");
        }

        // The early return skips the review counter, so logouts are not counted as starts. The
        // cleared token means the user must sign in again.
        if (isLogout) {
            NotifManager.unregister(this);

            Config.setmToken(null, this);
            Config.setmUserId(null, this);
            Config.setRegTime(null, this);

            try {
                // createInstance is called before removeAllCookie, and failures are ignored so
                // logout still completes.
                CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeAllCookie();
            }
            catch(Exception e){

            }

            return;
        }

        // Counts app starts until the review prompt has been shown, so 3 becomes 4; after that the
        // count stays fixed.
        if (!Config.ismReviewShowed(this))
            Config.setmReviewCounter(Config.getmReviewCounter(this) + 1, this);

        if (Config.getmToken(this) != null) {
            // With a stored token, a taskId extra opens TaskActivity with previous set to "login";
            // otherwise MainActivity opens.
            final Intent intent = (taskId != null) ? new Intent(this, TaskActivity.class) : new Intent(getApplicationContext(), MainActivity.class);
            if (taskId != null) {
                b = new Bundle();
                b.putString("taskId", taskId);
                b.putString("previous", "login");
                intent.putExtras(b);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Enters try mode: the static flag is set and the main screen opens without any stored token.
     */
    private void TryMode() {
        Config.setTryMode(true);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
}
