// Stand-in for the Nokia phone's UI API (com.nokia.mid.ui), which only Nokia phones carry.
// Never part of the suite JAR.
package com.nokia.mid.ui;

public class DeviceControl {
    // The level last set, for tests
    public static int lightLevel = -1;
    /**
     * Only stores and prints the level; Nokia's setLights changes the phone's real lights.
     */
    public static void setLights(int num, int level) {
        // The reader sets it on every tick: print changes only
        if(level != lightLevel) System.out.println("backlight " + num + ": " + level);
        lightLevel = level;
    }
}
