package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {
    @Test
    public void showsItsButtonsAndCountsStartsWithoutAToken() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Sign in", text(login, R.id.sign_in_button));
        assertEquals("Scan", text(login, R.id.scan_button));
        assertEquals("Try", text(login, R.id.try_button));
        assertNull(next(login));
        assertEquals(1, Config.getmReviewCounter(context));

        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(AuthActivity.class.getName(), next(login).getComponent().getClassName());
        login.findViewById(R.id.scan_button).performClick();
        assertEquals(ScanActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void aStoredTokenOpensMainOrTheTaskGiven() {
        signIn("alice-code");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());

        Intent fromWidget = new Intent(context, LoginActivity.class).putExtra("taskId", "t1");
        login = Robolectric.buildActivity(LoginActivity.class, fromWidget).setup().get();
        Intent task = next(login);
        assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("t1", task.getStringExtra("taskId"));
        assertEquals("login", task.getStringExtra("previous"));
    }

    @Test
    public void tryOpensMainInTryMode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.try_button).performClick();
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(Config.isTryMode());
    }

    @Test
    public void menuOpensAbout() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(selectMenu(login, 1));
        assertEquals(AboutActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void logoutUnregistersAndClearsTheAccount() {
        signIn("alice-code");
        String regId = ConnectionAdapter.registerForPushNotifications("device", null, context);
        Config.setmRegId(regId, context);
        Config.setmUserId("u1", context);
        Config.setRegTime("20261117", context);

        Intent logout = new Intent(context, LoginActivity.class).putExtra("logout", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, logout).setup().get();
        drain();
        assertNull(next(login));
        assertNull(Config.getmToken(context));
        assertNull(Config.getmUserId(context));
        assertNull(Config.getRegTime(context));
        assertNull(Config.getmRegId(context));

        // The server forgot the registration: registering with its id gives a new one.
        signIn("alice-code");
        assertNotEquals(regId, ConnectionAdapter.registerForPushNotifications("device", regId, context));
    }

    @Test
    public void aboutEndsInTheVersionName() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(text(about, R.id.about_us_text).endsWith("Version: 2.0.2"));
    }
}
