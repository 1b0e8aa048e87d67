package com.qq.main;

import javax.microedition.midlet.MIDlet;

import unnamed.BrowserController;

/**
 * The MIDlet: starts the browser, shuts it down and quits on request.
 */
public class MainMidlet extends MIDlet implements Runnable {
    private boolean destroyed;

    // start3 waits for the first paint, so it must not run on the thread that paints
    protected void startApp() {
        new Thread(this).start();
    }

    public void run() {
        BrowserController.getNavigator().start3(this);
    }

    protected void pauseApp() {
    }

    protected synchronized void destroyApp(boolean unconditional) {
        if (!destroyed) {
            destroyed = true;
            BrowserController.getNavigator().shutdown();
        }
    }

    // Called by BrowserController.quit
    public void quitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
