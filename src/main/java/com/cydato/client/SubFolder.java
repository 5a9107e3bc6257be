package com.cydato.client;

/**
 * One subfolder in a folder's contents: what a folder row shows.
 */
public class SubFolder {
    public String id;
    public String name;
    public int count;
}
