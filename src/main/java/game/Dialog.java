/*
 * Shows a modal screen and blocks the caller until it closes. The screen can be a framed text box,
 * a score table, full-screen text, an image with auto-scrolling text, a fading game-over image or
 * a three-item menu. A static entry point builds the Dialog, stores it in canvas.dialog and calls
 * runLoop, which runs 30 ms update steps and repaints the canvas until running is cleared. The
 * entry point then reads selected, clears canvas.dialog and calls GameWorld.releaseTemp. type
 * picks layout and drawing, and mode picks how confirm and back behave; input comes from
 * GameCanvas.keyTaps and keyHeld, and name entry edits the shared GameCanvas.typedText.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.alexa.GameMIDlet;

/**
 * Instances come only from the static entry points, since the constructor is private; one dialog
 * at a time lives in canvas.dialog.
 */
public final class Dialog
{

    /**
     * Result of run and runWithImage. In mode 1 it is 1 on confirm and 2 on back, in mode 0
     * outside the menu it is 1 on confirm, and in the menu it is the cursor index; otherwise it
     * stays 0.
     */
    public int selected;
    public Image image;
    /**
     * Chooses key handling and content drawing: 0, 1 and 2 show text, 4 is name entry, 5 is menu
     * behaviour for type 6.
     */
    public int mode;
    /**
     * Chooses layout and drawing: 1 score table, 3 full-screen text, 4 image with auto-scrolling
     * text, 5 fading game-over image, 6 menu; the rest use the framed box.
     */
    public int type;
    /**
     * Set only for types 4 and 5; the type 5 fade is timed from it.
     */
    public long startTime;
    /**
     * Overlay alpha for type 5, recomputed each step until the fade ends.
     */
    public int alpha;
    public BitmapFont renderer;
    /**
     * Gate for input: update handles keys only once this is true, and types 4 and 5 start false.
     */
    public boolean finished;
    public char text[];
    /**
     * Result of renderer.wrapText, passed to drawLines; its length is the line count behind the
     * scroll limits.
     */
    public short lines[][];
    public char title[];
    public int boxWidth;
    public int boxHeight;
    public int boxTop;
    public int contentWidth;
    public int contentX;
    public int contentHeight;
    public int contentY;
    /**
     * Top of the name-entry box in mode 4; for the framed types it is the middle of the box.
     */
    public int labelY;
    /**
     * Highlighted menu item, from 0 to itemCount - 1.
     */
    private int cursor;
    /**
     * Indices into GameCanvas.localStrings for the menu items.
     */
    private int itemIds[];
    private byte itemCount;
    /**
     * Held-key auto-scroll: 1 scrolls up and 2 scrolls down once per step while scrolling, and -1
     * stops it.
     */
    public int pendingAction;
    public boolean scrolling;
    /**
     * Scroll position in pixels, not rows.
     */
    public int scrollOffset;
    public int visibleRows;
    /**
     * Passed to GameCanvas.paintButtons and stored through a byte cast, so -1 stays -1; mode 4
     * rewrites it every step.
     */
    public int buttonMask;
    /**
     * Pixel scroll limit for the score table only.
     */
    public int maxScroll;
    /**
     * Cleared to end runLoop and return to the caller.
     */
    private boolean running;
    public GameCanvas canvas;

    /**
     * Sets defaults, then lays out by type: 0, 1, 2 and 4 use the framed box, 3 fills the 240 by
     * 320 screen, 5 keeps zero box sizes, and 6 returns early. It then derives the content height,
     * wraps the text, decides whether to scroll and centres the rows vertically.
     */
    private Dialog(int mode, int type, char text[], char title[], BitmapFont renderer, GameCanvas canvas, int buttonMask)
    {
        selected = 0;
        this.mode = 0;
        this.type = 0;
        finished = false;
        this.text = "".toCharArray();
        this.title = "".toCharArray();
        boxWidth = 200;
        boxHeight = 0;
        boxTop = 0;
        contentWidth = 0;
        contentX = 0;
        contentHeight = 0;
        contentY = 0;
        labelY = 0;
        itemIds = new int[] {
            30, 17, 31
        };
        itemCount = (byte)itemIds.length;
        pendingAction = -1;
        scrolling = false;
        scrollOffset = 0;
        visibleRows = 0;
        this.mode = mode;
        this.type = type;
        this.text = text;
        this.title = title;
        this.buttonMask = (byte)buttonMask;
        this.renderer = renderer;
        this.canvas = canvas;
        switch(type)
        {
        // These coordinates match the 188 by 204 box at top 75 that drawFrame outlines, with
        // content 10 px inside it.
        case 0:
        case 1:
        case 2:
        case 4:
            boxHeight = 204;
            boxWidth = 188;
            boxTop = 75;
            contentX = 34;
            contentY = boxTop + 10;
            contentWidth = boxWidth - 20;
            labelY = boxTop + (boxHeight >> 1);
            break;

        case 3:
            lines = renderer.wrapText(text, contentWidth);
            boxHeight = 320;
            boxTop = 0;
            contentX = 0;
            contentY = 0;
            contentWidth = 240;
            break;

        case 5:
            break;

        case 6:
            // The menu uses none of the text layout below, so it returns before wrapping.
            finished = true;
            scrolling = false;
            return;
        }
        // Timed dialogs (types 4 and 5) only accept input once they have finished
        if(type != 5 && type != 4)
            finished = true;
        else
            startTime = System.currentTimeMillis();
        // A 10 px margin top and bottom: a 204 px box gives 184.
        contentHeight = boxHeight - 20;
        // A titled score table moves its content 2 px further down.
        if(title != null && type == 1)
        {
            contentY += 2;
            contentHeight -= 2;
        }
        if(text != null)
            lines = renderer.wrapText(text, contentWidth);
        int totalHeight;
        switch(type)
        {
        default:
            // Rows of size + spacing, less the trailing gap. With size 12 and spacing 2, 10 lines
            // give 138, which fits in 184, so no scrolling.
            totalHeight = lines.length * (renderer.size + renderer.spacing) - renderer.spacing;
            break;

        case 1:
            // Each record row is 36 px with a 2 px gap between rows. Five records give 188, which
            // fits the 204 px box, so maxScroll stays 0. When more scores exist than are listed, 36 px
            // is added for the ellipsis row.
            totalHeight = GameCanvas.scoreEntries.length * 36 + (GameCanvas.scoreEntries.length - 1) * 2;
            maxScroll = totalHeight - 204;
            if(GameCanvas.scoreCount > GameCanvas.scoreEntries.length)
                maxScroll += 36;
            if(maxScroll < 0)
                maxScroll = 0;
            if(maxScroll > boxHeight)
                scrolling = true;
            else
                scrolling = false;
            break;
        }
        pendingAction = -1;
        if(totalHeight > contentHeight)
            scrolling = true;
        // For example 184 / 14 = 13 rows.
        visibleRows = contentHeight / (renderer.size + renderer.spacing);
        // Centres the visible rows. With 184 px and 13 rows of 14 px, 92 - (182 >> 1) = 1 px down;
        // scrolling text moves down by one more spacing.
        if(scrolling)
            contentY += (contentHeight >> 1) - (visibleRows * (renderer.size + renderer.spacing) >> 1) + renderer.spacing;
        else
            contentY += (contentHeight >> 1) - (visibleRows * (renderer.size + renderer.spacing) >> 1);
    }

    /**
     * Outlines the title bar, a narrow band under it and the 188 by 204 content box at the framed
     * layout's coordinates.
     */
    private static void drawFrame(Graphics g)
    {
        g.setColor(-4589782);
        g.drawRect(24, 41, 188, 23);
        g.drawRect(48, 64, 140, 11);
        g.drawRect(24, 75, 188, 204);
    }

    /**
     * Marks a menu row with a 23 px tall rectangle, plus a line at its mid-height running out to
     * the frame edges at x 25 and 211.
     */
    private static void drawBar(Graphics g, int x, int y, int width)
    {
        g.setColor(-4589782);
        g.drawRect(x, y, width, 23);
        g.drawLine(25, y + 11, x, y + 11);
        g.drawLine(x + width, y + 11, 211, y + 11);
    }

    /**
     * Draws the type 6 menu on a cleared screen. Items sit 30 px apart from y 99, centred on x
     * 120, with the cursor item inside drawBar and localStrings[32] at the bottom left.
     */
    private final void drawMenu(Graphics g)
    {
        int textLeft = 120;
        int y = 99;
        int lineSpacing = 30;
        // Centres the 23 px bar on a text line: with font size 11, (23 - 11) >> 1 = 6, so the bar
        // starts 6 px above the text.
        int vOffset = 23 - GameCanvas.gameFont.size;
        vOffset >>= 1;
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        drawFrame(g);
        if(title != null && title.length > 0)
            renderer.drawText(g, title, 24, 41, 188, 23, 3);
        String suffix;
        if(GameMIDlet.soundOn)
            suffix = GameCanvas.localStrings[19];
        else
            suffix = GameCanvas.localStrings[20];
        for(int line = 0; line < itemCount; line++)
        {
            if(line == cursor)
                drawBar(g, 44, y - vOffset, 147);
            g.setClip(0, 0, 240, 320);
            // Only the second item of the three-item menu shows the sound state; handleNavigation
            // toggles sound on that same item.
            if(itemCount == 3 && line == 1)
                renderer.drawText(g, GameCanvas.localStrings[itemIds[line]] + " " + suffix, textLeft, y, 17);
            else
                renderer.drawText(g, GameCanvas.localStrings[itemIds[line]], textLeft, y, 17);
            y += lineSpacing;
        }

        g.setClip(0, 0, 240, 320);
        GameCanvas.gameFont.drawText(g, GameCanvas.localStrings[32], 2, 320 - (GameCanvas.gameFont.size + 3), 20);
    }

    /**
     * Draws by type; the score table and menu have their own methods. Text is drawn line by line
     * when scrolling and as one block otherwise.
     */
    public final void paint(Graphics g)
    {
        switch(type)
        {
        case 1:
            drawRecords(g);
            return;

        case 3:
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
            if(title != null && title.length > 0)
                renderer.drawText(g, title, 24, 41, 188, 23, 3);
            g.setClip(contentX, contentY, contentWidth, contentHeight);
            switch(mode)
            {
            default:
                break;

            case 0:
            case 1:
            case 2:
                if(scrolling)
                    renderer.drawLines(g, text, lines, contentX, contentY - scrollOffset % (renderer.size + renderer.spacing), contentWidth - 5, 1, scrollOffset / (renderer.size + renderer.spacing), visibleRows);
                else
                    renderer.drawText(g, text, contentX, contentY, contentWidth, contentHeight, 3);
                break;

            case 4:
                renderer.drawText(g, text, contentX, contentY, contentWidth, contentHeight, 17);
                break;
            }
            g.setClip(0, 0, 240, 320);
            switch(mode)
            {
            default:
                break;

            // Shows the name typed so far in a box at labelY.
            case 4:
                g.drawRect(24, labelY, 188, 15);
                renderer.drawText(g, GameCanvas.typedText.toString(), 4, labelY, 232, 16, 3);
                break;
            }
            if(scrolling)
                drawIndicator(g, -4327609);
            // Mode 2, used by showAndWait, draws no soft-key labels.
            if(mode != 2)
                GameCanvas.paintButtons(g, buttonMask);
            break;

        case 4:
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
            // Since - binds tighter than >>, this is (320 - height) >> 1, which centres the image
            // vertically.
            g.drawImage(image, 0, 320 - image.getHeight() >> 1, 20);
            // Always drawn line by line, because update scrolls type 4 one pixel every step.
            renderer.drawLines(g, text, lines, contentX, contentY - scrollOffset % (renderer.size + renderer.spacing), contentWidth - 5, 1, scrollOffset / (renderer.size + renderer.spacing), visibleRows);
            GameCanvas.gameFont.drawText(g, GameCanvas.localStrings[32], 2, 320 - (GameCanvas.gameFont.size + 3), 20);
            break;

        case 5:
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(image, 0, 320 - image.getHeight() >> 1, 20);
            // The overlay covers the image with the alpha that update fades.
            g.drawImage(GameWorld.createOverlay(240, image.getHeight(), alpha, 0), 0, 320 - image.getHeight() >> 1, 20);
            GameCanvas.gameFont.drawText(g, "GAME OVER", 0, 0, 240, 320, 3);
            GameCanvas.gameFont.drawText(g, GameCanvas.localStrings[32], 2, 320 - (GameCanvas.gameFont.size + 3), 20);
            break;

        case 6:
            drawMenu(g);
            return;

        default:
            g.setClip(0, 0, 240, 320);
            drawFrame(g);
            if(title != null && title.length > 0)
                renderer.drawText(g, title, 24, 41, 188, 23, 3);
            g.setClip(24, 75, 188, 204);
            switch(mode)
            {
            default:
                break;

            case 0:
            case 1:
            case 2:
                if(scrolling)
                    renderer.drawLines(g, text, lines, contentX, contentY - scrollOffset % (renderer.size + renderer.spacing), contentWidth, 1, scrollOffset / (renderer.size + renderer.spacing), visibleRows);
                else
                    renderer.drawText(g, text, contentX, contentY, contentWidth, contentHeight, 3);
                break;

            case 4:
                renderer.drawText(g, text, contentX, contentY, contentWidth, contentHeight, 17);
                break;
            }
            g.setClip(0, 0, 240, 320);
            switch(mode)
            {
            default:
                break;

            case 4:
                g.drawRect(24, labelY, 188, 15);
                renderer.drawText(g, GameCanvas.typedText.toString(), 4, labelY, 232, 16, 3);
                break;
            }
            if(scrolling)
                drawIndicator(g, -4327609);
            if(mode != 2)
                GameCanvas.paintButtons(g, buttonMask);
            break;
        }
    }

    // Draws the up/down arrows shown when the content can scroll
    public static final void drawIndicator(Graphics g, int color)
    {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        // Row 0 is 9 px wide and each row is 2 px shorter. The left triangle narrows upward from y
        // 295 to 291, and the right one, 11 px further right, narrows downward from y 290 to 294.
        // For row 0, x is ((240 - 11) >> 1) - 4 = 110.
        for(int row = 0; row < 5; row++)
        {
            int len = 9 - 2 * row;
            int x = 240 - (len + 2) >> 1;
            x -= 4;
            g.drawLine(x, 290 - row + 5, x + len, 290 - row + 5);
            g.drawLine(x + 11, 290 + row, x + len + 11, 290 + row);
        }

    }

    /**
     * Lists GameCanvas.scoreEntries in 36 px rows 2 px apart, starting at the box top 75 raised by
     * scrollOffset and clipped to the box.
     */
    private void drawRecords(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        drawFrame(g);
        if(title != null && title.length > 0)
            renderer.drawText(g, title, 24, 41, 188, 23, 3);
        // Starting at 0 means a first entry ranked above 1 also gets an ellipsis.
        int lastRank = 0;
        if(GameCanvas.scoreEntries == null || GameCanvas.scoreEntries.length == 0)
        {
            GameCanvas.gameFont.drawText(g, "NO RECORDS", 0, 0, 240, 320, 3);
        } else
        {
            int y = 75 - scrollOffset;
            g.setClip(24, 75, 188, 204);
            for(int index = 0; index < GameCanvas.scoreEntries.length; index++)
            {
                g.setColor(-4589782);
                g.drawRect(24, y, 188, 36);
                int rank = GameCanvas.scoreEntries[index].rank;
                // A gap in the ranking is shown as an ellipsis row
                if(rank > lastRank + 1)
                {
                    // The ellipsis uses the rectangle just drawn and pushes the entry down 36 px;
                    // ranks 1, 2, 3, 7 put it before 7.
                    GameCanvas.gameFont.drawText(g, ". . .", 24, y, 188, 36, 3);
                    y += 36;
                }
                String level = GameCanvas.scoreEntries[index].level;
                String player = GameCanvas.scoreEntries[index].name;
                long score = GameCanvas.scoreEntries[index].score;
                // The entry whose name equals GameMIDlet.userCode gets a full-width filled
                // background.
                if(GameMIDlet.userCode.equals(player))
                {
                    g.setColor(-10170379);
                    g.fillRect(0, y, 240, 36);
                }
                GameCanvas.gameFont.drawText(g, Integer.toString(rank), 30, y + 3, 40, 8, 3);
                GameCanvas.gameFont.drawText(g, level, 30, y + 14, 24, 8, 3);
                GameCanvas.gameFont.drawText(g, player, 107, y + 3, 81, 8, 3);
                GameCanvas.gameFont.drawText(g, Long.toString(score), 210, y + 14, 24);
                lastRank = rank;
                y += 38;
            }

        }
        if(scrolling)
            drawIndicator(g, -4327609);
        if(mode != 2)
            GameCanvas.paintButtons(g, buttonMask);
    }

    /**
     * Same as run but sets image before the loop; types 4 and 5 read its height in paint, so it
     * must not be null for them.
     */
    public static final int runWithImage(int mode, int type, char text[], char title[], BitmapFont renderer, GameCanvas canvas, int buttonMask, Image image)
    {
        canvas.dialog = new Dialog(mode, type, text, title, renderer, canvas, buttonMask);
        canvas.dialog.image = image;
        canvas.dialog.runLoop();
        int result = canvas.dialog.selected;
        canvas.dialog = null;
        GameWorld.releaseTemp();
        return result;
    }

    /**
     * Blocks the calling thread in runLoop until the dialog closes, then clears canvas.dialog,
     * calls GameWorld.releaseTemp and returns selected.
     */
    public static final int run(int mode, int type, char text[], char title[], BitmapFont renderer, GameCanvas canvas, int buttonMask)
    {
        canvas.dialog = new Dialog(mode, type, text, title, renderer, canvas, buttonMask);
        canvas.dialog.runLoop();
        int result = canvas.dialog.selected;
        canvas.dialog = null;
        GameWorld.releaseTemp();
        return result;
    }

    /**
     * Runs a framed mode 4 dialog with textEntryMode on and returns GameCanvas.typedText. Pressing
     * back with nothing typed closes it, and an empty string is returned.
     */
    public static final String enterName(char text[], char title[], BitmapFont renderer, GameCanvas canvas)
    {
        GameCanvas.textEntryMode = true;
        // Clears any earlier name so entry starts empty.
        if(GameCanvas.typedText.length() > 0)
            GameCanvas.typedText.delete(0, GameCanvas.typedText.length());
        canvas.dialog = new Dialog(4, 2, text, title, renderer, canvas, 4);
        canvas.dialog.runLoop();
        GameCanvas.textEntryMode = false;
        canvas.dialog = null;
        GameWorld.releaseTemp();
        return GameCanvas.typedText.toString();
    }

    /**
     * Paints a mode 2 text box once, synchronously, then blocks until thread t ends. No runLoop
     * runs here, so no keys are handled while waiting.
     */
    public static void showAndWait(char text[], BitmapFont renderer, Thread t, GameCanvas canvas)
        throws Exception
    {
        canvas.dialog = new Dialog(2, 0, text, "".toCharArray(), renderer, canvas, -1);
        canvas.repaint();
        canvas.serviceRepaints();
        t.join();
        canvas.dialog = null;
        System.gc();
    }

    /**
     * One 30 ms step: advances the timed types, refreshes the name-entry button mask, handles
     * input once finished, then applies held-key scrolling.
     */
    private void update()
    {
        switch(type)
        {
        case 4:
            // Scrolls one pixel per step, about 33 px a second; scrollDown sets finished when the
            // last line comes into view.
            scrollDown();
            break;

        case 5:
            long elapsed = System.currentTimeMillis() - startTime;
            // Input is accepted only after 2000 ms, and alpha keeps its last value from then on.
            if(elapsed > 2000L)
            {
                finished = true;
                break;
            }
            alpha = GameWorld.interpolate(255, 0, elapsed, 2000L);
            break;
        }
        switch(mode)
        {
        default:
            break;

        case 4:
            // The button mask doubles as the name-entry state: no characters gives 4, one or two
            // gives 8, three or more gives 9. Only 9 is odd, which is what the confirm check in
            // handleKeys tests.
            if(GameCanvas.typedText.length() == 0)
                buttonMask = 4;
            else
            if(GameCanvas.typedText.length() < 3)
                buttonMask = 8;
            else
            if(GameCanvas.typedText.length() >= 3)
                buttonMask = 9;
            break;
        }
        if(finished)
            switch(type)
            {
            default:
                handleKeys();
                break;

            case 6:
                handleNavigation();
                break;
            }
        // Repeats a one-pixel scroll every step while handleKeys keeps pendingAction set, that is,
        // while an up or down key stays held.
        if(scrolling)
            if(pendingAction == 1)
                scrollUp();
            else
            if(pendingAction == 2)
                scrollDown();
    }

    /**
     * Menu input: up keys move the cursor back and stop at 0, down keys move forward and wrap, and
     * confirm and back act by mode.
     */
    private final void handleNavigation()
    {
        if(GameCanvas.keyTaps[0] > 0 || GameCanvas.keyTaps[9] > 0)
        {
            cursor--;
            if(cursor < 0)
                cursor = 0;
        } else
        if(GameCanvas.keyTaps[1] > 0 || GameCanvas.keyTaps[15] > 0)
            cursor = (cursor + 1) % itemCount;
        if(GameCanvas.keyTaps[5] > 0 || GameCanvas.keyTaps[4] > 0 || GameCanvas.keyTaps[12] > 0)
            switch(mode)
            {
            default:
                break;

            case 0:
                running = false;
                break;

            case 1:
                selected = 1;
                running = false;
                break;

            case 5:
                // The sound item toggles GameMIDlet.soundOn and SoundManager instead of closing,
                // so the menu stays open.
                if(itemCount == 3 && cursor == 1)
                {
                    GameMIDlet.soundOn = !GameMIDlet.soundOn;
                    SoundManager.getInstance().enabled = GameMIDlet.soundOn;
                    if(GameMIDlet.soundOn)
                        SoundManager.getInstance().play(GameCanvas.gameMusicId);
                    else
                        SoundManager.getInstance().stop();
                    break;
                }
                selected = cursor;
                running = false;
                break;
            }
        // Back gives 2 in mode 1 and 0 in mode 5; mode 0 only closes and leaves selected as it
        // was.
        if(GameCanvas.keyTaps[6] > 0)
            switch(mode)
            {
            default:
                break;

            case 0:
                running = false;
                break;

            case 1:
                selected = 2;
                running = false;
                break;

            case 5:
                selected = 0;
                running = false;
                break;
            }
    }

    /**
     * Input for all types but the menu. Each up or down tap scrolls one pixel and arms
     * auto-scroll, confirm and back act by mode, and key 19 taps erase typed characters.
     */
    private void handleKeys()
    {
        // Stops held-key scrolling as soon as no up or down key is held.
        if(scrolling && !GameCanvas.keyHeld[0] && !GameCanvas.keyHeld[9] && !GameCanvas.keyHeld[1] && !GameCanvas.keyHeld[15])
            pendingAction = -1;
        if(scrolling && (GameCanvas.keyTaps[0] > 0 || GameCanvas.keyTaps[9] > 0))
        {
            scrollUp();
            pendingAction = 1;
        } else
        if(scrolling && (GameCanvas.keyTaps[1] > 0 || GameCanvas.keyTaps[15] > 0))
        {
            scrollDown();
            pendingAction = 2;
        }
        if(GameCanvas.keyTaps[5] > 0 || GameCanvas.keyTaps[4] > 0 || GameCanvas.keyTaps[12] > 0)
            switch(mode)
            {
            default:
                break;

            case 0:
                selected = 1;
                running = false;
                break;

            case 1:
                selected = 1;
                running = false;
                break;

            case 4:
                // Confirm closes the entry only when the button mask is odd, so a name needs at
                // least three characters.
                if((buttonMask & 1) == 1)
                    running = false;
                break;
            }
        if(GameCanvas.keyTaps[6] > 0)
            switch(mode)
            {
            default:
                break;

            case 1:
                selected = 2;
                running = false;
                break;

            // In name entry, back erases one character, and on an empty name it closes the dialog.
            case 4:
                deleteChar();
                break;
            }
        // Consumes each pending tap of key 19 itself, one deletion per tap, in any mode; once
        // typedText is empty, a further tap closes the dialog.
        for(; GameCanvas.keyTaps[19] > 0; GameCanvas.keyTaps[19]--)
            deleteChar();

    }

    /**
     * Removes the last typed character; with nothing left it closes the dialog instead, which is
     * how name entry is cancelled.
     */
    private void deleteChar()
    {
        if(GameCanvas.typedText.length() > 0)
            GameCanvas.typedText.deleteCharAt(GameCanvas.typedText.length() - 1);
        else
            running = false;
    }

    private void scrollDown()
    {
        scrollOffset++;
        switch(type)
        {
        default:
            // The limit is the offset that shows the last visibleRows lines: 20 lines, 13 visible
            // and 14 px rows give 98. Reaching it sets finished, which opens type 4 to input; with
            // fewer lines than visibleRows the limit is negative and the first call reaches it.
            if(scrollOffset >= (lines.length - visibleRows) * (renderer.size + renderer.spacing))
            {
                scrollOffset = (lines.length - visibleRows) * (renderer.size + renderer.spacing);
                finished = true;
            }
            break;

        case 1:
            // The score table clamps at maxScroll and leaves finished alone.
            if(scrollOffset >= maxScroll)
                scrollOffset = maxScroll;
            break;
        }
    }

    private void scrollUp()
    {
        if(--scrollOffset < 0)
            scrollOffset = 0;
    }

    // Runs fixed 30 ms update steps until the dialog is closed
    private void runLoop()
    {
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.accumulatedTime = 0;
        for(running = true; running;)
        {
            GameCanvas.tickedThisFrame = false;
            // Runs one step per whole 30 ms accumulated and keeps the rest for the next pass: 95
            // ms gives three steps and keeps 5. Stepping stops at once when a step clears running.
            for(GameCanvas.accumulatedTime += GameCanvas.elapsedMillis(); GameCanvas.accumulatedTime > 30 && running; GameCanvas.accumulatedTime -= 30)
            {
                // Key taps are refreshed before each step, so update sees this step's presses.
                GameCanvas.updateKeyTaps();
                GameCanvas.tickedThisFrame = true;
                update();
            }

            // Repaints only after at least one step, so passes with under 30 ms accumulated draw
            // nothing.
            if(GameCanvas.tickedThisFrame)
            {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try
            {
                // A short sleep between passes; an interrupt is printed and the loop carries on.
                Thread.sleep(5L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

    }
}
