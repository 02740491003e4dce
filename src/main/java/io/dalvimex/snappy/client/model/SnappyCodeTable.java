package io.dalvimex.snappy.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A server code table: a list of codes, each with a localized name.
 */
public class SnappyCodeTable<T extends SnappyCodeTableCode> {

    protected List<T> codes = new ArrayList<>();
}
