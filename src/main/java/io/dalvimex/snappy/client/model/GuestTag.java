package io.dalvimex.snappy.client.model;

/**
 * Tag a guest can attach to a reservation; tagName may be null, in which case the code is shown.
 */
public class GuestTag {

    public String tagCode;

    public String tagName;

    public boolean oneTimeTag;
}
