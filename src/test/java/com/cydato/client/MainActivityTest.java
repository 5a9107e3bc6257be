/*
 * Exercises the main screen's three tabs through Robolectric. Each test signs in, or sets a token
 * or try mode, builds MainActivity, selects a tab and reads the rows that tab's ListView adapter
 * produces once drain() has run. Helpers open a tab, fetch its list, flatten a row into one string
 * and click a row, so each assertion can compare a whole row. After a click, next(main) gives the
 * Intent the activity started, and dialog checks read or press the dialog currently shown. Tests
 * that stop the API restart it in finally, so later tests still reach a server.
 */
package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    /**
     * Sets up the activity and switches the action bar to the given index before draining. The
     * tests use 0 for tasks, 1 for alerts and 2 for popular, so that tab's load has run before
     * callers read its list.
     */
    private MainActivity open(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getActionBar().setSelectedNavigationItem(tab);
        drain();
        return main;
    }

    private static ListView list(MainActivity main, int tab) {
        // Each tab has its own fragment in main.fragments, indexed like the action bar tabs. The
        // list is found in that fragment's view, so it is only there once the fragment's view
        // exists.
        return main.fragments[tab].getView().findViewById(R.id.main_list);
    }

    /** The texts of a row, as its three lines joined by "|". */
    private static String row(ListView list, int position) {
        // Passes no recycled view, so the adapter builds a fresh row from its current data rather
        // than returning what is on screen. For example, a folder row whose third line is empty
        // reads "Shopping|1 wachets|".
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.text31)).getText() + "|"
                + ((TextView) view.findViewById(R.id.text32)).getText() + "|"
                + ((TextView) view.findViewById(R.id.text33)).getText();
    }

    private static void click(ListView list, int position) {
        // Uses the position as both the position and the row id passed to the item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void tasksTabShowsFoldersThenTasksAndOpensThem() {
        signIn("alice-code");
        MainActivity main = open(0);
        ListView list = list(main, 0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Shopping|1 wachets|", row(list, 0));
        // The third line is a relative age that changes over time, so it is matched as a pattern
        // instead of a fixed string.
        assertTrue(row(list, 1).matches("Gold price\\|\u25B2 1950\\.5\\|\\d+ days ago"));
        assertTrue(row(list, 2).startsWith("Headline|\u26A0 Storm ahead|"));

        // Opening a folder refills the same ListView with that folder's contents, which is why the
        // same list object is read again.
        click(list, 0);
        drain();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Phones|1 wachets|", row(list, 0));
        assertTrue(row(list, 1).startsWith("Untitled|\u25BC 499|"));

        // Back first leaves the open folder and restores the top-level three rows; the activity
        // must not finish while a folder is open.
        main.onBackPressed();
        drain();
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(main.isFinishing());

        // A task row starts TaskActivity with the task id and "tasks" as the screen it came from.
        click(list, 1);
        Intent task = next(main);
        assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("t1", task.getStringExtra("taskId"));
        assertEquals("tasks", task.getStringExtra("previous"));
    }

    @Test
    public void unauthorizedOffersLoginAndOtherFailuresSaySo() {
        // An expired token makes the load unauthorized; the dialog's positive button opens login
        // with the logout flag set, and the same dialog comes back when another tab loads.
        Config.setmToken("expired", context);
        MainActivity main = open(0);
        assertEquals("You have to login first", dialogText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent login = next(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("logout", false));
        main.getActionBar().setSelectedNavigationItem(1);
        drain();
        assertEquals("You have to login first", dialogText());

        // With the API stopped the failure is not an authorization one, so the generic load
        // failure message is shown instead.
        API.stop();
        try {
            signIn("alice-code");
            open(0);
            assertEquals("Failed to load data!", dialogText());
        } finally {
            restartApi();
        }
    }

    @Test
    public void alertsTabPagesAtTheEndOfTheList() {
        signIn("alice-code");
        MainActivity main = open(1);
        ListView list = list(main, 1);
        assertTrue(list.getAdapter().getCount() >= 10);
        assertTrue(row(list, 0).matches("Headline\\|error has recovered\\|\\d+ days ago"));
        assertTrue(row(list, 1).startsWith("Gold price|failed: Timeout|"));

        int total = list.getAdapter().getCount();
        // Reports the last row as visible (first 0, visible total, total total), which is what
        // triggers the next page; the two new rows are appended after the existing ones, giving
        // 12.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, total, total);
        drain();
        assertEquals(12, list.getAdapter().getCount());
        assertTrue(row(list, 10).startsWith("Headline|1901 is less than 1900|"));
        assertTrue(row(list, 11).startsWith("Gold price|1900 is greater than 1900|"));

        // Alert rows open the task the alert belongs to, here t1.
        click(list, 1);
        assertEquals("t1", next(main).getStringExtra("taskId"));
    }

    @Test
    public void popularTabFiltersByLabelAndOpensTheTask() {
        signIn("alice-code");
        MainActivity main = open(2);
        ListView list = list(main, 2);
        assertEquals(3, list.getAdapter().getCount());
        Spinner labels = main.fragments[2].getView().findViewById(R.id.main_labels);
        // The label spinner holds four entries with "news" at position 2; selecting it narrows the
        // list from 3 rows to 2.
        assertEquals(4, labels.getCount());
        assertEquals("news", labels.getItemAtPosition(2));

        labels.setSelection(2);
        drain();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 1).startsWith("Euro rate|\u25B2 1.09|"));

        click(list, 1);
        Intent popular = next(main);
        assertEquals(PopularTaskActivity.class.getName(), popular.getComponent().getClassName());
        // The popular task reaches the next screen as a Gson JSON string, parsed back here to
        // check its sharing key.
        TaskModel task = new Gson().fromJson(popular.getStringExtra("popularTask"), TaskModel.class);
        assertEquals("share-euro", task.sharingKey);
    }

    @Test
    public void tryModeShowsThePopularTabFirst() {
        // Try mode needs no sign-in, yet the popular tab is selected at start and loads without a
        // login dialog.
        Config.setTryMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
        assertEquals(3, list(main, 2).getAdapter().getCount());
        assertNull(dialogText());
    }

    @Test
    public void reviewPromptComesOnceAfterEnoughStarts() {
        signIn("alice-code");
        // One start below REVIEW_THRESHOLD shows no prompt; at the threshold it appears, and its
        // positive button opens the store page through ACTION_VIEW.
        Config.setmReviewCounter(MainActivity.REVIEW_THRESHOLD - 1, context);
        Robolectric.buildActivity(MainActivity.class).setup();
        drain();
        assertNull(dialogText());

        Config.setmReviewCounter(MainActivity.REVIEW_THRESHOLD, context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        assertEquals("Do you like Cydato? Please rate it in the store.", dialogText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent store = next(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cydato.client", store.getDataString());

        // Once the prompt has been answered, a later start shows nothing, so it appears only once.
        Robolectric.buildActivity(MainActivity.class).setup();
        drain();
        assertNull(dialogText());
    }

    @Test
    public void menuRefreshesAndOpensItsScreens() {
        signIn("alice-code");
        MainActivity main = open(0);
        // t1 is deleted on the server behind the activity, so the list drops to 2 rows only if
        // menu item 1 really reloads; the true result shows the item was handled.
        ConnectionAdapter.DeleteTask("t1", context);
        assertTrue(selectMenu(main, 1));
        drain();
        assertEquals(2, list(main, 0).getAdapter().getCount());

        // Items 2 to 4 open adding a task, the about screen and logout to the login screen.
        selectMenu(main, 2);
        assertEquals(AddTaskActivity.class.getName(), next(main).getComponent().getClassName());
        selectMenu(main, 3);
        assertEquals(AboutActivity.class.getName(), next(main).getComponent().getClassName());
        selectMenu(main, 4);
        Intent logout = next(main);
        assertEquals(LoginActivity.class.getName(), logout.getComponent().getClassName());
        assertTrue(logout.getBooleanExtra("logout", false));
    }
}
