/*
 * Holds the subfolders and tasks found inside one folder.
 */
package com.cydato.client;

public class FolderModel {
    public SubFolder[] subfolders;
    public TaskModel[] tasks;
}
