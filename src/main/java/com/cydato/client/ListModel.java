/*
 * Describes one list entry, a folder or a task as Type says, with its value fields, count, error
 * and timestamps.
 */
package com.cydato.client;

public class ListModel {
    public String id;
    public Type type;
    public String name;
    public String raw;
    public double open;
    public double previous;
    public String valueChangedTimestampUtc;
    public String serverTimeUtc;
    public int count;
    public String error;

    public enum Type {
        folder,
        task
    }
}
