package com.cydato.client;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    @Test
    public void tasksTabShowsTheRootFolderContent() {
        signIn("alice-code");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        ListView list = main.fragments[0].getView().findViewById(R.id.main_list);
        assertEquals(3, list.getAdapter().getCount());
    }
}
