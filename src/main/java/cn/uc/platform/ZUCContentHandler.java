package cn.uc.platform;

import cn.uc.application.app.WebClient;

/**
 * Hands a downloaded file to the phone's own handler for its type.
 */
public final class ZUCContentHandler {

    /** Opens the file through the platform's open request. */
    public static void b(String path) {
        a(path);
    }

    /** Invokes the phone's handler for the file. */
    public static void a(String path) {
        try {
            WebClient.instance.platformRequest(path.startsWith("file:") ? path : "file:///" + path);
        } catch (Exception e) {
            unnamed.AppContext.getInstance().showError();
        }
    }
}
