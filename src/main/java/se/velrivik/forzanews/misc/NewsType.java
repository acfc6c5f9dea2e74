/*
 * Identifies a news tab by its pager index, both for stored settings and for navigation.
 * valueOf(int) inverts getValue with a linear scan: valueOf(1) returns TOURNAMENT, and an unknown
 * index throws rather than returning null.
 */
package se.velrivik.forzanews.misc;

/**
 * The three news lists. Each value is the position of its page in the main view pager.
 */
public enum NewsType {
    POPULAR(0),
    TOURNAMENT(1),
    TEAM(2);

    private final int value;

    NewsType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type whose page is at the given pager position; any other position throws
     * IllegalArgumentException.
     */
    public static NewsType valueOf(int value) {
        for (NewsType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No NewsType with value " + value);
    }
}
