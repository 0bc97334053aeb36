/*
 * Implements a file browser screen that lists folders and files as items in a Deck page, and lets
 * the user navigate, open, pick, copy, paste, rename, delete and inspect them. loadDirectory fills
 * a page for a path: at "/" it lists the storage roots built by buildRoots and the file system
 * roots, and elsewhere it lists a "..." parent entry and the directory's contents. Keys and soft
 * keys reach onAction, keyPressed and handleAction, which read the selected item's entry and
 * either navigate through sendPage or run the file operation. The static currentDir keeps the last
 * browsed folder across instances, and copiedPath and copiedName hold the clipboard between copy
 * and paste.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class FileBrowser extends BaseScreen
{
	/**
	 * Last folder browsed, shared by every instance; saveLocation writes it and the browse mode
	 * reopens it.
	 */
	public static String currentDir;
	
	private static final byte MODE_BROWSE = 0;
	private static final byte MODE_SELECT = 1;
	private static final byte MODE_SELECT_FILE = 2;
	private static final byte ROOT_FILE = 0;
	private static final byte ROOT_URL = 1;
	/**
	 * Chooses the starting folder, the menu and whether picking a file or folder reports back to
	 * the opener.
	 */
	private byte mode = MODE_BROWSE;
	/**
	 * ROOT_URL limits listings to folders and ".uhtml" files and starts from
	 * DownloadScreen.lastPageFolder.
	 */
	private byte root = ROOT_FILE;
	private Command2 renameCommand = null;
	private Command2 backCommand = null;
	private Vector roots;
	/**
	 * Holds {new name, path} from the rename form until applyRename consumes it.
	 */
	private Object pendingRename = null;
	/**
	 * Clipboard set by the copy action; copiedName is also the name the pasted copy gets in the
	 * target folder.
	 */
	private String copiedPath = null;
	private String copiedName = null;
	
	static {
		MultiME.classLoaded("e");
		currentDir = "/";
	}
	
	/**
	 * Path starts at "/" and is replaced by a remembered folder depending on mode and root; the
	 * roots list is built last, after the menu and soft keys.
	 */
	public FileBrowser(AppContext session, PageWindow w, int mode, int root)
	{
		super(session, w);
		this.mode = (byte)mode;
		this.root = (byte)root;
		this.path = "/";
		
		if (this.mode == MODE_BROWSE) {
			if (root == ROOT_FILE) {
				this.path = currentDir;
			} else if (root == ROOT_URL) {
				this.path = DownloadScreen.lastPageFolder;
			}
			leftKey = new Command2(StringTable.get(3), (short) -1);
			rightKey = new Command2(StringTable.get(8), (short) -1);
			renameCommand = new Command2(StringTable.get(29), (short) -1);
			backCommand = new Command2(StringTable.get(116), (short) -1);
			menu = new ListMenu(10, -121, this.app);
			// The open item is offered only when the platform can open files or when browsing
			// saved pages, matching the check in activateSelected.
			if (Platform.supportsOpen() || root == ROOT_URL) {
				menu.addItem(StringTable.get(4), (byte) 104, null);
			}
			menu.addItem(StringTable.get(517), (byte) 21, null);
			menu.addItem(StringTable.get(518), (byte) 23, null);
			menu.addItem(StringTable.get(520), (byte) 24, null);
			menu.addItem(StringTable.get(522), (byte) 25, null);
			menu.addItem(StringTable.get(519), (byte) 3, null);
			menu.addItem(StringTable.get(532), (byte) 101, null);
			setCommands(leftKey, rightKey);
		}
		else if (mode == MODE_SELECT) {
			if (root == ROOT_FILE) {
				this.path = DownloadScreen.lastFileFolder;
			} else if (root == ROOT_URL) {
				this.path = DownloadScreen.lastPageFolder;
			}
			leftKey = new Command2(StringTable.get(3), (short) -1);
			rightKey = new Command2(StringTable.get(8), (short) -1);
			buildMenu(MODE_SELECT);
			setCommands(leftKey, rightKey);
		} else if (mode == MODE_SELECT_FILE) {
			this.path = DownloadScreen.lastFileFolder;
			leftKey = new Command2(StringTable.get(3), (short) -1);
			rightKey = new Command2(StringTable.get(8), (short) -1);
			buildMenu(MODE_SELECT_FILE);
			setCommands(leftKey, rightKey);
		}
		roots = buildRoots();
	}
	
	/**
	 * At "/" there is no parent to go to, so only the right soft key is shown.
	 */
	public final void setCommands(Command2 left, Command2 right)
	{
		if (isAtRoot()) {
			window.setSoftkeys(null, right);
		} else {
			window.setSoftkeys(left, right);
		}
	}
	
	public final void openRoot(Deck dst)
	{
		sendPage(dst, path);
	}
	
	private final boolean isAtRoot()
	{
		return "/".equals(path);
	}
	
	/**
	 * Passes this browser, the deck and the path to ActionThread code 20 and opens the deck in the
	 * window without waiting for that thread; a null deck is replaced with a fresh one.
	 */
	private void sendPage(Deck dst, String p)
	{
		if (dst == null) {
			dst = Deck.obtain();
		}
		new ActionThread(20, new Object[] {this, dst, p}).start();
		window.openSubPage(dst);
	}
	
	/**
	 * Any failure to open or list p falls back to "/", where the file system roots are listed
	 * instead; if even that gives no list, a message is shown (a permission hint when file access
	 * is unavailable) and the screen closes through saveLocation. Path is only updated once a list
	 * was obtained, so a failed navigation keeps the old folder.
	 */
	public final void loadDirectory(Deck dst, String p)
	{
		FileHandle f = null;
		String[] list = null;
		
		try {
			if ("/".equals(p) == false) {
				try {
					f = FileHandle.open(p, 3);
					if (f != null) {
						list = f.list();
					}
				} catch (Exception e) {
					app.showError();
					p = "/";
				} finally {
					// This runs on success too, so a folder whose list call returned null is
					// treated like an error and browsing drops back to "/".
					if (list == null) {
						p = "/";
					}
				}
			}
			if ("/".equals(p)) {
				final FileHandle rootHandle = FileHandle.open(null, -1);
				if (rootHandle != null) {
					list = rootHandle.listRoots();
				} else {
					list = null;
				}
			}
			if (list == null) {
				if (Platform.hasFileAccess() == false) {
					app.showToast(StringTable.get(88)+StringTable.get(543));
				} else {
					app.showError();
				}
				saveLocation();
				return;
			}
			
			// From here path is the folder actually shown; getSelectedPath, isAtRoot and
			// navigateTo all build on it.
			this.path = p;
			
			if (dst == null) {
				dst = Deck.obtain();
			}
			dst.setLayout(1);
			dst.setTarget("ext:fls");
			dst.clearOption(10);
			dst.clearOption(9);
			dst.clearOption(15);
			dst.flags |= 8;
			dst.setCount(2);
			dst.beginBody();
			dst.beginContent();
			// Items take the screen width less the deck padding on both sides, and one text line
			// plus 4 pixels of height.
			final int width = AppContext.screenWidth - (dst.padding << 1);
			final int height = Util.lineHeight(AppContext.font) + 4;
			dst.scrollY = 0;
			
			if (!isAtRoot()) {
				// The parent entry carries flags {1, 3}: kind 1 makes it act as a folder, and flag
				// 2 in the second byte makes activation go up a level instead of down.
				PageWindow.addItem(dst, 57, width, height, new Object[] {"...", "...", new byte[] {1, 3}});
			} else {
				for (int i = 0; i < roots.size(); i++) {
					PageWindow.addItem(dst, 57, width, height, (Object[])roots.elementAt(i));
				}
			}
			
			if (root == ROOT_URL) {
				for (int i = 0; list != null && i < list.length; i++) {
					String name = list[i];
					boolean isFile = !name.endsWith("/");
					// Skips files not ending in ".uhtml" and any name with a slash before its last
					// character, such as "a/b", so only direct children are shown.
					if ((isFile && name.endsWith(".uhtml") == false) || name.indexOf('/') >= 0 && name.indexOf('/') < name.length()-1) {
						continue;
					}
					if (isFile == false) {
						// Folder names arrive with a trailing slash, e.g. "music/", which is
						// removed for display; navigateTo adds it back.
						name = name.substring(0, name.length()-1);
					}
					PageWindow.addItem(dst, 57, width, height,
									new Object[] {name, name, new byte[] {isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1} });
				}
			} else {
				// folders are listed in the first pass, files in the second
				for (int pass = 0; pass < 2; pass++) {
					for (int i = 0; list != null && i < list.length; i++) {
						String name = list[i];
						boolean isFile = !name.endsWith("/");
						// The condition lets folders through only in pass 0 and files only in pass
						// 1, so all folders come before all files.
						if ((!isFile || pass != 0) && (isFile || pass != 1)) {
							if (name.indexOf('/') >= 0 && name.indexOf('/') < name.length()-1) {
								continue;
							}
							if (isFile == false) {
								name = name.substring(0, name.length()-1);
							}
							PageWindow.addItem(dst, 57, width, height,
											new Object[] {name, name, new byte[] {isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1} });
						}
					}
				}
			}
			
			dst.endContent();
			dst.end();
			dst.finish(true, -1);
			setCommands(leftKey, rightKey);
		} catch (Exception e) {
			saveLocation();
			final String msg = e.toString();
			// Exceptions are matched by their text, so a security exception gets the permission
			// message instead of the generic error.
			if (msg.toLowerCase().indexOf("securityexception") != -1) {
				app.showToast(StringTable.get(88)+StringTable.get(543));
			} else {
				app.showError();
			}
		} finally {
			// Bumping the version and invalidating the page makes the window repaint with the new
			// contents, also after a failure.
			dst.version++;
			window.invalidatePage();
			if (f != null) {
				try {
					if (!f.isClosed()) {
						f.close();
					}
				} catch (Exception thr) { }
			}
		}
	}
	
	public final void onAction(Command2 cmd)
	{
		if (cmd == null) {
			return;
		} else if (cmd == leftKey) {
			window.mainPanel.open(window);
			window.invalidatePage();
		} else if (cmd == rightKey) {
			// Right soft key first closes an open main panel, then goes up a folder, and at "/"
			// closes the browser.
			if (window.mainPanel != null && window.mainPanel.active == 1) {
				window.mainPanel.reset();
				window.invalidatePage();
			} else if (isAtRoot() == false) {
				navigateTo(null);
			} else {
				saveLocation();
				app.refresh();
			}
		} else if (cmd == backCommand) {
			setCommands(leftKey, rightKey);
			window.navigateBack();
			return;
		} else if (cmd == renameCommand) {
			// The rename form has a text field "n" with the new name and a value "h" with the full
			// path; getFormValues gives names in row 0 and values in row 1, so pendingRename
			// becomes {new name, path}.
			final Deck dst = window.getResolvedPage();
			String[][] fields = dst.view.getFormValues();
			if (dst.action.equals("ext:fls-rename")) {
				if (fields != null && fields[0][0] != null && fields[0][0].equals("n")) {
					if (fields[0][1] != null && fields[0][1].equals("h")) {
						if (fields[1][0] != null && fields[1][1] != null) {
							final String name = fields[1][0];
							final String value = fields[1][1];
							pendingRename = new String[] {name, value};
							// The rename itself runs off the UI thread through ActionThread code
							// 6.
							new ActionThread(6, this).start();
						}
					}
				}
			}
		} else if (window != null) {
			window.onSoftkey(cmd);
		}
	}
	
	/**
	 * Every way of closing the browser goes through here, so the next browse session reopens the
	 * same folder.
	 */
	public final void saveLocation()
	{
		currentDir = path;
		window.dispose();
	}
	
	public final boolean hasSelection()
	{
		final Deck dst = window.getResolvedPage();
		if (dst.currentNode != null &&
			dst.cursorIndex != -1)
		{
			return true;
		}
		return false;
	}
	
	private String getSelectedPath()
	{
		// Path ends with "/", so appending the entry's display name gives the full path, e.g.
		// "/a/" and "b.txt" give "/a/b.txt".
		return  path + getSelectedName();
	}
	
	private String getSelectedName()
	{
		Object o = getItemEntry(getSelectedData());
		return (String) ((Object[])o)[0];
	}
	
	public final void handleAction(byte action)
	{
		switch (action)
		{
			// Picks the current folder: its path goes into the opener's text and is remembered as
			// the last folder for that root.
			case 100:
			{
				if (mode == MODE_SELECT) {
					window.opener.setText(path);
					saveLocation();
					if (root == ROOT_FILE) {
						DownloadScreen.lastFileFolder = path;
					} else if (root == ROOT_URL) {
						DownloadScreen.lastPageFolder = path;
					}
				}
				app.refresh();
				break;
			}
			case 101:
			{
				saveLocation();
				app.refresh();
				break;
			}
			// Picks the selected file for an upload form: the parent deck's path is used as a list
			// of allowed extensions and its quota as a size limit, where -1 means no limit and
			// empty types allow any file.
			case 102:
			{
				if (!hasSelection())
					break;
				if (!isWritable())
					break;
				
				boolean canCopy = false;
				// Entries with flag 1, the roots and the "..." item, can't be picked.
				final int flags = getSelectedAttribute();
				if (flags != -1) {
					canCopy = !Util.hasFlag(flags, 1);
				}
				if (!canCopy) {
					break;
				}
				
				if (mode == MODE_SELECT_FILE) {
					if (app != null) {
						final Deck parent = window.opener.getResolvedPage();
						final String fileTypes = parent.getPath();
						final int quota = parent.getQuota();
						final String selection = getSelectedPath();
						if (quota == -1 || quota >= fileSize(selection)) {
							// The extension is searched for without its first character inside
							// fileTypes.
							if (!Util.notEmpty(fileTypes) || Util.indexOf(fileTypes, FileHandle.extension(selection).substring(1), 0) != -1) {
								parent.setValue(selection.toCharArray());
								DownloadScreen.lastFileFolder = path;
								saveLocation();
							} else {
								window.showWarnings(new String[] {StringTable.get(161)});
							}
						} else {
							window.showWarnings(new String[] { Util.labelOf(StringTable.get(160), Util.formatSize(quota))});
						}
					} else {
						saveLocation();
					}
				}
				app.refresh();
				break;
			}
			case 103:
			{
				if (app != null) {
					app.getOpener().setText("");
				}
				saveLocation();
				break;
			}
			case 1:
			{
				keyPressed(8, new int[1]);
				break;
			}
			case 3:
			{
				// Pasting needs a prior copy; the copy itself runs through ActionThread code 5.
				if (hasCopiedFile() == false) {
					app.showToast(StringTable.get(531));
					break;
				}
				new ActionThread(5, this).start();
				break;
			}
			case 21:
			{
				if (!hasSelection())
					break;
				if (!isWritable())
					break;
				// The window may handle deletion itself; if it doesn't, ActionThread code 7 does
				// it.
				if (!window.sendCommandWith((byte) -121, action, null)) {
					new ActionThread(7, this).start();
				}
				break;
			}
			case 23:
			{
				int flags = getSelectedAttribute();
				boolean canUse = false;
				if (flags == -1) {
					canUse = false;
				}
				if (!Util.hasFlag(flags, 1)) {
					canUse = true;
				}
				if (canUse) {
					// Only the location is stored; the file is read when pasting, so changes made
					// between copy and paste are included.
					copiedPath = getSelectedPath();
					copiedName = getSelectedName();
					app.showToast(StringTable.get(530));
				} else {
					app.showError();
				}
				break;
			}
			case 24:
			{
				if (!hasSelection())
					break;
				if (!isWritable())
					break;
				final FileBrowser browser = this;
				Deck dst = Deck.obtain();
				try {
					// Builds a form whose target "ext:fls-rename" is checked in onAction; the
					// rename soft key submits it.
					dst.setTarget("ext:fls"+"-rename");
					dst.setLayout(1);
					dst.beginBody();
					dst.beginContent();
					dst.setTitle(StringTable.get(520));
					char[] tmp = browser.getSelectedPath().toCharArray();
					dst.writeText(tmp);
					dst.endRow();
					
					// Editable field "n" starts with the current name, and the hidden value "h"
					// carries the full path so the rename knows which file to change.
					dst.addField(0, "n", null, browser.getSelectedName(), null, AppContext.font, 4, 512, -1, 2, 1, false);
					dst.addValue(Util.toBytes("h"), null, Util.toBytes(browser.getSelectedPath()), 0);
					
					dst.finish(true, -1);
					dst.endTag();
					dst.end();
					browser.window.openSubPage(dst);
					browser.window.setSoftkeys(browser.renameCommand, browser.backCommand);
				} catch (Exception thr) { }
				finally {
					browser.window.invalidatePage();
				}
				break;
			}
			case 25:
			{
				if (!hasSelection())
					break;
				if (!isWritable())
					break;
				
				final FileBrowser browser = this;
				Deck dst = Deck.obtain();
				dst.setLayout(1);
				FileHandle f = null;
				try {
					dst.setTarget("ext:fls"+"-attribute");
					dst.beginBody();
					dst.beginContent();
					dst.setTitle(StringTable.get(522));
					
					//Name
					dst.setStyle("background-color:#1874CD;"); 
					dst.beginCell();
					char[] tmp = (Util.labelOf(StringTable.get(529), ":")).toCharArray();
					dst.writeText(tmp);
					dst.endTag();
					dst.writeText(browser.getSelectedName().toCharArray());
					dst.endRow();
					
					//Path
					dst.setStyle("background-color:#1874CD;"); 
					dst.beginCell();
					tmp = (Util.labelOf(StringTable.get(523), ":")).toCharArray();
					dst.writeText(tmp);
					dst.endTag();
					dst.writeText(browser.path.toCharArray());
					dst.endRow();
					
					//Size
					f = FileHandle.open(browser.getSelectedPath(), 3);
					// Size is shown only for files.
					if (!f.isDirectory()) {
						dst.setStyle("background-color:#63B8FF;"); 
						dst.beginCell();
						tmp = (Util.labelOf(StringTable.get(524), ":")).toCharArray();
						dst.writeText(tmp);
						dst.endTag();
						tmp = (Util.formatSize(f.size())).toCharArray();
						dst.writeText(tmp);
					}
					
					//Last Modified
					dst.setStyle("width:100%");
					dst.beginRow();
					tmp = (Util.labelOf(StringTable.get(525), ":")).toCharArray();
					dst.writeText(tmp);
					tmp = (Util.formatDateTime(-1, f.getLastModified())).toCharArray();
					dst.writeText(tmp);
					
					//Hidden Attribute
					dst.setStyle("width:100%");
					dst.beginRow();
					tmp = (Util.labelOf(StringTable.get(526), ":")).toCharArray();
					dst.writeText(tmp);
					tmp = ((f.isHidden() ? StringTable.get(150) : StringTable.get(151))).toCharArray();
					dst.writeText(tmp);
					dst.endRow();
					
					//Read Only Attribute
					tmp = (Util.labelOf(StringTable.get(527), ":")).toCharArray();
					dst.writeText(tmp);
					tmp = ((f.isReadOnly() ? StringTable.get(150) : StringTable.get(151))).toCharArray();
					dst.writeText(tmp);
					dst.endRow();
					
					//System Attribute
					tmp = (Util.labelOf(StringTable.get(528), ":")).toCharArray();
					dst.writeText(tmp);
					tmp = ((f.isSystem() ? StringTable.get(150) : StringTable.get(151))).toCharArray();
					dst.writeText(tmp);
					dst.endRow();
					
					dst.endTag();
					dst.end();
					browser.window.openSubPage(dst);
					browser.window.setSoftkeys(null, browser.backCommand);
				} catch (Exception thr) {
					app.showError();
				}
				finally {
					try {
						if (f != null && !f.isClosed()) {
							f.close();
						}
					} catch (Exception thr) { }
					browser.window.invalidatePage();
				}
				break;
			}
			case 104:
			{
				activateSelected();
				break;
			}
		}
	}
	
	public final void pasteFile()
	{
		if (copyFile()) {
			navigateTo("");
			app.showToast(StringTable.get(535));
		} else {
			navigateTo("");
			app.showError();
		}
	}
	
	public final boolean hasCopiedFile()
	{
		if (copiedName != null && copiedName.length() > 0) {
			return true;
		}
		return false;
	}
	
	/** Copies the file or photo at url into os; false when it was not copied whole (no such file or photo, an I/O error, a stop). */
	public static final boolean copyStream(String url, OutputStream os, Network progress, Deck page, int row, int maxRows, boolean internal)
	{
		boolean copied = false;
		InputStream is = null;
		ByteArrayInputStream bais = null;
		FileHandle f = null;
		try {
			long size;
			byte[] data = null;
			if (internal) {
				data = null;
				if (page != null && page.photos != null) {
					final int id = Integer.parseInt(url.substring("photo://UC_Photo_".length(), url.indexOf(".png")));
					data = (byte[]) page.photos.elementAt(id);
				}
				if (data != null) {
					bais = new ByteArrayInputStream(data);
					is = new DataInputStream(bais);
				}
			} else {
				f = FileHandle.open(url, 3);
				if (f.isDirectory() == false && f.exists()) {
					is = f.openInputStream();
				}
			}
			if (is != null) {
				try {
					int read;
					byte[] buf = new byte[10240];
					final long total = internal ? data.length : f.size();
					StringBuffer s = new StringBuffer(StringTable.get(99));
					long lastTime = 0;
					int writtenSize = 0;

					// Stopping progress ends the loop early; the caller's stream is written up to
					// that point and copied stays false.
					while ((read = is.read(buf)) != -1 && progress.isRunning())
					{
						os.write(buf, 0, read);
						writtenSize += read;
						// Status text is refreshed at most once a second; with row 0 and maxRows 3
						// it reads the prefix, " [1/3] ", then written and total sizes.
						if (System.currentTimeMillis() - lastTime > 1000) {
							s.setLength(StringTable.get(99).length());
							if (maxRows > 1) {
								s.append(" [").append(row+1).append('/').append(maxRows).append("] ");
							}
							s.append(Util.formatSize(writtenSize)).append('/').append(Util.formatSize(total));
							String msg = s.toString();
							if (progress.isRunning()) {
								progress.setStatus(msg);
							}
							lastTime = System.currentTimeMillis();
						}
					}
					// True only when the input reached end of stream, not when the loop was
					// stopped.
					copied = read == -1;
					Platform.pause();
				} catch (IOException e) { }
			}
		} catch (Throwable thr) { }
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) { }
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) { }
			}
			if (f != null && !f.isClosed()) {
				f.close();
			}
		}
		return copied;
	}
	
	/**
	 * Copies copiedPath into the current folder under copiedName, creating the target if it does
	 * not exist; pasting at "/" is refused because that level lists roots, not a folder.
	 */
	private final boolean copyFile()
	{
		if (copiedName == null || copiedName.length() == 0) {
			return false;
		} else if (isAtRoot()) {
			return false;
		}

		OutputStream fos = null;
        InputStream fis = null;
        FileHandle target = null;
        FileHandle src = null;
        boolean flag;
        
        try {
            final String dst = path + copiedName;
            target = FileHandle.open(dst, 3);
            src = FileHandle.open(copiedPath, 3);
            if (!target.exists()) {
                target.create();
            }
            fis = src.openInputStream();
            fos = target.openOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            // Stops at the first read of zero or less, so end of stream ends the copy.
            while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
                fos.write(buffer, 0, len);
            }
            // Streams are closed here as well as in finally so a close error counts as a failed
            // copy.
            fis.close();
            fos.close();

            flag = true;
        } catch (Exception e) { flag = false;
        } finally {
            try { if (fis != null) fis.close(); } catch (Exception thr) {}
            try { if (fos != null) fos.close(); } catch (Exception exc) {}
            try { if (src != null && !src.isClosed()) src.close(); } catch (Exception exc1) {}
            try { if (target != null && !target.isClosed()) target.close(); } catch (Exception exc2) {}
        }
        return flag;
    }
    
    /**
     * Expects pendingRename to have been set by the rename form; names[1] is the path and names[0]
     * the new name.
     */
    public final void applyRename()
    {
    	final String[] names = (String[])pendingRename;
        if (renameFile(names[1], names[0])) {
            // Either way the current folder is reloaded so the list shows the result.
            navigateTo("");
        	app.showDone();
        } else {
            navigateTo("");
        	app.showError();
        }
    }
	
	/**
	 * Returns false without touching the file when either argument is null or empty; new names
	 * over 200 characters are cut to their first 200.
	 */
	public static boolean renameFile(String item, String newName)
	{
		FileHandle f = null;
		boolean flag = false;

        try {
            if (Util.notEmpty(item) && Util.notEmpty(newName)) {
    	        if (newName.length() > 200) {
    	            newName = newName.substring(0, 200);
    	        }
            	f = FileHandle.open(item, 3);
            	f.rename(newName);
                flag = true;
            }
        } catch (Exception ex) {
            flag = false;
        } finally {
            try { if (f != null && !f.isClosed()) f.close(); } catch (Exception thr) {}
        }
        return flag;
    }

	public final void deleteSelected() {
        if (deleteFile(getSelectedPath()))  {
            navigateTo("");
            app.showDone();
        } else {
            navigateTo("");
            app.showError();
        }
    }
	
	/**
	 * Any exception while opening or deleting gives false; the handle is closed either way.
	 */
	public static boolean deleteFile(String item)
	{
		FileHandle f = null;
		boolean flag = true;

        try {
        	f = FileHandle.open(item, 3);
            f.delete();
            flag = true;
        } catch (Exception e) {
            flag = false;
        } finally {
        	try { if (f != null && !f.isClosed()) f.close(); } catch (Exception e) {}
        }
        return flag;
    }

	/**
	 * An open main or menu panel takes every key first; only keys not handled below reach
	 * forwardCommand.
	 */
	public final void keyPressed(int keyCode, int[] args)
	{
		if (window.mainPanel != null) {
			if (window.mainPanel.active == 1) {
				window.mainPanel.keyPressed(keyCode);
				return;
			}
		}
		if (window.menuPanel != null) {
			if (window.menuPanel.active == 1) {
				window.menuPanel.keyPressed(keyCode);
				return;
			}
		}
		
		switch (keyCode)
		{
			case 8:
			case 53: //select
			{
				// activateSelected returns false for items that are not browser entries, which
				// then fall through to the window.
				if (activateSelected()) {
					return;
				}
				break;
			}
			case -6: //leftSoftkey
			{
				onAction(window.getLeftSoftkey());
				return;
			}
			case -7: //rightSoftkey
			{
				onAction(window.getRightSoftkey());
				return;
			}
			// Delete key runs the same action as the delete menu item.
			case -8: //delete
			{
				handleAction((byte) 21);
				app.refresh();
				return;
			}
		}
		window.forwardCommand(keyCode, args);
	}
	
	/**
	 * The "..." entry has flag 2 and so is never writable; -1 from an empty selection also gives
	 * false.
	 */
	public final boolean isWritable()
	{
		int flags = getSelectedAttribute();
		boolean writable = false;
		if (flags != -1) {
			writable = !Util.hasFlag(flags, 2);
		}
		return writable;
	}
	
	/**
	 * Returns the second flag byte of the selected entry, or -1 when nothing is selected or the
	 * item is not of type 57.
	 */
	private final int getSelectedAttribute()
	{
		byte[] data = getSelectedData();
		return data == null || data[0] != 57 ? -1 : ((byte[])((Object[])getItemEntry(data))[2])[1];
	}
	
	/**
	 * The cursor item is either a raw byte array or a LayoutNode carrying one; both are reduced to
	 * the byte data that holds the entry key.
	 */
	private byte[] getSelectedData()
	{
		final Deck dst = window.getResolvedPage();
		final LayoutNode layout = dst.currentNode;
		final int selected = dst.cursorIndex;
		// Out-of-range or non-selectable cursors give null, which the callers treat as no
		// selection.
		if (layout == null || selected < 0 || selected >= layout.childCount || dst.isSelectable(layout, selected) == false) {
			return null;
		}
		byte[] data = null;
		if (layout != null && selected != -1) {
			if (layout.children[selected] instanceof byte[]) {
				data = (byte[])layout.children[selected];
			} else {
				data = ((LayoutNode)layout.children[selected]).data;
			}
		}
		return data;
	}
	
	/**
	 * The entry key read from the item data indexes the page's entries, which hold the Object[]
	 * passed to PageWindow.addItem: {display name, path part, flags}.
	 */
	private Object getItemEntry(byte[] data)
	{
		Deck dst = window.getResolvedPage();
		int key = LayoutNode.readParam(data, Deck.ENTRY_PARAMS, 0);
		return dst.entries.elementAt(key);
	}
	
	/**
	 * Returns true when the key is used, including when nothing is selected; folders open, the
	 * "..." entry goes up, and files are picked or opened depending on mode.
	 */
	private boolean activateSelected()
	{
		byte[] data;
		if ((data = getSelectedData()) == null)
			return true;
		if (data[0] != 57)
			return false;
		
		final Object[] entry = (Object[])getItemEntry(data);
		final byte[] flags = (byte[])entry[2];
		if (flags[0] == 1) {
			if (Util.hasFlag(flags[1], 2)) {
				navigateTo(null);
			} else {
				navigateTo((String)entry[1]);
			}
		} else if (flags[0] == 0) {
			if (mode == MODE_SELECT) {
				handleAction((byte) 100);
			} else if (mode == MODE_SELECT_FILE) {
				handleAction((byte) 102);
			} else if (mode == MODE_BROWSE) {
				if (Platform.supportsOpen() || root == ROOT_URL) {
					new DownloadScreen(app).openPath(getSelectedPath(), this); 
				}
			}
		}
		
		return true;
	}
	
	/**
	 * A null argument goes to the parent folder; an empty string reloads the current one; anything
	 * else is appended as a subfolder with a trailing slash.
	 */
	private void navigateTo(String newPath)
	{
		final StringBuffer s = new StringBuffer(30);
		if (newPath == null) {
			if (isAtRoot()) {
				return;
			}
			s.append(parentPath(path));
		} else {
			s.append(path).append(newPath);
			if (!"".equals(newPath) && !newPath.endsWith("/")) {
				s.append('/');
			}
		}
		sendPage(null, s.toString());
	}
	
	/**
	 * Cuts after the second-to-last slash, e.g. "/a/b/" gives "/a/".
	 */
	private static String parentPath(String path)
	{
		String result = path;
		int count = 0;
		for (int i = path.length() - 1; i >= 0; i--) {
			if (path.charAt(i) == '/') {
				// Count holds the number of slashes seen until the second one, then its index.
				if (count == 1) {
					count = i;
					break;
				}
				count += 1;
			}
		}
		if (count >= 0) {
			result = result.substring(0, count + 1);
		}
		return result;
	}
	
	/**
	 * Position and size are unpacked from the item data; the icon is centred vertically assuming
	 * 15 pixels of height, e.g. height 20 puts it 2 pixels below y, and the name starts 15 pixels
	 * right of x, ellipsized to fit.
	 */
	public static boolean paintItem(Painter g, Deck dst, byte[] data, Object obj)
	{
		final int x = LayoutNode.getPackedHigh(data, 1);
		final int y = LayoutNode.getPackedLow(data, 1) + 2;
		final int width = LayoutNode.getPackedHigh(data, 5);
		final int height = LayoutNode.getPackedLow(data, 5);
		final int iy = y + ((height - 15) >> 1);
		final Object[] entry = (Object[])obj;
		final String name = (String)entry[0];
		final byte[] flags = (byte[])entry[2];
		Image image = null;
		
		// Icon 27 for the parent entry, 26 for folders and 28 for files.
		if (flags[0] == 1) {
			if (Util.hasFlag(flags[1], 2)) {
				image = Config.getIcon(27);
			} else {
				image = Config.getIcon(26);
			}
		} else if (flags[0] == 0) {
			image = Config.getIcon(28);
		}

        if (image != null) {
            g.drawImage(image, x, iy, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Theme.colors[250]);
        g.setColor(dst.color);
        g.drawClippedString(name, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);

        return true;
	}
	
	/**
	 * Select modes get their own short menu instead of the browse menu built in the constructor.
	 */
	private final void buildMenu(final int mode)
	{
		menu = new ListMenu(10, -121, app);
		if (mode == MODE_SELECT) {
			menu.addItem(StringTable.get(29), (byte) 100, null);
			menu.addItem(StringTable.get(532), (byte) 101, null);
		} else if (mode == MODE_SELECT_FILE) {
			menu.addItem(StringTable.get(533), (byte) 102, null);
			menu.addItem(StringTable.get(556), (byte) 103, null);
			menu.addItem(StringTable.get(532), (byte) 101, null);
		}
	}
	
	/**
	 * Collects up to five storage roots as {name, path, {1, 1}} entries; slots left without a path
	 * are dropped.
	 */
	private static Vector buildRoots()
	{
		Vector roots = new Vector(5);
		String[] names = new String[5];
		String[] paths = new String[5];
		if (Platform.isFileConnSupported() || Platform.isFileConnDirSupported()) {
			// Names and paths come from the standard fileconn.dir system properties when file
			// access is available.
			names[0] = Util.getProperty("fileconn.dir.graphics.name");
			paths[0] = Util.getProperty("fileconn.dir.graphics");
			names[1] = Util.getProperty("fileconn.dir.music.name");
			paths[1] = Util.getProperty("fileconn.dir.music");
			names[2] = Util.getProperty("fileconn.dir.tones.name");
			paths[2] = Util.getProperty("fileconn.dir.tones");
			names[3] = Util.getProperty("fileconn.dir.photos.name");
			paths[3] = Util.getProperty("fileconn.dir.photos");
			names[4] = Util.getProperty("fileconn.dir.videos.name");
			paths[4] = Util.getProperty("fileconn.dir.videos");

			final String rootPrefix = "file://";
			try {
				final int[] ids = {551, 552, 553, 554, 555};
				for (int i = 0; i < names.length; i++) {
					names[i] = baseName(names[i]);
					// Names whose first character code is 256 or below are replaced by the
					// built-in label for that slot.
					if (names[i] == null || (names[i] != null && names[i].charAt(0) <= 256)) {
						names[i] = StringTable.get(ids[i]);
					}
				}
				final int ofs = rootPrefix.length();
				for (int i = 0; i < paths.length; i++) {
					if (paths[i] != null && paths[i].startsWith(rootPrefix)) {
						paths[i] = paths[i].substring(ofs + 1);
					}
				}
			} catch (Exception e) {
			}
		} else {
			if (Platform.hasNandStorage()) {
				names[0] = StringTable.get(551);
				paths[0] = "Nand/picture/";
				names[1] = StringTable.get(552);
				paths[1] = "Nand/music/";
				names[2] = StringTable.get(555);
				paths[2] = "Nand/video/";
			}
		}
		for (int i = 0; i < names.length; i++) {
			if (paths[i] != null) {
				roots.addElement(new Object[] {names[i], paths[i], new byte[] {1, 1}});
			}
		}
		return roots;
	}
	
	/**
	 * Returns the last path segment without a trailing slash, e.g. "a/b/" gives "b"; null and
	 * one-character input come back unchanged.
	 */
	private static String baseName(String path)
	{
		String s = path;
		if (s == null || s.length() <= 1) {
			return path;
		}
		try {
			if (s.endsWith("/")) {
				s = s.substring(0, s.length()-1);
			}
			int slash;
			if ((slash = s.lastIndexOf('/')) >= 0 && slash < s.length()) {
				s = s.substring(slash+1);
			}
		} catch (Exception e) { }
		return s;
	}
	
	/**
	 * Returns -1 when the file can't be opened or sized.
	 */
	private static long fileSize(String url)
	{
		FileHandle f = null;
		try {
			f = FileHandle.open(url, 3);
			return f.size();
		} catch (Exception e) { }
		finally {
			if (f != null) {
				f.close();
			}
		}
		return -1;
	}
	
	/**
	 * Does the same as the static initializer: registers the class with MultiME and resets
	 * currentDir to "/".
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("e");
		currentDir = "/";
	}
	
	/**
	 * Clears the shared folder; currentDir must be set again before a browse-mode FileBrowser uses
	 * it as its path.
	 */
	public static void staticSuperCleaningRoutine()
	{
		currentDir = null;
	}
}
