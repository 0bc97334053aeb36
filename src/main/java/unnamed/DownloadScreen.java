/*
 * Runs the download manager screen. A static list of items is shown in three collapsible sections:
 * unfinished local items, finished local items and cloud items. It is drawn row by row by paint
 * and edited through soft-key menus, key presses and LCDUI screens whose results come back through
 * commandAction. saveItems and loadItems persist local downloads through Config. scheduleDownloads
 * starts them and keeps at most two Network tasks running, copyStream copies a task's input to its
 * output while updating speed figures, and finishItem closes out an item and starts the next
 * queued one. Cloud operations are queued in pendingTasks and sent in batches by runWorker, whose
 * parseResponse merges the server list into items and sets stateFlags bits that painting and menus
 * read. ensureWorker must run before enqueue, because it creates the queues the worker waits on.
 */
package unnamed;

import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * Implements CommandListener so that the details Form, the rename TextBox and the
 * delete-confirmation List built in handleAction report their commands back to commandAction.
 */
public final class DownloadScreen extends BaseScreen implements CommandListener
{
    // Download list and upload state.
    // 下载列表与上传状态。
    public static Vector items;
    /**
     * Each element is a String[2] holding {part key, content path}. addUploadPart appends to it,
     * and upload walks it in order, skipping parts whose content is null.
     */
    private Vector uploadParts = new Vector();
    /**
     * Deck given to the upload constructor. If it is idle and its focused record is not of type
     * 14, this screen is attached to its view.
     */
    private Deck formPage = null;
    /**
     * Network object driving the current upload. Every step of upload and postChunk checks its
     * isRunning and stops as soon as it turns false.
     */
    private Network loader = null;
    /**
     * Set to 1 by addUploadPart when a non-empty content path is added; isUploading reports
     * whether it equals 1.
     */
    private byte uploadState = 0;
    /**
     * CRLF, boundary marker, CRLF. upload builds it at the start and clears it at the end; it
     * frames the first and last chunk of each part.
     */
    private byte boundaryPrefix[] = null;
    /**
     * Upper bound on a chunk's size. The header and trailing boundary are carved out of it in
     * upload, so with 1000 every POST body stays at or under 1000 bytes.
     */
    public static int chunkSize;
    /**
     * Context menus opened by openItem: index 0 for unfinished local items, 1 for finished local
     * items, 2 for cloud items.
     */
    private ListMenu menus[] = null;
    /**
     * Object[] {item, new name, old full path} handed from the rename command to onRenameDone
     * through an ActionThread.
     */
    private Object pendingArgs = null;
    /**
     * Expanded section: 0 none, 1 unfinished, 2 finished, 3 cloud. It picks the command set in
     * buildCommands and the arrow icons in paintSectionRow.
     */
    public static byte mode;
    /**
     * Mode before the last toggleMode. When everything collapses (mode 0), buildMenu puts focus on
     * that section's header.
     */
    private byte lastMode = 0;
    /**
     * Number of finished local items, refreshed by countDone. paintSectionRow reads it to split
     * the section counts.
     */
    private static short downloadCount;
    /**
     * The three commands share the same label and type, so commandAction tells them apart only by
     * object identity.
     */
    private final Command deleteItemCommand = new Command(StringTable.get(29), 4, 1);
    private final Command deleteAllCommand = new Command(StringTable.get(29), 4, 1);
    private final Command renameCommand = new Command(StringTable.get(29), 4, 1);
    // Read buffer size mode: 0 = measure, negative = reallocate, positive = in use.
    // 读缓冲大小模式：0 = 测速，负数 = 重新分配，正数 = 使用中。
    public byte bufferMode = 0;

    /**
     * The next three fields are filled from Network.uploadConfig by the upload constructor and
     * used to build every chunk URL and connection.
     */
    private static String sharedSn;
    private static String uploadPath;
    private static String serverHost;

    /**
     * Source of item ids. It is saved with the list, and each new local item, cloud item and sync
     * placeholder increments it; findById and the task ids sent to the server depend on ids being
     * distinct.
     */
    private static int itemSeq;

    /**
     * Both folders start at the root "/"; the two static reset routines set and clear them along
     * with the other statics.
     */
    public static String lastFileFolder;
    public static String lastPageFolder;

    /**
     * Queue of items carrying a cloud task type. Its monitor is used for wait/notify between
     * enqueue, the 99 exit action and runWorker. Null until ensureWorker runs.
     */
    private Vector pendingTasks;
    /**
     * Cloud items added on this device that the server has not yet confirmed. parseResponse keeps
     * them visible until their task id comes back or they fail.
     */
    private Vector newItems;
    /**
     * Cloud item list as last merged from the server plus unconfirmed additions. saveItems
     * subtracts its size from the saved count.
     */
    private static Vector cloudItems;
    /**
     * Bit flags: 1 cloud list available, 2 worker should keep running, 4 batch in progress, 8 a
     * batch has succeeded, 16 last batch failed before any success, 32 slow-download hint already
     * shown.
     */
    private static byte stateFlags;
    /**
     * Folder value from a result with code 2. buildMenuSection shows it as an ext:wo: link while
     * the cloud list is unavailable.
     */
    private String folder;
    /**
     * Value from list node child 1, sent back in every sync request. Cleared when the worker
     * exits.
     */
    private String cookie;
    /**
     * List node child 3, echoed in sync requests. Reset to null after a failed batch, so the next
     * sync starts without it.
     */
    private String listToken;
    private int listVersion;
    /**
     * Link text and target shown under the cloud rows, taken from list node child 2.
     */
    private String targetName;
    private String targetPath;
    private Thread worker;
    private Timer refreshTimer;
    /**
     * Time of the last cloud action. onTick stops the polling timer once 60 seconds pass without
     * one.
     */
    private long lastActionTime;

    /**
     * These values are set again by staticClinitSuperClone and cleared by
     * staticSuperCleaningRoutine; a new static field needs to go into all three places.
     */
    static
    {
        MultiME.classLoaded("k");
        items = new Vector();
        chunkSize = 1000;
        mode = 1;
        downloadCount = 0;
        sharedSn = null;
        uploadPath = null;
        serverHost = null;
        itemSeq = 0;
        lastFileFolder = "/";
        lastPageFolder = "/";
    }

    /**
     * Upload-only constructor, with no softkeys or menus. Only upload, addUploadPart and
     * isUploading are meant to be used on it.
     */
    public DownloadScreen(AppContext appContext, Deck deck)
    {
        super(appContext, null);
        app.extensions();
        // The config is split on "|": field 1 is the sn and field 2 is "host,port,path". For
        // example, a second field of "h,80,/up" gives serverHost "h:80" and uploadPath "/up".
        if(Network.uploadConfig != null && Network.uploadConfig.length() != 0)
        {
            String parts[] = Util.split(Network.uploadConfig, "|");
            sharedSn = parts[1];
            String address[] = Util.split(parts[2], ",");
            String host = address[0];
            String port = address[1];
            uploadPath = address[2];
            serverHost = (new StringBuffer()).append(host).append(":").append(port).toString();
        }
        formPage = deck;
        // Attaches only when the deck is neither loading nor stopped and has a focused record; a
        // null record leaves the view untouched.
        if(formPage != null && !formPage.isLoading() && !formPage.isStopped())
        {
            byte data[];
            if((data = Deck.recordOf(formPage.currentNode, formPage.cursorIndex)) != null && data[0] != 14)
                formPage.view.attach(this);
        }
    }

    public final boolean isUploading()
    {
        return uploadState == 1;
    }

    /**
     * For each part, reads the file or in-memory photo chunk by chunk and POSTs every chunk to
     * serverHost with its sequence number, until the data is used up, a chunk fails three times,
     * or the loader stops. Parts are sent one after another, never in parallel.
     */
    public final void upload(Network network, Deck deck)
    {
        loader = network;
        if(!loader.isRunning())
            return;

        int uploadPartCount = uploadParts.size();
        boundaryPrefix = boundaryBytes();

        for(int partIndex = 0; partIndex < uploadPartCount && loader.isRunning(); partIndex++)
        {
            // Resolve each upload part: read file/memory photo and POST in chunks.
            // 解析每个上传片段：读取文件/内存照片并分片 POST。
            String uploadKey = ((String[])uploadParts.elementAt(partIndex))[0];
            String contentValue = ((String[])uploadParts.elementAt(partIndex))[1];
            if(contentValue == null)
                continue;

            boolean done = false;
            int sentBytes = 0;
            int chunkIndex = 0;
            FileHandle uploadFile = null;
            InputStream stream = null;
            ByteArrayInputStream memStream = null;
            byte photo[] = null;
            String uploadTemplate = contentValue;
            int headerLength = 0;
            StringBuffer progress = new StringBuffer(StringTable.get(99));
            long lastProgressTime = 0L;
            boolean inMemoryPhoto = contentValue.startsWith("photo://UC_Photo_");

            try
            {
                while(!done && loader.isRunning())
                {
                    // Payload room per chunk before framing. The 20-byte prefix (CRLF,
                    // 16-character marker, CRLF) leaves 980 bytes when chunkSize is 1000.
                    int room = chunkSize - boundaryPrefix.length;
                    byte header[] = null;
                    try
                    {
                        if(inMemoryPhoto)
                        {
                            if(stream == null)
                            {
                                uploadTemplate = contentValue.substring(8);
                                if(deck != null && deck.photos != null)
                                {
                                    // For content whose number before ".png" is 3, photoIndex is 3
                                    // and the fourth entry of deck.photos is sent. A missing deck
                                    // or photo list leaves stream null.
                                    int photoIndex = Integer.parseInt(contentValue.substring("photo://UC_Photo_".length(), contentValue.indexOf(".png")));
                                    photo = (byte[])deck.photos.elementAt(photoIndex);
                                }
                                if(photo != null)
                                {
                                    memStream = new ByteArrayInputStream(photo);
                                    stream = new DataInputStream(memStream);
                                }
                            }
                        }
                        else
                        {
                            if(uploadFile == null)
                                uploadFile = FileHandle.open(uploadTemplate, 3);
                            if(stream == null)
                                stream = uploadFile.openInputStream();
                        }

                        // The header is built only for the first chunk of a part. headerLength
                        // stays non-zero afterwards, so later chunks carry raw data only.
                        if(headerLength == 0)
                        {
                            String uploadFileName = uploadTemplate.substring(uploadTemplate.lastIndexOf('/') + 1, uploadTemplate.length());
                            ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
                            DataOutputStream fieldOutput = new DataOutputStream(fieldBytes);
                            // Field block: a count byte, then "filename" and the name as
                            // modified-UTF strings. For the name "a.jpg" it is 1 + 10 + 7 = 18
                            // bytes.
                            fieldOutput.writeByte(1);
                            fieldOutput.writeUTF("filename");
                            fieldOutput.writeUTF(uploadFileName);
                            byte fields[] = fieldBytes.toByteArray();
                            fieldOutput.close();
                            fieldBytes.close();

                            ByteArrayOutputStream blockBytes = new ByteArrayOutputStream();
                            DataOutputStream blockOutput = new DataOutputStream(blockBytes);
                            // The short prefix counts itself, so it equals the whole block length:
                            // 18 + 2 = 20 for "a.jpg".
                            blockOutput.writeShort(fields.length + 2);
                            blockOutput.write(fields);
                            byte block[] = blockBytes.toByteArray();
                            blockOutput.close();
                            blockBytes.close();

                            // The first chunk gives up room for the block and another boundary
                            // length. For "a.jpg" that is 980 - 20 - 20 = 940 data bytes behind a
                            // 40-byte header.
                            room = room - block.length - boundaryPrefix.length;
                            headerLength = (header = Util.concatBytes(boundaryPrefix, block)).length;
                        }

                        if(!loader.isRunning())
                            break;

                        byte chunk[];
                        if((chunk = readChunk(header, stream, room)) != null)
                        {
                            // The header is subtracted so sentBytes counts only file data; this
                            // makes the comparison against the file or photo size valid.
                            sentBytes += chunk.length - (header == null ? 0 : header.length);
                            // While data remains the chunk goes out with end=0. Once sentBytes
                            // reaches the size, the trailing boundary is appended and the URL
                            // carries end=1.
                            if(inMemoryPhoto && (photo != null & sentBytes < photo.length) || uploadFile != null && sentBytes < uploadFile.size())
                            {
                                done = false;
                            }
                            else
                            {
                                done = true;
                                chunk = Util.concatBytes(chunk, boundaryPrefix);
                            }
                        }

                        // seq starts at 0 for each part and increases by one per chunk, including
                        // chunks that fail and end the part.
                        int currentChunk = chunkIndex++;
                        StringBuffer postUrl = new StringBuffer(40);
                        postUrl.append(uploadPath).append('?');
                        postUrl.append("sn=").append(sharedSn).append('&');
                        postUrl.append("session=").append(uploadKey).append('&');
                        postUrl.append("boundary=").append("-----Ajzlizbchdz").append('&');
                        postUrl.append("seq=").append(currentChunk).append('&');
                        if(done)
                            postUrl.append("end=1");
                        else
                            postUrl.append("end=0");
                        String postPath = postUrl.toString();

                        // Up to three attempts per chunk.
                        // 每个分片最多尝试三次。
                        if(!loader.isRunning() || !postChunk(postPath, chunk) && loader.isRunning() && !postChunk(postPath, chunk) && loader.isRunning()
                                && !postChunk(postPath, chunk) && loader.isRunning() || !loader.isRunning())
                            break;

                        // Progress text is rebuilt at most once per second: the fixed prefix, a
                        // "[2/3] " marker only when more than one part is queued, then sent and
                        // total sizes. For a photo the total comes from the photo array, otherwise
                        // from the file.
                        int totalParts = uploadParts.size();
                        if(System.currentTimeMillis() - lastProgressTime > 1000L)
                        {
                            progress.setLength(StringTable.get(99).length());
                            if(totalParts > 1)
                                progress.append('[').append(partIndex + 1).append('/').append(totalParts).append("] ");
                            progress.append(Util.formatSize((long)sentBytes)).append('/')
                                    .append(Util.formatSize(inMemoryPhoto ? photo.length : uploadFile.size()));
                            String progressStr = progress.toString();
                            loader.setStatus(progressStr);
                            lastProgressTime = System.currentTimeMillis();
                        }
                    }
                    catch(Exception exception)
                    {
                        // Any error reading or building a chunk abandons this part only. The
                        // finally block still closes its streams and the loop moves on to the next
                        // part.
                        break;
                    }
                    // Yields between chunks so other threads get time while a long upload runs.
                    Platform.pause();
                }
            }
            finally
            {
                // Closes the data stream, the byte stream under it and the file handle, whatever
                // path ended the part.
                if(stream != null)
                    try { stream.close(); } catch(IOException exception) { }
                if(memStream != null)
                    try { memStream.close(); } catch(IOException exception) { }
                if(uploadFile != null && !uploadFile.isClosed())
                    uploadFile.close();
            }
        }

        boundaryPrefix = null;
        Platform.pause();
    }

    /**
     * Returns true only when the server answers with header upload_rst equal to "0". A null
     * connection, a stop of the loader mid-send, or any Throwable gives false. Connection and
     * stream are closed after every pass.
     */
    private final boolean postChunk(String postPath, byte buffer[])
    {
        boolean success = false;
        HttpConnection connection = null;
        OutputStream output = null;
        boolean retry = true;
        boolean wmlRetried = false;
        while(retry && !success)
        {
            try
            {
                retry = false;
                // Network.open returning null means no connection could be made; false is returned
                // at once without retrying.
                if((connection = Network.open("http://", serverHost, postPath)) == null)
                    return success;
                connection.setRequestMethod("POST");
                (output = connection.openOutputStream()).write(buffer);
                if(!loader.isRunning())
                    return success;
                output.close();
                String contentType;
                if((contentType = connection.getHeaderField("Content-Type")) != null)
                {
                    String lower = contentType.toLowerCase();
                    // A WAP gateway page answers the first request; send once more.
                    // 首次请求可能被 WAP 网关页面拦截，再发送一次。
                    if(!wmlRetried && lower.indexOf("text/vnd.wap.wml") >= 0)
                    {
                        retry = true;
                        wmlRetried = true;
                    }
                }
                // Evaluated even on the WML pass, but that pass loops again because retry is true
                // and the second response decides the result.
                success = "0".equals(connection.getHeaderField("upload_rst"));
            }
            catch(Throwable throwable) { }
            finally
            {
                try
                {
                    if(connection != null)
                        connection.close();
                }
                catch(Exception exception) { }
                connection = null;
                try
                {
                    if(output != null)
                        output.close();
                }
                catch(Exception exception) { }
                output = null;
            }
        }
        return success;
    }

    /**
     * Builds CRLF, the fixed boundary marker, CRLF. write(byte[]) is declared on OutputStream with
     * IOException, which is why it sits in a try.
     */
    private static byte[] boundaryBytes()
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(13);
        output.write(10);
        try
        {
            output.write("-----Ajzlizbchdz".getBytes());
        }
        catch(IOException exception) { }
        output.write(13);
        output.write(10);
        byte bytes[] = output.toByteArray();
        try
        {
            output.close();
        }
        catch(IOException exception) { }
        return bytes;
    }

    /**
     * Returns the header (if any) followed by at most limit bytes from input, fewer at end of
     * stream. A RuntimeException during reading keeps the bytes gathered so far.
     */
    private static byte[] readChunk(byte header[], InputStream input, int limit) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if(header != null)
            output.write(header);
        byte buffer[] = new byte[1024];
        int readTotal = 0;
        // The buffer never exceeds limit, and it shrinks as the limit nears. With limit 940, a
        // first read of 600 bytes shrinks it to 340. Once limit is reached it becomes zero-length,
        // so the read in the loop test returns 0 and consumes nothing before readTotal ends the
        // loop.
        if(1024 > limit)
            buffer = new byte[limit];
        try
        {
            int read;
            while(-1 != (read = input.read(buffer)) && readTotal < limit)
            {
                readTotal += read;
                output.write(buffer, 0, read);
                if(readTotal + buffer.length > limit)
                    buffer = new byte[limit - readTotal];
            }
        }
        catch(RuntimeException exception) { }
        return output.toByteArray();
    }

    /**
     * Full screen constructor: sets the softkeys, builds the command menu for the current mode and
     * the three item menus, then reloads the saved list into the shared items vector.
     */
    public DownloadScreen(AppContext appContext, PageWindow pagewindow)
    {
        super(appContext, pagewindow);
        app.extensions();
        leftKey = new Command2(StringTable.get(3), (short)-1);
        rightKey = new Command2(StringTable.get(566), (short)-1);
        buildCommands();
        menus = new ListMenu[3];
        menus[0] = new ListMenu(10, -122, app);
        menus[1] = new ListMenu(10, -122, app);
        menus[2] = new ListMenu(10, -122, app);
        // Build menu items:
        // 0 = unfinished local item, 1 = finished local item, 2 = cloud item.
        // 构建菜单项：0=未完成的本地项，1=已完成的本地项，2=云端项。
        menus[0].addItem(StringTable.get(567), (byte)10, null);
        // Action codes go to handleAction. For unfinished items: 10 stop, 11 resume, 32 restart
        // from zero, 19 hand off by ext:dl_by_netdisk, 13 delete.
        menus[0].addItem(StringTable.get(568), (byte)11, null);
        menus[0].addItem(StringTable.get(569), (byte)32, null);
        menus[0].addItem(StringTable.get(601), (byte)19, null);
        menus[0].addItem(StringTable.get(570), (byte)13, null);
        // The finished-item menu offers 34 open, 3 rename, 1 details, 13 delete and 63 share. The
        // label of 34 depends on whether the platform can open files.
        menus[1].addItem(Platform.supportsOpen() ? StringTable.get(593) : StringTable.get(590), (byte)34, null);
        menus[1].addItem(StringTable.get(520), (byte)3, null);
        menus[1].addItem(StringTable.get(576), (byte)1, null);
        menus[1].addItem(StringTable.get(570), (byte)13, null);
        menus[1].addItem(StringTable.get(598), (byte)63, null);
        // Cloud-item actions: 4 copy into a new local download, 5 and 6 enqueue task types 4 and
        // 5, 20 refresh the list, -99 rename, 13 delete.
        menus[2].addItem(StringTable.get(386), (byte)4, null);
        menus[2].addItem(StringTable.get(623), (byte)5, null);
        menus[2].addItem(StringTable.get(620), (byte)20, null);
        menus[2].addItem(StringTable.get(619), (byte)6, null);
        menus[2].addItem(StringTable.get(621), (byte)-99, null);
        menus[2].addItem(StringTable.get(570), (byte)13, null);
        pagewindow.setSoftkeys(leftKey, rightKey);
        // Replaces the contents of the shared vector with what Config holds, so every new full
        // screen starts from the saved state.
        loadItems(items);
    }

    public DownloadScreen(AppContext appContext)
    {
        super(appContext, null);
        app.extensions();
    }

    /**
     * Reads the layout written by saveItems: a count byte, the id counter, then each item's fields
     * in a fixed order, then a second pass of optional POST bodies. The vector is cleared before
     * parsing, so a truncated record leaves only the items read so far.
     */
    private static void loadItems(Vector vector)
    {
        ByteArrayInputStream bytes = null;
        DataInputStream input = null;
        try
        {
            byte data[];
            if((data = Config.loadDownloads()) != null)
            {
                bytes = new ByteArrayInputStream(data);
                input = new DataInputStream(bytes);
                vector.removeAllElements();
                byte itemCount = input.readByte();
                itemSeq = input.readShort();
                for(int i = 0; i < itemCount; i++)
                {
                    DownloadItem item = new DownloadItem((byte)0);
                    item.url = input.readUTF();
                    item.referer = input.readUTF();
                    item.cookie = input.readUTF();
                    item.name = input.readUTF();
                    item.id = input.readShort();
                    item.flags = input.readByte();
                    item.state = input.readByte();
                    item.fileName = input.readUTF();
                    item.folder = input.readUTF();
                    item.downloaded = input.readInt();
                    item.total = input.readInt();
                    vector.addElement(item);
                }

                for(int i = 0; i < itemCount; i++)
                {
                    DownloadItem item = (DownloadItem)vector.elementAt(i);
                    int bodyLength;
                    // A length of 0 means no body and no content-type string follow for that item;
                    // the order must match the second loop of saveItems.
                    if((bodyLength = input.readInt()) > 0)
                    {
                        item.postBody = null;
                        item.postBody = new byte[bodyLength];
                        input.read(item.postBody);
                        item.contentType = input.readUTF();
                    }
                }
            }
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                if(input != null)
                    input.close();
                if(bytes != null)
                    bytes.close();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Writes only local items (kind 1 is skipped). The count written is the vector size minus
     * cloudItems' size, so cloudItems must hold exactly the vector's kind 1 entries or the loader
     * misreads the record.
     */
    public static final void saveItems(Vector vector, boolean recordFiltered)
    {
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;
        try
        {
            if(vector != null)
            {
                bytes = new ByteArrayOutputStream();
                output = new DataOutputStream(bytes);
                int cloudCount = cloudItems == null ? 0 : cloudItems.size();
                output.writeByte(vector.size() - cloudCount);
                output.writeShort(itemSeq);

                for(int i = 0; i < vector.size(); i++)
                {
                    DownloadItem item = (DownloadItem)vector.elementAt(i);
                    if(item.kind == 1)
                        continue;
                    output.writeUTF(Util.nonNull(item.url));
                    output.writeUTF(Util.nonNull(item.referer));
                    output.writeUTF(Util.nonNull(item.cookie));
                    output.writeUTF(Util.nonNull(item.name));
                    output.writeShort(item.id);
                    output.writeByte(item.flags);
                    // Running (0) and queued (-1) items are stored as 1, so after a reload they
                    // appear stopped and can be resumed through actions 11 or 17.
                    output.writeByte(item.state <= 0 ? 1 : (int)item.state);
                    output.writeUTF(Util.nonNull(item.fileName));
                    output.writeUTF(Util.nonNull(item.folder));
                    output.writeInt(item.downloaded);
                    output.writeInt(item.total);
                }

                for(int i = 0; i < vector.size(); i++)
                {
                    DownloadItem item = (DownloadItem)vector.elementAt(i);
                    if(item.kind == 1)
                        continue;
                    // Bodies over 2048 bytes are stored as length 0 and lost on reload; the item
                    // itself is kept.
                    output.writeInt(item.postBody != null && item.postBody.length <= 2048 ? item.postBody.length : 0);
                    if(item.postBody != null && item.postBody.length > 0 && item.postBody.length <= 2048)
                    {
                        output.write(item.postBody);
                        output.writeUTF(Util.nonNull(item.contentType));
                    }
                }

                Config.saveDownloads(bytes.toByteArray(), recordFiltered);
            }
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                output.close();
                bytes.close();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Opens the screen with the unfinished section expanded.
     */
    public final void openRoot(Deck session)
    {
        buildMenu(session, 1);
    }

    /**
     * Open panels take keys first. Then -8 deletes the selection or goes back when nothing is
     * selected, -6 and -7 trigger the left and right softkeys, and the number-key codes 49 and 51
     * open the item menu or run command 21. Keys not handled here, including 8 and 53 on a
     * non-item record, go to forwardCommand.
     */
    public final void keyPressed(int key, int keys[])
    {
        if(window.mainPanel != null && window.mainPanel.active == 1)
        {
            window.mainPanel.keyPressed(key);
            return;
        }
        if(window.menuPanel != null && window.menuPanel.active == 1)
        {
            window.menuPanel.keyPressed(key);
            return;
        }
        switch(key)
        {
        case -8:
            if(!hasSelection())
            {
                app.goBack();
                AppContext.getInstance().repaint(62);
                app.refresh();
                return;
            }
            handleAction((byte)13);
            return;

        case -7:
            onAction(window.getRightSoftkey());
            return;

        case -6:
            onAction(window.getLeftSoftkey());
            return;

        case 8:
        case 53:
            boolean keyHandled = false;
            Deck pagerPage = window.getResolvedPage();
            byte cursorValue[];
            if((cursorValue = currentData()) != null)
                switch(cursorValue[0])
                {
                case 55:
                    openItem();
                    keyHandled = true;
                    break;

                case 56:
                    toggleMode(((byte[])elementFor(currentData()))[0]);
                    keyHandled = true;
                    break;

                // The extensions are told about the selection, but keyHandled stays false, so the
                // key is also forwarded to the window.
                case 60:
                    Object selectionData = elementFor(cursorValue);
                    AppContext.getInstance().extensions().onItemSelected(pagerPage, cursorValue, selectionData);
                    break;

                default:
                    break;
                }
            if(!keyHandled)
                break;
            return;

        case 49:
            openItem();
            return;

        case 51:
            app.runCommand((byte)21);
            return;

        default:
            break;
        }
        window.forwardCommand(key, keys);
    }

    /**
     * Record of the focused node, or null when nothing is focused. Its first byte is the row type
     * set by PageWindow.addItem.
     */
    private byte[] currentData()
    {
        Deck page = window.getResolvedPage();
        return Deck.recordOf(page.currentNode, page.cursorIndex);
    }

    /**
     * Looks up the object given when the row was added: an int[] holding the item id for rows, a
     * byte[] holding the section number for headers.
     */
    private Object elementFor(byte data[])
    {
        Deck page = window.getResolvedPage();
        return page.entries.elementAt(LayoutNode.readParam(data, Deck.ENTRY_PARAMS, 0));
    }

    /**
     * Picks the menu from the item: cloud items only while the cloud list is available, finished
     * local items get menus[1], and every other local state gets menus[0].
     */
    public final void openItem()
    {
        DownloadItem downloadItem = selectedItem();
        if(downloadItem != null)
        {
            Deck deckSelected = window.getResolvedPage();
            if(downloadItem.kind == 1)
            {
                if(Util.hasFlag(stateFlags, 1))
                    window.openPageAt(deckSelected, -1, -1, menus[2]);
            } else
            if(downloadItem.state == 2)
                window.openPageAt(deckSelected, -1, -1, menus[1]);
            else
                window.openPageAt(deckSelected, -1, -1, menus[0]);
            notifyChanged();
        }
    }

    /**
     * Counts local items in state 2 and caches the number in downloadCount for the section header
     * painter.
     */
    private static short countDone()
    {
        downloadCount = 0;
        for(int i = 0; i < items.size(); i++)
        {
            DownloadItem item = (DownloadItem)items.elementAt(i);
            if(item.state == 2 && item.kind == 0)
                downloadCount++;
        }

        return downloadCount;
    }

    /**
     * Rebuilds the page: three section headers, with rows under the expanded one only. Focus goes
     * to savedIndex if a row matched it, otherwise to the header of newMode, or to lastMode's
     * header when collapsing to 0. Errors leave the deck as far as it got.
     */
    private final void buildMenu(Deck deck, int newMode)
    {
        try
        {
            countDone();
            mode = (byte)newMode;
            deck.setTarget("ext:dws");
            deck.clearOption(11);
            deck.clearOption(9);
            deck.clearOption(15);
            deck.flags |= 8;
            deck.setBounds(AppContext.contentTop, AppContext.screenWidth, AppContext.screenHeight);
            deck.setViewport(AppContext.screenWidth, AppContext.screenHeight);
            deck.setContentSize(AppContext.screenWidth, -1);
            deck.layoutMode = 1;
            deck.beginLayout();
            // A one-element array so buildMenuSection can write the chosen focus index back.
            int focus[] = { -1 };
            int contentWidth = AppContext.screenWidth - (deck.padding << 1);
            // Headers are one and a half lines tall: a 16-pixel line height gives 16 + 8 = 24.
            int headerHeight = Util.lineHeight(AppContext.font) + (Util.lineHeight(AppContext.font) >> 1);
            byte sections[] = { 1, 2, 3 };
            for(int i = 0; i < sections.length; i++)
            {
                Packet packet = new Packet();
                packet.set(60, 115, (byte)16);
                deck.append(packet);
                PageWindow.addItem(deck, 56, contentWidth, headerHeight, new byte[] {
                    sections[i]
                });
                // A header takes focus only when no row position is being restored and no earlier
                // header has already claimed it.
                if(savedIndex == -1 && (newMode == sections[i] || newMode == 0 && lastMode == sections[i]) && focus[0] == -1)
                    focus[0] = deck.contentLayout.childCount - 1;
                if(newMode == sections[i])
                    buildMenuSection(deck, sections[i], focus);
            }

            // Falls back to the first node when the chosen index is out of range or points at a
            // record that cannot take focus.
            if(focus[0] == -1 || focus[0] >= deck.contentLayout.childCount || !Deck.isFocusable(Deck.recordOf(deck.contentLayout, focus[0])[0]))
                focus[0] = 0;
            // savedIndex is used for a single rebuild and then cleared, so later rebuilds do not
            // jump back to an old position.
            savedIndex = -1;
            app.extensions().bindPage(deck, "lp_download", app);
            deck.endLayout();
            deck.setTitle(StringTable.get(379));
            deck.view.select(deck.contentLayout, focus[0], 0);
        }
        catch(Exception exception) { }
    }

    /**
     * Appends the rows of one section. The cloud section shows only a folder link while its list
     * is unavailable. Otherwise rows are picked by kind and state: section 1 local not finished,
     * section 2 local finished, section 3 cloud.
     */
    private void buildMenuSection(Deck deck, byte section, int focus[])
    {
        if(items == null)
            return;
        if(section == 3 && !Util.hasFlag(stateFlags, 1))
        {
            if(Util.notEmpty(folder))
            {
                Packet packet = new Packet();
                packet.set(0, Theme.colors[403], (byte)17);
                deck.append(packet);
                deck.beginBlock();
                deck.addText(StringTable.get(624));
                deck.beginLink((new StringBuffer()).append("ext:wo:").append(folder).toString(), null);
                deck.addText(Util.join3(StringTable.get(625), "/", StringTable.get(80)));
                deck.endLink();
                deck.addText(StringTable.get(627));
                deck.endBlock();
            }
            return;
        }
        int size = items.size();
        int contentWidth = AppContext.screenWidth - (deck.padding << 1);

        int itemsAppended = 0;
        for(int i = 0; i < size; i++)
        {
            DownloadItem item = (DownloadItem)items.elementAt(i);
            if(item != null)
            {
                if(item.kind == 0 && (section == 1 && item.state != 2 || section == 2 && item.state == 2) || item.kind == 1 && section == 3)
                {
                    // Finished rows are 1.5 lines tall, rounded from (3h+1)/2; others are two
                    // lines plus 4. With h = 15 that gives 23 and 34 pixels.
                    int rowHeight = item.state == 2 ? (Util.lineHeight(AppContext.font) * 3 + 1) / 2 : (Util.lineHeight(AppContext.font) << 1) + 4;
                    deck.setStyle((new StringBuffer()).append("vertical-align:middle; border-bottom: 1px solid #").append(Integer.toHexString(Theme.colors[215])).toString());
                    PageWindow.addItem(deck, 55, contentWidth, rowHeight, new int[] {
                        item.id
                    });
                    itemsAppended++;
                }
                // Restores focus to the row whose index equals the cursor saved before a delete or
                // a worker refresh.
                if(savedIndex != -1 && savedIndex == deck.contentLayout.childCount - 1)
                {
                    focus[0] = savedIndex;
                    savedIndex = -1;
                }
            }
        }

        // If the saved cursor lay past the last remaining row, for example after deleting the
        // bottom item, focus moves to the last row added.
        if(savedIndex != -1 && focus[0] == -1 && itemsAppended > 0)
            focus[0] = deck.contentLayout.childCount - 1;

        if(section == 3 && Util.notEmpty(targetPath) && Util.notEmpty(targetName))
        {
            deck.newLine();
            deck.beginLink((new StringBuffer()).append("ext:wo:").append(targetPath).toString(), null);
            deck.addText(targetName);
            deck.endLink();
        }
    }

    /**
     * Static so the layout engine can paint rows without a screen instance. The record's type byte
     * chooses the painter, and unknown types draw nothing.
     */
    public static final void paint(Painter graphics, Deck deck, byte data[], Object obj)
    {
        switch(data[0])
        {
        case 55:
            paintItemRow(graphics, data, obj);
            return;

        case 56:
            paintSectionRow(graphics, data, obj);
            return;

        case 60:
            AppContext.getInstance().extensions().paintItem(graphics, deck, data, obj);
            break;

        default:
            break;
        }
    }

    /**
     * Draws a header: top line, gradient body, two bottom lines, section icon, "title[count]" and
     * an arrow. Counts are split from the shared list, so 7 items with 3 finished local and 2
     * cloud show 2, 3 and 2.
     */
    private static final void paintSectionRow(Painter graphics, byte data[], Object obj)
    {
        graphics.save();
        try
        {
            // Position and size come from packed pairs at offsets 1 and 5 of the record, high half
            // for x or width and low half for y or height.
            int x = LayoutNode.getPackedHigh(data, 1);
            int y = LayoutNode.getPackedLow(data, 1);
            int width = LayoutNode.getPackedHigh(data, 5);
            int height = LayoutNode.getPackedLow(data, 5);
            byte section = ((byte[])obj)[0];
            int colors[] = Theme.colors;
            graphics.setColor(colors[197]);
            graphics.drawLine(x, y, x + width - 1, y);
            graphics.fillGradient(colors, x, y + 1, width, height - 3, true, 198, 4);
            graphics.setColor(colors[202]);
            graphics.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
            graphics.setColor(colors[203]);
            graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            Image icon;
            // An icon taller than the row is drawn at the top, otherwise centred: a 24-pixel row
            // and a 16-pixel icon put it 4 pixels down.
            int iconY = (icon = Config.getIcon((new int[] {
                5, 6, 64
            })[section - 1])).getHeight() > height ? y : y + (height - icon.getHeight() >> 1);
            int iconX = x + 4;
            graphics.drawImage(icon, iconX, iconY, 20);
            String title = StringTable.get((new int[] {
                584, 585, 601
            })[section - 1]);
            int cloudCount = cloudItems == null ? 0 : cloudItems.size();
            int counts[] = {
                items.size() - downloadCount - cloudCount, downloadCount, cloudCount
            };
            String label = (new StringBuffer()).append(title).append("[").append(counts[section - 1]).append("]").toString();
            int labelX = iconX + icon.getWidth() + 4;
            graphics.setColor(colors[196]);
            graphics.drawString(label, labelX, y, width - (labelX - x), height, 1, 2);
            Image arrow;
            // While a cloud batch is in progress (flag 4) the expanded cloud header shows icon 67.
            // Otherwise the arrow is 34 when expanded and 36 when collapsed, and a failed batch
            // (flag 16) adds a notice between label and arrow.
            if(mode == 3 && section == 3 && Util.hasFlag(stateFlags, 4))
            {
                arrow = Config.getIcon(67);
            }
            else
            {
                arrow = Config.getIcon(mode != section ? 36 : 34);
                if(mode == 3 && section == 3 && Util.hasFlag(stateFlags, 16))
                {
                    String notice = (new StringBuffer()).append(StringTable.get(626)).append("...").toString();
                    int noticeX = labelX + Util.stringWidth(AppContext.font, label) + 4;
                    graphics.setColor(colors[397]);
                    graphics.drawString(notice, noticeX, y, width - (noticeX - x) - (arrow.getWidth() + 8), height, 3, 2);
                }
            }
            graphics.drawImage(arrow, x + width - 4, y + (height >> 1), 10);
        }
        catch(Exception exception)
        {
            return;
        }
        finally
        {
            graphics.restore();
        }
    }

    /**
     * Draws an item row: progress fill, state icon, coloured status text, name with a visible
     * tail, and for unfinished rows the size and time texts on the lower line. A row whose id is
     * no longer in the list draws nothing.
     */
    private static final void paintItemRow(Painter graphics, byte data[], Object obj)
    {
        graphics.save();
        try
        {
            int x = LayoutNode.getPackedHigh(data, 1);
            int y = LayoutNode.getPackedLow(data, 1);
            int width = LayoutNode.getPackedHigh(data, 5);
            // One pixel is kept back for the bottom border that buildMenuSection's style draws.
            int height = LayoutNode.getPackedLow(data, 5) - 1;
            int textY = y + 2;
            int textHeight = height - 4;
            int halfHeight = textHeight >> 1;
            DownloadItem item = findById(((int[])obj)[0]);
            if(item == null)
                return;
            int colors[] = Theme.colors;
            boolean finished = item.state == 2;
            String texts[] = rowTexts(item);
            long progress = 0L;
            // The bar width is width × (downloaded>>2) / (total>>2), computed in long. For width
            // 200, 512000 of 1024000 bytes it is 100 pixels. A shifted total of 0 becomes 1 to
            // avoid dividing by zero.
            if(!finished && item.total > 0)
            {
                int done = item.downloaded >> 2;
                int total;
                if((total = item.total >> 2) == 0)
                    total = 1;
                progress = (long)width * done / total;
            }
            int background = colors[213];
            if(!finished)
            {
                graphics.setColor(colors[217]);
                graphics.fillRect(x, y, (int)progress, height);
            }
            graphics.setColor(background);
            graphics.fillRect(x + (int)progress, y, width - (int)progress, height);
            // Local icons follow state + 1, so a queued item (-1) uses icon 0. Cloud items use 65
            // or 66 by category instead.
            int iconId = item.state + 1;
            if(item.kind == 1)
                iconId = item.getCategory() == 0 ? 65 : 66;
            Image icon;
            if((icon = Config.getIcon(iconId)) != null)
            {
                int iconWidth = icon.getWidth() + 2;
                graphics.drawImage(icon, x + 2, icon.getHeight() > height ? y : y + (height - icon.getHeight() >> 1), 20);
                x += iconWidth;
                width -= iconWidth;
            }
            int statusWidth = Util.stringWidth(Util.fontOf(graphics.getFont()), texts[0]);
            statusWidth += 12;
            int color = colors[219];
            // Cloud statuses are coloured in groups (4; 6 and 8; 7 and 10; 11 and 13). Local items
            // and other cloud states keep the default colour.
            if(item.kind == 1)
                switch(item.state)
                {
                case 4:
                    color = colors[399];
                    break;

                case 6:
                case 8:
                    color = colors[398];
                    break;

                case 7:
                case 10:
                    color = colors[401];
                    break;

                case 11:
                case 13:
                    color = colors[400];
                    break;

                default:
                    break;
                }
            graphics.setColor(color);
            graphics.drawString(texts[0], x, textY, width - 12, item.state == 2 ? textHeight : halfHeight, 3, 2);
            graphics.setColor(colors[219]);
            if(texts[3] != null)
            {
                String name = texts[3];
                int nameWidth = width - statusWidth - 4;
                String tail = "";
                // Names longer than five characters are drawn with a tail built from "..." and
                // their last five characters, so clipping keeps the end of the name on screen.
                if(name.length() > 5)
                    tail = Util.labelOf("...", name.substring(name.length() - 5));
                graphics.drawClippedString(name, x + 4, textY, nameWidth, item.state == 2 ? textHeight : halfHeight, 1, 2, tail, true, 0);
            }
            if(item.state != 2)
            {
                graphics.drawString(texts[1], x + 4, y, width - 4, height, 1, 3);
                if(Util.notEmpty(texts[2]))
                {
                    int sizeWidth = Util.stringWidth(Util.fontOf(graphics.getFont()), texts[1]);
                    graphics.drawString(texts[2], x + 4 + sizeWidth + 4, textY, width - sizeWidth - 11, textHeight, 3, 3);
                }
            }
        }
        catch(Exception exception)
        {
            return;
        }
        finally
        {
            graphics.restore();
        }
    }

    // Status, size, time and name texts of a row.
    // 一行的状态、大小、时间与名称文本。
    private static String[] rowTexts(DownloadItem item)
    {
        // Always four entries, any of which may be null. A null item returns four nulls.
        String texts[] = new String[4];
        if(item == null)
            return texts;

        String status;
        // Local states: -1 queued, 0 running (shown as speed in K/S), 1 stopped, 2 finished (shown
        // as total size). Any other value, such as the 3 set when starting failed, shows string
        // 107.
        if(item.kind == 0)
        {
            switch(item.state)
            {
            case -1:
                status = StringTable.get(571);
                break;

            case 0:
                status = (new StringBuffer()).append(item.speed).append("K/S").toString();
                break;

            case 1:
                status = StringTable.get(153);
                break;

            case 2:
                status = Util.formatSize((long)item.total);
                break;

            default:
                status = StringTable.get(107);
                break;
            }
        } else
        if(item.kind == 1)
        {
            switch(item.state)
            {
            case 4:
                status = StringTable.get(602);
                break;

            case 5:
                status = (new StringBuffer()).append(StringTable.get(603)).append("...").toString();
                break;

            case 6:
                status = (new StringBuffer()).append(StringTable.get(604)).append("...").toString();
                break;

            case 7:
                // A progress value of exactly 2 has its own text; other values are shown in
                // brackets after string 605.
                int progress = item.progress();
                status = progress == 2 ? StringTable.get(630) : Util.join4(StringTable.get(605), "(", String.valueOf(progress), ")");
                break;

            case 8:
                status = (new StringBuffer()).append(StringTable.get(629)).append("...").toString();
                break;

            case 9:
                status = (new StringBuffer()).append(StringTable.get(606)).append("...").toString();
                break;

            case 11:
                status = (new StringBuffer()).append(StringTable.get(608)).append("...").toString();
                break;

            case 12:
                status = (new StringBuffer()).append(StringTable.get(609)).append("...").toString();
                break;

            case 13:
                status = (new StringBuffer()).append(StringTable.get(610)).append("...").toString();
                break;

            default:
                status = StringTable.get(607);
                break;
            }
        } else
        {
            status = null;
        }
        texts[0] = status;

        String size;
        if(item.kind == 0)
        {
            // Unfinished local rows show "downloaded/total " when the total is known, or just the
            // downloaded size followed by a space.
            if(item.state != 2)
                size = (new StringBuffer()).append(Util.formatSize((long)item.downloaded))
                        .append(item.total > 0 ? "/" : "")
                        .append(item.total > 0 ? Util.formatSize((long)item.total) : "").append(' ').toString();
            else
                size = null;
        } else
        if(item.kind == 1)
        {
            String total;
            if(item.total <= 0)
                total = StringTable.get(628);
            else
                total = Util.formatSize((long)item.total);
            size = (new StringBuffer()).append(total).append(" ").toString();
        } else
        {
            size = null;
        }
        texts[1] = size;

        int remaining = item.remaining;
        String time;
        if(item.kind == 0)
        {
            // Running local items with a known total show remaining seconds as h:m:s without zero
            // padding, only on screens at least 240 wide. 3725 seconds shows as "1:2:5".
            if(item.state == 0 && AppContext.screenWidth >= 240 && item.total > 0)
                time = (new StringBuffer()).append(remaining / 3600).append(':').append(remaining / 60 % 60)
                        .append(':').append(remaining % 3600 % 60).toString();
            else
                time = null;
        } else
        if(item.kind == 1)
        {
            if(item.state == 6)
            {
                if(remaining == 0)
                {
                    time = Util.join4(StringTable.get(628), " : ", StringTable.get(628), " ");
                } else
                {
                    int parts[];
                    // Picks the first usable part of the split time. A first part of -1 shows 99,
                    // a first part above 99 shows itself, then the first of the later parts within
                    // its range is shown; otherwise no time text.
                    if((parts = Util.splitTime(remaining))[0] == -1)
                        time = Util.join3(StringTable.get(612), "99", StringTable.get(615));
                    else
                    if(parts[0] > 99)
                        time = Util.join3(StringTable.get(612), String.valueOf(parts[0]), StringTable.get(615));
                    else
                    if(parts[1] > 0 && parts[1] <= 59)
                        time = Util.join3(StringTable.get(613), String.valueOf(parts[1]), StringTable.get(615));
                    else
                    if(parts[2] > 0 && parts[2] <= 59)
                        time = Util.join3(StringTable.get(613), String.valueOf(parts[2]), StringTable.get(616));
                    else
                    if(parts[3] >= 0 && parts[3] <= 59)
                        time = Util.join3(StringTable.get(613), String.valueOf(parts[3]), StringTable.get(617));
                    else
                        time = null;
                }
            } else
            if(item.state == 4)
            {
                if(item.getCategory() == 0)
                {
                    time = (new StringBuffer()).append(StringTable.get(611)).append(" ").toString();
                } else
                if(item.getCategory() == 1)
                {
                    // Rounds up into the larger unit: parts {2, 5} give 2 + (5+23)/24 = 3, while
                    // {2, 0} stay 2. When the first part is 0 the second and third parts are
                    // combined the same way with 60.
                    int parts[] = Util.splitTime(((int[])((Object[])item.task)[0])[0]);
                    time = parts[0] > 0
                            ? Util.join3(StringTable.get(618), String.valueOf(parts[0] + (parts[1] + 23) / 24), StringTable.get(614))
                            : parts[1] > 0
                            ? Util.join3(StringTable.get(618), String.valueOf(parts[1] + (parts[2] + 59) / 60), StringTable.get(615))
                            : Util.join4(StringTable.get(628), " : ", StringTable.get(628), " ");
                } else
                {
                    time = null;
                }
            } else
            {
                time = null;
            }
        } else
        {
            time = null;
        }
        texts[2] = time;

        // Local rows show the file name, cloud rows the item name.
        texts[3] = item.kind == 0 ? item.fileName : item.kind == 1 ? item.name : null;
        return texts;
    }

    /**
     * Linear search of the shared list by id; returns null when an item has been removed since its
     * row was laid out.
     */
    private static final DownloadItem findById(int id)
    {
        int size = items.size();
        for(int i = 0; i < size; i++)
        {
            DownloadItem item = (DownloadItem)items.elementAt(i);
            if(item.id == id)
                return item;
        }

        return null;
    }

    /**
     * Choosing the expanded section collapses it. From mode 2, toggleMode(2) sets mode 0 and
     * lastMode 2. The rebuild runs on an ActionThread with code 3.
     */
    private void toggleMode(int newMode)
    {
        lastMode = mode;
        mode = mode == newMode ? (byte)0 : (byte)newMode;
        startRefresh();
    }

    public final void onStateChanged(int state)
    {
        // A state value of 2 toggles the unfinished section, which collapses it if it is already
        // open.
        if(state == 2)
            toggleMode(1);
    }

    /**
     * Closes out a download. It releases the network task, deletes the file if deletion was
     * requested while the item was running, fills an unknown total from the file size, closes the
     * file, then offers to open a finished item. The finally block starts the next queued items
     * even when a step throws.
     */
    public final synchronized void finishItem(DownloadItem item)
    {
        try
        {
            Network.release(item);
            if(item != null && item.task != null && Util.hasFlag(((Network)item.task).deleteFlags, 1))
                FileBrowser.deleteFile((new StringBuffer()).append(item.folder).append(item.fileName).toString());
            if(item.task != null)
                item.task = null;
            if(item != null && item.total < 0 && item.state == 2 && item.file != null)
                item.total = (int)item.file.size();
            if(item.file != null)
            {
                item.file.close();
                item.file = null;
            }
            if(item.state == 2)
            {
                // With platform open support, mode 2 opens every finished file and mode 0 only
                // .uct or .jar files; without it only .uct files get the open dialog. Everything
                // else gets a plain alert.
                if(Platform.supportsOpen() && (Config.openMode == 2 || Config.openMode == 0 && (isUctFile(item) || FileHandle.extension(item.fileName).equals(".jar")))
                        || !Platform.supportsOpen() && isUctFile(item))
                    app.openDialog((byte)74, (byte)2, item);
                else
                    app.showAlert(StringTable.get(548));
            }
        }
        catch(Exception exception) { }
        finally
        {
            scheduleDownloads(null);
        }

        if(item.state == 2)
        {
            app.setUpdated(true);
            startRefresh();
        }
    }

    private final void startRefresh()
    {
        // A new thread per request, so rebuilds can overlap when several are started quickly.
        new ActionThread(3, this).start();
    }

    public final void onResume()
    {
        Thread.yield();
        // Does nothing unless this screen is the window's current content.
        if(window.content != this)
            return;
        applyMode(mode);
    }

    private final synchronized void applyMode(int newMode)
    {
        applyModeNow(newMode, true);
    }

    /**
     * Builds a fresh deck for the given mode and swaps it in. doQueue false is used by
     * checkSession so that a rebuild from the worker thread does not queue another sync request.
     * Leaving mode 3 stops the polling timer.
     */
    private final synchronized void applyModeNow(int newMode, boolean doQueue)
    {
        Deck deck = Deck.obtain();
        deck.setLayout(1);
        if(newMode == 3 && doQueue)
            startQueue();
        if(newMode != 3)
            stopTimer();
        buildMenu(deck, newMode);
        buildCommands();
        window.setPage(deck);
        window.invalidatePage();
    }

    /**
     * The left softkey opens the main panel, the right one runs command 21, and other commands go
     * to the window.
     */
    public final void onAction(Command2 command)
    {
        if(command == leftKey)
        {
            window.mainPanel.open(window);
            window.invalidatePage();
            return;
        }

        if(command == rightKey)
        {
            app.runCommand((byte)21);
            return;
        }

        window.onSoftkey(command);
    }

    private boolean hasSelection()
    {
        if(window.getResolvedPage().cursorIndex == -1)
            return false;
        return selectedItem() != null;
    }

    /**
     * Returns null when nothing is focused or the focus is not an item row (type 55), so header
     * rows never resolve to an item.
     */
    public final DownloadItem selectedItem()
    {
        if(window.getResolvedPage().cursorIndex == -1)
            return null;
        byte data[] = currentData();
        if(!isItemFocused())
            return null;
        return findById(((int[])elementFor(data))[0]);
    }

    /**
     * Executes a menu action code. Several cases use selectedItem() without a null check and rely
     * on the menus being offered only while an item row is focused.
     */
    public final void handleAction(byte command)
    {
        switch(command)
        {
        // Shows a one-field dialog whose input is named "fn" with the current name; onFileName
        // later reads that field back and queues the rename.
        case -99:
            Deck renamePage = Deck.obtain();
            renamePage.setTitle(StringTable.get(622));
            int inputHeight = Util.lineHeight(renamePage.font);
            inputHeight += 4;
            int inputWidth = renamePage.width - 6;
            byte key[] = Util.toBytes("fn");
            renamePage.addInput(0, key, key, Util.toBytes(selectedItem().name), null, inputWidth, inputHeight, 1024, 1, 1, 0);
            renamePage.newLine();
            AppContext.layout(renamePage);
            app.currentView().showDialog(renamePage, null, null, StringTable.get(29), (byte)-99, null, StringTable.get(116), (byte)-1, null);
            break;

        case 2:
            app.runCommand((byte)44);
            break;

        case 1:
            DownloadItem downloadItem = selectedItem();
            if(downloadItem != null)
            {
                if(downloadItem.kind == 0)
                {
                    DownloadItem details = selectedItem();
                    if(details != null)
                    {
                        Form form = new Form(StringTable.get(576));
                        if(details.url != null && !TextUtil.isBlank(details.url))
                            form.append(new TextField("URL", details.url, details.url.length() <= 1024 ? 1024 : details.url.length(), 0));
                        if(details.referer != null && !TextUtil.isBlank(details.referer))
                            form.append(new TextField("REF", details.referer, details.referer.length() <= 1024 ? 1024 : details.referer.length(), 0));
                        form.append(new TextField(StringTable.get(537), (new StringBuffer()).append(details.folder).append(details.fileName).toString(), 1024, 0));
                        form.append(new TextField(StringTable.get(577), Util.formatSize((long)details.total), 1024, 0));
                        form.append(new TextField(StringTable.get(578), Util.formatSize((long)details.downloaded), 1024, 0));
                        form.append(new TextField(StringTable.get(580), Util.hasFlag(details.flags, 1) ? StringTable.get(150) : StringTable.get(151), 1024, 0));
                        form.addCommand(app.backCommand);
                        app.display.setCurrent(form);
                        form.setCommandListener(this);
                    }
                } else
                if(downloadItem.kind == 1)
                    return;
            }
            break;

        // Only finished items can be renamed. The TextBox is titled with the folder and allows at
        // least 2048 characters.
        case 3:
            if(!hasSelection())
                break;
            DownloadItem renameItem = selectedItem();
            if(renameItem != null && renameItem.state == 2)
            {
                String currentName = Util.nonNull(renameItem.fileName);
                int maxSize = currentName.length() <= 2048 ? 2048 : currentName.length();
                TextBox textbox = new TextBox(Util.nonNull(renameItem.folder), currentName, maxSize, 0);
                textbox.addCommand(renameCommand);
                textbox.addCommand(app.clearCommand);
                textbox.addCommand(app.backCommand);
                textbox.setCommandListener(this);
                app.display.setCurrent(textbox);
            }
            break;

        case 4:
            DownloadItem copyItem = selectedItem();
            // Copies a cloud item's url, referer, cookie and name into the ext:add_dl/ page so it
            // can be downloaded locally.
            app.navigate(AppContext.buildUrl("ext:add_dl/", new String[] {
                copyItem.url, copyItem.referer, copyItem.cookie, copyItem.name, null, null
            }));
            break;

        case 10:
            if(!hasSelection())
                break;
            DownloadItem cancelItem = selectedItem();
            // A running or queued item with a task and without flag 1 is first offered to the
            // window as command -122/10; it is stopped directly only when the window does not take
            // the command.
            if(cancelItem.state != 0 && cancelItem.state != -1 || cancelItem.task == null || Util.hasFlag(cancelItem.flags, 1)
                    || !window.sendCommandWith((byte)-122, (byte)10, null))
                cancelSelected();
            break;

        case 11:
            if(!hasSelection())
                break;
            try
            {
                DownloadItem resumeItem;
                // Only stopped (1) or failed (3) items are moved back to queued and handed to
                // scheduleDownloads, which starts them if fewer than two are running.
                if((resumeItem = selectedItem()) != null && resumeItem.state == 1 || resumeItem.state == 3)
                {
                    setState(resumeItem, (byte)-1);
                    scheduleDownloads(resumeItem);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        default:
            break;

        case 5:
            // The two cloud actions queue task types 4 and 5 for the selected item and mark it
            // with states 13 and 12 while they wait.
            lastActionTime = System.currentTimeMillis();
            enqueue(null, (byte)4, (byte)13);
            break;

        case 6:
            lastActionTime = System.currentTimeMillis();
            enqueue(null, (byte)5, (byte)12);
            break;

        case 63:
            try
            {
                DownloadItem shareItem = selectedItem();
                // Builds a share request for Strings.links[3] with the file name and URL-encoded
                // link, opens a fresh page and submits request and collected form data together.
                String keys[] = {
                    "resource_title", "resource_url", "x_back"
                };
                String values[] = {
                    shareItem.fileName, TextUtil.urlEncode(shareItem.url), ""
                };
                Object menuData[] = AttributeReader.buildRequest(Strings.links[3],
                    1, 0, "UTF-8", null, 0, 0, keys, values, null, null, null);
                Deck linkPage = AttributeReader.createPage(0);
                app.showPage((byte)3, linkPage, (byte)4);
                Object detailData[] = AttributeReader.collect(app.currentView(), 3, linkPage);
                app.submit(menuData, detailData);
            }
            catch(Exception exception) { }
            break;

        case 20:
            startQueue();
            break;

        case 13:
            // Deletes only from the download page itself. A cloud item in any state other than 4
            // is deleted without asking; everything else asks whether to remove the file as well.
            if(!"ext:dws".equals(window.getResolvedPage().action))
                break;
            if(!hasSelection())
                break;
            DownloadItem deleteItem = selectedItem();
            if(deleteItem != null)
            {
                if(deleteItem.kind == 1 && deleteItem.state != 4)
                {
                    deleteCloudItem(deleteItem, false);
                    break;
                }
                showCommandList(deleteItemCommand);
            }
            break;

        case 14:
            showCommandList(deleteAllCommand);
            break;

        case 16:
            app.runCommand((byte)106);
            break;

        case 32:
            if(!hasSelection())
                break;
            retryItem();
            break;

        case 33:
            if(!hasSelection())
                break;
            DownloadItem linkItem;
            if((linkItem = selectedItem()) != null && linkItem.state != 0 && linkItem.state != -1 && !Util.isEmpty(linkItem.url))
                app.copyText(linkItem.url);
            break;

        case 34:
            openFile(selectedItem());
            break;

        case 50:
            window.performAction(8);
            break;

        case 61:
            toggleMode(2);
            break;

        case 62:
            toggleMode(1);
            break;

        case 99:
            // Clearing flag 2 and waking the queue lets runWorker leave its loop and release the
            // cloud data; the timer is stopped before leaving.
            stateFlags = (byte)Util.clearFlag(stateFlags, 2);
            if(pendingTasks != null)
            {
                synchronized(pendingTasks)
                {
                    pendingTasks.notifyAll();
                }
            }
            worker = null;
            stopTimer();
            app.goBack();
            break;

        case 17:
            restartAll();
            break;

        case 18:
            stopAll();
            break;

        case 19:
            DownloadItem netdiskItem = selectedItem();
            // A running or queued item is stopped before being handed to the ext:dl_by_netdisk
            // page, so the same file is not fetched twice.
            if(netdiskItem.state == -1 || netdiskItem.state == 0)
            {
                cancelSelected();
                app.showToast(StringTable.get(631));
            }
            // The payload is ext:wo: followed by ext:dl_by_netdisk:url|name|cookie and then
            // |referer, joined in that order.
            String navPayload = Util.join4("ext:wo:", Util.join6("ext:dl_by_netdisk:", netdiskItem.url, "|", netdiskItem.name, "|", netdiskItem.cookie), "|", netdiskItem.referer);
            app.navigate(navPayload);
            break;
        }
    }

    /**
     * MultiME may consume a command first. The rest is matched by identity against the back
     * command and the three commands of this screen; anything else goes to the app.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(MultiME.previewCommandAction(this, command, displayable))
            return;
        if(command == app.backCommand)
        {
            app.display.setCurrent(app);
            app.restore();
            return;
        }

        if(command == deleteItemCommand)
        {
            List list = (List)displayable;
            boolean selected[] = new boolean[1];
            // The confirmation List has one entry, whose checked state decides whether the file is
            // also removed from storage.
            list.getSelectedFlags(selected);
            app.display.setCurrent(app);
            app.restore();
            boolean deleteFile = selected[0];
            DownloadItem downloadItem = selectedItem();
            if(downloadItem.kind == 0)
            {
                handleDelete(downloadItem, deleteFile);
                startRefresh();
            } else
            if(downloadItem.kind == 1)
                deleteCloudItem(downloadItem, deleteFile);
            return;
        }

        if(command == deleteAllCommand)
        {
            List list = (List)displayable;
            boolean selected[] = new boolean[1];
            list.getSelectedFlags(selected);
            app.display.setCurrent(app);
            app.restore();
            boolean deleteFile = selected[0];

            // Walks backwards so removing finished items does not shift indices still to be
            // visited. The stored record is cleared afterwards.
            for(int i = items.size() - 1; i >= 0; i--)
            {
                DownloadItem item = (DownloadItem)items.elementAt(i);
                if(item.state == 2)
                    handleDelete(item, deleteFile);
            }

            Config.clearRecord(Config.recordNames[4]);
            startRefresh();
            return;
        }

        if(command == renameCommand)
        {
            String newName;
            // An empty name shows the invalid-input message and leaves the TextBox on screen for
            // correction.
            if(Util.isEmpty(newName = ((TextBox)displayable).getString()))
            {
                app.showInvalidInput();
                return;
            }

            app.restore();
            DownloadItem downloadItem = selectedItem();
            String origFullPath = (new StringBuffer()).append(downloadItem.folder).append(downloadItem.fileName).toString();
            pendingArgs = new Object[] {
                downloadItem, newName, origFullPath
            };
            // The file rename runs on an ActionThread with code 4, which leads to onRenameDone
            // reading pendingArgs.
            new ActionThread(4, this).start();
            app.display.setCurrent(app);
            return;
        }

        app.commandAction(command, displayable);
    }

    /**
     * Renames the file from its old full path to the new name and updates the item only on
     * success; a failed rename shows the invalid-input message and keeps the old name.
     */
    public final void onRenameDone()
    {
        DownloadItem downloadItem = (DownloadItem)((Object[])pendingArgs)[0];
        String newName = (String)((Object[])pendingArgs)[1];
        if(FileBrowser.renameFile((String)((Object[])pendingArgs)[2], newName))
        {
            downloadItem.fileName = newName;
            startRefresh();
            return;
        }
        app.showInvalidInput();
    }

    /**
     * A List of type 2 (MULTIPLE in MIDP) with one option, so the single flag read in
     * commandAction is a plain yes/no.
     */
    private void showCommandList(Command command)
    {
        List list = new List(StringTable.get(72), 2);
        list.append(StringTable.get(573), null);
        list.addCommand(command);
        list.addCommand(app.backCommand);
        list.setCommandListener(this);
        app.display.setCurrent(list);
    }

    /**
     * Removes one item from the list. A running item's file is marked for deletion on its task,
     * and finishItem deletes it after the abort; otherwise the file is deleted at once. The cursor
     * is saved first so the rebuild can put focus back near the removed row.
     */
    private void handleDelete(DownloadItem item, boolean deleteFile)
    {
        if(item == null)
            return;
        if(deleteFile)
        {
            if(item.state == 0)
                ((Network)item.task).deleteFlags = 1;
            else
                FileBrowser.deleteFile((new StringBuffer()).append(item.folder).append(item.fileName).toString());
        }
        savedIndex = window.getResolvedPage().cursorIndex;
        if(item.state == 0)
            cancelSelected();
        items.removeElement(item);
        window.getResolvedPage().view.select(window.getResolvedPage().contentLayout, -1, 2);
    }

    /**
     * Restarts an item from byte zero. It waits up to five times 200 ms for the item to be
     * stopped, failed or finished, and does nothing for running or queued items. A finished item
     * is moved to the end of the list and the unfinished section is opened.
     */
    private void retryItem()
    {
        try
        {
            DownloadItem item;
            if((item = selectedItem()) == null || item.state == 0 || item.state == -1)
                return;
            int attempt = 0;
            while(attempt++ < 5)
            {
                if(item != null && (item.state == 1 || item.state == 2 || item.state == 3))
                {
                    item.downloaded = 0;
                    if(item.state == 2)
                    {
                        setState(item, (byte)-1);
                        items.removeElement(item);
                        items.addElement(item);
                        applyMode(1);
                    } else
                    {
                        setState(item, (byte)-1);
                    }
                    scheduleDownloads(item);
                    notifyChanged();
                    return;
                }
                Util.sleep(200L);
            }
        }
        catch(Exception exception) { }
    }

    private void cancelSelected()
    {
        stopItem(selectedItem());
    }

    /**
     * A running item has its file closed and its task aborted; its state is left as it is. A
     * queued item just becomes stopped (1). Other states are untouched.
     */
    private void stopItem(DownloadItem item)
    {
        if(item != null)
        {
            if(item.state == 0)
                try
                {
                    if(item.file != null && !item.file.isClosed())
                    {
                        item.file.close();
                        item.file = null;
                    }
                    if(item.task != null)
                        ((Network)item.task).setAborted(true);
                }
                catch(Exception exception) { }
            if(item.state == -1)
                setState(item, (byte)1);
        }
    }

    private void stopAll()
    {
        for(int i = 0; i < items.size(); i++)
            stopItem((DownloadItem)items.elementAt(i));

        notifyChanged();
    }

    /**
     * Queues every stopped or failed item, pausing 200 ms between them. scheduleDownloads starts
     * at most two at once, and the rest wait as -1 for later calls.
     */
    private void restartAll()
    {
        for(int i = 0; i < items.size(); i++)
        {
            DownloadItem item = (DownloadItem)items.elementAt(i);
            if(item.state == 1 || item.state == 3)
            {
                item.state = -1;
                scheduleDownloads(item);
                Util.sleep(200L);
            }
        }

        notifyChanged();
    }

    /**
     * Creates a local item from fields in this order: url, referer, cookie, name, link marker,
     * method, body, headers. It creates the file if it does not exist and appends the item without
     * starting it. Flag 2 marks a ":lnk" marker, flag 4 an ExternalLink source, flag 8 a POST
     * body.
     */
    public static void addItem(String fields[], String directory, Object source)
    {
        DownloadItem item = new DownloadItem((byte)0);
        item.id = ++itemSeq;
        item.url = Util.nonNull(fields[0]);
        item.referer = Util.nonNull(fields[1]);
        item.cookie = Util.nonNull(fields[2]);
        item.name = Util.nonNull(fields[3]);
        item.kind = 0;
        item.fileName = FileHandle.makeFileName(directory, item.name, true, false, item);
        if(item.file == null)
            item.file = FileHandle.open((new StringBuffer()).append(item.folder).append(item.fileName).toString(), 3);
        if(!item.file.exists())
        {
            item.file.create();
            item.downloaded = 0;
        }
        item.file.close();
        item.file = null;
        item.folder = Util.nonNull(directory);
        if(fields[4] != null && fields[4].indexOf(":lnk") != -1)
            item.flags = (byte)Util.setFlag(item.flags, 2);
        if(source instanceof ExternalLink)
            item.flags = (byte)Util.setFlag(item.flags, 4);
        if(Util.notEmpty(fields[5]) && Util.equalsIgnoreCase(fields[5], "post") && Util.notEmpty(fields[6]))
        {
            item.flags = (byte)Util.setFlag(item.flags, 8);
            item.postBody = Util.charsToBytes(fields[6].toCharArray());
            String headers;
            if(Util.notEmpty(headers = fields[7]))
            {
                String headerKey = "content-type:";
                int start;
                if((start = headers.toLowerCase().indexOf(headerKey)) != -1)
                {
                    int end = headers.toLowerCase().indexOf("\r\n", start);
                    item.contentType = headers.substring(headerKey.length() + start, end > start ? end : headers.length()).trim();
                }
            }
        }
        items.addElement(item);
    }

    /**
     * Saves the list, starts queued downloads and redraws with the unfinished section open.
     */
    public final void saveAndReset()
    {
        saveItems(items, true);
        scheduleDownloads(null);
        applyMode(1);
    }

    /**
     * Starts a Network task for the item unless it is already running. A newly created file resets
     * downloaded to 0, while an existing one keeps the stored count.
     */
    private void startItem(DownloadItem item)
    {
        if(item.state == 0)
            return;
        if(item.file == null)
            item.file = FileHandle.open((new StringBuffer()).append(item.folder).append(item.fileName).toString(), 3);
        if(!item.file.exists())
        {
            item.file.create();
            item.downloaded = 0;
        }
        Network task = new Network(app, window, this, item);
        item.task = task;
        task.start();
    }

    /**
     * Copies until end of stream or until the task stops, updating downloaded, session bytes,
     * speed and remaining time as it goes. bufferMode carries the chosen buffer size into the next
     * download; any Throwable is rethrown unchanged through rethrow.
     */
    public final void copyStream(InputStream input, OutputStream output, DownloadItem item, Network network)
    {
        try
        {
            byte buffer[] = null;
            long readStart = 0L;
            // Negating turns a size chosen in an earlier download (1, 2 or 3) into a request to
            // allocate that size again; 0 stays 0 and triggers a measurement.
            bufferMode = (byte)(-bufferMode);
            long windowStart = System.currentTimeMillis();
            int windowBytes = 0;
            long now = System.currentTimeMillis();
            boolean needRefresh = true;
            while(true)
            {
                if(bufferMode <= 0)
                {
                    try
                    {
                        // Allocates 64 KB for measuring (0) or mode -2, and 128 KB for -3. A
                        // failed allocation leaves the previous buffer, and a missing buffer or
                        // mode -1 falls back to 4 KB with mode 1.
                        if(bufferMode == -2 || bufferMode == 0)
                        {
                            buffer = new byte[65536];
                            bufferMode = (byte)(-bufferMode);
                        } else
                        if(bufferMode == -3)
                        {
                            buffer = new byte[131072];
                            bufferMode = (byte)(-bufferMode);
                        }
                    }
                    catch(Throwable throwable) { }
                    if(buffer == null || bufferMode == -1)
                    {
                        buffer = new byte[4096];
                        bufferMode = 1;
                    }
                    readStart = System.currentTimeMillis();
                }
                int read;
                if((read = input.read(buffer)) == -1 || !network.isRunning())
                    break;
                if(bufferMode == 0)
                {
                    // Pick the buffer size from the speed of the first read.
                    // 根据首次读取的速度选择缓冲大小。
                    readStart = Math.max(System.currentTimeMillis() - readStart, 1L);
                    int rate;
                    if((rate = (int)(read / readStart)) < 33)
                        bufferMode = -1;
                    else
                    if(rate < 65)
                        bufferMode = -2;
                    else
                        bufferMode = -3;
                }
                output.write(buffer, 0, read);
                item.downloaded += read;
                item.sessionBytes += read;
                windowBytes += read;
                long elapsed;
                // Every window longer than 300 ms gives speed in bytes per ms, roughly KB/s.
                // Remaining seconds are left bytes / (speed × 1000): 3,000,000 bytes at speed 100
                // is 30 seconds.
                if((elapsed = (now = System.currentTimeMillis()) - windowStart) > 300L)
                {
                    item.speed = windowBytes / (int)elapsed;
                    windowStart += elapsed;
                    windowBytes = 0;
                    if(item.total > 0 && item.downloaded > 0 && item.speed > 0)
                        item.remaining = (item.total - item.downloaded) / (item.speed * 1000);
                    int average = (int)(item.sessionBytes / (now - item.startTime));
                    // The instant speed is replaced by the session average when below it or more
                    // than twice the buffer size in KB above it. With a 64 KB buffer and average
                    // 40, only 40 to 168 is kept.
                    if(item.speed < average || item.speed > average + (buffer.length << 1 >> 10))
                        item.speed = average;
                    notifyChanged();
                    needRefresh = false;
                }
                long runTime = System.currentTimeMillis() - item.startTime;
                // Show a one-time hint when a large download stays slow.
                // 大文件下载持续低速时提示一次。
                boolean slowHint;
                // After 30 seconds on a file of at least 10 MB running below 50, a hint is shown
                // once per run (flag 32) and at most five times overall through the saved
                // Config.hintCount.
                if(runTime >= 30000L && !Util.hasFlag(stateFlags, 32) && Config.hintCount < 5 && item.total >= 10485760 && item.speed < 50)
                {
                    stateFlags = (byte)Util.setFlag(stateFlags, 32);
                    Config.hintCount++;
                    app.showToast(StringTable.get(632));
                    Config.save();
                    slowHint = true;
                } else
                {
                    slowHint = false;
                }
                if(slowHint)
                    needRefresh = true;
            }

            // When the last window produced no update, or a hint was just shown, the final speed
            // is set to the session average so the row shows a settled value.
            if(needRefresh)
            {
                item.speed = (int)(item.sessionBytes / (now - item.startTime));
                notifyChanged();
            }
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Bumping the page version makes the window repaint the rows; nothing happens while app.state
     * is non-zero or there is no window.
     */
    public final void notifyChanged()
    {
        if(app.state == 0 && window != null)
        {
            window.getResolvedPage().version++;
            window.invalidatePage();
            window.flush();
        }
    }

    /**
     * Refills the shared softkey menu for the current mode, reusing the ListMenu object. Every
     * mode ends with action 99, which stops the worker and leaves the screen.
     */
    private final void buildCommands()
    {
        if(menu == null)
            menu = new ListMenu(10, -122, app);
        else
            menu.clear();
        switch(mode)
        {
        case 0:
            menu.addItem(StringTable.get(4), (byte)50, null);
            menu.addItem(StringTable.get(583), (byte)16, null);
            menu.addItem(StringTable.get(377), (byte)2, null);
            break;

        case 1:
            Bookmark actionsItem = menu.addItem(StringTable.get(379), (byte)0, null);
            menu.addItem(StringTable.get(567), (byte)10, actionsItem);
            menu.addItem(StringTable.get(568), (byte)11, actionsItem);
            Bookmark moreItem = menu.addItem(StringTable.get(569), (byte)0, actionsItem);
            menu.addItem(StringTable.get(588), (byte)32, moreItem);
            menu.addItem(StringTable.get(269), (byte)33, moreItem);
            menu.addItem(StringTable.get(583), (byte)16, actionsItem);
            menu.addItem(StringTable.get(586), (byte)17, actionsItem);
            menu.addItem(StringTable.get(587), (byte)18, actionsItem);
            menu.addItem(StringTable.get(570), (byte)13, null);
            menu.addItem(StringTable.get(377), (byte)2, null);
            menu.addItem(StringTable.get(576), (byte)1, null);
            break;

        case 2:
            if(Platform.supportsOpen())
                menu.addItem(StringTable.get(593), (byte)34, null);
            else
                menu.addItem(StringTable.get(590), (byte)34, null);
            menu.addItem(StringTable.get(520), (byte)3, null);
            menu.addItem(StringTable.get(570), (byte)13, null);
            Bookmark finishedMoreItem = menu.addItem(StringTable.get(569), (byte)0, null);
            menu.addItem(StringTable.get(588), (byte)32, finishedMoreItem);
            menu.addItem(StringTable.get(269), (byte)33, finishedMoreItem);
            menu.addItem(StringTable.get(576), (byte)1, null);
            menu.addItem(StringTable.get(377), (byte)2, null);
            menu.addItem(StringTable.get(19), (byte)14, null);
            break;

        case 3:
            menu.addItem(StringTable.get(386), (byte)4, null);
            menu.addItem(StringTable.get(623), (byte)5, null);
            menu.addItem(StringTable.get(620), (byte)20, null);
            menu.addItem(StringTable.get(619), (byte)6, null);
            menu.addItem(StringTable.get(621), (byte)-99, null);
            menu.addItem(StringTable.get(570), (byte)13, null);
            break;

        default:
            break;
        }
        menu.addItem(StringTable.get(532), (byte)99, null);
    }

    /**
     * Returns the number after the first '/': "0-99/1234" gives 1234. Null gives 0, while a
     * missing or trailing slash or a non-numeric tail gives -1.
     */
    public static long parseSize(String s)
    {
        if(s == null)
            return 0L;
        long size = -1L;
        try
        {
            int index;
            if((index = s.indexOf('/')) != -1 && index != s.length() - 1)
                size = Long.parseLong(s.substring(index + 1, s.length()));
        }
        catch(Exception exception) { }
        return size;
    }

    /**
     * Needs both "attachment" and "filename=" (matched case-insensitively) and takes everything
     * after filename= from the original string, dropping one surrounding quote on each side.
     * `attachment; filename="a b.txt"` gives `a b.txt`. Empty input gives "", and no match gives
     * null.
     */
    public static String parseFilename(String s)
    {
        if(Util.isEmpty(s))
            return "";
        String filename = null;
        String lower;
        int pos;
        if((lower = s.toLowerCase()).indexOf("attachment") != -1 && (pos = lower.indexOf("filename=")) != -1)
        {
            String value = s.substring(pos + "filename=".length(), s.length());
            StringBuffer fnBuf;
            if((fnBuf = new StringBuffer(value.trim())).charAt(0) == '"' || fnBuf.charAt(0) == '\'')
                fnBuf.deleteCharAt(0);
            if(fnBuf.charAt(fnBuf.length() - 1) == '"' || fnBuf.charAt(fnBuf.length() - 1) == '\'')
                fnBuf.deleteCharAt(fnBuf.length() - 1);
            filename = fnBuf.toString();
            fnBuf.setLength(0);
        }
        return filename;
    }

    /**
     * Makes two attempts to rename the item's file to a unique name built from the request. A
     * generated name starting with "unknow_file_" stops without change. After an exception the
     * requested path is removed before the second attempt.
     */
    public static void renameItem(DownloadItem item, String newName)
    {
        if(item != null && !item.fileName.equals(newName))
        {
            String requested = newName;
            int attempt = 0;
            while(++attempt <= 2)
            {
                try
                {
                    String unique;
                    if((unique = FileHandle.makeFileName(item.folder, requested, false, true, null)).startsWith("unknow_file_"))
                        return;
                    if(item.file != null)
                        item.file.rename(unique);
                    item.fileName = unique;
                    if(!item.file.exists())
                        item.file.create();
                    return;
                }
                catch(Exception exception)
                {
                    FileHandle.remove(requested);
                }
            }
        }
    }

    /**
     * True when any item is currently running (state 0).
     */
    public static boolean hasPending()
    {
        for(int i = 0; i < items.size(); i++)
        {
            if(((DownloadItem)items.elementAt(i)).state == 0)
                return true;
        }

        return false;
    }

    public final String addUploadPart(String s)
    {
        if(s != null && s.length() > 0)
            uploadState = 1;
        String partKey = (new StringBuffer()).append(Long.toString(System.currentTimeMillis())).append(uploadParts.size()).toString();
        String part[] = new String[2];
        part[0] = partKey;
        part[1] = s;
        uploadParts.addElement(part);
        StringBuffer reference = new StringBuffer(20);
        reference.append("file|upload://");
        reference.append(sharedSn).append(':');
        reference.append(partKey).append(':');
        reference.append('0');
        return reference.toString();
    }

    /**
     * Writes the bytes to a new file only. An existing file is left alone and reported with string
     * 541, and errors show the save-failed message.
     */
    public final void saveBytes(String directory, String name, byte data[])
    {
        FileHandle file = null;
        OutputStream output = null;
        try
        {
            if(!(file = FileHandle.open((new StringBuffer()).append(directory).append(name).toString(), 3)).exists())
            {
                file.create();
                (output = file.openOutputStream()).write(data);
                output.close();
                file.close();
                super.app.showToast(StringTable.get(86));
                super.app.closeDialog();
            } else
            {
                super.app.showToast(StringTable.get(541));
            }
        }
        catch(Exception exception)
        {
            super.app.showSaveFailed();
        }
        finally
        {
            if(output != null)
                try { output.close(); } catch(IOException exception) { }
            if(file != null)
                file.close();
        }
    }

    /**
     * Serializes the deck into a new file through a ChunkedWriter. finish must run before the
     * streams close, and the finally block closes the wrapper streams before the underlying output
     * and file.
     */
    public final void saveRecord(String directory, String name, Deck deck)
    {
        FileHandle file = null;
        OutputStream output = null;
        DataOutputStream dataOutput = null;
        ChunkedWriter writer = null;
        try
        {
            if(!(file = FileHandle.open((new StringBuffer()).append(directory).append(name.trim()).toString(), 3)).exists())
            {
                file.create();
                super.app.closeDialog();
                output = file.openOutputStream();
                writer = new ChunkedWriter(output);
                dataOutput = new DataOutputStream(writer);
                deck.write(dataOutput);
                writer.finish();
                super.app.showToast(StringTable.get(564));
            } else
            {
                super.app.showToast(StringTable.get(541));
            }
        }
        catch(Exception exception)
        {
            super.app.showSaveFailed();
        }
        finally
        {
            if(dataOutput != null)
                try { dataOutput.close(); } catch(IOException exception) { }
            if(writer != null)
                try { writer.close(); } catch(IOException exception) { }
            if(output != null)
                try { output.close(); } catch(IOException exception) { }
            if(file != null)
                file.close();
        }
    }

    /**
     * A finished item moves to the front. Finished items beyond 50 are then removed from the end;
     * index 0, the item just finished, is never removed, so with 51 finished the oldest at the
     * tail goes.
     */
    public final void setState(DownloadItem item, byte state)
    {
        item.state = state;
        if(item.state == 2)
        {
            items.removeElement(item);
            items.insertElementAt(item, 0);
            // Keep at most 50 finished local items.
            // 最多保留 50 个已完成的本地项。
            int finishedCount = countDone();
            for(int i = items.size() - 1; finishedCount > 50 && i > 0; i--)
                if(((DownloadItem)items.elementAt(i)).state == 2)
                {
                    items.removeElementAt(i);
                    finishedCount--;
                }
        }
        notifyChanged();
    }

    /**
     * Counts running items and notes the first two queued ones, returning as soon as two are
     * running. Given an item, only that item is started if queued; given null, free slots are
     * filled in list order. One running plus queued items at indexes 3 and 5 starts index 3 only.
     */
    private synchronized void scheduleDownloads(DownloadItem item)
    {
        int inProgressCount = 0;
        int waiting[] = new int[2];
        for(int i = 0; i < 2; i++)
            waiting[i] = -1;

        int waitingCount = 0;
        DownloadItem current = null;
        for(int i = 0; i < items.size(); i++)
        {
            if((current = (DownloadItem)items.elementAt(i)).state == 0)
                inProgressCount++;
            else
            if(current.state == -1 && waitingCount < 2)
                waiting[waitingCount++] = i;
            // At most two downloads run at once.
            // 最多同时运行两个下载。
            if(inProgressCount >= 2)
                return;
        }

        if(item != null)
        {
            if(item.state == -1)
                try
                {
                    startItem(item);
                }
                catch(Exception exception)
                {
                    // A start that throws marks the item 3, which rowTexts shows with the default
                    // status and which resume and restart-all accept again.
                    item.state = 3;
                }
        } else
        {
            for(int slot = 0; slot < 2 - inProgressCount; slot++)
            {
                try
                {
                    if(waiting[slot] >= 0 && (current = (DownloadItem)items.elementAt(waiting[slot])).state == -1)
                        startItem((DownloadItem)items.elementAt(waiting[slot]));
                }
                catch(Exception exception)
                {
                    current.state = 3;
                }
                current = null;
            }
        }
    }

    public static String nameOf(DownloadItem item)
    {
        if(item == null)
            return "";
        return item.fileName;
    }

    public final String selectedName()
    {
        DownloadItem item;
        if((item = selectedItem()) == null)
            return "";
        return item.fileName;
    }

    /**
     * A null argument means the current selection; the test is on the file name's extension only.
     */
    public final boolean isUctFile(DownloadItem item)
    {
        if(item == null)
            item = selectedItem();
        if(item == null)
            return false;
        return isUctName(item.fileName);
    }

    private static boolean isUctName(String name)
    {
        if(name == null)
            return false;
        String extension;
        if(Util.notEmpty(extension = FileHandle.extension(name)) && extension.toLowerCase().equals(".uct"))
            return true;
        return false;
    }

    /**
     * Returns the whole file's bytes, or null if it cannot be opened or read.
     */
    public static byte[] readFile(String path)
    {
        FileHandle file = null;
        InputStream input = null;
        byte data[] = null;
        try
        {
            data = Util.readFully(input = (file = FileHandle.open(path, 3)).openInputStream(), -1, 2048);
        }
        catch(Exception exception) { }
        finally
        {
            if(input != null)
                try { input.close(); } catch(IOException exception) { }
            if(file != null)
                file.close();
        }
        return data;
    }

    public final void openFile(DownloadItem item)
    {
        if(item == null)
            return;
        openPath((new StringBuffer()).append(item.folder).append(item.fileName).toString(), null);
    }

    /**
     * Opens a path by its type: .uct files are loaded as a package and applied, .uhtml files open
     * as local pages after the browser saves its place, and other files go to the platform
     * handler, through one of two calls depending on which API the platform reports.
     */
    public final void openPath(String path, FileBrowser filebrowser)
    {
        if(Util.isEmpty(path))
            return;
        if(isUctName(path))
        {
            int index;
            if(path != null && (index = Config.loadPackage(readFile(path), path)) >= 0)
                app.applyPackage(index);
            return;
        }
        if(FileHandle.extension(path).equals(".uhtml"))
        {
            if(filebrowser != null)
                filebrowser.saveLocation();
            app.openLocalPage(path);
            return;
        }
        if(Platform.supportsOpen())
        {
            if(Platform.useOpenApi())
            {
                ZUCContentHandler.b(path);
                return;
            }
            if(Platform.useInvokeApi())
                ZUCContentHandler.a(path);
        }
    }

    public final boolean isItemFocused()
    {
        byte data[];
        if((data = currentData()) != null && data[0] == 55)
            return true;
        return false;
    }

    /**
     * Kind 1 asks for any item that is not finished, kind 2 for any finished item.
     */
    public static boolean hasItemsOfKind(int kind)
    {
        for(int i = 0; i < items.size(); i++)
        {
            DownloadItem item;
            if((item = (DownloadItem)items.elementAt(i)) != null && kind == 1 && item.state != 2 || kind == 2 && item.state == 2)
                return true;
        }

        return false;
    }

    public static boolean isSyncing()
    {
        return Util.hasFlag(stateFlags, 1);
    }

    /**
     * Parses "ext:dwo_new:" followed by category|url|name|total|cookie|referer. URL, cookie and
     * referer are URL-decoded, falling back to the raw text. The new cloud item is shown at once,
     * tracked in newItems until the server confirms it, and queued as task type 2. Setting
     * hintCount to 5 stops future slow-download hints.
     */
    public final void addDownloadFromCommand(String s)
    {
        ensureWorker();
        lastActionTime = System.currentTimeMillis();
        DownloadItem item = new DownloadItem();
        item.id = ++itemSeq;
        String fields[] = Util.split(s.substring(s.indexOf("ext:dwo_new:") + "ext:dwo_new:".length()), "|");
        item.setCategory(Util.parseInt(fields[0]));
        item.url = decodeParam(fields[1]);
        item.name = fields[2];
        item.total = Util.parseInt(fields[3]);
        item.cookie = decodeParam(fields[4]);
        item.referer = decodeParam(fields[5]);
        item.kind = 1;
        newItems.addElement(item);
        cloudItems.addElement(item);
        items.insertElementAt(item, 0);
        enqueue(item, (byte)2, (byte)9);
        Config.hintCount = 5;
        Config.save();
    }

    private static String decodeParam(String s)
    {
        try
        {
            return TextUtil.urlDecode(s, "UTF-8");
        }
        catch(Exception exception)
        {
            return s;
        }
    }

    /**
     * Stores the delete-file choice in the item's task bytes and queues task type 3 with state 11.
     * The queued item is the current selection, as enqueue is given null.
     */
    private void deleteCloudItem(DownloadItem item, boolean deleteFile)
    {
        lastActionTime = System.currentTimeMillis();
        if(item == null)
            return;
        ((byte[])((Object[])item.task)[1])[2] = (byte)(deleteFile ? 1 : 0);
        enqueue(null, (byte)3, (byte)11);
    }

    /**
     * Queues a sync request only when nothing is pending. A fresh item with its own id carries it,
     * so the reply's task id does not match any list item.
     */
    private void startQueue()
    {
        ensureWorker();
        if(pendingTasks.size() == 0)
        {
            DownloadItem item = new DownloadItem();
            item.id = ++itemSeq;
            enqueue(item, (byte)1, (byte)5);
        }
    }

    /**
     * Stores the task type in the item's task bytes, marks the state shown while waiting and wakes
     * the worker. pendingTasks must already exist, which ensureWorker guarantees.
     */
    private void enqueue(DownloadItem item, byte taskType, byte state)
    {
        DownloadItem target = item == null ? selectedItem() : item;
        ((byte[])((Object[])target.task)[1])[0] = taskType;
        target.state = state;
        synchronized(pendingTasks)
        {
            pendingTasks.addElement(target);
            pendingTasks.notifyAll();
        }
    }

    /**
     * Worker loop: waits for tasks, sends up to ten per batch, and makes three attempts per batch.
     * Only a 200 reply of application/octet-stream is parsed. A failed batch is dropped with its
     * items marked 10. Views are rebuilt before and after each batch. When flag 2 is cleared, the
     * loop ends and the cloud data is released.
     */
    public final void runWorker()
    {
        while(Util.hasFlag(stateFlags, 2))
        {
            try
            {
                int taskCount;
                synchronized(pendingTasks)
                {
                    if(pendingTasks.size() == 0)
                        pendingTasks.wait();
                    taskCount = pendingTasks.size();
                }
                if(!Util.hasFlag(stateFlags, 2))
                    break;
                stateFlags = (byte)Util.setFlag(stateFlags, 4);
                checkSession();
                int attempts = 0;
                HttpConnection connection = null;
                OutputStream output = null;
                ResponseStream response = null;
                DataInputStream input = null;
                // Batches are capped at ten tasks. parseResponse removes answered tasks, and the
                // rest stay for the next pass.
                int batchSize = taskCount > 10 ? 10 : taskCount;
                byte request[] = buildRequest(batchSize);
                while(attempts < 3)
                {
                    try
                    {
                        String url[] = TextUtil.splitUrl(Strings.syncServer);
                        (connection = Network.open("http://", url[0], url[1])).setRequestMethod("POST");
                        connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                        (output = connection.openOutputStream()).write(request);
                        int responseCode = connection.getResponseCode();
                        String contentType = connection.getHeaderField("Content-Type");
                        if(responseCode != 200 || !"application/octet-stream".equals(contentType))
                        {
                            attempts++;
                            continue;
                        }
                        response = Network.openInput(connection, new int[1]);
                        input = new DataInputStream(response);
                        parseResponse(input);
                        break;
                    }
                    catch(Exception exception)
                    {
                        attempts++;
                    }
                    finally
                    {
                        Util.closeQuietly(response);
                        Util.closeQuietly(input);
                        Util.closeQuietly(output);
                        Util.closeQuietly(connection);
                    }
                }

                if(attempts >= 3)
                {
                    // Removes the failed batch from the front, backwards so the indices stay
                    // valid. The failure notice appears only if no batch has succeeded yet.
                    for(int i = batchSize - 1; i >= 0; i--)
                    {
                        DownloadItem item = (DownloadItem)pendingTasks.elementAt(i);
                        pendingTasks.removeElementAt(i);
                        item.state = 10;
                    }

                    listToken = null;
                    if(!Util.hasFlag(stateFlags, 8))
                        stateFlags = (byte)Util.setFlag(stateFlags, 16);
                } else
                {
                    stateFlags = (byte)Util.clearFlag(stateFlags = (byte)Util.setFlag(stateFlags, 8), 16);
                }
                int remaining;
                // Tasks that have been sent three or more times are dropped whether or not they
                // succeeded, because buildRequest counts every send.
                if((remaining = pendingTasks.size()) > 0)
                {
                    for(int i = remaining - 1; i >= 0; i--)
                    {
                        if(((DownloadItem)pendingTasks.elementAt(i)).getRetries() >= 3)
                            pendingTasks.removeElementAt(i);
                    }
                }
            }
            catch(Exception exception) { }
            finally
            {
                stateFlags = (byte)Util.clearFlag(stateFlags, 4);
                checkSession();
            }
        }
        removeCloudItems(items);
        listToken = null;
        cookie = null;
        targetName = null;
        targetPath = null;
        cloudItems = null;
        newItems = null;
        pendingTasks = null;
    }

    /**
     * Builds a 16-byte header (four magic bytes, version 2, type 1, ten zero bytes) followed by
     * the gzipped TLV body. Each task's retry count rises by one every time it is included. Any
     * Throwable gives null.
     */
    private byte[] buildRequest(int taskCount)
    {
        try
        {
            ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
            DataOutputStream headerOutput = new DataOutputStream(headerBytes);
            headerOutput.write(Util.toBytes("UCLX"));
            headerOutput.writeByte(2);
            headerOutput.writeByte(1);
            headerOutput.write(new byte[10]);
            byte header[] = headerBytes.toByteArray();
            Util.closeQuietly(headerBytes);
            Util.closeQuietly(headerOutput);
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            DataOutputStream bodyOutput = new DataOutputStream(bodyBytes);
            MenuItemTree root = null;
            try
            {
                DownloadItem first = (DownloadItem)pendingTasks.elementAt(0);
                first.setRetries(first.getRetries() + 1);
                MenuItemTree firstNode;
                // The first request is wrapped as the root, and further requests are chained
                // through next so they are encoded as one list.
                root = Strings.wrapRequest(firstNode = toRequest(first));
                MenuItemTree last = firstNode;
                for(int i = 1; i < taskCount; i++)
                {
                    DownloadItem item = (DownloadItem)pendingTasks.elementAt(i);
                    item.setRetries(item.getRetries() + 1);
                    MenuItemTree node = toRequest(item);
                    last.next = node;
                    last = node;
                }

                TlvCodec.write(bodyOutput, root);
            }
            catch(IOException exception) { }
            finally
            {
                Util.recycle(root);
            }
            byte body[] = Gzip.compress(bodyBytes.toByteArray());
            Util.closeQuietly(bodyBytes);
            Util.closeQuietly(bodyOutput);
            return Util.concatBytes(header, body);
        }
        catch(Throwable throwable)
        {
            return null;
        }
    }

    /**
     * Maps task types 1 to 6 onto the sync, add, delete, keep, extend and rename requests, using
     * the item id as task id. Other types give null.
     */
    private MenuItemTree toRequest(DownloadItem item)
    {
        if(item != null)
        {
            switch((byte)item.getTaskType())
            {
            case 1:
                return Strings.syncRequest(String.valueOf(item.id), listToken, cookie, listVersion);

            case 2:
                return Strings.addRequest(String.valueOf(item.id), Util.toBytes(item.url), Util.toBytes(item.cookie), Util.toBytes(item.referer), Util.toBytes(item.name),
                        item.total, item.getCategory());

            case 3:
                return Strings.deleteRequest(String.valueOf(item.id), item.getCloudId(), ((byte[])((Object[])item.task)[1])[2]);

            case 4:
                return Strings.keepRequest(String.valueOf(item.id), item.getCloudId());

            case 5:
                return Strings.extendRequest(String.valueOf(item.id), item.getCloudId());

            case 6:
                return Strings.renameRequest(String.valueOf(item.id), item.getCloudId(), Util.toBytes(item.name));

            default:
                break;
            }
        }
        return null;
    }

    /**
     * Checks the magic, the version byte and a type byte of 1, skips ten bytes, and for versions 1
     * and 2 reads the remainder through an InflaterStream into a TLV tree. It then merges the
     * list, applies per-task results and rebuilds the cloud part of items. Any error stops the
     * merge where it is.
     */
    private void parseResponse(DataInputStream input)
    {
        ByteArrayOutputStream rawBytes = null;
        ByteArrayInputStream body = null;
        try
        {
            byte magic[] = new byte[4];
            input.read(magic);
            if(!(new String(magic)).toUpperCase().equals("UCLX"))
                return;
            byte version = input.readByte();
            if(input.readByte() != 1)
                return;
            input.skip(10L);
            if(version == 2 || version == 1)
            {
                rawBytes = new ByteArrayOutputStream();
                int value;
                while((value = input.read()) >= 0)
                    rawBytes.write(value);
                byte data[];
                int headerLength;
                int offset = (headerLength = Util.headerLength(data = rawBytes.toByteArray())) == 10 ? 8 : 2;
                body = new ByteArrayInputStream(data, offset, data.length - headerLength);
                input = new DataInputStream(new InflaterStream(new ByteArrayInputStream(data)));
            }
            MenuItemTree root = Strings.newResponse();
            TlvCodec.read(input, root);
            MenuItemTree listNode;
            if((listNode = TlvCodec.child(root, 0)).status == 0)
            {
                cookie = stringValue(TlvCodec.child(listNode, 1));
                MenuItemTree entry;
                // The cloud list is cleared before refilling when entries are present, or when
                // none came and no cookie is known; otherwise the old entries stay.
                if((entry = TlvCodec.child(listNode, 0)).status == 0 || entry.status == -1 && Util.isEmpty(cookie))
                    cloudItems.removeAllElements();
                for(; entry != null && entry.status == 0; entry = entry.next)
                {
                    DownloadItem item = new DownloadItem();
                    item.id = ++itemSeq;
                    item.kind = 1;
                    MenuItemTree field;
                    DownloadItem parsed;
                    if((field = TlvCodec.child(entry, 0)) != null && field.value != null)
                    {
                        ((Object[])item.task)[3] = (String)field.value;
                        MenuItemTree stateNode = TlvCodec.child(entry, 1);
                        // Server states are shifted up by 4, so a server 0 becomes 4 and 3 becomes
                        // 7, matching the cloud cases in rowTexts.
                        item.state = stateNode != null && stateNode.value != null ? (byte)(((Integer)stateNode.value).intValue() + 4) : (byte)4;
                        MenuItemTree progressNode;
                        if((progressNode = TlvCodec.child(entry, 2)) != null && progressNode.value != null)
                            ((byte[])((Object[])item.task)[1])[3] = ((Integer)progressNode.value).byteValue();
                        ((Object[])item.task)[2] = strOr(TlvCodec.child(entry, 3), null);
                        item.url = strOr(TlvCodec.child(entry, 4), null);
                        item.cookie = strOr(TlvCodec.child(entry, 5), null);
                        item.referer = strOr(TlvCodec.child(entry, 6), null);
                        item.name = strOr(TlvCodec.child(entry, 7), null);
                        item.total = intOr(TlvCodec.child(entry, 8), 0);
                        item.startTime = intOr(TlvCodec.child(entry, 9), 0);
                        item.remaining = intOr(TlvCodec.child(entry, 10), 0);
                        item.setCategory((byte)intOr(TlvCodec.child(entry, 11), item.getCategory()));
                        ((int[])((Object[])item.task)[0])[0] = intOr(TlvCodec.child(entry, 12), 0);
                        parsed = item;
                    } else
                    {
                        parsed = null;
                    }
                    if(parsed != null)
                        cloudItems.addElement(parsed);
                }

                listToken = stringValue(TlvCodec.child(listNode, 3));
                MenuItemTree targetNode;
                if((targetNode = TlvCodec.child(listNode, 2)).status == 0)
                {
                    targetName = strOr(TlvCodec.child(targetNode, 0), targetName);
                    targetPath = strOr(TlvCodec.child(targetNode, 1), targetPath);
                } else
                if(Util.isEmpty(listToken))
                {
                    targetName = null;
                    targetPath = null;
                }
            }
            // Result code 2 clears every cloud item and flag 1, and may supply the folder link;
            // any other code sets flag 1. Codes 1 and 3 keep the task for up to two more tries,
            // and all other codes remove it.
            for(MenuItemTree result = TlvCodec.child(root, 1); result != null && result.status == 0; result = result.next)
            {
                int code;
                if((code = ((Integer)TlvCodec.child(result, 1).value).intValue()) == 2)
                {
                    removeCloudItems(items);
                    cloudItems.removeAllElements();
                    stateFlags = (byte)Util.clearFlag(stateFlags, 1);
                    folder = strOr(TlvCodec.child(result, 3), folder);
                } else
                {
                    stateFlags = (byte)Util.setFlag(stateFlags, 1);
                }
                String taskId = (String)TlvCodec.child(result, 2).value;
                if(code != 1 && code != 3)
                {
                    removeByTaskId(pendingTasks, taskId);
                } else
                {
                    DownloadItem task;
                    if((task = findByTaskId(pendingTasks, taskId)) != null)
                    {
                        if(task.getRetries() >= 2)
                            removeByTaskId(pendingTasks, taskId);
                        else
                            task.setRetries(task.getRetries() + 1);
                    }
                }
                switch(code)
                {
                case 4:
                    AppContext.getInstance().showToast(StringTable.get(633));
                    break;

                case 5:
                    AppContext.getInstance().showToast(StringTable.get(634));
                    break;

                case 6:
                    AppContext.getInstance().showToast(StringTable.get(635));
                    break;

                case 7:
                    AppContext.getInstance().showToast(StringTable.get(636));
                    break;

                default:
                    break;
                }
                // The task is also removed from newItems, since the server has answered for it.
                removeByTaskId(newItems, taskId);
                listVersion = intOr(TlvCodec.child(result, 4), listVersion);
            }

            int newCount;
            if((newCount = newItems.size()) > 0)
            {
                // Added items that failed (state 10) are dropped. Those still waiting are put at
                // the front of the cloud list while it is available, so they stay visible until
                // the server lists them.
                for(int i = newCount - 1; i >= 0; i--)
                {
                    DownloadItem item = (DownloadItem)newItems.elementAt(i);
                    if(item.state == 10)
                        newItems.removeElementAt(i);
                    else
                    if(Util.hasFlag(stateFlags, 1) && cloudItems.indexOf(item) < 0)
                        cloudItems.insertElementAt(item, 0);
                }
            }
            int taskCount = pendingTasks.size();
            // Every pending task other than an add copies its waiting state onto the matching
            // cloud item, so a queued delete or rename shows right away.
            for(int i = 0; i < taskCount; i++)
            {
                DownloadItem task;
                DownloadItem match;
                if((task = (DownloadItem)pendingTasks.elementAt(i)).getTaskType() != 2 && (match = findByCloudId(cloudItems, task.getCloudId())) != null)
                    match.state = task.state;
            }

            // Replaces the cloud part of the shared list. Polling continues while any cloud item
            // is in a state other than 4 or 7 and stops when all are.
            if(Util.hasFlag(stateFlags, 1))
            {
                removeCloudItems(items);
                int cloudCount = cloudItems.size();
                boolean active = false;
                for(int i = 0; i < cloudCount; i++)
                {
                    DownloadItem item = (DownloadItem)cloudItems.elementAt(i);
                    if(item.state != 4 && item.state != 7)
                        active = true;
                    items.addElement(item);
                }

                if(active)
                    startTimer(true, true);
                else
                    stopTimer();
            }
        }
        catch(Exception exception) { }
        finally
        {
            Util.closeQuietly((InputStream)null);
            Util.closeQuietly(body);
            Util.closeQuietly(rawBytes);
        }
    }

    /**
     * Removes every kind 1 item, walking backwards so removals do not skip entries.
     */
    private static void removeCloudItems(Vector vector)
    {
        int size;
        if(vector != null && (size = vector.size()) > 0)
        {
            for(int i = size - 1; i >= 0; i--)
            {
                if(((DownloadItem)vector.elementAt(i)).kind == 1)
                    vector.removeElementAt(i);
            }
        }
    }

    /**
     * String fields arrive as UTF-8 byte arrays, while stringValue is for fields already held as
     * String; a missing node or value gives the fallback.
     */
    private static String strOr(MenuItemTree node, String fallback)
    {
        if(node != null && node.value != null)
            return Util.decodeUtf8((byte[])node.value);
        return fallback;
    }

    private static String stringValue(MenuItemTree node)
    {
        if(node != null && node.value != null)
            return (String)node.value;
        return null;
    }

    private static int intOr(MenuItemTree node, int fallback)
    {
        if(node != null && node.value != null)
            return ((Integer)node.value).intValue();
        return fallback;
    }

    private static DownloadItem findByCloudId(Vector vector, String key)
    {
        if(Util.isEmpty(key))
            return null;
        int size = vector.size();
        for(int i = 0; i < size; i++)
        {
            DownloadItem item = (DownloadItem)vector.elementAt(i);
            if(key.equals(item.getCloudId()))
                return item;
        }

        return null;
    }

    private static DownloadItem findByTaskId(Vector vector, String s)
    {
        if(Util.isEmpty(s))
            return null;
        int size = vector.size();
        for(int i = 0; i < size; i++)
        {
            DownloadItem item = (DownloadItem)vector.elementAt(i);
            if(s.equals(String.valueOf(item.id)))
                return item;
        }

        return null;
    }

    /**
     * Removes only the first item whose id, as a decimal string, equals the task id; an empty id
     * removes nothing.
     */
    private static boolean removeByTaskId(Vector vector, String s)
    {
        if(Util.isEmpty(s))
            return false;
        int size = vector.size();
        for(int i = 0; i < size; i++)
        {
            if(s.equals(String.valueOf(((DownloadItem)vector.elementAt(i)).id)))
            {
                vector.removeElementAt(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Starts the 10-second poll only in mode 3 with the cloud list available and no timer running.
     * Without force, it also needs an item in a state other than 4 or 7. delayed puts the first
     * tick 10 seconds out instead of immediately.
     */
    public final void startTimer(boolean force, boolean delayed)
    {
        if(mode == 3 && Util.hasFlag(stateFlags, 1) && refreshTimer == null)
        {
            if(!force)
            {
                int size = cloudItems.size();
                boolean active = false;
                for(int i = 0; i < size; i++)
                {
                    DownloadItem item = (DownloadItem)cloudItems.elementAt(i);
                    if(item.state != 4 && item.state != 7)
                    {
                        active = true;
                        break;
                    }
                }

                if(!active)
                    return;
            }
            refreshTimer = new Timer();
            lastActionTime = System.currentTimeMillis();
            refreshTimer.schedule(new RefreshTask(3, this), delayed ? 10000L : 0L, 10000L);
        }
    }

    public final void stopTimer()
    {
        if(refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Creates the three queues on first use and starts a worker thread (ActionThread code 23) when
     * none is alive. Flag 2 is set before start so the new loop does not exit at once.
     */
    private void ensureWorker()
    {
        if(pendingTasks == null)
        {
            pendingTasks = new Vector();
            newItems = new Vector();
            cloudItems = new Vector();
        }
        if(worker == null || !worker.isAlive())
        {
            stateFlags = (byte)Util.setFlag(stateFlags, 2);
            worker = new ActionThread(23, this);
            worker.start();
        }
    }

    /**
     * Timer callback: after 60 idle seconds the timer stops itself; on a page whose action is
     * "ext:dwsave" nothing happens; otherwise a sync is queued if none is pending.
     */
    public final void onTick()
    {
        try
        {
            // Stop polling after a minute without user action.
            // 一分钟无用户操作后停止轮询。
            if(System.currentTimeMillis() - lastActionTime >= 60000L)
            {
                stopTimer();
                return;
            }
            if(app.currentView().getResolvedPage().action == "ext:dwsave")
                return;
            startQueue();
        }
        catch(Exception exception) { }
    }

    /**
     * Switches to the cloud section, which also queues a sync through applyMode.
     */
    public final void onPause()
    {
        applyMode(3);
    }

    /**
     * Reads the "fn" field from the open dialog's form values (names in row 0, values in row 1).
     * It sets the selected item's name and queues task type 6 with state 9. With no dialog or no
     * such field, nothing happens.
     */
    public final void onFileName()
    {
        Deck curPage;
        if((curPage = app.currentView().dialogPage) == null)
            return;

        String field[][] = curPage.view.getFormValues();
        for(int i = 0; i < field[0].length; i++)
            if("fn".equals(field[0][i]))
            {
                String newName = field[1][i];
                lastActionTime = System.currentTimeMillis();
                selectedItem().name = newName;
                enqueue(null, (byte)6, (byte)9);
                return;
            }
    }

    /**
     * Rebuilds the cloud view while it is shown, saving the cursor first unless it sits on a
     * section header, so refreshes from the worker keep the row in view.
     */
    private void checkSession()
    {
        if(mode == 3)
        {
            Deck page;
            byte data[];
            if((data = (page = window.getResolvedPage()).getFocusedData()) != null && data[0] != 56)
                savedIndex = page.cursorIndex;
            applyModeNow(3, false);
        }
    }

    /**
     * Sets the same initial static values as the static initializer.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("k");
        items = new Vector();
        chunkSize = 1000;
        mode = 1;
        downloadCount = 0;
        sharedSn = null;
        uploadPath = null;
        serverHost = null;
        itemSeq = 0;
        lastFileFolder = "/";
        lastPageFolder = "/";
    }

    /**
     * Drops the static references and zeroes the counters; items is null afterwards, so the static
     * members must not be used until staticClinitSuperClone runs again.
     */
    public static void staticSuperCleaningRoutine()
    {
        items = null;
        chunkSize = 0;
        mode = 0;
        downloadCount = 0;
        sharedSn = null;
        uploadPath = null;
        serverHost = null;
        itemSeq = 0;
        lastFileFolder = null;
        lastPageFolder = null;
        cloudItems = null;
        stateFlags = 0;
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable can be thrown
     * unchanged without being declared. The return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

}
