/*
 * Tests the home screen widget: the configure screen that lists the user's tasks and binds one to
 * a widget, and the provider's update that redraws widgets from their stored task ids. Widgets are
 * created and their rendered views read through ShadowAppWidgetManager. A binding is stored with
 * saveTitlePref under the widget id as a string and read back with loadTitlePref. A widget's tap
 * target is found by looking up the PendingIntent registered under its widget id.
 */
package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {
    /**
     * The shadow wraps this context's widget manager and is used to create widgets and read their
     * views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    private String shown(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** The task id that tapping the widget opens. */
    private String opens(int widgetId) {
        // FLAG_NO_CREATE returns only an already registered PendingIntent with this request code
        // and target, so the widget must have registered one under its widget id; its saved Intent
        // carries the task id.
        PendingIntent click = PendingIntent.getActivity(context, widgetId, new Intent(context, LoginActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        return shadowOf(click).getSavedIntent().getStringExtra("taskId");
    }

    private WidgetConfigure configure(int widgetId) {
        Intent intent = new Intent(context, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
        drain();
        return configure;
    }

    @Test
    public void configureListsTheTasksAndShowsThePickedOne() {
        signIn("alice-code");
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        WidgetConfigure configure = configure(widgetId);
        ListView list = configure.findViewById(R.id.widget_conf_view);
        // All four of the user's tasks are listed; a task without a name shows as "Untitled".
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Untitled", ((TextView) row.findViewById(R.id.text31)).getText().toString());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("\u25B2 1950.5", ((TextView) first.findViewById(R.id.text32)).getText().toString());

        // The click passes position 0 with row 2's view, showing the binding follows the position,
        // not the view: t1 is stored and shown.
        list.performItemClick(row, 0, 0);
        drain();
        assertEquals("t1", WidgetConfigure.loadTitlePref(context, "" + widgetId));
        assertEquals("Gold price", shown(widgetId, R.id.widget_name));
        assertEquals("\u25B2 1950.5", shown(widgetId, R.id.widget_value));
        assertEquals("t1", opens(widgetId));
        // The screen ends with RESULT_OK and returns the widget id in its result Intent.
        ShadowActivity shadow = shadowOf(configure);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Reopening configure for the same widget and picking position 2 rebinds it to t3.
        ListView again = configure(widgetId).findViewById(R.id.widget_conf_view);
        again.performItemClick(row, 2, 2);
        drain();
        assertEquals("t3", opens(widgetId));
    }

    /** Starts the list load, lets it finish while the screen is destroyed, then shows what follows. */
    private String loadEndingAfterDestroy() {
        ActivityController<WidgetConfigure> controller = Robolectric.buildActivity(WidgetConfigure.class).setup();
        // runAll finishes the load's background work first, so its result reaches the main thread
        // only after destroy, when drain delivers it.
        background.runAll();
        controller.destroy();
        drain();
        return dialogText();
    }

    @Test
    public void aLoadThatFailsAfterTheScreenIsGoneShowsNoDialog() {
        signIn("alice-code");
        API.stop();
        try {
            // Neither a failed load nor an unauthorized one shows a dialog once the screen is
            // destroyed.
            assertNull(loadEndingAfterDestroy());
        } finally {
            restartApi();
        }
        Config.setmToken("expired", context);
        assertNull(loadEndingAfterDestroy());
    }

    @Test
    public void configureWithoutATokenAsksToLogIn() {
        // Without a stored token, the screen shows the login dialog.
        Robolectric.buildActivity(WidgetConfigure.class).setup();
        assertEquals("You have to login first", dialogText());
    }

    @Test
    public void updateShowsEachWidgetsTask() {
        signIn("alice-code");
        int first = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        int second = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // Each widget id maps to its own task, and one onUpdate call redraws both widgets.
        WidgetConfigure.saveTitlePref(context, "" + first, "t1");
        WidgetConfigure.saveTitlePref(context, "" + second, "t2");
        new WidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {first, second});
        drain();
        assertEquals("Gold price", shown(first, R.id.widget_name));
        assertEquals("\u25B2 1950.5", shown(first, R.id.widget_value));
        assertEquals("Headline", shown(second, R.id.widget_name));
        assertEquals("\u26A0 Storm ahead", shown(second, R.id.widget_value));
        // The timestamp is a formatted date and time, and only its hour digits are left open in
        // the pattern.
        assertEquals(true, shown(second, R.id.widget_timestamp).matches("December 01, 2026 \\d\\d:00:00"));

        // Changing the stored id and updating only that widget moves its tap target to the new
        // task.
        WidgetConfigure.saveTitlePref(context, "" + first, "t3");
        new WidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {first});
        drain();
        assertEquals("t3", opens(first));
    }
}
