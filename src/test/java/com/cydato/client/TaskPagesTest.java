/*
 * The add and edit pages are loaded with the user's token in the query string. The activity
 * watches the resources the page loads: a "state=wachetcreated" or "state=wachetupdated" parameter
 * ends the flow, and any other resource is ignored. The popular screen receives its task as JSON,
 * and adding it reports the outcome in a dialog that add() returns.
 */
package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The web pages that add and edit a task, and the popular task screen that copies one. */
public class TaskPagesTest extends AppTest {
    @Test
    public void addPageCarriesTheTokenAndCreatedReturnsToMain() {
        signIn("alice-code");
        AddTaskActivity add = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
        WebView web = add.findViewById(R.id.webAddTaskView);
        assertEquals("https://www.pagewatch.example/new-wachet?viewType=WP8&token=" + Config.getmToken(context),
                shadowOf(web).getLastLoadedUrl());
        // The state is watched in onLoadResource rather than in page navigation; a created task
        // returns to main.
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://www.pagewatch.example/api/x?state=wachetcreated");
        assertEquals(MainActivity.class.getName(), next(add).getComponent().getClassName());
    }

    @Test
    public void editPageIsTheTasksAndUpdatedReopensIt() {
        signIn("alice-code");
        Intent intent = new Intent(context, EditTaskActivity.class).putExtra("taskId", "t1");
        EditTaskActivity edit = Robolectric.buildActivity(EditTaskActivity.class, intent).setup().get();
        WebView web = edit.findViewById(R.id.webEditTaskView);
        assertEquals("https://www.pagewatch.example/edit-wachet/t1?viewType=WP8&token=" + Config.getmToken(context),
                shadowOf(web).getLastLoadedUrl());
        // A resource without the state starts nothing, while the update state reopens the same
        // task by id.
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://www.pagewatch.example/api/x?other=1");
        assertNull(next(edit));
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://www.pagewatch.example/api/x?state=wachetupdated");
        Intent task = next(edit);
        assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("t1", task.getStringExtra("taskId"));
    }

    private PopularTaskActivity popular(String sharingKey) throws Exception {
        // Takes the last server popular task with this sharing key, or a task carrying only the
        // key if none matches, so a copy of something the server does not know can be tried.
        TaskModel chosen = null;
        for (TaskModel one : ConnectionAdapter.get_popular_tasks(context))
            if (one.sharingKey.equals(sharingKey)) chosen = one;
        if (chosen == null) {
            chosen = new TaskModel();
            chosen.sharingKey = sharingKey;
        }
        Intent intent = new Intent(context, PopularTaskActivity.class).putExtra("popularTask", new Gson().toJson(chosen));
        return Robolectric.buildActivity(PopularTaskActivity.class, intent).setup().get();
    }

    /**
     * Chooses menu item 1, confirms, drains the copy and returns the dialog that reports the
     * result.
     */
    private String add(PopularTaskActivity activity) {
        selectMenu(activity, 1);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        drain();
        return dialogText();
    }

    @Test
    public void popularTaskIsShownAndAddedToTheUsersTasks() throws Exception {
        signIn("alice-code");
        PopularTaskActivity activity = popular("share-euro");
        assertEquals("Euro rate", text(activity, R.id.popular_task_overview_name));
        assertEquals("\u25B2 1.09", text(activity, R.id.popular_task_overview_raw));
        assertEquals("Added to your wachets", add(activity));
        // After the copy, the user's list on the server holds 5 tasks.
        assertEquals(5, ConnectionAdapter.get_tasks(context, null).length);
    }

    @Test
    public void addingSaysWhenTheLimitIsReachedOrTheCopyFailed() throws Exception {
        signIn("bob-code");
        // Each outcome has its own message: the account limit for one user and a failure for an
        // unknown key.
        assertEquals("You reached maximum number of wachets for your account.", add(popular("share-news")));
        signIn("alice-code");
        assertEquals("Failed to add wachet!", add(popular("no-such-key")));
    }

    @Test
    public void addingInTryModeAsksToLogIn() throws Exception {
        // In try mode nothing is copied; the dialog's positive button leads to login instead.
        Config.setTryMode(true);
        PopularTaskActivity activity = popular("share-weather");
        selectMenu(activity, 1);
        assertTrue(dialogText().startsWith("To add wachet to your own list you have to login."));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
    }
}
