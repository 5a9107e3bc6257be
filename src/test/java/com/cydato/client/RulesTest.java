/*
 * Each test sets its inputs directly on a model, Utils or Config, so no network or activity is
 * needed. The alert tests check both the sentence getType() builds from a type and two values and
 * its side effect on long values. The time span test probes the edges between units, and the
 * settings test checks how empty values are read back.
 */
package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules the screens rest on: alert descriptions, time spans and stored settings. */
public class RulesTest extends AppTest {
    /**
     * Every alert gets the error "Timeout" so the "Error" type's sentence can be checked; other
     * types ignore it.
     */
    private static String describe(String type, String current, String comparand) {
        AlertModel alert = new AlertModel();
        alert.type = type;
        alert.current = current;
        alert.comparand = comparand;
        alert.error = "Timeout";
        return alert.getType();
    }

    @Test
    public void alertTypesAreDescribed() {
        assertEquals("5 is greater than 3", describe("Gt", "5", "3"));
        assertEquals("5 is greater than or equal to 3", describe("GtEq", "5", "3"));
        assertEquals("2 is less than 3", describe("Lt", "2", "3"));
        assertEquals("2 is less than or equal to 3", describe("LtEq", "2", "3"));
        // Not every sentence shows both values: "Eq" reads "is equal to 3", "NotEq" shows only the
        // current value, and an unknown type reads like "NotEq".
        assertEquals("is equal to 3", describe("Eq", "3", "3"));
        assertEquals("has changed to 4", describe("NotEq", "4", "3"));
        assertEquals("contains rain", describe("Contains", "rain today", "rain"));
        assertEquals("doesn't contain rain", describe("NotContains", "sun", "rain"));
        assertEquals("failed: Timeout", describe("Error", null, null));
        assertEquals("7 matches expression x>5", describe("Expression", "7", "x>5"));
        assertEquals("error has recovered", describe("ErrorRecovered", null, null));
        assertEquals("has changed to 4", describe("Unknown", "4", "3"));
    }

    @Test
    public void longAlertValuesAreShortenedOnce() {
        AlertModel alert = new AlertModel();
        alert.type = "Gt";
        alert.current = "x".repeat(80);
        alert.comparand = "y".repeat(50);
        // Calling getType twice shows that shortening rewrites the fields in place and is not
        // applied again. 80 characters become the first 50 plus "...", 53 in all, while a value of
        // exactly 50 is left alone.
        alert.getType();
        alert.getType();
        assertEquals(53, alert.current.length());
        assertEquals("x".repeat(50) + "...", alert.current);
        assertEquals(50, alert.comparand.length());
    }

    @Test
    public void timeSpansTruncateAtTheirBounds() {
        // Negative input reads as 0 seconds. Units are truncated, not rounded: 181 s is 3 minutes,
        // 3600 s still reads 60 minutes, and 7199 s is 1 hour; a count of 1 uses the singular.
        assertEquals("0 seconds ago", Utils.getTimeSpanString(-5));
        assertEquals("1 second ago", Utils.getTimeSpanString(1));
        assertEquals("3 seconds ago", Utils.getTimeSpanString(3));
        assertEquals("1 minute ago", Utils.getTimeSpanString(61));
        assertEquals("3 minutes ago", Utils.getTimeSpanString(181));
        assertEquals("60 minutes ago", Utils.getTimeSpanString(3600));
        assertEquals("1 hour ago", Utils.getTimeSpanString(7199));
        assertEquals("2 hours ago", Utils.getTimeSpanString(7201));
        assertEquals("1 day ago", Utils.getTimeSpanString(24 * 3600 + 1));
        assertEquals("2 days ago", Utils.getTimeSpanString(2 * 24 * 3600 + 1));
    }

    @Test
    public void emptyStoredSettingsReadAsNull() {
        // An empty string and null both read back as null, so callers check one case; a real value
        // comes back unchanged.
        Config.setmToken("", context);
        assertNull(Config.getmToken(context));
        Config.setmUserId(null, context);
        assertNull(Config.getmUserId(context));
        Config.setmRegId("reg1", context);
        assertEquals("reg1", Config.getmRegId(context));
        Config.setmRegId("", context);
        assertNull(Config.getmRegId(context));
        Config.setRegTime(null, context);
        assertNull(Config.getRegTime(context));
    }
}
