package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The one drawing wrapper over an lcdui Graphics: palette colours, font ids, a stack of colour/font/stroke
 * states and of clips, boxed and cut texts, gradients through palette entries.
 * Alignments of the boxed texts: 1 left/top, 2 centre, 3 right/bottom.
 */
public final class Painter {

    /** The UI font (plain small). */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Graphics graphics;

    /**
     * Stacks for save/restore and saveClip/restoreClip; a state is the colour and stroke pair plus
     * the font.
     */
    private final Vector states = new Vector();
    private final Vector clips = new Vector();

    static {
        MultiME.classLoaded("Painter");
    }

    public Painter(Graphics g) {
        graphics = g;
    }

    /** The colour of a palette entry. */
    public static int colorOf(byte index) {
        // The byte is read as unsigned, so (byte) -1 picks entry 255.
        return Theme.colors[index & 0xFF];
    }

    /** Lightens (delta > 0) or darkens each channel of rgb. */
    public static int shade(int rgb, int delta) {
        int r = 0;
        // Each channel is clamped to 0..255 and bits above 24 are dropped: 0x80FF10 with delta 32
        // gives 0xA0FF30.
        for (int s = 0; s < 24; s += 8) {
            r |= Math.max(0, Math.min(255, (rgb >> s & 0xFF) + delta)) << s;
        }
        return r;
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void setColor(byte index) {
        graphics.setColor(colorOf(index));
    }

    public final void setFont(int fontId) {
        graphics.setFont(Util.getFont(fontId));
    }

    public final void setFont(Font f) {
        graphics.setFont(f);
    }

    public final Font getFont() {
        return graphics.getFont();
    }

    /** Stroke: 0 solid, 1 dotted; CSS border styles dotted (29) and dashed (30) are dotted, others solid. */
    public final void setStyle(int style) {
        graphics.setStrokeStyle(style == 1 || style == 29 || style == 30 ? Graphics.DOTTED : Graphics.SOLID);
    }

    /** Pushes colour, font and stroke. */
    public final void save() {
        states.addElement(new Object[] { new int[] { graphics.getColor(), graphics.getStrokeStyle() },
                graphics.getFont() });
    }

    /** Pops what save() pushed; nothing happens when nothing was saved. */
    public final void restore() {
        int n = states.size();
        if (n > 0) {
            Object[] s = (Object[]) states.elementAt(n - 1);
            states.removeElementAt(n - 1);
            int[] v = (int[]) s[0];
            graphics.setColor(v[0]);
            graphics.setStrokeStyle(v[1]);
            graphics.setFont((Font) s[1]);
        }
    }

    /** Pushes the clip (kept in untranslated coordinates). */
    public final void saveClip() {
        Graphics g = graphics;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // The translation is added so that restoreClip gives back the same screen area after a
        // translate: a clip at 10 under a translate of 5 is kept as 15.
        clips.addElement(new int[] { g.getClipX() + tx, g.getClipY() + ty, g.getClipWidth(), g.getClipHeight() });
    }

    public final void restoreClip() {
        int n = clips.size();
        if (n > 0) {
            int[] c = (int[]) clips.elementAt(n - 1);
            clips.removeElementAt(n - 1);
            graphics.setClip(c[0] - graphics.getTranslateX(), c[1] - graphics.getTranslateY(), c[2], c[3]);
        }
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    /** The outline that lies inside the w x h box. */
    public final void strokeBounds(int x, int y, int w, int h) {
        // drawRect covers w + 1 pixels, so w - 1 keeps the outline inside the box.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawLine(int x1, int y1, int x2, int y2, boolean dotted) {
        int s = graphics.getStrokeStyle();
        graphics.setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
        graphics.drawLine(x1, y1, x2, y2);
        // The caller's stroke comes back after the line.
        graphics.setStrokeStyle(s);
    }

    /** Draws an image; a missing (null) image draws nothing. */
    public final void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            // Anchor 0 is taken as top-left.
            graphics.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /** An icon centred on (cx, cy). */
    public final void drawIcon(ItemIcon icon, int cx, int cy) {
        if (icon != null) {
            drawImage(icon.image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Characters with their top-left corner at (x, y). */
    public final void drawChars(char[] text, int off, int len, int x, int y) {
        graphics.drawChars(text, off, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawString(String s, int x, int y, int anchor) {
        if (s != null) {
            graphics.drawString(s, x, y, anchor);
        }
    }

    /** Text aligned in a box and clipped to it. */
    public final void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawClippedString(s, x, y, w, h, hAlign, vAlign, null, true, 0);
    }

    /** Text in a box, cut to fit with "..." after it. */
    public final void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip) {
        drawClippedString(s, x, y, w, h, hAlign, vAlign, "...", clip, 0);
    }

    /**
     * Text aligned in a box. When it is wider than the box and tail is not null, it is cut so that the
     * kept start plus tail (e.g. "..." or "...name.ext") fits. clip keeps the drawing inside the box;
     * offset shifts the text left by that many pixels (a scrolled label).
     */
    public final void drawClippedString(String s, int x, int y, int w, int h, int hAlign, int vAlign, String tail,
            boolean clip, int offset) {
        if (s == null) {
            return;
        }
        Graphics g = graphics;
        Font f = g.getFont();
        if (tail != null && f.stringWidth(s) > w) {
            int room = w - f.stringWidth(tail);
            int n = s.length();
            // When even the tail does not fit, n reaches 0 and only the tail is drawn, wider than
            // the box.
            while (n > 0 && f.substringWidth(s, 0, n) > room) {
                n--;
            }
            s = s.substring(0, n) + tail;
        }
        int tx = x - offset;
        int sw = f.stringWidth(s);
        if (hAlign == 2) {
            // Centred: a box of 100 and text of 60 start at x + 20; text wider than the box starts
            // left of it.
            tx += (w - sw) / 2;
        } else if (hAlign == 3) {
            tx += w - sw;
        }
        int ty = y;
        if (vAlign == 2) {
            ty += (h - f.getHeight()) / 2;
        } else if (vAlign == 3) {
            ty += h - f.getHeight();
        }
        if (clip) {
            // The clip is saved and restored so the caller's clip is unchanged after the call.
            saveClip();
            g.clipRect(x, y, w, h);
        }
        g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
        if (clip) {
            restoreClip();
        }
    }

    /**
     * Wraps text into lines of width w (at spaces where it can, at any character otherwise, and at '\n'),
     * draws the lines that fit into height h, and returns how many lines the text takes.
     */
    public final int drawWrappedText(char[] text, int x, int y, int w, int h) {
        Font f = graphics.getFont();
        int lh = f.getHeight();
        int lines = 0;
        int start = 0;
        int len = text.length;
        while (start < len) {
            int end = start;
            int brk = -1;
            // The line grows while its characters fit in w; a '\n' ends it.
            while (end < len && text[end] != '\n' && f.charsWidth(text, start, end - start + 1) <= w) {
                if (text[end] == ' ') {
                    brk = end;
                }
                end++;
            }
            int next = end;
            // A '\n' or space at the break is used up, not carried to the next line.
            if (end < len && (text[end] == '\n' || text[end] == ' ')) {
                next = end + 1;
            } else if (end < len && brk > start) {
                end = brk;
                next = brk + 1;
            } else if (end == start) {
                next = ++end;
            }
            // Lines below h are counted but not drawn.
            if ((lines + 1) * lh <= h) {
                graphics.drawChars(text, start, end - start, x, y + lines * lh, Graphics.TOP | Graphics.LEFT);
            }
            lines++;
            start = next;
        }
        return lines;
    }

    /** A bar standing for a line of text that is too small to read (scaled view), inside the clip. */
    public final void drawPlaceholderBar(int x, int y, int w, int color) {
        int ch = graphics.getClipHeight();
        graphics.setColor(color);
        // Half the clip's height, centred in it, at least 1 pixel: a clip of 12 gives a bar 6
        // high, 3 below its top.
        graphics.fillRect(x, graphics.getClipY() + ch / 4, w, Math.max(1, ch / 2));
    }

    /**
     * Fills a box with a gradient through palette[start .. start+count-1] (top to bottom when vertical,
     * left to right otherwise); one entry fills it plainly. The colour is kept.
     */
    public final void fillGradient(int[] palette, int x, int y, int w, int h, boolean vertical, int start, int count) {
        Graphics g = graphics;
        int keep = g.getColor();
        int len = vertical ? h : w;
        // One colour, or a box of one line, is filled plainly with palette[start].
        if (count < 2 || len < 2) {
            g.setColor(palette[start]);
            g.fillRect(x, y, w, h);
        } else {
            for (int i = 0; i < len; i++) {
                int pos = i * (count - 1) * 256 / (len - 1);
                // The last line gives k = count - 1 and is held at count - 2 with t = 256, so k +
                // 1 stays in the palette.
                int k = Math.min(pos >> 8, count - 2);
                int t = pos - (k << 8);
                int a = palette[start + k];
                int b = palette[start + k + 1];
                int c = 0;
                for (int s = 0; s < 24; s += 8) {
                    int ca = a >> s & 0xFF;
                    // Each channel moves from a to b by t/256; bits above 24 are dropped.
                    c |= (ca + ((b >> s & 0xFF) - ca) * t / 256) << s;
                }
                g.setColor(c);
                if (vertical) {
                    g.fillRect(x, y + i, w, 1);
                } else {
                    g.fillRect(x + i, y, 1, h);
                }
            }
        }
        g.setColor(keep);
    }

    public final void fillPaletteGradient(int x, int y, int w, int h, int[] palette, int start, int count) {
        fillGradient(palette, x, y, w, h, true, start, count);
    }

    /** A top-to-bottom gradient from c0 to c1. */
    public final void fillShaded(int c0, int c1, int x, int y, int w, int h) {
        fillGradient(new int[] { c0, c1 }, x, y, w, h, true, 0, 2);
    }

    /** The outline inside the w x h box in the colour; style 1 rounds the corners; fill fills it too. */
    public final void drawFrame(int x, int y, int w, int h, int style, boolean fill) {
        Graphics g = graphics;
        // Style 1 leaves the four corner pixels out.
        int r = style == 1 ? 1 : 0;
        if (fill) {
            // The fill lies inside the outline.
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
        g.drawLine(x + r, y, x + w - 1 - r, y);
        g.drawLine(x + r, y + h - 1, x + w - 1 - r, y + h - 1);
        g.drawLine(x, y + r, x, y + h - 1 - r);
        g.drawLine(x + w - 1, y + r, x + w - 1, y + h - 1 - r);
    }

    /** A raised box: filled with palette entry fill, lit top/left, dark bottom/right; the colour stays fill. */
    public final void drawBox(int x, int y, int w, int h, byte fill, byte light, byte dark) {
        Graphics g = graphics;
        g.setColor(colorOf(dark));
        // The three fills overlap: dark stays on the right column and bottom row, light on the top
        // row and left column.
        g.fillRect(x, y, w, h);
        g.setColor(colorOf(light));
        g.fillRect(x, y, w - 1, h - 1);
        g.setColor(colorOf(fill));
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /** A vertical scrollbar: the track, and a thumb for `visible` of `total` rows starting at row `top`. */
    public final void drawScrollbar(int x, int y, int w, int h, int top, int visible, int total) {
        Graphics g = graphics;
        int keep = g.getColor();
        g.setColor(colorOf((byte) 30));
        g.fillRect(x, y, w, h);
        if (total > 0) {
            // The thumb is at least 3 pixels: 10 of 40 rows in 100 pixels give 25.
            int th = Math.max(3, h * visible / total);
            g.setColor(colorOf((byte) 28));
            // Held inside the track: top 30 of 40 in 100 pixels starts at 75, the last place a
            // 25-pixel thumb fits.
            g.fillRect(x, y + Math.min(h - th, h * top / total), w, th);
        }
        g.setColor(keep);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Painter");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
