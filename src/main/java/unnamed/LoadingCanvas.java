/*
 * Shows a loading screen with a status message, a five-dot animation and, in mode 2, a percentage
 * bar, all refreshed by a background thread that the constructor starts. The thread repaints every
 * 300 ms (1000 ms in mode 2) until setStatus stores 99. It then hands the display back to the
 * controller view or, in mode 3 with exitMode 1, stays shown with two buttons. The mode byte also
 * picks what showNotify starts and which layout render draws. Keys, taps and commands all end in
 * handleAction, returnToMain or openMainPage, and hasButton and isReadyToExit decide which one
 * applies.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;

public final class LoadingCanvas extends BaseCanvas implements Runnable, CommandListener
{
    /**
     * Registers this class as loaded when it initialises; staticClinitSuperClone makes the same
     * call.
     */
    static
    {
        MultiME.classLoaded("au");
    }

    private WebClient     webClient      = null;
    private FakeDisplay   display        = null;
    private int           canvasWidth    = 0;
    private int           canvasHeight   = 0;
    /**
     * Set by showNotify and sizeChanged and cleared after a full layout pass, so the next paint
     * redraws the background, images and button.
     */
    private boolean       needsRepaint   = true;

    /**
     * Progress code written only through setStatus: 99 ends the run loop, and 1, 2, 3, 20–23, 50
     * and 51 each select a header message in render.
     */
    private int           status         = 0;
    /**
     * Hit areas that drawButton records and pointerPressed reads; they stay 0 until a button has
     * been drawn.
     */
    private short         leftButtonX    = 0;
    private short         leftButtonEnd  = 0;
    private short         rightButtonX   = 0;
    private int           buttonTop      = 0;
    private int           animFrame      = 0;
    /**
     * Set to -1 by handleAction, which makes render show the cancel message whatever the status.
     */
    public byte           pendingResult  = 0;
    /**
     * Only read in mode 3: 0 returns to the controller once status reaches 99, and 1 keeps this
     * screen with back and exit buttons.
     */
    public byte           exitMode       = -1;

    private Command       backCommand;
    private Command       exitCommand;
    private Command       actionCommand;

    public boolean        loggedIn       = false;
    public byte           mode           = 0;
    /**
     * Makes the mode 1 and mode 3 actions in showNotify run at most once for this instance.
     */
    private boolean       notified       = false;

    private Font          font           = Font.getFont(0, 1, Font.SIZE_SMALL);

    private int           lineHeight     = 0;
    private Image         bannerImage    = null;
    private Image         footerImage    = null;
    private Image[]       frameImages    = null;
    /**
     * Layout results from the last full pass, reused on lighter frames to clear and redraw only
     * the text block and the dots.
     */
    private int           textTop        = 0;
    private int           progressTop    = 0;
    private int           textBlockHeight = 0;
    /**
     * Percentage 0–100 for the mode 2 bar, advanced by addProgress below 60 and by render from 60
     * upward.
     */
    private int           percent        = 0;
    private boolean       firstPaint     = true;
    /**
     * -1 until render picks a random tip, after which the same tip is shown for the life of the
     * canvas.
     */
    private byte          tipIndex       = -1;

    public LoadingCanvas(WebClient context)
    {
        this(context, 0);
    }

    public LoadingCanvas(WebClient context, int mode)
    {
        super();

        webClient = context;
        display = webClient.display;
        this.mode = (byte)mode;
        notified = false;

        // Always created, but added only when the platform uses native commands and hasButton is
        // true; otherwise the button is painted by drawButton.
        actionCommand = new Command(StringTable.get(116), Command.CANCEL, 0);

        try
        {
            // Full screen is used only when this canvas paints its own soft buttons; devices that
            // reject the call are ignored by the empty catch.
            if (Platform.usesNativeCommands() == false)
            {
                setFullScreenMode(true);
            }
        }
        catch (Throwable t)
        {
        }

        lineHeight = font.getHeight() + 2;
        // With a font of 9 px or less, the line height becomes the large font's height plus 1, so
        // rows stay at least that tall.
        if (font.getHeight() <= 9)
        {
            lineHeight = Font.getFont(0, 1, Font.SIZE_LARGE).getHeight() + 1;
        }

        TextUtil.initTextUtil();

        if (Platform.usesNativeCommands() && hasButton())
        {
            addCommand(actionCommand);
            setCommandListener(this);
        }

        // Started last, so the animation thread can call refresh before the canvas is ever shown.
        new Thread(this).start();
    }

    protected final void showNotify()
    {
        // The mode 1 navigation and the mode 3 reload run on the first show only; if the reload
        // throws, notified stays false and the next show tries again.
        if (mode == 1 && notified == false)
        {
            AppContext.getInstance().navigate("portal.example", 0, 0, AppContext.getInstance().homeUrl(), 6);
            notified = true;
        }
        else if (mode == 3 && notified == false)
        {
            try
            {
                AppContext.getInstance().mainView.clear();
                AppContext.getInstance().mainView.reload(true, false);
                notified = true;
            }
            catch (Exception e)
            {
            }
        }
        needsRepaint = true;
    }

    public final void sizeChanged(int w, int h)
    {
        needsRepaint = true;
    }

    public final void commandAction(Command c, Displayable d)
    {
        // The preview hook can consume the command before this class sees it.
        if (MultiME.previewCommandAction(this, c, d))
        {
            return;
        }

        if (actionCommand == c)
        {
            handleAction();
        }
    	else if (backCommand == c)
    	{
    	    openMainPage();
    	}
        else if (exitCommand == c)
        {
            returnToMain();
        }
    }

    public final void handleKey(int keyCode)
    {
        // Every listed code works as the right-hand button: it cancels when hasButton is true, or
        // returns to the main view on a failed restore.
        if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 67 || keyCode == 68
                || keyCode == 106 || keyCode == -203 || keyCode == 112 || keyCode == 57346)
        {
            if (hasButton())
            {
                handleAction();
            }
            else if (isReadyToExit())
            {
                returnToMain();
            }
        }
        else if (keyCode == -6)
        {
            if (isReadyToExit())
            {
                openMainPage();
            }
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        // The right button is any tap right of rightButtonX and below buttonTop; the left check
        // follows without else, so one tap can trigger both if the areas overlap.
        if (x > rightButtonX && y > buttonTop)
        {
            if (isReadyToExit())
            {
                returnToMain();
            }
            else if (hasButton())
            {
                handleAction();
            }
        }
        if (leftButtonX < x && x < leftButtonEnd && y > buttonTop)
        {
            if (isReadyToExit())
            {
                openMainPage();
            }
        }
    }

    private void returnToMain()
    {
        display.setCurrent(AppContext.getInstance());
    }

    private void openMainPage()
    {
        AppContext app = AppContext.getInstance();
        display.setCurrent(app);
        // Unlike returnToMain, this also switches the main view to screen mode 1 before applying
        // it.
        app.screenMode = 1;
        app.applyScreenMode();
    }

    private void handleAction()
    {
        // Shows the cancel message at once: serviceRepaints paints it before the network work
        // below.
        pendingResult = -1;
        
        serviceRepaints();

        Network network;
        PageWindow page = null;

        if (WebClient.controller != null)
        {
            page = WebClient.controller.currentView();
        }

        // Does nothing unless the current page has a connected loader; if it does, the loader is
        // aborted and loading stopped.
        if (page != null && (network = page.pageLoader) != null && network.isConnected())
        {
            network.setAborted(true);
            page.stopLoading(0);

            if (mode == 1)
            {
                // In mode 1 a cancel also finishes the screen, because status 99 ends the run
                // loop.
                setStatus(99);
            }
            // Only mode 0 with a status from 0 to 50 retries: status 20 reconnects and 51 does
            // not; if the reconnect throws, status becomes 99.
            boolean shouldReconnect = status < 51 && status >= 0 && mode == 0;

            if (shouldReconnect)
            {
                try
                {
                    network.reconnect(false);
                }
                catch (Throwable t)
                {
                    setStatus(99);
                }
                
            }
        }
    }

    /**
     * align 1 places the text 2 px from the right edge and records rightButtonX; any other value
     * places it at x=2 and, for 0, records the left button's end. A color of -1 skips the
     * background fill.
     */
    private void drawButton(Painter context, String text, int color, byte align)
    {
        short x;
        if (align == 1)
        {
            x = (short)(canvasWidth - font.stringWidth(text) - 2);
            rightButtonX = x;
        } else {
            x = 2;
            leftButtonX = 2;
        }

        if (align == 0)
        {
            leftButtonEnd = (short)(leftButtonX + font.stringWidth(text));
        }

        int h = lineHeight + 2;
        // Buttons sit on the bottom row, lineHeight + 2 pixels tall; with lineHeight 16 on a 320
        // px canvas, buttonTop is 302.
        buttonTop = canvasHeight - h;

        if (color != -1)
        {
            context.setColor(color);
            context.fillRect(x, buttonTop, canvasWidth - x, h);
        }
        context.setFont(font);
        context.setColor(10212857);
        context.drawString(text, x, buttonTop, Graphics.TOP | Graphics.LEFT);
    }

    public final void render(Painter context)
    {
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        try
        {
            if (mode == 2)
            {
                boolean skipLayout;
                skipLayout = canvasWidth == getWidth() && canvasHeight == getHeight() && !needsRepaint && Platform.shouldReleaseImages();

                if (!skipLayout)
                {
                    if (bannerImage == null)
                    {
                        // Canvases shorter than 200 px get image "29" and taller ones get "30".
                        bannerImage = canvasHeight < 200 ? TextUtil.loadImage("29") : TextUtil.loadImage("30");
                    }

                    context.setColor(0x008);
                    context.fillRect(0, 0, canvasWidth, canvasHeight);

                    // Centres the banner plus four text rows: height 320, banner 60 and lineHeight
                    // 16 give (320 − 124) >> 1 = 98.
                    progressTop = (canvasHeight - (bannerImage.getHeight() + lineHeight * 4)) >> 1;
                    context.drawImage(bannerImage, (canvasWidth - bannerImage.getWidth()) >> 1, progressTop, Graphics.TOP | Graphics.LEFT);

                    progressTop += bannerImage.getHeight();

                    // When the platform asks for images to be released, the banner is dropped
                    // after drawing and reloaded on the next full pass.
                    if (Platform.shouldReleaseImages())
                    {
                        bannerImage = null;
                    }
                }

                int usableWidth = canvasWidth - 40;
                char[][] wrappedLines = TextUtil.wrapText(StringTable.get(195), usableWidth, font, -1);

                // Centres the wrapped message and three more rows in the space below the banner,
                // then moves the block up 10 px.
                int footerY = progressTop + ((canvasHeight - progressTop - (lineHeight * (wrappedLines.length + 3))) >> 1);
                footerY -= 10;

                context.setFont(font);
                context.setColor(10212857);

                for (int i = 0; i < wrappedLines.length; ++i)
                {
                    footerY += lineHeight;
                    context.drawChars(wrappedLines[i], 0, wrappedLines[i].length, (canvasWidth - font.charsWidth(wrappedLines[i], 0, wrappedLines[i].length)) >> 1, footerY);
                }

                context.setColor(0x878787);
                footerY += lineHeight + (lineHeight >> 1);
                // Clamps the bar so it never starts below canvasHeight − lineHeight − 2.
                footerY = footerY < canvasHeight - lineHeight ? footerY : canvasHeight - lineHeight - 2;
                context.drawRect(20, footerY, usableWidth, lineHeight - 2);

                // From 60 upward each paint adds 1 and caps at 99, so the bar keeps moving while
                // waiting; only an exact 100 is left as it is.
                percent = (percent != 100 && percent >= 60) ? Math.min(++percent, 99) : percent;
                int progressColor = 0x000000;

                context.setColor(progressColor);
                // Fill width scales with percent: usableWidth 200 at 50% gives 100 − 3 = 97 px.
                context.fillRect(22, footerY + 2, (usableWidth * percent / 100) - 3, lineHeight - 5);

                context.setColor(0x878787);

                String percentText = new StringBuffer().append(percent).append("%").toString();
                int fontWidth = font.stringWidth(percentText);
                context.drawString(percentText, canvasWidth - fontWidth - 23, footerY, fontWidth, lineHeight, 2, 2);

                return;
            }

            // Runs once in mode 0, on the first paint after the platform is ready; it preloads
            // resources and fonts and then starts ActionThread 11.
            if (mode == 0 && firstPaint && Platform.isReadyToInit())
            {
                TextUtil.preloadResources();
                TextUtil.createFonts();
                firstPaint = false;

                new ActionThread(11, AppContext.getInstance()).start();
            }

            String headerText;
            if (mode == 0 && !loggedIn)
            {
                if (tipIndex == -1)
                {
                    // Math.abs leaves Integer.MIN_VALUE negative, but that value % 4 is 0, so the
                    // index is always 0–3.
                    tipIndex = (byte)(Math.abs(new Random().nextInt()) % 4);
                }

                headerText = new String[] { StringTable.get(212), 
                                            StringTable.get(213),
                                            StringTable.get(214),
                                            StringTable.get(215) }[tipIndex];
            }
            else
            {
                int progressState;

                headerText = null;

                progressState = status;

                byte result = pendingResult;
                // In mode 0 every status message gets a prefix that depends on loggedIn; other
                // modes use none.
                String layoutSep = mode == 0 ? (loggedIn ? StringTable.get(183) : StringTable.get(193)) : "";

                if (mode == 3)
                {
                    // Mode 3 shows message 209 only when status is 99 and exitMode is not 0;
                    // otherwise it shows 208.
                    headerText = (progressState != 99 || exitMode == 0) ? StringTable.get(208) : StringTable.get(209);
                }
                else if (result == -1)
                {
                    headerText = StringTable.get(190);
                }
                else
                {
                    switch (progressState)
                    {
                        case 1:
                            headerText = new StringBuffer().append(layoutSep).append(StringTable.get(184)).toString();
                            break;
                        case 2:
                            headerText = new StringBuffer().append(layoutSep).append(StringTable.get(185)).toString();
                            break;
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            // Statuses 20–23 are shown as steps 1–4 through progressState − 19;
                            // status 22 shows step 3.
                            headerText = new StringBuffer().append(layoutSep).append(StringTable.get(191)).append("[").append(StringTable.get(196)).append(progressState - 19).append(StringTable.get(197)).append("]").toString();
                            break;
                        case 3:
                            headerText = new StringBuffer().append(layoutSep).append(StringTable.get(186)).toString();
                            break;
                        case 99:
                            headerText = new StringBuffer().append(layoutSep).append(mode == 1 ? StringTable.get(194) : StringTable.get(189)).toString();
                            break;
                        case 50:
                            headerText = new StringBuffer().append(layoutSep).append(StringTable.get(187)).toString();
                            break;
                        case 51:
                            headerText = new StringBuffer().append(layoutSep).append(StringTable.get(188)).toString();
                            break;
                        default:
                            headerText = layoutSep;
                            break;
                    }
                }
            }

            char[][] wrappedLines = TextUtil.wrapText(headerText, canvasWidth, font, -1);

            // A full pass repaints the background, images and action button; otherwise only the
            // text block and dots below are redrawn.
            boolean needsLayout = canvasWidth != getWidth() || canvasHeight != getHeight() || needsRepaint || !Platform.shouldReleaseImages();
            if (!needsLayout);
            else {
                context.setColor(0x008);
                context.fillRect(0, 0, canvasWidth, canvasHeight);

                // The top logo appears only on canvases at least 220 px tall; the second image is
                // always drawn.
                boolean showLogo = canvasHeight >= 220;

                if (bannerImage == null)
                {
                    bannerImage = TextUtil.loadImage("30");
                }

                if (footerImage == null)
                {
                    footerImage = TextUtil.loadImage("29");
                }

                int logoHeight = 0;
                
                if (showLogo)
                {
                    logoHeight = bannerImage.getHeight();
                }

                int footerHeight = footerImage.getHeight();

                int contentHeight = logoHeight + footerHeight + (lineHeight) * wrappedLines.length + 10;

                // A sixth of the spare height sets the spacing: height 320, content 150 and
                // lineHeight 16 give 25, so bannerY = 37 + 25 = 62.
                int verticalOffset = (canvasHeight - contentHeight - lineHeight) / 6;

                // When the offset is 10 or less, only 2 px are added after the scaled offset.
                int bannerY = verticalOffset * 3 / 2 + (verticalOffset > 10 ? verticalOffset : 2);

                if (showLogo)
                {
                    context.drawImage(bannerImage, (canvasWidth - bannerImage.getWidth()) >> 1, bannerY, Graphics.TOP | Graphics.LEFT);
                }

                bannerY += logoHeight + (verticalOffset >> 1);
                context.drawImage(footerImage, (canvasWidth - footerImage.getWidth()) >> 1, bannerY, Graphics.TOP | Graphics.LEFT);

                bannerY += footerHeight + verticalOffset;

                textTop = bannerY;
                textBlockHeight = (lineHeight * wrappedLines.length) + verticalOffset;
                progressTop = textTop + textBlockHeight;
                // The extra 10 px lets the per-frame clear reach past the last text row.
                textBlockHeight += 10;

                if (hasButton())
                {
                    drawButton(context, StringTable.get(116), -1, (byte)1);
                }

                if (Platform.shouldReleaseImages())
                {
                    bannerImage = null;
                    footerImage = null;
                }

                needsRepaint = false;
            }

            // On a failed restore both buttons are drawn each frame, and the filled right button
            // paints over the earlier action button.
            if (isReadyToExit())
            {
                drawButton(context, StringTable.get(210), -1, (byte)0);
                drawButton(context, StringTable.get(8), 0x008, (byte)1);
            }

            // Clears only the text block each frame, so a shorter new message leaves no old text
            // behind.
            context.setColor(0x008);
            context.fillRect(0, textTop, canvasWidth, textBlockHeight);
            context.setFont(font);

            context.setColor(10212857);

            int textY = textTop;
            for (int i = 0; i < wrappedLines.length; ++i)
            {
                context.drawChars(wrappedLines[i], 0, wrappedLines[i].length, (canvasWidth - font.charsWidth(wrappedLines[i], 0, wrappedLines[i].length)) >> 1, textY);
                textY += lineHeight;
            }

            // The dot images load on first use and are kept until release.
            if (frameImages == null)
            {
                frameImages = new Image[2];

                frameImages[0] = TextUtil.loadImage("31");
                frameImages[1] = TextUtil.loadImage("32");
            }

            int spacing = 15;
            // Five dots 15 px apart are centred in a 70 px span.
            int startX = (canvasWidth - 70) >> 1;

            for (int i = 0; i < 5; ++i)
            {
                if (i == animFrame)
                {
                    context.drawImage(frameImages[1], startX + i * spacing, progressTop, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    context.drawImage(frameImages[0], startX + i * spacing, progressTop, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Moves the highlight one dot per paint and wraps from 4 back to 0.
            ++animFrame;
            animFrame %= 5;
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Synchronized so status changes from other threads are written one at a time, then calls
     * refresh so the new message is drawn.
     */
    public final synchronized void setStatus(int progress)
    {
        this.status = progress;
        refresh();
    }

    public final void run()
    {
        long delay = mode == 2 ? 1000L : 300L;

        try
        {
            do
            {
                Thread.sleep(delay);
                
                // Status 99 is the only exit from the loop; every other tick just refreshes the
                // animation.
                if (this.status == 99)
                {
                    if (mode == 3)
                    {
                        // exitMode 0 returns to the controller and resets the session; otherwise
                        // the back and exit commands are added and the buttons painted.
                        if (exitMode == 0)
                        {
                            display.setCurrent(WebClient.controller);
                            AppContext.getInstance().resetSession();
                        }
                        else
                        {
                            if (Platform.usesNativeCommands())
                            {
                                backCommand = new Command(StringTable.get(210), Command.OK, 0);
                                addCommand(backCommand);
                                exitCommand = new Command(StringTable.get(8), Command.CANCEL, 0);
                                addCommand(exitCommand);
                            }
                            serviceRepaints();
                        }
                    }
                    else
                    {
                        // Other modes draw the final message, wait (1 s in mode 1) and switch only
                        // if this canvas is still current, so a screen the user has opened is
                        // kept.
                        refresh();

                        if (mode == 1)
                        {
                            delay = 1000L;
                        }

                        Thread.sleep(delay);

                        if (equals(display.getCurrent()))
                        {
                            display.setCurrent(WebClient.controller);
                        }
                    }
                    break;
                }

                refresh();
                continue;
            } while (true);

            return;

        } catch (Throwable t)
        {
            // On any failure the display returns to the controller at once if one exists;
            // otherwise it waits 10 s and switches anyway.
            try
            {
                if (WebClient.controller != null)
                {
                    display.setCurrent(WebClient.controller);
                    return;
                }

                Thread.sleep(10000L);
                display.setCurrent(WebClient.controller);
            }
            catch (Exception e)
            {
            }
        }
        finally {
            // Runs on every way out of run, including the return inside the catch.
            webClient.preferBrowser = true;
            if (!isReadyToExit()) release(); // a failed restore stays shown with its buttons
            WebClient.instance.splash = null;
        }
    }

    /**
     * Adds the delta while the sum stays below 60; at or above 60 it jumps to the delta only if
     * percent ≤ delta. Percent 10 plus 70 becomes 70; percent 50 plus 20 stays 50.
     */
    public final void addProgress(int aProgressDelta)
    {
        if (percent + aProgressDelta < 60)
        {
            percent += aProgressDelta;
        }
        else if (percent <= aProgressDelta)
        {
            percent = aProgressDelta;
        }

        repaint();
        // serviceRepaints makes the new percentage paint before this method returns.
        serviceRepaints();
    }

    private boolean hasButton()
    {
        // An action button exists when logged in, in mode 1, or in mode 3 unless exitMode is 1.
        return loggedIn || mode == 1 || (mode == 3 && exitMode != 1);
    }

    private boolean isReadyToExit()
    {
        // True only for a mode 3 screen that reached 99 with exitMode 1, the state that shows the
        // back and exit buttons.
        return (mode == 3 && status == 99 && exitMode == 1);
    }

    /**
     * Drops the font, command and images so they can be collected once the run thread ends.
     */
    private void release()
    {
        font = null;
        actionCommand = null;
        frameImages = null;
        bannerImage = null;
        footerImage = null;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("au");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
