/*
 * Holds one alert and turns it into a readable sentence chosen by its type code, after first
 * cutting long current and comparand values.
 */
package com.cydato.client;

public class AlertModel {
    public String id;
    public String timestampUtc;
    public String current;
    public String comparand;
    public String type;
    public String serverTimeUtc;
    public TaskModel task;
    public String error;

    /**
     * Shortens current and comparand in place to 50 characters plus "...", so a 60-character value
     * becomes 53. A repeated call leaves them unchanged because the first 50 characters stay the
     * same. It then picks a sentence by type, and unknown types fall through to the same text as
     * NotEq.
     */
    public String getType() {
        if (current != null && current.length() > 50)
            current = current.substring(0, 50) + "...";

        if (comparand != null && comparand.length() > 50)
            comparand = comparand.substring(0, 50) + "...";

        if (type.equals("Gt")) {
            return current + " is greater than " + comparand;
        } else if (type.equals("GtEq")) {
            return current + " is greater than or equal to " + comparand;
        } else if (type.equals("Lt")) {
            return current + " is less than " + comparand;
        } else if (type.equals("LtEq")) {
            return current + " is less than or equal to " + comparand;
        } else if (type.equals("Eq")) {
            return "is equal to " + comparand;
        } else if (type.equals("NotEq")) {
            return "has changed to " + current;
        } else if (type.equals("Contains")) {
            return "contains " + comparand;
        } else if (type.equals("NotContains")) {
            return "doesn't contain " + comparand;
        } else if (type.equals("Error")) {
            return "failed: " + error;
        } else if (type.equals("Expression")) {
            return current + " matches expression " + comparand;
        } else if (type.equals("ErrorRecovered")) {
            return "error has recovered";
        }

        return "has changed to " + current;
    }
}
