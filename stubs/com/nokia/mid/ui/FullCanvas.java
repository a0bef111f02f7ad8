// Stand-in for the Nokia phone's UI API (com.nokia.mid.ui), which only Nokia phones carry.
// Never part of the suite JAR.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// A canvas without title or soft key labels
public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's FullCanvas, which throws on addCommand, this one still accepts commands.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
