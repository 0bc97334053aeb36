package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;

import cn.uc.application.app.WebClient;
import multime.MultiME;

/** What the phone can do, answered from its system properties and APIs. */
public class Platform {
    /** Alpha blending: 0 not asked yet, 1 yes, 2 no. */
    private static byte alpha;

    static {
        MultiME.classLoaded("Platform");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Platform");
    }

    public static void staticSuperCleaningRoutine() {
        // Back to 0 so supportsAlpha asks the display again.
        alpha = 0;
    }

    private static String platform() {
        return Util.nonNull(Util.getProperty("microedition.platform"));
    }

    /** The JSR-75 file API is present. */
    public static boolean hasFileAccess() {
        try {
            // Only the class's presence is tested; the API is not called.
            Class.forName("javax.microedition.io.file.FileConnection");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The phone reports its JSR-75 FileConnection version. */
    public static boolean isFileConnSupported() {
        return Util.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** The phone names its media folders (fileconn.dir.*). */
    public static boolean isFileConnDirSupported() {
        return Util.getProperty("fileconn.dir.photos") != null || Util.getProperty("fileconn.dir.graphics") != null;
    }

    /** A "Nand/" storage root (MTK phones that name no media folders). */
    public static boolean hasNandStorage() {
        // Checked first: without JSR-75, FileSystemRegistry is not available.
        if (!hasFileAccess()) return false;
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            // Roots are compared lowercased, so "Nand/" and "NAND/" both match; the trailing slash
            // is part of the name.
            if ("nand/".equals(((String) e.nextElement()).toLowerCase())) return true;
        }
        return false;
    }

    /** Photos are taken through "capture://image": phones without video capture. */
    public static boolean isImageCapture() {
        // Any value other than "true", including a missing property, counts as image capture.
        return !"true".equals(Util.getProperty("supports.video.capture"));
    }

    /** The phone's language is written right to left. */
    public static boolean isMirrored() {
        String l = Util.nonNull(Util.getProperty("microedition.locale")).toLowerCase();
        // Only the language prefix is compared, so "ar-EG" and "ar" both match; "iw" is the older
        // code for Hebrew.
        return l.startsWith("ar") || l.startsWith("he") || l.startsWith("iw") || l.startsWith("fa") || l.startsWith("ur");
    }

    /** The start-up texts are loaded, so the engine may start. */
    public static boolean isReadyToInit() {
        return TextUtil.ready;
    }

    /** Lets the other threads (painting, input) run between two blocks of a transfer. */
    public static void pause() {
        Thread.yield();
    }

    /** A small heap (under 2 MB): drop images once painted and keep no image cache. */
    public static boolean shouldReleaseImages() {
        // 2097152 bytes = 2 MB.
        return Runtime.getRuntime().totalMemory() < 2097152;
    }

    /** The display blends translucent pixels. */
    public static boolean supportsAlpha() {
        // Asked only once the MIDlet exists, since Display needs it; before that it answers false
        // without storing anything, so a later call asks again.
        if (alpha == 0 && WebClient.instance != null) {
            // More than two levels means real blending; 2 would be only opaque and fully
            // transparent.
            alpha = Display.getDisplay(WebClient.instance).numAlphaLevels() > 2 ? (byte) 1 : 2;
        }
        return alpha == 1;
    }

    /**
     * True when screens must use the phone's own Commands instead of a full-screen canvas with drawn soft keys:
     * BlackBerry phones, which have no soft keys.
     */
    public static boolean usesNativeCommands() {
        String p = platform();
        // platform() gives "" when the property is missing, so both tests are false then.
        return p.startsWith("RIM") || p.indexOf("BlackBerry") >= 0;
    }

    /** Files can be handed to the phone's own viewers. */
    public static boolean supportsOpen() {
        return useOpenApi() || useInvokeApi();
    }

    /** The optional shortcut (action 37, saving the page) needs the file API. */
    public static boolean supportsOptionalKey() {
        return hasFileAccess();
    }

    /** Files open through MIDlet.platformRequest("file:///..."): Nokia and Sony Ericsson phones. */
    public static boolean useOpenApi() {
        String p = platform();
        return p.startsWith("Nokia") || p.startsWith("SonyEricsson");
    }

    /** The Content Handler API (JSR-211) is present to invoke a file's handler. */
    public static boolean useInvokeApi() {
        return Util.getProperty("microedition.chapi.version") != null;
    }
}
