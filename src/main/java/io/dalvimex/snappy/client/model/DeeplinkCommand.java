package io.dalvimex.snappy.client.model;

/**
 * Deferred deep link as the server hands it out (system/deeplink); the server form of
 * ExternalLinkCommand, with the type as its name.
 */
public class DeeplinkCommand {

    public String type;
    public String storeId;
    public String lineupCode;
    public String loginHash;
    public String promoCode;
    public String tableId;
}
