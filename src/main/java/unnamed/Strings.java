package unnamed;

import multime.MultiME;

/**
 * Addresses of the vendor server's services and the cloud-task messages (TlvCodec fields).
 * <pre>
 * request  root: 0 bid S · 1 session id S · 2 task* (repeated)
 * task:    0 type I · 1 taskId S · then by type:
 *          1 sync   2 listToken S · 3 cookie S · 4 listVersion I
 *          2 add    2 url B · 3 cookie B · 4 referer B · 5 name B · 6 total I · 7 category I
 *          3 delete 2 cloudId S · 3 deleteFile I (0/1)
 *          4 keep (keepRequest), 5 extend (extendRequest) a finished file: 2 cloudId S
 *          6 rename 2 cloudId S · 3 name B
 * response root: 0 list { 0 entry* {0 cloudId S, 1 status I, 2 progress I, 3 extra B, 4 url B, 5 cookie B,
 *          6 referer B, 7 name B, 8 total I, 9 startTime I, 10 remaining I, 11 category I, 12 expiry I},
 *          1 cookie S, 2 target {0 name B, 1 path B}, 3 listToken S }
 *          · 1 result* {0 unused I, 1 code I, 2 taskId S, 3 folder B, 4 listVersion I}
 * </pre>
 * (S text, I int, B UTF-8 bytes.)
 */
public final class Strings {
    /** The cloud-task service. */
    public static String syncServer;
    /** [0] start-up handshake, [1] bookmark sync, [2] send, [3] page sharing. */
    public static String[] links;

    static {
        MultiME.classLoaded("Strings");
        init();
    }

    /** The addresses on the server named by the uc.server setting (null when it is not set). */
    private static void init() {
        String s = Util.getProperty("uc.server");
        // A fresh array on every run means a re-initialisation without uc.server leaves all four
        // addresses null rather than the old ones.
        links = new String[4];
        syncServer = null;
        if (s == null || (s = s.trim()).length() == 0) return;
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        String[] names = { "/handshake", "/sync", "/send", "/share" };
        for (int i = 0; i < 4; i++) links[i] = s + names[i];
        syncServer = s + "/cloud";
    }

    public static MenuItemTree wrapRequest(MenuItemTree first) {
        // Root fields 0 and 1 are filled here. Field 2 is the task; further tasks chained by its
        // next are written as repeats.
        MenuItemTree root = new MenuItemTree(0, "SSS");
        root.children[0].value = AppContext.bid;
        root.children[1].value = AppContext.sessionId;
        root.children[2] = first;
        return root;
    }

    private static MenuItemTree task(int type, String taskId, String spec, Object[] values) {
        // Tag 2 is the root's task field. The values fill fields 2, 3 and on in order, and they
        // must match the spec letters after "IS".
        MenuItemTree n = new MenuItemTree(2, "IS" + spec);
        n.children[0].value = new Integer(type);
        n.children[1].value = taskId;
        for (int i = 0; i < values.length; i++) n.children[i + 2].value = values[i];
        return n;
    }

    public static MenuItemTree syncRequest(String taskId, String listToken, String cookie, int listVersion) {
        return task(1, taskId, "SSI", new Object[] { listToken, cookie, new Integer(listVersion) });
    }

    public static MenuItemTree addRequest(String taskId, byte[] url, byte[] cookie, byte[] referer, byte[] name, int total, int category) {
        return task(2, taskId, "BBBBII", new Object[] { url, cookie, referer, name, new Integer(total), new Integer(category) });
    }

    public static MenuItemTree deleteRequest(String taskId, String cloudId, byte deleteFile) {
        // The 0/1 flag goes out as an int field.
        return task(3, taskId, "SI", new Object[] { cloudId, new Integer(deleteFile) });
    }

    public static MenuItemTree keepRequest(String taskId, String cloudId) {
        return task(4, taskId, "S", new Object[] { cloudId });
    }

    public static MenuItemTree extendRequest(String taskId, String cloudId) {
        return task(5, taskId, "S", new Object[] { cloudId });
    }

    public static MenuItemTree renameRequest(String taskId, String cloudId, byte[] name) {
        return task(6, taskId, "SB", new Object[] { cloudId, name });
    }

    /** The template an answer is read into. */
    public static MenuItemTree newResponse() {
        // The spec letters follow the response layout above. When read, a field whose type differs
        // from its letter is skipped.
        MenuItemTree root = new MenuItemTree(0, "TT");
        MenuItemTree list = root.children[0] = new MenuItemTree(0, "TSTS");
        list.children[0] = new MenuItemTree(0, "SIIBBBBBIIIII");
        list.children[2] = new MenuItemTree(2, "BB");
        root.children[1] = new MenuItemTree(1, "IISBI");
        return root;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Strings");
        // Re-reads uc.server, so a changed setting takes effect.
        init();
    }

    public static void staticSuperCleaningRoutine() {
        links = null;
        syncServer = null;
    }
}
