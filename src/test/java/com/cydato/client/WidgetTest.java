package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    private String shown(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void configureListsTheTasksAndShowsThePickedOne() {
        signIn("alice-code");
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        Intent intent = new Intent(context, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
        drain();
        ListView list = configure.findViewById(R.id.widget_conf_view);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Untitled", ((TextView) row.findViewById(R.id.text31)).getText().toString());

        list.performItemClick(row, 0, 0);
        drain();
        assertEquals("t1", WidgetConfigure.loadTitlePref(context, "" + widgetId));
        assertEquals("Gold price", shown(widgetId, R.id.widget_name));
        assertEquals("\u25B2 1950.5", shown(widgetId, R.id.widget_value));
        ShadowActivity shadow = shadowOf(configure);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void configureWithoutATokenAsksToLogIn() {
        Robolectric.buildActivity(WidgetConfigure.class).setup();
        assertEquals("You have to login first", dialogText());
    }

    @Test
    public void updateShowsEachWidgetsTask() {
        signIn("alice-code");
        int first = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        int second = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        WidgetConfigure.saveTitlePref(context, "" + first, "t1");
        WidgetConfigure.saveTitlePref(context, "" + second, "t2");
        new WidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {first, second});
        drain();
        assertEquals("Gold price", shown(first, R.id.widget_name));
        assertEquals("\u25B2 1950.5", shown(first, R.id.widget_value));
        assertEquals("Headline", shown(second, R.id.widget_name));
        assertEquals("\u26A0 Storm ahead", shown(second, R.id.widget_value));
        assertEquals(true, shown(second, R.id.widget_timestamp).matches("December 01, 2026 \\d\\d:00:00"));
    }
}
