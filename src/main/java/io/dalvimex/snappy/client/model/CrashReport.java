/*
 * A plain holder of six string fields, all null until set; none is checked or derived.
 */
package io.dalvimex.snappy.client.model;

/**
 * Crash details posted to system/crashreport.
 */
public class CrashReport {

    public String message;
    public String stackTrace;
    public String userId;
    public String appVersion;
    public String osVersion;
    public String deviceModel;

    public CrashReport() {

    }
}
