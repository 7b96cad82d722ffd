/*
 * Holds one menu at a time in static fields: init configures it, handleInput moves the selection
 * and cycles row values from KeyInput bits, and paint draws it and advances its timers. A plain
 * menu lists rows vertically, each showing the menuStrings entry for its current option and
 * windowed when visibleCount is below itemCount. With scrolling set, items become cells laid along
 * a scrollDx, scrollDy step, and confirming waits 500 ms in paint before finished is set. Callers
 * read finished, changed, selected and selections after each call.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuController {

    public static byte frameCount = 0;
    public static short originX;
    public static short originY;
    public static byte itemCount;
    public static byte selected;
    /**
     * Current option index of each row into that row of options; init starts every row at 0.
     */
    public static byte[] selections;
    public static boolean finished;
    /**
     * True only for the handleInput call in which a row's value actually changed.
     */
    public static boolean changed;
    public static boolean pendingExit;
    public static long timeStamp;
    public static short labelX;
    public static short labelY;
    public static short styleBase;
    public static byte normalFont;
    public static byte selectedFont;
    public static byte unselectedShade;
    public static byte selectedShade;
    public static byte kerning;
    /**
     * Set to 128 or -128 when the scrolling selection moves and cut to two thirds on each paint
     * (128, 85, 56, 37, down to 0), offsetting cells by that fraction of one step.
     */
    public static int scrollSpeed;
    public static boolean scrolling;
    public static boolean wrap;
    public static int cellWidth;
    public static int cellHeight;
    public static int[] cellColors;
    public static int[] cellSizes;
    public static short[] offsetX = new short[10];
    public static short[] offsetY = new short[10];
    public static boolean outlined;
    public static boolean reverse;
    public static byte prevAction;
    public static byte nextAction;
    public static byte decAction;
    public static byte incAction;
    public static byte[][] options;
    public static int totalExtent;
    public static byte visibleCount;
    public static int windowStart;
    /**
     * Bit i allows row i to be selected; init sets -1 so every row is enabled, and navigation
     * loops until it lands on a set bit, so at least one row's bit must stay set.
     */
    public static int enabledMask;
    public static int spacing;
    public static String[][] labels;
    public static short[][] spriteIds;
    public static short[][] iconIds;
    public static int scrollDx;
    public static int scrollDy;

    private MenuController() {
    }

    // Initializes the menu state for navigation and rendering.
    public static void init(byte[][] optionSets, short x, short y, int selectedIndex, int totalItems, int baseColor, int rowFont, int selectedRowFont, int inactiveShade, int highlightShade, int textKerning, int labelHeight, int controlMode) {
        options = optionSets;
        scrolling = false;
        spriteIds = null;
        originX = x;
        originY = y;
        itemCount = (byte) totalItems;
        // The selected row's full line height plus each other row's height less labelHeight: 3
        // rows with heights 12 and 10 and labelHeight 2 give 12 + 2 * 8 = 28.
        totalExtent = Gfx.fontLineHeight[selectedRowFont] + (itemCount - 1) * (Gfx.fontLineHeight[rowFont] - labelHeight);
        spacing = labelHeight;
        selected = (byte) selectedIndex;
        visibleCount = itemCount;
        enabledMask = -1;
        windowStart = 0;
        finished = false;
        pendingExit = false;
        changed = false;
        styleBase = (short) baseColor;
        normalFont = (byte) rowFont;
        selectedFont = (byte) selectedRowFont;
        unselectedShade = (byte) inactiveShade;
        kerning = (byte) textKerning;
        selectedShade = (byte) highlightShade;
        selections = new byte[itemCount];
        for (int idx = 0; idx < itemCount; idx++) {
            if (optionSets[idx] != null) {
                selections[idx] = 0;
            }
        }
        // The values are keyState bit numbers: mode 1 moves with left and right, mode 2 swaps
        // them, and both use fire to change values; handleInput tests decrease first, so fire on a
        // multi-option row steps the value back and is consumed before the confirm check.
        if (controlMode == 1) {
            decAction = 4;
            incAction = 4;
            prevAction = 2;
            nextAction = 3;
        } else if (controlMode == 2) {
            decAction = 4;
            incAction = 4;
            prevAction = 3;
            nextAction = 2;
        } else {
            decAction = 2;
            incAction = 3;
            prevAction = 0;
            nextAction = 1;
        }
    }

    // Handles navigation and input transitions within the menu.
    public static void handleInput() {
        changed = false;
        if (finished || pendingExit) {
            return;
        }
        if (KeyInput.consumeKey(prevAction, true)) {
            if (!scrolling) {
                do {
                    // Adding itemCount keeps the modulus non-negative: with 5 items, row 0 goes to
                    // (5 + 0 - 1) % 5 = 4, and with 3 visible the window jumps to start at 2.
                    selected = (byte) ((itemCount + selected - 1) % itemCount);
                    if (visibleCount < itemCount) {
                        if (selected == itemCount - 1) {
                            windowStart = itemCount - visibleCount;
                        } else if (selected - windowStart <= 0 && windowStart > 0) {
                            windowStart--;
                        }
                    }
                } while ((enabledMask & (1 << selected)) == 0);
            } else {
                // In scrolling mode previous adds one to the index and next subtracts one, and the
                // glide starts unless reverse is set.
                if (!reverse && itemCount > 1) {
                    scrollSpeed = 128;
                }
                selected = (byte) ((selected + 1) % itemCount);
            }
        } else if (KeyInput.consumeKey(nextAction, true)) {
            if (!scrolling) {
                do {
                    selected = (byte) ((itemCount + selected + 1) % itemCount);
                    if (visibleCount < itemCount) {
                        if (selected == 0) {
                            windowStart = 0;
                        } else if (selected - windowStart >= visibleCount - 1 && windowStart < itemCount - visibleCount) {
                            windowStart++;
                        }
                    }
                } while ((enabledMask & (1 << selected)) == 0);
            } else {
                if (!reverse && itemCount > 1) {
                    scrollSpeed = -128;
                }
                selected = (byte) ((selected + (itemCount - 1)) % itemCount);
            }
        } else if (!scrolling && options[selected].length > 1) {
            if (KeyInput.consumeKey(decAction, true)) {
                // The old value is read before the assignment in the parentheses, so changed is
                // set only when it differs; with 3 options, 0 steps back to 2.
                if (!scrolling && selections[selected] != (selections[selected] = (byte) ((options[selected].length + selections[selected] - 1) % options[selected].length))) {
                    changed = true;
                }
            } else if (KeyInput.consumeKey(incAction, true) && !scrolling && selections[selected] != (selections[selected] = (byte) ((options[selected].length + selections[selected] + 1) % options[selected].length))) {
                changed = true;
            }
        }
        // Fire or the left soft key confirms; in a plain menu with wrap set on a multi-option row
        // it steps the value forward instead of finishing.
        if (KeyInput.consumeKey((byte) 4, true) || KeyInput.consumeKey((byte) 5, true)) {
            if (!scrolling) {
                if (wrap && options[selected].length != 1) {
                    selections[selected] = (byte) ((options[selected].length + selections[selected] + 1) % options[selected].length);
                    changed = true;
                } else {
                    finished = true;
                }
            } else {
                // handleInput ignores keys while pendingExit is set, and paint turns it into
                // finished after 500 ms.
                timeStamp = System.currentTimeMillis();
                pendingExit = true;
            }
        }
    }

    // Renders the vertical menu or the scrolling list depending on the mode.
    public static void paint(Graphics g) {
        frameCount++;
        scrollSpeed = scrollSpeed * 2 / 3;
        if (scrolling) {
            int dx = scrollDx * scrollSpeed / 128;
            int dy = scrollDy * scrollSpeed / 128;
            int sx = originX + dx;
            int sy = originY + dy;
            int idx = selected;
            // A 128 pixel wide band, one cell tall and centred on the cells, is drawn with
            // fillRectColor in colour 0 at level 64.
            Gfx.fillRectColor(g, 0, sy - (cellHeight >> 1) - 1, 128, cellHeight + 1, 0, 64);
            if (reverse) {
                // Walks back from the selected cell until the start lies left of the screen;
                // without reverse it also stops at index 0, so no item comes before the first.
                while (sx > 0 || sx - (cellWidth >> 2) + cellWidth > 0) {
                    idx = (idx + (itemCount - 1)) % itemCount;
                    sx -= scrollDx;
                    sy -= scrollDy;
                }
            } else {
                while (idx > 0 && sx - (cellWidth >> 2) + cellWidth > 0) {
                    idx = (idx + (itemCount - 1)) % itemCount;
                    sx -= scrollDx;
                    sy -= scrollDy;
                }
            }
            // Cells are drawn left to right until one would start past x 128; without reverse
            // drawing stops after the last item, while reverse wraps round; a negative colour
            // skips the cell's background.
            while (sx - (cellWidth >> 1) < 128) {
                if (cellColors[idx] >= 0) {
                    g.setColor(cellColors[idx]);
                    g.fillRect(sx - (cellWidth >> 1), sy - (cellHeight >> 1), cellWidth - 1, cellHeight - 1);
                    if (outlined) {
                        g.setColor(0xFFFFFF);
                        g.drawRect(sx - (cellWidth >> 1), sy - (cellHeight >> 1), cellWidth - 1, cellHeight - 1);
                    }
                }
                Gfx.drawSprite(spriteIds[idx][0], sx + offsetX[idx], sy + offsetY[idx], cellSizes[idx], 0);
                if (iconIds[idx][0] >= 0) {
                    Gfx.drawSprite(iconIds[idx][0], sx + (cellWidth >> 1), sy + (cellHeight + 1 >> 1), 0, 0);
                }
                idx = (idx + 1) % itemCount;
                sx += scrollDx;
                sy += scrollDy;
                if (!reverse && (itemCount == 1 || idx == 0)) {
                    break;
                }
            }
            if (labels != null) {
                // labels holds one caption per option of each item; the selected item's current
                // caption is drawn at labelX, labelY.
                Gfx.drawString(g, normalFont, labels[selected][selections[selected]], labelX, labelY, kerning, styleBase + (unselectedShade << 8), -1);
            }
            if (pendingExit && System.currentTimeMillis() - timeStamp >= 500L) {
                finished = true;
                pendingExit = false;
            }
            return;
        }
        int visible = Math.min(visibleCount, itemCount);
        int offset = originY;
        for (int i = 0; i < visible; i++) {
            int index = windowStart + i;
            if (options[index] != null) {
                byte shade = index != selected ? unselectedShade : selectedShade;
                Gfx.drawString(g, index == selected ? selectedFont : normalFont, GameState.menuStrings[options[index][selections[index]]], originX, offset, kerning, styleBase + (shade << 8), -1);
                // On frames whose frameTally low two bits are not 0, a multi-option selected row
                // gets sprites 49 and 50 placed 20 pixels outside its text centred on x 64, so the
                // pair blinks.
                if (index == selected && (GameState.frameTally & 3) >= 1 && options[index].length > 1) {
                    int extent = Gfx.stringWidth(index == selected ? selectedFont : normalFont, GameState.menuStrings[options[index][selections[index]]], kerning) >> 1;
                    byte selHeight = index == selected ? Gfx.fontLineHeight[selectedFont] : Gfx.fontLineHeight[normalFont];
                    Gfx.drawSprite(49, 64 - extent - 20, offset + (selHeight >> 1), 0, 0);
                    Gfx.drawSprite(50, 64 + extent + 20, offset + (selHeight >> 1), 0, 0);
                }
            }
            // Each row moves the next down by its own line height less spacing, the selected row
            // using selectedFont's height.
            offset += (index == selected ? Gfx.fontLineHeight[selectedFont] : Gfx.fontLineHeight[normalFont]) - spacing;
        }
    }

}
