package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

/**
 * The loader thread: downloads (DownloadScreen's callbacks), page loads, and the exchanges with the vendor
 * server, whose address is the setting uc.server (e.g. http://127.0.0.1:8765); the paths are Strings.links.
 * <pre>
 * Handshake   GET  /handshake?bid=&lt;AppContext.bid&gt;&amp;id=&lt;AppContext.sessionId&gt;
 * Bookmarks   POST /sync?bid=..&amp;id=..&amp;seq=&lt;i&gt;&amp;end=&lt;0|1&gt;, body: part i of BookmarkPage.exportBookmarks(), UTF-8
 * Send        POST /send?bid=..&amp;id=.., body: the bytes; send(Deck) sends "url=&lt;address&gt;&amp;title=&lt;title&gt;" (URL-encoded)
 * Answer      200, body: "key=value" lines (UTF-8, \n or \r\n), an empty line, then optionally the bookmark list
 *             deflated (raw, zlib or gzip), as BookmarkPage reads it: "id|parentId|name|url|main`" per bookmark.
 *             Keys: id (session id, AppContext.sessionId), home (home page, AppContext.homePage),
 *             upload ("x|sn|host,port,path", uploadConfig), msg (a text shown as a toast); others are ignored.
 * Cloud tasks POST Strings.syncServer (/cloud): DownloadScreen.runWorker, Strings, TlvCodec.
 * </pre>
 * Splash statuses of the handshake: 1 connecting, 2 sending, 3 receiving, 20-23 retries 1-4, 50 settings,
 * 51 bookmarks, and always 99 at the end.
 */
public final class Network extends Thread {
    /** The upload server, "x|sn|host,port,path" (from the handshake). */
    public static String uploadConfig;
    /** 0 download, 1 page load, 7 handshake, 8 other server exchange. */
    public int mode;
    /** Bit 1: delete the file when the download ends. */
    public int deleteFlags;
    /**
     * The handshake under way, so disconnect() can stop it; it is cleared only by that same
     * exchange.
     */
    private static Network exchange;
    /** The splash (mode 1, 2 or 3) that waits for a page. */
    private static LoadingCanvas waiting;
    /** The uploads to run before a form is sent. */
    private DownloadScreen uploader;
    private final AppContext app;
    private PageWindow window;
    private DownloadScreen screen;
    private DownloadItem item;
    private String url;
    private byte[] body;
    private String contentType;
    private HttpConnection conn;
    private InputStream in;
    private OutputStream out;
    private Connection target;
    private volatile boolean aborted;
    private volatile boolean busy;
    private volatile boolean done;

    static {
        MultiME.classLoaded("Network");
    }

    /** A server exchange; mode 7 (the handshake) unless set. */
    public Network(AppContext app) {
        this.app = app != null ? app : AppContext.getInstance();
        mode = 7;
    }

    /** The download of item, run by start(). */
    public Network(AppContext app, PageWindow window, DownloadScreen screen, DownloadItem item) {
        this(app);
        mode = 0;
        this.window = window;
        this.screen = screen;
        this.item = item;
        item.state = 0;
    }

    public void run() {
        busy = true;
        try {
            // Every mode other than 0 and 1 runs the handshake.
            if (mode == 0) {
                download();
            } else if (mode == 1) {
                page();
            } else {
                handshake();
            }
        } finally {
            busy = false;
            done = true;
            // Runs whatever the outcome, so connections never stay open after run().
            close();
        }
    }

    public boolean isRunning() {
        // This is also true before start().
        return !aborted && !done;
    }

    /** An exchange is under way. */
    public boolean isConnected() {
        return busy && !aborted;
    }

    public void setAborted(boolean abort) {
        aborted = abort;
        // Closing from the calling thread makes the loader's blocked I/O fail, which ends the
        // exchange.
        if (abort) close();
    }

    /** After an abort: true runs the same exchange again, false gives it up (the start-up goes on without the server). */
    public void reconnect(boolean again) {
        if (!again) {
            status(99);
            return;
        }
        // Only mode, window, address, body and type carry over; item, screen and uploader do not.
        Network n = new Network(app);
        n.mode = mode;
        n.window = window;
        n.url = url;
        n.body = body;
        n.contentType = contentType;
        if (window != null && window.pageLoader == this) window.pageLoader = n;
        n.start();
    }

    /** The status line of the loader's window. */
    public void setStatus(String text) {
        PageWindow w = window != null ? window : app.currentView();
        if (w != null) w.status = text;
        app.refresh();
    }

    /** The start-up handshake; then the splash opens the home page (mode 1), or restores the last page (mode 3). */
    public static void connect() {
        AppContext app = AppContext.getInstance();
        // run() is called directly, so the caller waits for the whole handshake.
        new Network(app).run();
        // Cleared only after the handshake, because apply() takes its bookmark list only on the
        // first start.
        AppContext.firstStart = false;
        String last = lastPage(null);
        if (WebClient.instance == null) return;
        if (Util.notEmpty(last)) {
            Deck d = Deck.obtain();
            d.setTarget(last);
            app.mainView.openSubPage(d);
        }
        showSplash(Util.notEmpty(last) ? 3 : 1);
    }

    /** Shows the splash in mode 1 (home page), 2 (progress) or 3 (restoring the pages) until endSplash. */
    static void showSplash(int mode) {
        WebClient.instance.splash = waiting = new LoadingCanvas(WebClient.instance, mode);
        AppContext.getInstance().display.setCurrent(waiting);
    }

    /** Ends the splash of showSplash: exitMode 0 when the page came, 1 when it failed. */
    static void endSplash(boolean ok) {
        LoadingCanvas s = waiting;
        // Cleared first, so a second endSplash does nothing.
        waiting = null;
        if (s != null) {
            // A failed restore forgets the stored page, so the next start does not try it again.
            if (!ok && s.mode == 3) lastPage("");
            s.exitMode = (byte) (ok ? 0 : 1);
            s.setStatus(99);
        }
    }

    static void progress(int delta) {
        if (waiting != null) waiting.addProgress(delta);
    }

    /** The address of the last web page of the main window, kept for the next start (set: a new one, "" none). */
    static String lastPage(String set) {
        try {
            // A failed write returns null without reading; lastPage(null) only reads.
            if (set != null) Config.write("uc_page", Util.toBytes(set));
        } catch (RecordStoreException e) {
            return null;
        }
        byte[] b = Config.read("uc_page");
        return b == null ? null : Util.decodeUtf8(b);
    }

    /** Leaves the server session: stops the exchange under way and forgets the session id. */
    public static void disconnect() {
        Network n = exchange;
        if (n != null) n.setAborted(true);
        AppContext.sessionId = "";
    }

    /** Hands the bookmarks to the server; its answer may bring the merged list back. */
    public static void syncAll() {
        Network n = new Network(AppContext.getInstance());
        n.mode = 8;
        String[] parts = BookmarkPage.exportBookmarks();
        try {
            byte[] answer = null;
            for (int i = 0; i < parts.length; i++) {
                // Parts go in order with seq 0, 1, ... and end=1 on the last; only the last answer
                // is applied. No parts means apply(null), which does nothing, and any failure
                // stops the remaining parts.
                answer = n.call(Strings.links[1], "&seq=" + i + "&end=" + (i == parts.length - 1 ? 1 : 0), parts[i].getBytes("UTF-8"));
            }
            n.apply(answer);
        } catch (IOException e) {
            n.app.showToast(StringTable.get(626));
        }
    }

    /** Sends the page's address and title to the server. */
    public static void send(Deck deck) {
        Network n = new Network(AppContext.getInstance());
        try {
            if (!n.send(("url=" + enc(deck.action) + "&title=" + enc(deck.title)).getBytes("UTF-8"))) n.app.showToast(StringTable.get(626));
        } catch (IOException e) {
            n.app.showToast(StringTable.get(626));
        }
    }

    /** Posts the bytes to the server's send service; false when that failed. */
    public boolean send(byte[] data) {
        // Mode 8 lets apply() take a bookmark list from the answer.
        mode = 8;
        try {
            apply(call(Strings.links[2], "", data));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts loading a web page into the window; the window gets it through onLoaded. */
    public static Network loadPage(PageWindow window, String url, byte[] body, String contentType) {
        Network n = new Network(AppContext.getInstance());
        n.mode = 1;
        n.window = window;
        n.url = url;
        n.body = body;
        n.contentType = contentType;
        if (window != null) {
            window.pageLoader = n;
            n.uploader = window.uploader;
            // The window's pending uploads move to this loader and leave the window, so they run
            // once.
            window.uploader = null;
        }
        n.start();
        return n;
    }

    /** Opens scheme + hostPort + pathQuery; null when there is no host. */
    public static HttpConnection open(String scheme, String hostPort, String pathQuery) throws IOException {
        // A null return must be checked by the caller.
        if (hostPort == null || hostPort.length() == 0) return null;
        return (HttpConnection) Connector.open(scheme + hostPort + (pathQuery == null ? "" : pathQuery), Connector.READ_WRITE, true);
    }

    /** The response body (content encoding undone); out[0] gets the declared length, -1 if none. */
    public static ResponseStream openInput(HttpConnection c, int[] out) throws IOException {
        // Unknown length is -1.
        int length = (int) c.getLength();
        if (out != null && out.length > 0) out[0] = length;
        return new ResponseStream(c.openInputStream(), c.getHeaderField("Content-Encoding"), length);
    }

    /** Frees the connection of a download. */
    public static void release(DownloadItem item) {
        if (item != null && item.task instanceof Network) ((Network) item.task).close();
    }

    private void handshake() {
        PageWindow w = app.currentView();
        // It takes the window only if it is free, and in finally releases it only if it still
        // holds it.
        if (w != null && w.pageLoader == null) w.pageLoader = this;
        LoadingCanvas splash = splash();
        if (splash != null) splash.loggedIn = true;
        exchange = this;
        try {
            // Up to 5 attempts 500 ms apart (statuses 20..23); with no server link none is made
            // and only 99 is shown.
            for (int attempt = 0; Strings.links[0] != null && attempt < 5 && !aborted; attempt++) {
                if (attempt > 0) {
                    status(19 + attempt);
                    Thread.sleep(500);
                }
                try {
                    status(1);
                    byte[] answer = call(Strings.links[0], "", null);
                    status(50);
                    apply(answer);
                    break;
                } catch (IOException e) {
                    // A failed request or answer closes the connection and counts as a failed
                    // attempt.
                    close();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the pause counts as an abort.
            aborted = true;
        } finally {
            if (exchange == this) exchange = null;
            if (w != null && w.pageLoader == this) w.pageLoader = null;
            status(99);
        }
    }

    private static LoadingCanvas splash() {
        return WebClient.instance == null ? null : WebClient.instance.splash;
    }

    private void status(int n) {
        LoadingCanvas s = splash();
        // The handshake always shows its status, a page load only on the splash that waits for it,
        // and other modes never.
        if (s != null && (mode == 7 || mode == 1 && s == waiting)) s.setStatus(n);
    }

    /** One request to a server service; the answer's body, or IOException when there is no 200 answer. */
    private byte[] call(String link, String query, byte[] data) throws IOException {
        if (link == null) throw new IOException("uc.server not set");
        try {
            // bid and id always come first, e.g. link + "?bid=b&id=s&seq=0&end=1".
            int code = request(link + "?bid=" + enc(AppContext.bid) + "&id=" + enc(AppContext.sessionId) + query, data, "application/octet-stream", null);
            if (code != HttpConnection.HTTP_OK) throw new IOException("HTTP " + code);
            status(3);
            // readAll closes the stream, and the finally closes the connection.
            return readAll(openInput(conn, null));
        } finally {
            close();
        }
    }

    /** Takes over what an answer of the server sets (see the class comment). */
    private void apply(byte[] a) throws IOException {
        int p = 0;
        while (a != null && p < a.length) {
            int e = p;
            while (e < a.length && a[e] != '\n') e++;
            // Lines end at \n; trim drops a \r. A line without '=' gives its whole text as both
            // key and value.
            String line = new String(a, p, e - p, "UTF-8").trim();
            p = e + 1;
            // The first empty line ends the keys; what follows is bookmark data.
            if (line.length() == 0) break;
            int eq = line.indexOf('=');
            String key = eq < 0 ? line : line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("id")) {
                if (!value.equals(AppContext.sessionId)) {
                    AppContext.sessionId = value;
                    // Saved only when the id changed.
                    Config.save();
                }
            } else if (key.equals("home")) {
                AppContext.homePage = value;
            } else if (key.equals("upload")) {
                uploadConfig = value;
            } else if (key.equals("msg")) {
                app.showToast(value);
            }
        }
        // Bookmark data needs an empty line followed by more bytes; after a last line with no
        // empty line, p passes a.length.
        if (a != null && p < a.length && (mode != 7 || AppContext.firstStart)) {
            status(51);
            char[] c = new char[a.length - p];
            // Each byte becomes one char, so the deflated bytes pass through the String unchanged.
            for (int i = 0; i < c.length; i++) c[i] = (char) (a[p + i] & 255);
            BookmarkPage.appendData(new String(c));
            BookmarkPage.loadBookmarks();
        }
    }

    /** Opens u and sends the request (following up to 5 redirects; a download's cookie goes to its own host only); the response code. */
    private int request(String u, byte[] data, String type, DownloadItem it) throws IOException {
        for (int hops = 0;; hops++) {
            // conn follows each hop, so close() always reaches the current connection.
            HttpConnection c = conn = (HttpConnection) Connector.open(u, Connector.READ_WRITE, true);
            if (aborted) throw new IOException("aborted");
            if (data != null) {
                c.setRequestMethod(HttpConnection.POST);
                if (type != null) c.setRequestProperty("Content-Type", type);
            }
            if (it != null) {
                if (it.referer != null && it.referer.length() > 0) c.setRequestProperty("Referer", it.referer);
                // The cookie is sent only when the first part of splitUrl is the same (ignoring
                // case) for this address and the item's own.
                if (it.cookie != null && it.cookie.length() > 0 && TextUtil.splitUrl(u)[0].equalsIgnoreCase(TextUtil.splitUrl(it.url)[0]))
                    c.setRequestProperty("Cookie", it.cookie);
                // A resume asks only for the bytes after those already saved.
                if (it.downloaded > 0) c.setRequestProperty("Range", "bytes=" + it.downloaded + "-");
            }
            if (data != null) {
                out = c.openOutputStream();
                out.write(data);
                out.close();
                out = null;
            }
            status(2);
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            // Returns on a non-3xx code, a missing Location, or after 5 redirects followed; that
            // sixth answer is returned as it is, even a 3xx.
            if (code < 300 || code > 399 || location == null || hops == 5) return code;
            close();
            u = StyleSheet.resolveUrl(u, location);
            // Only 307 keeps the body; other redirects go on without it.
            if (code != HttpConnection.HTTP_TEMP_REDIRECT) data = null;
        }
    }

    private void download() {
        DownloadItem it = item;
        byte end = 3;
        // One ms back, so elapsed time measured from here is never zero.
        it.startTime = System.currentTimeMillis() - 1;
        it.sessionBytes = 0;
        try {
            // Up to 3 attempts while the result is 3; each resumes from it.downloaded.
            for (int attempt = 0; attempt < 3 && end == 3 && !aborted; attempt++) {
                try {
                    end = fetch(it);
                } catch (Exception e) {
                    end = 3;
                }
                close();
            }
        } finally {
            close();
            done = true;
            // An abort always reports 1, whatever the last attempt gave.
            screen.setState(it, aborted ? 1 : end);
            screen.finishItem(it);
            // The list is saved once no download is pending.
            if (!DownloadScreen.hasPending()) DownloadScreen.saveItems(DownloadScreen.items, true);
        }
    }

    /** One attempt: 2 done, 1 stopped, 3 failed or incomplete. */
    private byte fetch(DownloadItem it) throws IOException {
        // Resuming from beyond the file's real size would leave a gap, so downloaded is cut to it.
        if (it.file != null && it.file.exists() && it.downloaded > it.file.size()) it.downloaded = (int) it.file.size();
        boolean post = (it.flags & 8) != 0 && it.postBody != null;
        int code = request(it.url, post ? it.postBody : null, post ? it.contentType : null, it);
        // 416 with everything already saved counts as done.
        if (code == HttpConnection.HTTP_UNSUPPORTED_RANGE && it.total > 0 && it.downloaded >= it.total) return 2;
        if (code == HttpConnection.HTTP_PARTIAL) {
            // Bit 1 marks a download that can resume; a 206 proves it can.
            it.flags |= 1;
            long size = DownloadScreen.parseSize(conn.getHeaderField("Content-Range"));
            if (size > 0) it.total = (int) size;
        } else if (code == HttpConnection.HTTP_OK) {
            // 200 sends the whole file, so writing starts again from 0.
            it.downloaded = 0;
            long length = conn.getLength();
            it.total = length > 0 ? (int) length : -1;
            it.flags = (byte) ("bytes".equals(conn.getHeaderField("Accept-Ranges")) ? it.flags | 1 : it.flags & ~1);
        } else {
            return 3;
        }
        String name = DownloadScreen.parseFilename(conn.getHeaderField("Content-Disposition"));
        // The name changes only on a fresh start, never under a partly written file.
        if (it.downloaded == 0 && name != null && name.length() > 0) DownloadScreen.renameItem(it, name);
        String path = it.folder + it.fileName;
        FileConnection f = (FileConnection) (target = Connector.open(FileHandle.url(path), Connector.READ_WRITE));
        if (!f.exists()) f.create();
        // Anything past the resume point is cut before the bytes are appended.
        f.truncate(it.downloaded);
        out = f.openOutputStream(it.downloaded);
        in = openInput(conn, null);
        screen.notifyChanged();
        screen.copyStream(in, out, it, this);
        out.flush();
        if (aborted) return 1;
        // An unknown total (-1) counts as done.
        return (byte) (it.total > 0 && it.downloaded < it.total ? 3 : 2);
    }

    private void page() {
        Deck deck = null;
        try {
            status(1);
            // Uploads finish before the page request is sent.
            if (uploader != null) uploader.upload(this, window.getResolvedPage());
            int code = request(url, body, contentType, null);
            status(3);
            String type = conn.getType() == null ? "" : conn.getType().toLowerCase();
            if (code >= 400) {
                app.showToast(StringTable.get(626));
            } else if (type.indexOf("vnd.oma.dd") >= 0) {
                DownloadDescriptor dd = new DownloadDescriptor();
                ParamSetter reader = new ParamSetter(new HandlerContext(), this);
                reader.target = dd;
                reader.context.parse(new String(readAll(openInput(conn, null)), "UTF-8"), reader);
                if (dd.objectUri != null) offer(StyleSheet.resolveUrl(url, dd.objectUri), url, dd.name);
            } else if (type.startsWith("text/") || type.indexOf("html") >= 0 || type.indexOf("xml") >= 0 || type.indexOf("wml") >= 0) {
                deck = readPage(type, openInput(conn, null));
            } else {
                offer(url, null, DownloadScreen.parseFilename(conn.getHeaderField("Content-Disposition")));
            }
        } catch (Exception e) {
            if (!aborted) app.showToast(StringTable.get(626));
        } finally {
            close();
            // The window always hears the end, with null when no page came.
            if (window != null) window.onLoaded(this, deck);
            endSplash(deck != null);
        }
        // Images load after the splash ended, on this thread, and only when images are enabled.
        if (deck != null && Theme.imageSetting != 0) images(deck, deck.contentLayout);
    }

    /** The one place where a web page becomes a Deck: HtmlHandler reads it (UTF-8 unless another charset is named). */
    private Deck readPage(String type, InputStream page) throws IOException {
        byte[] b = readAll(page);
        // The address is read before close() frees the connection.
        String base = conn.getURL();
        close();
        // Any named charset other than utf-8 is read as ISO-8859-1: "text/html; charset=gbk" gives
        // ISO-8859-1, plain "text/html" gives UTF-8.
        return HtmlHandler.read(this, base, new String(b, type.indexOf("charset=") > 0 && type.indexOf("utf-8") < 0 ? "ISO-8859-1" : "UTF-8"));
    }

    /** A file the page needs (a style sheet, an image), or null when it can't be had. */
    byte[] fetch(String u) {
        try {
            // Only a 200 answer gives bytes.
            return request(u, null, null, null) == HttpConnection.HTTP_OK ? readAll(openInput(conn, null)) : null;
        } catch (IOException e) {
            return null;
        } finally {
            close();
        }
    }

    /** Fetches the images of a shown page one after the other; each is drawn as it comes, alt text until then. */
    private void images(Deck d, LayoutNode n) {
        for (int i = 0; i < n.childCount && !aborted; i++) {
            Object c = n.children[i];
            byte[] r = c instanceof byte[] ? (byte[]) c : null;
            // Only image records (kind 3) whose source is still an address (a String) are fetched;
            // bytes already loaded are skipped.
            Object src = r != null && r[0] == 3 ? d.imageSources.elementAt(LayoutNode.readParam(r, Deck.INPUT_PARAMS, 0)) : null;
            byte[] b = src instanceof String ? fetch((String) src) : null;
            if (c instanceof LayoutNode) {
                images(d, (LayoutNode) c);
            } else if (b != null) {
                try {
                    d.setImage(r, b);
                    app.refresh();
                } catch (IllegalArgumentException notAnImage) {
                    // not an image: its alt text stays in its place
                }
            }
        }
    }

    /** Opens the add-download page for a file; the answer to a POST keeps its request (method, body, type). */
    private void offer(String file, String referer, String name) {
        // The POST is kept only when the file offered is the very address that was posted.
        boolean post = body != null && file.equals(url);
        char[] b = new char[post ? body.length : 0];
        // Each body byte becomes one char for the address argument.
        for (int i = 0; i < b.length; i++) b[i] = (char) (body[i] & 255);
        // Without a referer, the window's page address stands in.
        Deck from = referer == null && window != null ? window.getResolvedPage() : null;
        app.navigate(AppContext.buildUrl("ext:add_dl/", new String[] { file, from != null ? from.action : referer, null, name, null,
                post ? "post" : null, new String(b), post ? "Content-Type: " + contentType : null }));
    }

    /** Closes what the exchange has open (also from another thread, to stop it). */
    private void close() {
        // The fields are not cleared, so a second close reaches the same objects again.
        Util.closeQuietly(in);
        Util.closeQuietly(out);
        Util.closeQuietly(conn);
        Util.closeQuietly(target);
    }

    private static byte[] readAll(InputStream s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        try {
            // Reading stops on 0 or -1, and the stream is always closed.
            for (int n; (n = s.read(buf, 0, buf.length)) > 0;) b.write(buf, 0, n);
        } finally {
            s.close();
        }
        return b.toByteArray();
    }

    /** URL-encodes text as UTF-8. */
    private static String enc(String s) throws IOException {
        // null counts as ""; only 0-9, A-Z, a-z and -_.~ stay as they are: "a b" gives "a%20b",
        // "é" gives "%C3%A9".
        byte[] b = (s == null ? "" : s).getBytes("UTF-8");
        StringBuffer r = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 255;
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "-_.~".indexOf(c) >= 0) {
                r.append((char) c);
            } else {
                r.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return r.toString();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Network");
    }

    public static void staticSuperCleaningRoutine() {
        // Static state goes back to its first-load values.
        uploadConfig = null;
        exchange = null;
        waiting = null;
    }
}
