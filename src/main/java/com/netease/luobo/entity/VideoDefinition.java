/*
 * Collects the supported sizes as bits of one int: addDefinition ORs a flag in, isSupported tests
 * it, and isEmpty reports that nothing was added.
 */
package com.netease.luobo.entity;

/**
 * The camera preview sizes a device supports, one flag each: 1 = 320x240, 16 = 640x480,
 * 256 = 960x720, 4096 = 1280x720.
 */
public class VideoDefinition {
    public static final int width320 = 320;
    public static final int height240 = 240;
    public static final int width640 = 640;
    public static final int height480 = 480;
    public static final int width960 = 960;
    public static final int height720 = 720;
    public static final int width1280 = 1280;
    /**
     * Same 720 as height720, named for the 1280-wide size.
     */
    public static final int hdHeight = 720;

    private int definitions;

    public void addDefinition(int flag) {
        // Adding the same flag twice changes nothing.
        definitions |= flag;
    }

    public boolean isSupported(int flag) {
        // Needs every bit of flag: isSupported(1 | 16) is true only when both 320x240 and 640x480
        // were added.
        return (definitions & flag) == flag;
    }

    public boolean isEmpty() {
        return definitions == 0;
    }
}
