/*
 * Runs one operation in a separate thread, chosen by the integer code given to the constructor.
 * The constructor only stores the code and the payload; run switches on the code once and returns.
 * Some codes call static methods and ignore the payload, while others cast the payload to the type
 * that code expects, so the caller must pass a matching object or run ends with a
 * ClassCastException.
 */
package unnamed;

import multime.MultiME;

/**
 * Worker thread that runs one of several numbered tasks.
 */
public final class ActionThread extends Thread {
    private Object payload = null;
    /**
     * Selects the branch in run; codes 16 to 18 and anything outside 0 to 23 do no work.
     */
    private int taskId = 0;

    static {
        MultiME.classLoaded("af");
    }

    /**
     * @param taskId identifies which action to perform
     * @param payload context object for the action
     */
    public ActionThread(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    /**
     * Each call performs exactly one operation and exits; nothing loops or reports a result back.
     */
    public final void run() {
        switch (this.taskId) {
            case 0:
                Network.connect();
                return;
            case 1:
                Network.disconnect();
                return;
            case 2:
                Network.send((Deck) this.payload);
                return;
            case 3:
                ((DownloadScreen) this.payload).onResume();
                return;
            case 4:
                ((DownloadScreen) this.payload).onRenameDone();
                return;
            case 5:
                ((FileBrowser) this.payload).pasteFile();
                return;
            case 6:
                ((FileBrowser) this.payload).applyRename();
                return;
            case 7:
                ((FileBrowser) this.payload).deleteSelected();
                return;
            case 8:
                Network.syncAll();
                return;
            case 9:
                AppContext.pause();
                return;
            case 10:
                AppContext.resume();
                return;
            case 11:
                ((AppContext) this.payload).start();
                return;
            case 12:
                // Priority 3 is below Thread.NORM_PRIORITY (5), so this page load and the code 23
                // worker yield to normal-priority threads.
                setPriority(3);
                ((AppContext) this.payload).load(
                    ((AppContext) this.payload).currentView().getResolvedPage());
                return;
            case 13:
                AppContext.shutdown();
                return;
            case 14:
                ((CameraCanvas) this.payload).startCapture();
                return;
            case 15:
                ((CameraCanvas) this.payload).onSnapshot();
                return;
            case 19:
                SpanRegistry.getInstance().flush();
                return;
            case 20: {
                // Code 20 expects a three-element array: the browser, then a Deck, then a String.
                Object[] args = (Object[]) this.payload;
                ((FileBrowser) args[0]).loadDirectory(
                    (Deck) args[1], (String) args[2]);
                return;
            }
            case 21: {
                // Code 21 expects the raw bytes to hand to the application sender.
                byte[] data = (byte[]) this.payload;
                AppContext.getInstance().sender.send(data);
                return;
            }
            case 22:
                Constants.reset();
                return;
            case 23:
                setPriority(3);
                ((DownloadScreen) this.payload).runWorker();
                return;
            default:
                return;
        }
    }

    /**
     * Repeats the class-load notification made by the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("af");
    }

    public static void staticSuperCleaningRoutine() {}
}
