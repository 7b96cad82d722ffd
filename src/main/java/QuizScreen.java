import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class QuizScreen {
    public static final byte[][] welcomeLines = new byte[][] {};
    public static final byte[][] resultLines = new byte[][] {};
    public static final byte[][] iconFramesA = new byte[][] {
        {8},
        {7}
    };
    public static final byte[][] iconFramesB = new byte[][] {
        {8},
        {7}
    };
    public static final byte[][] iconFramesC = new byte[][] {
        {32},
        {33}
    };
    public static final byte[][] emptyLinesA = new byte[][] {};
    public static final byte[][] emptyLinesB = new byte[][] {};
    public static final byte[][] emptyLines = new byte[][] {};

    public static final int[] screenIds = {11, 10, 58};

    public static final int[] backgroundColors = {0xFFFFFF, 0x000000, 0x000000};

    public static int headerShift;
    public static int lastScreenId;

    public static final short[][] pageRows = new short[][] {};

    public static final int pageCount = pageRows.length;
    public static int pageIndex;
    public static int pageX;

    public static final short[][] rowTexts = new short[][] {};

    public static final byte[][] rowIcons = new byte[][] {};

    public static final int rowCount = rowTexts.length;

    public static final int lineHeight = Gfx.metrics[1] - 2;

    public static int rowIndex;
    public static int rowX;
    public static final int halfCharWidth = Gfx.metrics[0] / 2;
    public static final int lineSpacing = Gfx.metrics[3];
    public static final int charWidth = Gfx.metrics[0] + 0;

    public static String title;
    public static short[] titleOffsets = new short[1];
    public static String[] titleLines = new String[1];
    public static int titleY;
    public static int titleHeight;
    public static int titleScroll;
    public static int titleScrollMax;

    public static final int menuBarHeight = 6 + 2 + Gfx.metrics[0];
    public static final int captionHeight = Gfx.metrics[3] + 0;
    public static final int topHalfHeight = (150 - charWidth) * 35 / 100;
    public static final int bottomHalfHeight = (150 - charWidth) * 65 / 100;
    public static final int gapY = (bottomHalfHeight - 16 - 19 - captionHeight - menuBarHeight) / 3;

    public static final int leftX = charWidth;
    public static final int gapX = (topHalfHeight - 19 - Gfx.metrics[1]) / 2;
    public static final int textX = leftX + gapX;
    public static final int textY = leftX + topHalfHeight;
    public static final int captionY = textY + 16 + gapY + (19 - captionHeight) / 2;
    public static final int buttonY = textY + 16 + gapY;
    public static final int barY = textY + 16 + gapY + 19 + gapY;
    public static final int captionRowY = barY + captionHeight + 1 + 3;
    public static int keyCursor;  // Index of the entry being edited
    public static boolean editing;
    public static int editTimer;

    // Character set for code entry
    public static final String[] charset = new String[37];
    static {
        char[] chr = new char[1];
        for (int i = 0; i < 26; i++) {
            chr[0] = (char) ('A' + i);
            charset[i] = new String(chr);
        }
        for (int i = 0; i < 10; i++) {
            chr[0] = (char) ('0' + i);
            charset[26 + i] = new String(chr);
        }
        chr[0] = ' ';
        charset[36] = new String(chr);
    }

    public static byte[] letterCodes = new byte[4];
    public static int cursorPos;

    public static boolean hasSave;
    public static boolean hasProgress;
    public static boolean flagAnswered;
    public static boolean useAltMode;

    public static String[][] labels = new String[2][];
    public static int[][] scores = new int[2][];
    public static int[][] flags = new int[2][];

    public static final int cellWidth = 0 + Gfx.metrics[0];
    public static final int cellGap = (149 - cellWidth - Gfx.metrics[0]) / 4;
    public static final int firstRowY = 1 + cellWidth + Gfx.metrics[0] + cellGap / 2;
    public static final int iconSize = 2 + Gfx.metrics[0];
    public static int scrollSpeed;

    public static int tickerX;
    public static int tickerWidth;
    public static int tickerY;
    public static int tickerHeight;
    public static int tickerTextY;
    public static String tickerText;

    public static final int keyBarX = Gfx.metrics[2] + 8;
    public static final int keyBarEnd = keyBarX + 8;
    public static final int rightColumn = 155 - keyBarEnd;

    static {
        for (int i = 0; i < 2; i++) {
            labels[i] = new String[4];
            scores[i] = new int[4];
            flags[i] = new int[4];
            for (int j = 0; j < 4; j++) {
                labels[i][j] = "-";
                scores[i][j] = 0;
                flags[i][j] = 0;
            }
        }
    }
    public static final int[] cycleSequence = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    public static int cycleIndex;
    public static boolean cycleDone = false;

    public static byte savedIndex;
    public static byte selectedIndex;

    public static void updateScreen() {
        GameState.skipMenu = false;
        GameState.ready = false;
        GameState.done = false;

        switch (GameState.screen) {
            case 52:
                setTicker(rightColumn + 4, keyBarX, GameState.menuTexts[61]);
                Dialog.prepare();
                Dialog.show((byte) 0, true, 0);
                return;

            case 53:
                Gfx.clear();
                Gfx.addSprite(0);
                Gfx.addSpriteData(0, new byte[]{});
                Gfx.addSprite(5);
                Gfx.addSprite(15);
                Gfx.addSprite(1);
                Gfx.addSprite(6);
                Gfx.addSprite(3);
                Gfx.addSprite(13);
                Gfx.addSprite(16);
                Gfx.addSprite(10);
                Gfx.addSprite(20);
                Gfx.addSprite(12);
                Gfx.addSprite(17);
                Gfx.addSprite(8);
                Gfx.addSprite(7);
                Gfx.addSprite(2);
                Gfx.addSprite(9);
                Gfx.addSprite(11);
                Gfx.addSprite(14);
                Gfx.addSprite(21);
                Gfx.addSprite(8);
                Gfx.addSprite(4);
                Gfx.addSprite(18);
                Gfx.addSprite(19);
                Gfx.addSprite(22);
                Gfx.addSprite(23);
                Gfx.addSpriteData(1, new byte[]{});
                Gfx.addSpriteData(6, new byte[]{});
                Gfx.addSpriteData(8, new byte[]{});
                Gfx.addSpriteData(10, new byte[]{});
                Gfx.flush();
                return;

            case 60:
                if (GameState.lastScreen == 67 || GameState.lastScreen == 64 ||
                    GameState.lastScreen == 74) {
                    GameState.skipMenu = true;
                }
                if (GameState.url == null) {
                    showScreen(resultLines, resultLines.length - 1, null, null);
                } else {
                    showScreen(resultLines, resultLines.length, null, null);
                }
                MenuController.index = savedIndex;
                return;

            case 61:
                showScreen(emptyLinesB, emptyLinesB.length, GameState.strings[2], null);
                if (!Dialog.checked) {
                    MenuController.values[0] = 0;
                } else {
                    MenuController.values[0] = (byte) Dialog.value;
                }
                lastScreenId = -1;
                return;

            case 62:
                showScreen(iconFramesB, iconFramesB.length, GameState.strings[31], null);
                return;

            case 63:
                showScreen(emptyLines, emptyLines.length, GameState.strings[38], null);
                return;

            case 64:
                if (GameState.lastScreen == 52 || GameState.lastScreen == 53) {
                    Gfx.addSprite(0);
                    Gfx.addSprite(6);
                    Gfx.addSprite(1);
                    Gfx.addSprite(3);
                    Gfx.addSprite(5);
                    Gfx.addSprite(13);
                    Gfx.addSprite(16);
                    Gfx.addSprite(10);
                    Gfx.addSprite(20);
                    Gfx.addSprite(12);
                    Gfx.addSprite(17);
                    Gfx.addSprite(8);
                    Gfx.addSprite(7);
                    Gfx.addSprite(2);
                    Gfx.addSprite(9);
                    Gfx.addSprite(11);
                    Gfx.addSprite(21);
                    Gfx.addSprite(8);
                    Gfx.addSprite(4);
                    Gfx.addSprite(18);
                    Gfx.addSprite(19);
                    Gfx.addSpriteData(0, new byte[]{});
                    Gfx.addSpriteData(1, new byte[]{});
                    Gfx.addSpriteData(6, new byte[]{});
                    Gfx.addSprite(15);
                    Gfx.addSpriteData(8, new byte[]{});
                    Gfx.addSpriteData(10, new byte[]{});
                    Gfx.flush();
                }
                savedIndex = 0;
                RecordStorage.loadSettings();
                if (GameSettings.stage >= 4) {
                    GameState.goTo(60);
                } else {
                    GameState.goTo(74);
                    useAltMode = GameSettings.alternate;
                }
                if (GameState.lastScreen != 52) {
                    Dialog.prepare();
                    Dialog.show((byte) 0, true, 0);
                }
                return;

            case 65:
                cycleIndex = 0;
                title = GameState.strings[4];
                titleHeight = 0 + Gfx.metrics[0];
                titleY = 0;
                titleScroll = Gfx.textWidth(0, title, 0);
                titleScrollMax = titleHeight;
                pageIndex = 0;
                pageX = (160 - pageRows[pageIndex].length * (Gfx.metrics[1] - 2)
                         - -2) / 2;
                return;

            case 66:
                title = GameState.strings[3];
                titleHeight = 0 + Gfx.metrics[0];
                titleY = 0;
                titleScroll = Gfx.textWidth(0, title, 0);
                titleScrollMax = titleHeight;
                rowIndex = 0;
                int lineCount = Gfx.wrapText(rowTexts[rowIndex], GameState.words, 
                    rowIcons[rowIndex], 118, 1, -1);
                rowX = charWidth + 0 
                     + (150 - lineCount * lineHeight - charWidth - 0) / 2;
                return;

            case 67:
                GameState.skipMenu = true;
                title = GameState.menuTexts[62];
                titleHeight = 0 + Gfx.metrics[0];
                titleY = 0;
                titleScroll = Gfx.textWidth(0, title, 0);
                titleScrollMax = titleHeight;
                if (GameSettings.alternate) {
                    GameSettings.slots = 4;
                } else {
                    GameSettings.slots = 4;
                    GameSettings.count = 1;
                }
                keyCursor = 0;
                editing = true;
                editTimer = 0;
                for (int i = 0; i < GameSettings.slots; i++) {
                    GameSettings.symbols[i] = 62 + i;
                }
                cursorPos = 0;
                for (int i = 0; i < 4; i++) {
                    if (i < GameSettings.codes[0].length() && GameSettings.codes[0].charAt(i) != ' ') {
                        if (GameSettings.codes[0].charAt(i) < 'A') {
                            letterCodes[i] = (byte) (GameSettings.codes[0].charAt(i) - '0' + 26);
                        } else {
                            letterCodes[i] = (byte) (GameSettings.codes[0].charAt(i) - 'A');
                        }
                    } else {
                        letterCodes[i] = 36;
                    }
                }
                break;

            case 68:
                if (GameState.lastScreen == 67) {
                    GameState.skipMenu = true;
                }
                showScreen(welcomeLines, welcomeLines.length, GameState.strings[1], null);
                return;

            case 69:
                showScreen(iconFramesC, iconFramesC.length, null, 
                    new StringBuffer().append(GameState.strings[27]).append(GameState.strings[30]).toString());
                return;

            case 70:
                showScreen(iconFramesB, iconFramesB.length, null,
                    new StringBuffer().append(GameState.strings[27]).append(GameState.strings[29]).toString());
                return;

            case 71:
                showScreen(iconFramesC, iconFramesC.length, null,
                    new StringBuffer().append(GameState.strings[28]).append(GameState.strings[30]).toString());
                return;

            case 72:
                showScreen(iconFramesB, iconFramesB.length, null,
                    new StringBuffer().append(GameState.strings[28]).append(GameState.strings[29]).toString());
                return;

            case 73:
                showScreen(emptyLinesA, emptyLinesA.length, GameState.strings[34], null);
                MenuController.index = selectedIndex;
                return;

            case 74:
                title = GameState.strings[34];
                scrollSpeed = 64;
                titleHeight = 0 + Gfx.metrics[0];
                titleY = 0;
                titleScroll = Gfx.textWidth(0, title, 0);
                titleScrollMax = titleHeight;
                if (GameSettings.stage >= 4) {
                    GameSettings.stage = 4;
                } else {
                    GameState.skipMenu = true;
                }
                return;

            case 75:
                showScreen(iconFramesA, iconFramesA.length, null, GameState.strings[40]);
                return;

            default:
                return;
        }
    }

    private static void showScreen(byte[][] lines, int count, String header, String footer) {
        lastScreenId = -1;
        headerShift = 4;
        MenuController.setup(lines, (short) 64, (short) 70, 0, count, 5, 3, 0, 1, 0, 0, 2, 0);
        if (GameState.screen == 61) {
            MenuController.centered = true;
        } else {
            MenuController.centered = false;
        }
        MenuController.originX = (short) (106 - MenuController.width / 2);
        titleLines[0] = null;
        title = header;
        if (title != null) {
            int titleHeightExtra = Gfx.metrics[0] + 0 + halfCharWidth;
            titleLines[0] = null;
            titleHeight = 0 + Gfx.metrics[0];
            MenuController.originX += titleHeightExtra / 2;
            titleY = MenuController.originX - titleHeightExtra;
            titleScroll = Gfx.textWidth(0, title, 0);
            titleScrollMax = titleHeight;
        } else if (footer != null) {
            title = null;
            titleOffsets[0] = 0;
            titleLines[0] = footer;
            int lineRows = Gfx.wrapText(titleOffsets, titleLines, null, 118, 3, 0);
            titleHeight = lineRows * lineSpacing + 0;
            int footerHeight = titleHeight + halfCharWidth;
            MenuController.originX += footerHeight / 2;
            titleY = MenuController.originX - footerHeight;
        }
    }

    public static void handleInput() {
        switch (GameState.screen) {
            case 52:
                if (KeyInput.isPressed((byte) 4, true)) {
                    GameState.goTo(64);
                }
                break;

            case 53:
                if (GameState.time >= 30 * screenIds.length) {
                    GameState.goTo(63);
                }
                break;

            case 60:
                if (GameState.done) {
                    GameState.goTo(67);
                }
                MenuController.update();
                
                if (MenuController.chosen) {
                    switch (MenuController.index) {
                        case 0:
                            GameSettings.alternate = false;
                            if (hasSave) {
                                if (hasProgress) {
                                    GameState.goTo(72);
                                } else {
                                    GameState.goTo(69);
                                }
                            } else {
                                flagAnswered = false;
                                GameState.ready = true;
                            }
                            break;
                        case 1:
                            GameSettings.alternate = true;
                            if (hasSave) {
                                if (hasProgress) {
                                    GameState.goTo(71);
                                } else {
                                    GameState.goTo(70);
                                }
                            } else {
                                flagAnswered = false;
                                GameState.goTo(68);
                            }
                            break;
                        case 2:
                            selectedIndex = 0;
                            GameState.goTo(73);
                            break;
                        case 3:
                            GameState.goTo(61);
                            break;
                        case 4:
                            GameState.goTo(66);
                            break;
                        case 5:
                            GameState.goTo(65);
                            break;
                        case 6:
                            GameState.goTo(62);
                            break;
                        case 7:
                            GameState.goTo(75);
                            break;
                    }
                    savedIndex = MenuController.index;
                }
                break;

            case 61:
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                MenuController.update();
                if (MenuController.chosen) {
                    switch (MenuController.index) {
                        case 1:
                            GameState.goTo(60);
                            break;
                        default:
                            MenuController.chosen = false;
                            break;
                    }
                } else {
                    if (MenuController.hasValue) {
                        Dialog.checked = MenuController.values[MenuController.index] != 0;
                        Dialog.value = MenuController.values[MenuController.index];
                        Dialog.prepare();
                        Dialog.show((byte) 0, true, 2000);
                    }
                }
                break;

            case 62:
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                MenuController.update();
                if (MenuController.chosen) {
                    switch (MenuController.index) {
                        case 0:
                            GameState.goTo(60);
                            break;
                        case 1:
                            GameState.quitRequested = true;
                            GameState.stopRequested = true;
                            break;
                    }
                }
                break;

            case 63:
                MenuController.update();
                if (MenuController.chosen) {
                    Dialog.checked = MenuController.index != 1;
                    if (Dialog.checked) {
                        Dialog.value = 3 - MenuController.values[MenuController.index];
                    } else {
                        Dialog.value = 0;
                    }
                    GameState.goTo(52);
                }
                break;

            case 65:
                // Tracks a directional key sequence; completing it sets cycleDone
                if (!cycleDone) {
                    if (KeyInput.keysDown != 0) {
                        if ((!(KeyInput.isPressed((byte) 0, true) && cycleSequence[cycleIndex] == 0))
                             && (!(KeyInput.isPressed((byte) 1, true) && cycleSequence[cycleIndex] == 1))
                             && (!(KeyInput.isPressed((byte) 2, true) && cycleSequence[cycleIndex] == 2))
                             && (!(KeyInput.isPressed((byte) 3, true) && cycleSequence[cycleIndex] == 3))) {
                            cycleIndex = 0;
                        } else {
                            cycleIndex++;
                        }
                    }
                    if (cycleIndex == cycleSequence.length) {
                        cycleDone = true;
                    }
                }
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                if (KeyInput.isPressed((byte) 4, true) || KeyInput.isPressed((byte) 5, true)) {
                    if (pageIndex + 1 < pageCount) {
                        pageIndex++;
                        pageX = (160 - pageRows[pageIndex].length * (Gfx.metrics[1] - 2)
                                 - -2) / 2;
                    } else {
                        GameState.goTo(60);
                    }
                }
                break;

            case 66:
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                if (KeyInput.isPressed((byte) 4, true) || KeyInput.isPressed((byte) 5, true)) {
                    if (rowIndex + 1 < rowCount) {
                        rowIndex++;
                        int lineCount = Gfx.wrapText(rowTexts[rowIndex], GameState.words, 
                            rowIcons[rowIndex], 118, 1, -1);
                        rowX = charWidth + 0 
                             + (150 - lineCount * lineHeight - charWidth - 0) / 2;
                    } else {
                        GameState.goTo(60);
                    }
                }
                break;

            case 67:
                if (GameState.ready) {
                    if (GameState.done) {
                        if (editTimer > 100) {
                            if (GameSettings.alternate) {
                                GameState.goTo(68);
                            } else {
                                GameState.goTo(60);
                            }
                        } else {
                            GameSettings.advance();
                        }
                    }
                    break;
                }

                if (editTimer <= 0) {
                    if (editing) {
                        if (KeyInput.isPressed((byte) 3, true)) {
                            GameSettings.symbols[keyCursor] = 62 + 
                                (GameSettings.symbols[keyCursor] - 62 + 1) % 10;
                        } else if (KeyInput.isPressed((byte) 2, true)) {
                            GameSettings.symbols[keyCursor] = 62 + 
                                (GameSettings.symbols[keyCursor] - 62 + 9) % 10;
                        } else if (KeyInput.isPressed((byte) 4, true) || KeyInput.isPressed((byte) 5, true)) {
                            editTimer = 10;
                        } else if (KeyInput.isPressed((byte) 6, true)) {
                            if (keyCursor - 1 >= 0) {
                                editing = false;
                                keyCursor--;
                                cursorPos = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (i < GameSettings.codes[keyCursor].length() && GameSettings.codes[keyCursor].charAt(i) != ' ') {
                                        if (GameSettings.codes[keyCursor].charAt(i) < 'A') {
                                            letterCodes[i] = (byte) (GameSettings.codes[keyCursor].charAt(i) - '0' + 26);
                                        } else {
                                            letterCodes[i] = (byte) (GameSettings.codes[keyCursor].charAt(i) - 'A');
                                        }
                                    } else {
                                        letterCodes[i] = 36;
                                    }
                                }
                            } else {
                                GameState.ready = true;
                                editTimer = 199;
                            }
                        }
                    } else {
                        if (KeyInput.isPressed((byte) 3, true)) {
                            cursorPos = (cursorPos + 1) % 4;
                        } else if (KeyInput.isPressed((byte) 2, true)) {
                            cursorPos = (cursorPos + 3) % 4;
                        } else if (KeyInput.isPressed((byte) 0, false)) {
                            letterCodes[cursorPos] = (byte) ((letterCodes[cursorPos] + 1) % 37);
                        } else if (KeyInput.isPressed((byte) 1, false)) {
                            letterCodes[cursorPos] = (byte) ((letterCodes[cursorPos] + 36) % 37);
                        } else if (KeyInput.isPressed((byte) 4, true) || KeyInput.isPressed((byte) 5, true)) {
                            editTimer = 10;
                        } else if (KeyInput.isPressed((byte) 6, true)) {
                            editing = true;
                            editTimer = 0;
                        }
                    }
                }
                if (editTimer > 0) {
                    editTimer--;
                    if (editTimer <= 0) {
                        editTimer = 0;
                        editing = !editing;
                        if (editing) {
                            GameSettings.codes[keyCursor] = "";
                            for (int i = 0; i < 4; i++) {
                                StringBuffer temp = new StringBuffer();
                                GameSettings.codes[keyCursor] = 
                                    temp.append(GameSettings.codes[keyCursor])
                                    .append(charset[letterCodes[i]])
                                    .toString();
                            }
                            GameSettings.codes[keyCursor] = GameSettings.codes[keyCursor].trim();

                            if (keyCursor + 1 < GameSettings.count) {
                                cursorPos = 0;
                                keyCursor++;
                                for (int i = 0; i < 4; i++) {
                                    if (i < GameSettings.codes[keyCursor].length() && GameSettings.codes[keyCursor].charAt(i) != ' ') {
                                        if (GameSettings.codes[keyCursor].charAt(i) < 'A') {
                                            letterCodes[i] = (byte) (GameSettings.codes[keyCursor].charAt(i) - '0' + 26);
                                        } else {
                                            letterCodes[i] = (byte) (GameSettings.codes[keyCursor].charAt(i) - 'A');
                                        }
                                    } else {
                                        letterCodes[i] = 36;
                                    }
                                }
                            } else {
                                GameState.ready = true;
                                editTimer = 99;
                            }
                        }
                    }
                }
                break;

            case 68:
                if (GameState.ready) {
                    if (GameState.done) {
                        GameSettings.count = 2 + MenuController.index;
                        GameState.goTo(67);
                    }
                    break;
                }
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                MenuController.update();
                if (MenuController.chosen) {
                    if (MenuController.index == 3) {
                        GameState.goTo(60);
                    } else {
                        GameState.ready = true;
                    }
                }
                break;

            case 69:
            case 71:
                if (GameState.ready) {
                    if (GameState.done) {
                        if (MenuController.index == 0) {
                            flagAnswered = true;
                            GameSettings.advance();
                        } else {
                            flagAnswered = false;
                            GameState.goTo(GameSettings.alternate ? 68 : 67);
                        }
                    }
                    break;
                }
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                MenuController.update();
                if (MenuController.chosen) {
                    if (MenuController.index == 1 && GameState.screen == 71) {
                        GameState.goTo(68);
                    } else {
                        GameState.ready = true;
                    }
                }
                break;

            case 70:
            case 72:
                if (GameState.ready) {
                    if (GameState.done) {
                        flagAnswered = false;
                        GameState.goTo(67);
                    }
                    break;
                }
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                MenuController.update();
                if (MenuController.chosen) {
                    if (MenuController.index == 1) {
                        if (GameSettings.alternate) {
                            GameState.goTo(68);
                        } else {
                            GameState.ready = true;
                        }
                    } else {
                        GameState.goTo(60);
                    }
                }
                break;

            case 73:
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                MenuController.update();
                if (MenuController.chosen) {
                    switch (MenuController.index) {
                        case 0:
                            useAltMode = false;
                            selectedIndex = MenuController.index;
                            GameState.goTo(74);
                            break;
                        case 1:
                            useAltMode = true;
                            selectedIndex = MenuController.index;
                            GameState.goTo(74);
                            break;
                        case 2:
                            GameState.goTo(60);
                            break;
                    }
                }
                break;

            case 74:
                if (GameState.done) {
                    GameState.goTo(60);
                    GameSettings.stage = 4;
                    break;
                }
                scrollSpeed = (scrollSpeed * 2) / 3;
                if (GameSettings.stage >= 4) {
                    if (KeyInput.isPressed((byte) 6, true)) {
                        GameSettings.stage = 4;
                        GameState.goTo(73);
                    }
                } else {
                    if (KeyInput.isPressed((byte) 5, true)) {
                        GameState.ready = true;
                    }
                }
                break;

            case 75:
                if (GameState.ready) {
                    if (GameState.done) {
                        try {
                            ((MIDlet) SkySportsQuiz.midlet).platformRequest(GameState.url);
                        } catch (Exception e) {}
                        GameState.exit();
                    }
                    break;
                }
                if (KeyInput.isPressed((byte) 6, true)) {
                    GameState.goTo(60);
                    break;
                }
                MenuController.update();
                if (MenuController.chosen) {
                    if (MenuController.index == 0) {
                        GameState.goTo(60);
                    } else {
                        GameState.ready = true;
                    }
                }
                break;
        }

        if (GameState.screen != GameState.menuScreen) {
            MenuController.softLeft = 1;
            MenuController.softRight = 0;
        } else if (GameState.time > 0) {
            MenuController.softLeft = 0;
            MenuController.softRight = 0;
        }
    }

    public static void paintBackdrop(Graphics g) {
        int stripeX = (GameState.tick * 5) % 198 - 35;
        if (GameState.screen == 20 || GameState.screen == 30 || GameState.screen == 31 ||
            GameState.screen == 24 || GameState.screen == 50) {
            Gfx.drawImage(27, 0, 0, 0, 0);
            return;
        }
        g.setColor(64, 64, 224);
        g.fillRect(0, 0, stripeX - 35, 160);
        g.fillRect(stripeX + 35, 0, 128 - stripeX + 35, 160);
        Gfx.drawShade(g, stripeX - 35, 0, 35, 160, 64, 64, 224, 192, 192, 255, 10);
        Gfx.drawShade(g, stripeX, 0, 35, 160, 192, 192, 255, 64, 64, 224, 10);
        Gfx.drawImage(5, 0, 0, 0, 0);
    }

    public static void paintScreen(Graphics g) {
        int i;
        int baseY, swing;

        switch (GameState.screen) {
            case 52:
                Gfx.drawImage(2, 0, 0, 0, 0);
                Gfx.drawImage(7, 0, rightColumn, 0, 0);
                Gfx.drawImage(7, 0, rightColumn + keyBarEnd - 4, 0, 0);
                paintTicker(g);
                return;

            case 53:
                int idx = GameState.time / 30;
                if (idx >= backgroundColors.length) {
                    idx = backgroundColors.length - 1;
                }
                g.setColor(backgroundColors[idx]);
                g.fillRect(0, 0, 128, 160);
                Gfx.drawImage(screenIds[idx], 64, 80, 0, 0);
                return;

            case 60:
            case 61:
            case 62:
            case 63:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 75:
                if (GameState.screen == 63) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 160);
                } else {
                    paintBackdrop(g);
                    Gfx.drawImage(60, 64, 5, 0, 0);
                }
                paintTitle(g);
                paintSlider(g);
                MenuController.paint(g);
                if (GameState.screen != 60 && GameState.screen != 63) {
                    GameState.setSoftKeys(42, 43);
                } else {
                    GameState.setSoftKeys(42, -1);
                }
                return;

            case 65:
                paintBackdrop(g);
                paintTitle(g);
                int rowY = pageX;
                i = 0;
                for (; i < pageRows[pageIndex].length; i++) {
                    Gfx.drawText(g, 1, GameState.words[pageRows[pageIndex][i]], 64, rowY, -1, 5, -1);
                    rowY += Gfx.metrics[1] - 2;
                    GameState.setSoftKeys(45, 43);
                }
                break;

            case 66:
                paintBackdrop(g);
                paintTitle(g);
                Gfx.drawLines(g, rowTexts[rowIndex], GameState.words, rowIcons[rowIndex], 5, rowX, 118, 1, -1, lineHeight, 4, false);
                GameState.setSoftKeys(45, 43);
                return;

            case 67: {
                int spacing = 128 / GameSettings.count;
                int startX = 128 / (GameSettings.count << 1);

                // Draw background / animation
                GameSettings.paintPanel(g, 0, 0, 128, 160, true);
                paintTitle(g);

                // Draw item cards
                for (i = 0; i < GameSettings.count; i++) {
                    if (i < keyCursor || (GameState.ready && editTimer < 100) ||
                        (i == keyCursor && !editing)) {
                        Gfx.drawImage(GameSettings.symbols[i], startX, textX + 9, 0, 0);
                    } else {
                        Gfx.drawImage(61, startX, textX + 9, 0, 0);
                    }
                    if (i < keyCursor || (GameState.ready && editTimer < 100)) {
                        Gfx.drawText(g, 1, GameSettings.codes[i], startX, textX + 19, 0, 5, -1);
                    }
                    startX += spacing;
                }
                Gfx.drawText(g, 0, new StringBuffer().append(GameState.menuTexts[63]).append(keyCursor + 1).toString(), 64, textY + 1, 0, 5, -1);

                paintCaption(g, captionY, 8, 0, GameState.menuTexts[64], editing);
                Gfx.drawImage(56, 107, buttonY + 9, editing ? 1 : 0, 0);
                if (!editing || (editTimer & 1) != 1) {
                    Gfx.drawImage(GameSettings.symbols[keyCursor], 107, buttonY + 9, 0, 0);
                }
                if (editing && (GameState.tick & 3) < 2 && editTimer == 0) {
                    Gfx.drawImage(49, 98, buttonY + 9, 0, 0);
                    Gfx.drawImage(50, 115, buttonY + 9, 0, 0);
                }

                // Draw code text area
                g.setColor(0x000000);
                g.fillRect(0, barY + captionHeight / 2, 128, menuBarHeight + captionHeight / 2);
                g.setColor(0x8080C0);
                g.fillRect(0, barY + captionHeight + menuBarHeight - 1, 128, 1);
                g.fillRect(0, barY + captionHeight / 2, 128, 1);

                paintCaption(g, barY, 64, 1, GameState.menuTexts[65], !editing);
                for (i = 0; i < 4; i++) {
                    if (editing || (editTimer & 1) != 1) {
                        Gfx.drawText(g, 0, charset[letterCodes[i]], 49 + i * 10, captionRowY, 0, 5, -1);
                    }
                    if (!editing && i == cursorPos && (GameState.tick & 3) < 2 && editTimer == 0) {
                        Gfx.drawImage(47, 49 + i * 10 - 1, captionRowY, 0, 0);
                        Gfx.drawImage(48, 49 + i * 10 - 1, captionRowY + Gfx.metrics[0], 0, 0);
                    }
                }
                GameState.setSoftKeys(45, 43);
                return;
            }

            case 74: {
                byte modeIndex = (byte) (useAltMode ? 1 : 0);
                paintBackdrop(g);
                paintTitle(g);
                Gfx.drawText(g, 0, GameState.strings[useAltMode ? 36 : 35], 64, 1 + charWidth, 0, 5, -1);

                i = 0;
                while (i < 4) {
                    if (i == GameSettings.stage) {
                        baseY = 0;
                        swing = 256;
                    } else {
                        int travel;
                        if ((i & 1) == 0) {
                            travel = scrollSpeed;
                        } else {
                            travel = -scrollSpeed;
                        }
                        baseY = travel;
                        swing = 0;
                    }
                    int currentY = firstRowY + i * cellGap;
                    if (i == GameSettings.stage) {
                        Gfx.fillBar(g, 0, currentY - iconSize / 2, 128, iconSize, 0, 128);
                        GameSettings.paintMarker(g, currentY - iconSize / 2, currentY - iconSize / 2 + iconSize);
                    }

                    Gfx.drawText(g, 0, String.valueOf(scores[modeIndex][i]), 8 + baseY, currentY, 0, 0x10 | swing, -1);
                    Gfx.drawText(g, 0, labels[modeIndex][i], 120 + baseY - 26 - 4, currentY, 0, 0x12 | swing, -1);

                    int iconX = 120 + baseY - 26;
                    if (i == GameSettings.stage) {
                        Gfx.drawGradient(g, iconX, currentY - 9, 26, 19, 64 + 16, 0, 96, 192 + 42, 128, 255, 8);
                    } else {
                        Gfx.drawGradient(g, iconX, currentY - 9, 26, 19, 32 + 16, 0, 128 + 32, 8 + 8, 8, 64 + 16, 8);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawRect(iconX, currentY - 9, 25, 18);
                    Gfx.drawImage(62 + flags[modeIndex][i], iconX + 13, currentY, 0, 0);
                    i++;
                }

                if (GameSettings.stage >= 4) {
                    GameState.setSoftKeys(-1, 43);
                } else {
                    GameState.setSoftKeys(42, -1);
                }
                return;
            }
        }
    }

    private static void paintCaption(Graphics g, int y, int centerX, int colorKey, String text, boolean grayed) {
        boolean visible;
        if (!grayed) {
            Gfx.drawImage(55, 0, y, 0, 0);
            visible = true;
        } else {
            Gfx.drawImage(55, 0, y, 2, 0);
            if (GameState.tick % 6 > 0) {
                visible = true;
            } else {
                visible = false;
            }
        }
        if (visible) {
            Gfx.drawText(g, 3, text, centerX, y + captionHeight / 2, 0, colorKey | 0x10, -1);
        }
    }

    private static void paintTitle(Graphics g) {
        if (title != null) {
            int pad = titleHeight - titleScrollMax;
            titleScroll >>= 1;
            titleScrollMax >>= 1;
            g.setColor(0x2020FF);
            Gfx.drawShade(g, 0, titleY + (titleHeight - pad >> 1), 128, pad, 192, 192, 255, 32, 32, 255, 16);
            g.setColor(255);
            g.fillRect(0, titleY + (titleHeight - pad >> 1), 128, 1);
            g.fillRect(0, titleY + (titleHeight - pad >> 1) + pad - 1, 128, 1);
            Gfx.drawText(g, 0, title, 1 - titleScroll, titleY + 0, 0, 4, -1);
        } else {
            if (titleLines[0] != null) {
                if (GameState.time > 8) {
                    g.setColor(0x802020);
                } else {
                    g.setColor(Gfx.blend(0xFF0000, 0x802020, GameState.time << 5));
                }
                g.fillRect(0, titleY, 128, titleHeight);
                g.setColor(0xFF2020);
                g.fillRect(0, titleY, 128, 1);
                g.fillRect(0, titleY + titleHeight - 1, 128, 1);
                Gfx.drawLines(g, titleOffsets, titleLines, null, 64, titleY + 0, 118, 3, 0, lineSpacing, 5, false);
            }
        }
    }

    public static void paintSlider(Graphics g) {
        int centerY = MenuController.originX + 
            MenuController.index * (Gfx.metrics[MenuController.fontIndex] - MenuController.itemHeight) + (MenuController.itemHeight >> 1);
        int barHeight = 4 + headerShift;

        // Draw top gradient bar
        int topY = (centerY - 1) - barHeight;
        Gfx.drawGradient(g, 0, topY, 128, barHeight, 64, 48, 160, 208, 160, 255, 4);
        
        // Draw bottom gradient bar
        int bottomY = (centerY - 1) + Gfx.metrics[MenuController.heightIndex];
        Gfx.drawGradient(g, 0, bottomY, 128, barHeight, 208, 160, 255, 64, 48, 160, 4);

        // Alternating color animation (ping-pong)
        int animTime = GameState.tick * 32 & 0x1FF;
        if (animTime <= 255) {
            g.setColor(Gfx.blend(0xD040E0, 0x6000C0, animTime));
        } else {
            g.setColor(Gfx.blend(0xD040E0, 0x6000C0, 255 - (animTime & 0xFF)));
        }
        g.fillRect(0, centerY - 1, 128, Gfx.metrics[MenuController.heightIndex]);

        headerShift = headerShift / 2;
        if (lastScreenId != MenuController.index) {
            lastScreenId = MenuController.index;
            headerShift = 4;
        }
    }

    public static void setTicker(int y, int height, String text) {
        tickerX = 128;
        tickerY = y;
        tickerHeight = height;
        tickerText = text;
        tickerWidth = Gfx.textWidth(2, text, 2);
        tickerTextY = y + (height - Gfx.metrics[2]) / 2 / 2 * 2;
    }

    public static void paintTicker(Graphics g) {
        int tileX, tileY;
        g.setClip(0, tickerY, 128, tickerHeight);
        tileY = tickerY;
        while (tileY < tickerY + tickerHeight) {
            for (tileX = 0; tileX < 128; tileX += 44) {
                Gfx.drawImage(6, tileX, tileY, 0, 0);
            }
            tileY += 20;
        }

        g.setClip(0, 0, 128, 160);
        if (tickerText != null) {
            Gfx.drawText(g, 2, tickerText, tickerX, tickerTextY, 2, 4, -1);
        }
        tickerX = tickerX - 4;
        if (tickerX < -tickerWidth) {
            tickerX = 128;
        }
    }

    public static void paintStripes(Graphics g, int y, int height) {
        int tileX, tileY;
        g.setClip(0, y, 128, height);
        tileY = y;
        while (tileY < y + height) {
            tileX = 0;
            while (tileX < 128) {
                Gfx.drawImage(6, tileX, tileY, 0, 0);
                tileX += 44;
            }
            tileY += 20;
        }
        g.setClip(0, 0, 128, 160);
    }
}
