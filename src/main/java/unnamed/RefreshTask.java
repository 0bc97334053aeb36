/*
 * Each timer run calls its screen's onTick directly, so the timer's schedule decides how often
 * that screen gets ticked.
 */
package unnamed;

import java.util.TimerTask;

import multime.MultiME;

/** The download manager's timer tick: polls the cloud task list (DownloadScreen.onTick). */
public final class RefreshTask extends TimerTask {
    public final int id;
    private final DownloadScreen screen;

    static {
        MultiME.classLoaded("RefreshTask");
    }

    public RefreshTask(int id, DownloadScreen screen) {
        this.id = id;
        this.screen = screen;
    }

    public void run() {
        screen.onTick();
    }

    /**
     * Repeats the class-load report that the static initializer makes, for callers that rerun
     * static setup.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("RefreshTask");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
