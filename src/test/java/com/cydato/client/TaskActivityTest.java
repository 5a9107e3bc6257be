/*
 * Drives the single-task screen: the overview with the task's values, a details tab that loads a
 * chart or table page, the options menu, deletion and push registration. open() starts
 * TaskActivity with a task id and drains, so the task's data is loaded before any field is read.
 * t1 shows a rising value and gets the chart, while t2 shows a warning and an alert message and
 * gets the table.
 */
package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

public class TaskActivityTest extends AppTest {
    private TaskActivity open(String taskId) {
        // "previous" names the screen that led here, as the main screen sets it when a task row is
        // clicked.
        Intent intent = new Intent(context, TaskActivity.class).putExtra("taskId", taskId).putExtra("previous", "tasks");
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        drain();
        return task;
    }

    @Test
    public void overviewShowsTheTaskWithItsTrendOrWarning() {
        signIn("alice-code");
        TaskActivity task = open("t1");
        assertEquals("Gold price", text(task, R.id.task_overview_name));
        assertEquals("https://prices.example/gold", text(task, R.id.task_overview_url));
        assertEquals("\u25B2 1950.5", text(task, R.id.task_overview_raw));
        // The raw value has its own text color for a rising value, compared here as an ARGB int.
        assertEquals(0xFF64C864, ((TextView) task.findViewById(R.id.task_overview_raw)).getCurrentTextColor());
        assertTrue(text(task, R.id.task_overview_timestamp).matches("\\d+ days ago"));
        // Both the timestamp and the period read as relative ages, so they are matched by pattern.
        assertTrue(text(task, R.id.task_overview_period).matches("\\d+ days ago"));

        task = open("t2");
        assertEquals("\u26A0 Storm ahead", text(task, R.id.task_overview_raw));
        // A task carrying a warning also fills the alert message field.
        assertEquals("Element not found", text(task, R.id.task_alert_message));
    }

    @Test
    public void detailsShowTheChartWithARegexAndTheTableWithout() {
        signIn("alice-code");
        TaskActivity task = open("t1");
        // Tab 1 loads a details page keyed by the task's sharing key; whether it is the chart or
        // the table path depends on the task.
        task.getActionBar().setSelectedNavigationItem(1);
        drain();
        WebView details = task.findViewById(R.id.webDetailsView);
        assertEquals("https://www.pagewatch.example/standalone/chart?sharingKey=key-t1", shadowOf(details).getLastLoadedUrl());

        task = open("t2");
        task.getActionBar().setSelectedNavigationItem(1);
        drain();
        details = task.findViewById(R.id.webDetailsView);
        assertEquals("https://www.pagewatch.example/standalone/table?sharingKey=key-t2", shadowOf(details).getLastLoadedUrl());
    }

    @Test
    public void menuRefreshesBacksPinsSharesAndEdits() {
        signIn("alice-code");
        TaskActivity task = open("t1");
        // Menu item 1 reloads the task in place, and the overview still shows it afterwards.
        assertTrue(selectMenu(task, 1));
        drain();
        assertEquals("Gold price", text(task, R.id.task_overview_name));

        // Items 2 to 6 are back to main, a dialog explaining how to add the widget, a share
        // chooser, delete (tested below) and edit.
        selectMenu(task, 2);
        assertEquals(MainActivity.class.getName(), next(task).getComponent().getClassName());
        selectMenu(task, 3);
        assertEquals("To add widget on the desktop go to widgets in your phone and add Cydato widget.", dialogText());
        selectMenu(task, 4);
        // The share is a chooser whose EXTRA_INTENT holds the real send Intent, and its text is
        // the share link with the sharing key.
        Intent share = next(task).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.pagewatch.example/item/?share=key-t1", share.getStringExtra(Intent.EXTRA_TEXT));
        selectMenu(task, 6);
        Intent edit = next(task);
        assertEquals(EditTaskActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("t1", edit.getStringExtra("taskId"));

        // Without draining, the task has not loaded yet, so sharing starts nothing; the drain
        // afterwards lets the pending load finish.
        TaskActivity loading = Robolectric.buildActivity(TaskActivity.class, new Intent(context, TaskActivity.class).putExtra("taskId", "t2")).setup().get();
        selectMenu(loading, 4);
        assertNull(next(loading));
        drain();
    }

    @Test
    public void backToMainKeepsTheDetailsViewUntilTheScreenIsDestroyed() {
        signIn("alice-code");
        ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class, new Intent(context, TaskActivity.class).putExtra("taskId", "t1")).setup();
        drain();
        TaskActivity task = controller.get();
        WebView details = task.findViewById(R.id.webDetailsView);
        // Back opens MainActivity, but the details WebView is destroyed only when the activity
        // itself is destroyed.
        task.onBackPressed();
        assertEquals(MainActivity.class.getName(), next(task).getComponent().getClassName());
        assertFalse(shadowOf(details).wasDestroyCalled());
        controller.destroy();
        assertTrue(shadowOf(details).wasDestroyCalled());
    }

    @Test
    public void deleteRemovesTheTaskOrSaysItFailed() throws Exception {
        signIn("alice-code");
        TaskActivity task = open("t1");
        // Item 5 asks for confirmation first; on success main reopens and t1 is gone from the
        // server.
        selectMenu(task, 5);
        assertEquals("Do you want to remove this wachet?", dialogText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        drain();
        assertEquals(MainActivity.class.getName(), next(task).getComponent().getClassName());
        assertEquals(0, ConnectionAdapter.get_tasks(context, new String[] {"t1"}).length);

        // Deleting the same task again fails, so no screen starts and an error dialog is shown
        // instead.
        selectMenu(task, 5);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        drain();
        assertNull(next(task));
        assertEquals("Failed to remove wachet!", dialogText());
    }

    @Test
    public void openingRegistersForPushOnceADay() {
        // Opening a task registers for push and stores a registration id, the user id and a
        // "year-month-day" date built from Calendar fields, where the month is zero-based.
        signIn("alice-code");
        open("t1");
        String regId = Config.getmRegId(context);
        assertNotNull(regId);
        assertEquals("u1", Config.getmUserId(context));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH), Config.getRegTime(context));

        // A registration already made today is not repeated, so the id set here survives opening
        // another task.
        Config.setmRegId("reg-of-today", context);
        open("t2");
        assertEquals("reg-of-today", Config.getmRegId(context));
    }
}
