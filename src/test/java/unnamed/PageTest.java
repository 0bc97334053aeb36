/*
 * Builds one page by calling Deck's builder methods in order: body, content, title and style, a
 * cell, rows of text, one input field, then the closing calls. It shows the page in the main
 * window and checks its layout, its focus and form values, and what Back and clearing do to it.
 * The page and the application are shared by all three tests. The last test clears and disposes
 * the window, so it affects anything that runs after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A page built with the screens' own builder calls, shown by the main window. */
public class PageTest {
    static AppContext app;
    static Deck page;
    /**
     * Long enough that the layout must split it over at least two lines.
     */
    static final String LONG = "A line of text long enough to be wrapped at the width of the phone's screen";

    @BeforeClass
    public static void build() throws Exception {
        Phone.start();
        app = AppContext.getInstance();
        page = Deck.obtain();
        page.setTarget("ext:test");
        page.setLayout(1);
        page.beginBody();
        page.beginContent();
        page.setTitle("Test");
        page.setStyle("background-color:#1874CD;");
        page.beginCell();
        page.writeText("Name:".toCharArray());
        page.endTag();
        page.writeText("value".toCharArray());
        page.endRow();
        page.writeText(LONG.toCharArray());
        page.endRow();
        // The page's only form field, named n with the value old, which the focus test finds and
        // edits.
        page.addField(0, "n", null, "old", null, AppContext.font, 4, 512, -1, 2, 1, false);
        page.finish(true, -1);
        page.endTag();
        page.end();
        app.mainView.openSubPage(page);
        app.refresh();
    }

    private static byte[] text(String s) {
        return Phone.text(page, s);
    }

    /**
     * positionOf writes the record's x and y within the content layout into p; y is measured
     * inside the content area, so a screen pixel needs contentTop added.
     */
    private static int[] at(byte[] rec) {
        int[] p = new int[2];
        page.positionOf(page.contentLayout, rec, p);
        return p;
    }

    @Test
    public void layoutWrapsTextAndPutsCellsSideBySide() {
        Image img = Phone.screen();
        byte[] label = text("Name:");
        byte[] value = text("value");
        int lh = Util.lineHeight(AppContext.font);
        // Label and value count as side by side when their tops differ by less than one line
        // height and the value starts at or after the label's right edge.
        assertTrue(Math.abs(at(label)[1] - at(value)[1]) < lh);
        assertTrue(at(value)[0] >= at(label)[0] + LayoutNode.getWidth(label));
        // Parameter 1 of the long text's record is an index into lineRuns, where its wrapped lines
        // are kept; every line must fit the screen width.
        byte[][] lines = (byte[][]) page.lineRuns.elementAt(LayoutNode.readParam(text(LONG), Deck.TEXT_PARAMS, 1));
        assertTrue(lines.length >= 2);
        for (int i = 0; i < lines.length; i++) assertTrue(LayoutNode.getWidth(lines[i]) <= AppContext.screenWidth);
        int[] px = new int[1];
        // One pixel just inside the label's top-left corner, moved down by contentTop into screen
        // coordinates, must show the style's colour 0x1874CD; the mask drops the alpha byte.
        img.getRGB(px, 0, 1, at(label)[0] + 1, AppContext.contentTop + at(label)[1] + 1, 1, 1);
        assertEquals(0x1874CD, px[0] & 0xFFFFFF);
    }

    @Test
    public void focusMovesToTheFieldAndItsValueIsKept() throws Exception {
        PageWindow w = app.mainView;
        // Focus moves down at most four times, until the focused record's first byte is 7, the
        // type expected for the field.
        for (int i = 0; i < 4 && (page.getFocusedData() == null || page.getFocusedData()[0] != 7); i++) {
            w.forwardCommand(Canvas.DOWN, new int[1]);
        }
        byte[] field = page.getFocusedData();
        assertEquals(7, field[0]);
        assertEquals("old", new String(AttributeReader.readChars(page.strings, field)));
        // After setValue by the field's id, getFormValues returns names in row 0 and values in row
        // 1, so v[0][0] is n and v[1][0] is new.
        page.view.setValue(AttributeReader.idOf(field), "new".toCharArray());
        String[][] v = page.view.getFormValues();
        assertEquals("n", v[0][0]);
        assertEquals("new", v[1][0]);
    }

    @Test
    public void backFromTheFirstPageKeepsIt() {
        PageWindow w = app.mainView;
        // The right softkey on the first page opened must leave that same page shown.
        w.onSoftkey(w.getRightSoftkey());
        assertEquals(page, w.getResolvedPage());
        // clearing the history under a screen (bookmarks) keeps the web page
        app.runCommand((byte) 4);
        w.clear();
        w.dispose();
        assertEquals(page, w.getResolvedPage());
    }
}
