/*
 * Covers both sign-in paths, a web page whose redirect carries a code and a scanned barcode, and
 * where each leads. Both helpers drive the activity through Robolectric shadows, drain, then
 * return the next started Intent. When the server accepts the code, that is MainActivity and a
 * token is stored; when it refuses, it is LoginActivity with the logout flag.
 */
package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTest {
    /**
     * The login page URL must name the redirect path. Passing a URL with that path to the
     * WebViewClient's shouldOverrideUrlLoading hands over its "code" query parameter as the
     * sign-in code.
     */
    private Intent webSignIn(String url) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        WebView web = auth.findViewById(R.id.webAuthView);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("redirect_uri=832741dh434fh387"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        drain();
        return next(auth);
    }

    @Test
    public void webRedirectWithACodeStoresTheTokenAndOpensMain() {
        Intent main = webSignIn("https://www.pagewatch.example/832741dh434fh387?code=alice-code");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(Config.getmToken(context));
    }

    @Test
    public void webCodeTheServerRefusesOpensLoginWithLogout() {
        Intent login = webSignIn("https://www.pagewatch.example/832741dh434fh387?code=wrong");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("logout", false));
    }

    private Intent scan(String scanned) {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The screen asks for a result with the scanner's SCAN action and reads the scanned text
        // from the "SCAN_RESULT" extra.
        Intent request = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        shadowOf(scan).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
        drain();
        return next(scan);
    }

    @Test
    public void scannedCodeSignsInAndOpensMain() {
        Intent main = scan("https://www.pagewatch.example/qr?code=alice-code");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(Config.getmToken(context));
    }

    @Test
    public void scannedTextIsTheCodeAndARefusedOneOpensLoginWithLogout() {
        // Scanned text may be a URL with a code parameter or the bare code itself; each call
        // builds a fresh ScanActivity.
        assertEquals(MainActivity.class.getName(), scan("bob-code").getComponent().getClassName());
        Intent login = scan("wrong");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("logout", false));
    }

    @Test
    public void cancelledScanOrNoScannerAppReturnsToLogin() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Intent request = shadowOf(scan).getNextStartedActivityForResult().intent;
        // A cancelled scan finishes the screen. With checkActivities on, starting an activity that
        // nothing resolves fails, so with no scanner app the screen finishes straight away.
        shadowOf(scan).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(Robolectric.buildActivity(ScanActivity.class).setup().get().isFinishing());
    }
}
