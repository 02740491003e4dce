package io.dalvimex.snappy.client.model;

/**
 * One entry of a code table; entries sort by sequence, then by code.
 */
public class SnappyCodeTableCode implements Comparable<SnappyCodeTableCode> {

    public String code;

    public Translation name;

    public int sequence;

    /**
     * The name in the given language, or the code when there is no name.
     */
    public String getName(String lang) {
        String text = name != null ? name.getStringForLang(lang) : null;
        return text != null ? text : code;
    }

    @Override
    public int compareTo(SnappyCodeTableCode another) {
        if (sequence != another.sequence) {
            return sequence < another.sequence ? -1 : 1;
        }
        if (code == null || another.code == null) {
            return code == null ? (another.code == null ? 0 : -1) : 1;
        }
        return code.compareTo(another.code);
    }
}
