/*
 * Lists the fixed expandable ad sizes as width and height pairs and maps an integer index back to
 * a constant. toString renders the size as width x height, such as "320x50" for BANNER.
 */
package com.renriria.sdk;

public enum AdZoneExpandableType {
    BANNER(320, 50),
    MRECT(300, 250),
    LEADERBOARD(728, 90),
    SKYSCRAPER(160, 600);

    /**
     * Cached once because values() returns a new array copy on every call.
     */
    private static final AdZoneExpandableType[] allValues = values();

    private final int width;
    private final int height;

    AdZoneExpandableType(int w, int h) {
        width = w;
        height = h;
    }

    public static AdZoneExpandableType expandableTypeFromInt(int index){
        AdZoneExpandableType result = null;
        // The index follows declaration order: 0 BANNER, 1 MRECT, 2 LEADERBOARD, 3 SKYSCRAPER; so
        // 2 gives LEADERBOARD, while -1 or 4 gives null.
        if(index >= 0 && index < allValues.length){
            AdZoneExpandableType candidateResult = allValues[index];
            switch (candidateResult){
                case BANNER:
                    result = AdZoneExpandableType.BANNER;
                    break;
                case MRECT:
                    result = AdZoneExpandableType.MRECT;
                    break;
                case LEADERBOARD:
                    result = AdZoneExpandableType.LEADERBOARD;
                    break;
                case SKYSCRAPER:
                    result = AdZoneExpandableType.SKYSCRAPER;
                    break;
                default:
                    result =  null;
            }
        }

        return result;
    }

    public int getHeight() {
        return height;
    }
    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return Integer.toString(width) + "x" + Integer.toString(height);
    }
}
