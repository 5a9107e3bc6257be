/*
 * Pairs a batch of alerts with the continuation token delivered alongside them.
 */
package com.cydato.client;

public class AlertRange {
    public String continuationToken;
    public AlertModel[] data;
}
