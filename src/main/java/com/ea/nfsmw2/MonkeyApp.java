/*
 * Creates the shared AppEngine for the given MIDlet only if none exists yet, and publishes this
 * launcher in the static instance. start then makes the engine full-screen and current on the
 * MIDlet's Display, opens its menu and starts its timer.
 */
package com.ea.nfsmw2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppEngine;

/** Undercover's launcher, started from the bundle menu: builds the engine once and shows it. */
public final class MonkeyApp
{
    public static MonkeyApp instance;
    private final MIDlet midlet;

    public MonkeyApp(MIDlet midlet)
    {
        this.midlet = midlet;
        instance = this;
    }

    public void start()
    {
        if (AppEngine.getInstance() == null)
        {
            AppEngine.create(midlet);
        }
        AppEngine engine = AppEngine.getInstance();
        engine.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(engine);
        engine.openMenuScreen();
        engine.startTimer();
    }
}
