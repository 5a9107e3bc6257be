package com.cydato.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.cydato.stub.ApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

/**
 * Runs each test against the stub API server, started once and reloaded from its data file
 * before each test; the app's AsyncTasks run when the test calls drain().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DATA = "stubs/server/data.json";
    static ApiServer API = start(0);

    final PausedExecutorService background = new PausedExecutorService();
    final Context context = RuntimeEnvironment.getApplication();

    private static ApiServer start(int port) {
        try {
            ApiServer api = ApiServer.start(port, DATA);
            System.setProperty("cydato.api", "http://127.0.0.1:" + api.port());
            return api;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server again on its port, after a test stopped it to make the app's calls fail. */
    static void restartApi() {
        API = start(java.net.URI.create(System.getProperty("cydato.api")).getPort());
    }

    @Before
    public void resetApp() throws IOException {
        API.load(DATA);
        Config.setTryMode(false);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the background work and what it posts to the main thread, until none is left. */
    void drain() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as the data file's user with this sign-in code. */
    void signIn(String code) {
        ConnectionAdapter.auth(code, "client", "secret", context);
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static void clickDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean selectMenu(Activity activity, int order) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getOrder() == order) return activity.onOptionsItemSelected(item);
        }
        throw new AssertionError("no menu item at order " + order);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
