/*
 * Shows the about screen: two text views get tappable links, and the description text ends with
 * the version name read from the package manager.
 */
package com.cydato.client;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // LinkMovementMethod makes taps on links inside these texts open them; without it the
        // links are drawn but do not respond.
        TextView visitUsText = (TextView) findViewById(R.id.visit_about_us_text);
        visitUsText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView termsText = (TextView) findViewById(R.id.terms_about_us_text);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // This value is shown if the package lookup throws, so the screen still opens in that
        // case.
        String version = "0.0.0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        }
        catch(Exception e) {

        }

        TextView aboutText = (TextView) findViewById(R.id.about_us_text);
        aboutText.setText("PageWatch is here to track and watch various content on the web pages like temperature,"
        + " weather, headlines in the news portal, price of goods, stock price, or any other text or number.\n\nWith PageWatch you will have"
        + " it all in one place.\n"
        + "Just select element on the web page and we will start collecting it for you.\n"
        + "- we will make graphs and keep the history. \n- we will send you tile and email notification based on rules you choose.\n"
        + "- for your comfort you can pin all the watched values to the phone desktop\n"
        + "Version: " + version);
    }
}
