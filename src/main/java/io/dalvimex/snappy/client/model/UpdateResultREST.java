/*
 * Holds the server's answer on whether this client must update.
 */
package io.dalvimex.snappy.client.model;

/**
 * Answer of system/checkAPIVersion.
 */
public class UpdateResultREST {

    public boolean updateRequired;

    public String latestVersion;

    public String message;
}
