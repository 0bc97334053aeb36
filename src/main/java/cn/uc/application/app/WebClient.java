package cn.uc.application.app;

import javax.microedition.midlet.MIDlet;

import multime.FakeDisplay;
import unnamed.ActionThread;
import unnamed.AppContext;
import unnamed.LoadingCanvas;

/**
 * The browser's MIDlet: shows the start-up splash, which starts the main screen.
 */
public class WebClient extends MIDlet {
    /** The main screen, once the start-up has made it. */
    public static AppContext controller;
    public static WebClient instance;
    public FakeDisplay display;
    /** The splash in use, or null. */
    public LoadingCanvas splash;
    /** Set when the splash has ended: a resume shows the main screen. */
    public boolean preferBrowser;

    protected void startApp() {
        // startApp runs again on each resume. Only the first call builds the display, the main
        // screen and the splash. Later calls return to the main screen, and only once the splash
        // has ended.
        if (instance == null) {
            instance = this;
            display = FakeDisplay.getDisplay(this);
            controller = AppContext.getInstance();
            splash = new LoadingCanvas(this);
            display.setCurrent(splash);
        } else if (preferBrowser) {
            // Task 10 is started before the main screen is shown again, just as pauseApp starts
            // task 9 on the way out.
            new ActionThread(10, controller).start();
            display.setCurrent(controller);
        }
    }

    protected void pauseApp() {
        new ActionThread(9, controller).start();
    }

    protected void destroyApp(boolean unconditional) {
        AppContext.shutdown();
    }
}
