package com.cydato.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

/**
 * Signs in with a QR code: a barcode scanner app scans it, and the sign-in code it carries is
 * exchanged for tokens as on the web sign-in page.
 */
public class ScanActivity extends Activity {

    private static final int SCAN_REQUEST = 1;

    /**
     * The scanned sign-in code, read by ScanAuthTask on its worker thread.
     */
    private String mCode = "";
    private String mClientId = "YOUR_CLIENT_ID";
    private String mClientSecret = "YOUR_CLIENT_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(intent, SCAN_REQUEST);
        }
        catch(ActivityNotFoundException e) {
            // Without a scanner app the login screen underneath is shown again.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_REQUEST || resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }

        // A scanned URL carries the code in its "code" parameter; any other text is the code.
        String text = data.getStringExtra("SCAN_RESULT");
        String code = null;
        try {
            code = Uri.parse(text).getQueryParameter("code");
        }
        catch(Exception e) {
        }
        mCode = (code != null) ? code : text;

        new ScanAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class ScanAuthTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Log.i("PageWatch", "Authenticating in with scanned code");

                int res = ConnectionAdapter.auth(mCode, mClientId, mClientSecret, getApplicationContext());
                if (res > 299) {
                    return false;
                }
            }
            catch(Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("logout", true);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }
}
