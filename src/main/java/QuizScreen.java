/*
 * Runs the game's front-end screens as a state machine keyed on GameState.state. These are a timed
 * sprite sequence, a sound prompt, a scrolling ticker, the main menu and its submenus, text pages,
 * player icon and name entry, and the high-score table. For each state, enterState does one-time
 * setup of menus, titles and layout, tick reads KeyInput and MenuController once per frame and
 * picks the next state through GameState.switchState, and paintScreen draws the frame. The three
 * methods share static fields: remembered menu rows, title animation counters, page indices, the
 * name-entry cursor and timer, and the high-score tables. Steps that need a fade set
 * GameState.fadeIn and act on a later tick once GameState.fadeDone is seen; enterState clears
 * those flags. Startup runs through states 53, 63, 52 and 64, then reaches 60 or 74.
 */
import javax.microedition.lcdui.Graphics;

public final class QuizScreen {
    /**
     * Rows for state 68: choosing row n sets GameSettings.humanCount to 2 + n, and row 3 returns
     * to state 60 instead, so humanCount ends up between 2 and 4.
     */
    public static final byte[][] playersMenu = new byte[][] {
        {15},
        {16},
        {17},
        {9}
    };
    /**
     * tick state 60 maps each row index to a next step: 0 and 1 start single or multiplayer, 2
     * opens state 73, 3 state 61, 4 state 66, 5 state 65, 6 state 62 and 7 state 75. enterState
     * passes length - 1 when GameState.infoUrl is null, so only the first seven rows reach
     * MenuController.
     */
    public static final byte[][] mainMenu = new byte[][] {
        {0},
        {1},
        {34},
        {2},
        {3},
        {4},
        {5},
        {6}
    };
    /**
     * Used by state 75, where row 0 returns to state 60 and row 1 starts the fade that leads to
     * platformRequest.
     */
    public static final byte[][] moreGamesMenu = new byte[][] {
        {8},
        {7}
    };
    /**
     * Same contents as moreGamesMenu. States 62, 70 and 72 treat row 0 as going back to state 60
     * and row 1 as going ahead.
     */
    public static final byte[][] noYesMenu = new byte[][] {
        {8},
        {7}
    };
    /**
     * Shared by states 69 and 71: row 0 resumes through GameSettings.resetGame with resuming set,
     * and row 1 starts a new setup.
     */
    public static final byte[][] resumeMenu = new byte[][] {
        {32},
        {33}
    };
    /**
     * Row 0 shows the single-player table, row 1 the multiplayer table, row 2 returns to state 60.
     */
    public static final byte[][] highScoreMenu = new byte[][] {
        {35},
        {36},
        {9}
    };
    /**
     * The first row holds four values; its chosen index lives in MenuController.selections and is
     * used directly as Sound.soundLevel, with 0 meaning sound off. The second row returns to state
     * 60.
     */
    public static final byte[][] optionsMenu = new byte[][] {
        {11, 12, 13, 14},
        {9}
    };
    /**
     * The first row lists the options row's last three values in reverse order, so tick state 63
     * converts its index with 3 - index: index 0 gives level 3, index 2 gives level 1. Row 1 turns
     * sound off.
     */
    public static final byte[][] soundMenu = new byte[][] {
        {14, 13, 12},
        {11}
    };

    /**
     * State 53 shows one entry per 30 ticks, each over the backgroundColors entry with the same
     * index; tick leaves after 30 * length ticks, which is 90 here.
     */
    public static final int[] splashSprites = {11, 10, 58};

    /**
     * paintScreen clamps its index to the last entry, so a late frame still reads a valid colour.
     */
    public static final int[] backgroundColors = {0xFFFFFF, 0x000000, 0x000000};

    /**
     * Extra height added to the slider's gradient bars. It is set to 4 on menu setup and on every
     * selection change, and halved on each paint (4, 2, 1, 0), so the bars shrink from 8 to 4
     * pixels over three frames.
     */
    public static int sliderBounce;
    /**
     * Holds -1 after showScreen so the first paintSlider call sees a change and restarts the
     * bounce.
     */
    public static int lastSelected;

    /**
     * Each row lists GameState.bannerStrings indices that state 65 draws one per line as a page.
     * There is only one row, so any confirm key on that page returns to state 60.
     */
    public static final short[][] pageRows = new short[][] {
        {0, 3, 1, 2, 4, 5, 1, 6, 7, 1, 8}
    };

    public static final int pageCount = pageRows.length;
    public static int pageIndex;
    /**
     * Top y of the page text, chosen so the block of lines sits centred on the 160-pixel screen.
     * For example, 11 lines with a 12-pixel step give (160 - 132 + 2) / 2 = 15.
     */
    public static int aboutY;

    /**
     * One row per page of state 66. Entries index GameState.bannerStrings and go, together with
     * the rowIcons row of the same index, to Gfx.wrapText and Gfx.drawTextBlock. Every row here
     * has the same length as its rowIcons row.
     */
    public static final short[][] rowTexts = new short[][] {
        {10, 11, 12, 9, 13, 14},
        {15, 16, 17, 9, 18, 19},
        {20, 21, 22},
        {23, 24, 25},
        {23, 26, 27},
        {28, 29, 30},
        {31, 32, 9, 33, 34},
        {35, 36, 37, 9, 38, 39}
    };

    /**
     * One 0-or-1 byte for each entry at the same position in rowTexts; the two are passed as a
     * pair, so their row lengths must stay equal when either is edited.
     */
    public static final byte[][] rowIcons = new byte[][] {
        {1, 0, 0, 0, 1, 0},
        {1, 0, 0, 0, 1, 0},
        {1, 0, 0},
        {1, 0, 0},
        {1, 0, 0},
        {1, 0, 0},
        {1, 0, 0, 1, 0},
        {1, 0, 0, 0, 1, 0}
    };

    public static final int rowCount = rowTexts.length;

    /**
     * Line step for state 66 text, two pixels tighter than font 1's line height; state 65 uses the
     * same step written out in place.
     */
    public static final int lineHeight = Gfx.fontLineHeight[1] - 2;

    /**
     * Current page of state 66, from 0 to rowCount - 1.
     */
    public static int rowIndex;
    /**
     * Top y of the wrapped page text, recomputed whenever rowIndex changes because the line count
     * differs per page.
     */
    public static int helpY;
    /**
     * Used as the gap between a header or footer block and the menu in showScreen.
     */
    public static final int halfTitleBarHeight = Gfx.fontLineHeight[0] / 2;
    public static final int lineSpacing = Gfx.fontLineHeight[3];
    public static final int titleBarHeight = Gfx.fontLineHeight[0];

    /**
     * When null, paintTitle draws the wrapped block in titleLines instead, or nothing if that is
     * also null.
     */
    public static String title;
    /**
     * These one-element arrays let a single footer string go through Gfx.wrapText and
     * Gfx.drawTextBlock, which take an index array into a string array in the same way as rowTexts
     * and bannerStrings. Entry 0 of titleOffsets is 0, pointing at titleLines[0].
     */
    public static short[] titleOffsets = new short[1];
    public static String[] titleLines = new String[1];
    public static int titleY;
    public static int titleHeight;
    /**
     * Starts at the title's pixel width and is halved on each paint; the text is drawn at x = 1 -
     * titleScroll, so it slides in from the left. A width of 80 gives offsets 80, 40, 20, 10, 5,
     * 2, 1 and then 0.
     */
    public static int titleScroll;
    /**
     * Starts at titleHeight and is halved on each paint; paintTitle draws the band with height
     * titleHeight - titleScrollMax, so the band opens up from its middle.
     */
    public static int titleScrollMax;

    public static final int menuBarHeight = 8 + Gfx.fontLineHeight[0];
    public static final int captionHeight = Gfx.fontLineHeight[3];
    /**
     * Layout for state 67 splits the 150 pixels below the title bar 35/65. With a 14-pixel font 0,
     * 136 gives 47 for the top part and 88 for the bottom.
     */
    public static final int topHalfHeight = (150 - titleBarHeight) * 35 / 100;
    public static final int bottomHalfHeight = (150 - titleBarHeight) * 65 / 100;
    /**
     * What remains of the bottom part after the fixed 16- and 19-pixel rows, the caption and the
     * menu bar, split into three equal gaps.
     */
    public static final int gapY = (bottomHalfHeight - 16 - 19 - captionHeight - menuBarHeight) / 3;

    public static final int contentTop = titleBarHeight;
    /**
     * Centres a 19-pixel row plus one font-1 line inside the top part.
     */
    public static final int topGap = (topHalfHeight - 19 - Gfx.fontLineHeight[1]) / 2;
    /**
     * Player icons are drawn at iconRowY + 9 and their names at iconRowY + 19.
     */
    public static final int iconRowY = contentTop + topGap;
    public static final int textY = contentTop + topHalfHeight;
    /**
     * Centres the caption vertically on the 19-pixel row that starts at buttonY.
     */
    public static final int captionY = textY + 16 + gapY + (19 - captionHeight) / 2;
    public static final int buttonY = textY + 16 + gapY;
    /**
     * Top of the letter-entry bar; its caption is drawn here and the bar's black fill starts half
     * a caption lower.
     */
    public static final int barY = textY + 16 + gapY + 19 + gapY;
    /**
     * Baseline row for the four letters, placed below the bar's caption.
     */
    public static final int captionRowY = barY + captionHeight + 1 + 3;
    public static int keyCursor;  // Index of the entry being edited
    /**
     * True while the icon for player keyCursor is being chosen, false while its four letters are
     * spelled; flipped when editTimer counts down to zero.
     */
    public static boolean editing;
    /**
     * After a confirm, it counts 10 ticks down before the phase flips, and the icon or letters
     * blink on odd values. During the closing fade it holds 99 or 199, and tick uses that to
     * choose between resetGame and leaving.
     */
    public static int editTimer;

    // Character set for code entry
    public static final String[] charset = new String[37];
    static {
        // Fills indices 0-25 with A-Z, 26-35 with 0-9 and 36 with a space; letterCodes values
        // index this table.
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

    /**
     * Four charset indices, 0 to 36, for the name of the player being edited.
     */
    public static byte[] letterCodes = new byte[4];
    /**
     * Letter being changed, 0 to 3, wrapping at both ends.
     */
    public static int cursorPos;

    /**
     * tick state 60 combines hasSave with savedMultiplayer to pick a prompt state before a new
     * game.
     */
    public static boolean hasSave;
    public static boolean savedMultiplayer;
    /**
     * Set to true only by row 0 of states 69 and 71, just before GameSettings.resetGame.
     */
    public static boolean resuming;
    /**
     * Picks which table paintScreen state 74 shows: index 1 when true, index 0 when false.
     */
    public static boolean multiplayerScores;

    /**
     * Indexed first by mode (0 single player, 1 multiplayer) and then by rank 0-3; highScoreIcons
     * entries are offsets added to sprite 62.
     */
    public static String[][] highScoreNames = new String[2][];
    public static int[][] highScores = new int[2][];
    public static int[][] highScoreIcons = new int[2][];

    public static final int tableTop = Gfx.fontLineHeight[0];
    /**
     * Splits the height below the title and heading into four equal row slots; firstRowY puts the
     * first row in the middle of its slot.
     */
    public static final int cellGap = (149 - tableTop - Gfx.fontLineHeight[0]) / 4;
    public static final int firstRowY = 1 + tableTop + Gfx.fontLineHeight[0] + cellGap / 2;
    public static final int bandHeight = 2 + Gfx.fontLineHeight[0];
    /**
     * Horizontal offset of the rows that are not highlighted in state 74. It is 64 on entry and
     * shrinks by two thirds each tick: 64, 42, 28, 18, 12, 8, 5, 3, 2, 1, 0.
     */
    public static int scrollSpeed;

    /**
     * Ticker state written by setTicker; paintTicker moves tickerX 4 pixels left on each call.
     */
    public static int tickerX;
    public static int tickerWidth;
    public static int tickerY;
    public static int tickerHeight;
    public static int tickerTextY;
    public static String tickerText;

    /**
     * State 52 uses keyBarX as the ticker band height and rightColumn as the y of its upper border
     * sprite. The band spans rightColumn + 4 to rightColumn + keyBarEnd - 4, which is exactly
     * where paintScreen draws the second border sprite.
     */
    public static final int keyBarX = Gfx.fontLineHeight[2] + 8;
    public static final int keyBarEnd = keyBarX + 8;
    public static final int rightColumn = 155 - keyBarEnd;

    static {
        // Both tables start with four "-" names, score 0 and icon offset 0.
        for (int i = 0; i < 2; i++) {
            highScoreNames[i] = new String[4];
            highScores[i] = new int[4];
            highScoreIcons[i] = new int[4];
            for (int j = 0; j < 4; j++) {
                highScoreNames[i][j] = "-";
                highScores[i][j] = 0;
                highScoreIcons[i][j] = 0;
            }
        }
    }
    /**
     * Twelve presses of keys 0, 1, 2, 3 in turn, three times over, that state 65 watches for.
     */
    public static final int[] cycleSequence = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    public static int cycleIndex;
    /**
     * Set once the whole sequence is entered; nothing in this class clears it.
     */
    public static boolean cycleDone = false;

    /**
     * Main menu row restored each time state 60 is entered; state 64 resets it to 0 and tick state
     * 60 stores every confirmed row.
     */
    public static byte savedIndex;
    /**
     * Row of state 73 restored on re-entry, stored when a table is opened.
     */
    public static byte selectedIndex;

    /**
     * Does the one-time setup for the current GameState.state. The fade flags are cleared first,
     * so a fade begun in the previous state cannot fire in the new state's tick.
     */
    public static void enterState() {
        GameState.fadeOut = false;
        GameState.fadeIn = false;
        GameState.fadeDone = false;

        switch (GameState.state) {
            case 52:
                // The band position and height come from the layout constants above. The music
                // starts here, so state 64 skips restarting it when it follows state 52.
                setTicker(rightColumn + 4, keyBarX, GameState.languageStrings[61]);
                Sound.stop();
                Sound.play((byte) 0, true, 0);
                return;

            case 53:
                // Resets the Gfx loaded set, marks a fixed list of resource ids, attaches per-id
                // byte arrays, and then calls Gfx.updateFrames so the marks take effect.
                Gfx.clearLoaded();
                Gfx.markLoaded(0);
                Gfx.setPendingData(0, new byte[]{-1, 0, 1});
                Gfx.markLoaded(5);
                Gfx.markLoaded(15);
                Gfx.markLoaded(1);
                Gfx.markLoaded(6);
                Gfx.markLoaded(3);
                Gfx.markLoaded(13);
                Gfx.markLoaded(16);
                Gfx.markLoaded(10);
                Gfx.markLoaded(20);
                Gfx.markLoaded(12);
                Gfx.markLoaded(17);
                Gfx.markLoaded(8);
                Gfx.markLoaded(7);
                Gfx.markLoaded(2);
                Gfx.markLoaded(9);
                Gfx.markLoaded(11);
                Gfx.markLoaded(14);
                Gfx.markLoaded(21);
                Gfx.markLoaded(8);
                Gfx.markLoaded(4);
                Gfx.markLoaded(18);
                Gfx.markLoaded(19);
                Gfx.markLoaded(22);
                Gfx.markLoaded(23);
                Gfx.setPendingData(1, new byte[]{-1, 2});
                Gfx.setPendingData(6, new byte[]{-1, 3});
                Gfx.setPendingData(8, new byte[]{-1, 4, 5, 6});
                Gfx.setPendingData(10, new byte[]{-1, 7});
                Gfx.updateFrames();
                return;

            case 60:
                // Arrivals from states 67, 64 and 74 set fadeOut; other arrivals do not.
                if (GameState.previousState == 67 || GameState.previousState == 64 ||
                    GameState.previousState == 74) {
                    GameState.fadeOut = true;
                }
                if (GameState.infoUrl == null) {
                    showScreen(mainMenu, mainMenu.length - 1, null, null);
                } else {
                    showScreen(mainMenu, mainMenu.length, null, null);
                }
                // Must follow showScreen, because MenuController.init resets the selection.
                MenuController.selected = savedIndex;
                return;

            case 61:
                showScreen(optionsMenu, optionsMenu.length, GameState.menuStrings[2], null);
                // Converts the sound settings into the options row's index: 0 when sound is off,
                // otherwise the level itself.
                if (!Sound.soundOn) {
                    MenuController.selections[0] = 0;
                } else {
                    MenuController.selections[0] = (byte) Sound.soundLevel;
                }
                lastSelected = -1;
                return;

            case 62:
                showScreen(noYesMenu, noYesMenu.length, GameState.menuStrings[31], null);
                return;

            case 63:
                showScreen(soundMenu, soundMenu.length, GameState.menuStrings[38], null);
                return;

            case 64:
                // Resources are marked and loaded only on the startup path; later visits to state
                // 64 skip this block.
                if (GameState.previousState == 52 || GameState.previousState == 53) {
                    Gfx.markLoaded(0);
                    Gfx.markLoaded(6);
                    Gfx.markLoaded(1);
                    Gfx.markLoaded(3);
                    Gfx.markLoaded(5);
                    Gfx.markLoaded(13);
                    Gfx.markLoaded(16);
                    Gfx.markLoaded(10);
                    Gfx.markLoaded(20);
                    Gfx.markLoaded(12);
                    Gfx.markLoaded(17);
                    Gfx.markLoaded(8);
                    Gfx.markLoaded(7);
                    Gfx.markLoaded(2);
                    Gfx.markLoaded(9);
                    Gfx.markLoaded(11);
                    Gfx.markLoaded(21);
                    Gfx.markLoaded(8);
                    Gfx.markLoaded(4);
                    Gfx.markLoaded(18);
                    Gfx.markLoaded(19);
                    Gfx.setPendingData(0, new byte[]{-1, 0, 1});
                    Gfx.setPendingData(1, new byte[]{-1, 2});
                    Gfx.setPendingData(6, new byte[]{-1, 3});
                    Gfx.markLoaded(15);
                    Gfx.setPendingData(8, new byte[]{-1, 4, 5, 6});
                    Gfx.setPendingData(10, new byte[]{-1, 7});
                    Gfx.updateFrames();
                }
                savedIndex = 0;
                // Settings are loaded first because the next test reads GameSettings.highScoreRank
                // from them.
                RecordStorage.loadSettings();
                // Rank 4 or more means no new table entry, so the main menu opens; a rank of 0-3
                // shows the table with that row highlighted.
                if (GameSettings.highScoreRank >= 4) {
                    GameState.switchState(60);
                } else {
                    GameState.switchState(74);
                    // Opens the table of the mode the new score was made in.
                    multiplayerScores = GameSettings.multiplayer;
                }
                if (GameState.previousState != 52) {
                    Sound.stop();
                    Sound.play((byte) 0, true, 0);
                }
                return;

            case 65:
                // cycleIndex is reset on each entry, but cycleDone is kept.
                cycleIndex = 0;
                title = GameState.menuStrings[4];
                titleHeight = Gfx.fontLineHeight[0];
                titleY = 0;
                titleScroll = Gfx.stringWidth(0, title, 0);
                titleScrollMax = titleHeight;
                pageIndex = 0;
                aboutY = (160 - pageRows[pageIndex].length * (Gfx.fontLineHeight[1] - 2)
                         + 2) / 2;
                return;

            case 66:
                title = GameState.menuStrings[3];
                titleHeight = Gfx.fontLineHeight[0];
                titleY = 0;
                titleScroll = Gfx.stringWidth(0, title, 0);
                titleScrollMax = titleHeight;
                rowIndex = 0;
                // Gfx.wrapText returns the number of lines this page needs at width 118 in font 1.
                int lineCount = Gfx.wrapText(rowTexts[rowIndex], GameState.bannerStrings, 
                    rowIcons[rowIndex], 118, 1, -1);
                // Centres the text in the area below the title bar. For example, 5 lines of 12
                // pixels with a 14-pixel bar give 14 + (150 - 60 - 14) / 2 = 52.
                helpY = titleBarHeight
                     + (150 - lineCount * lineHeight - titleBarHeight) / 2;
                return;

            case 67:
                GameState.fadeOut = true;
                title = GameState.languageStrings[62];
                titleHeight = Gfx.fontLineHeight[0];
                titleY = 0;
                titleScroll = Gfx.stringWidth(0, title, 0);
                titleScrollMax = titleHeight;
                // playerCount is 4 either way. humanCount is forced to 1 only for a single-player
                // game; in multiplayer it comes from state 68.
                if (GameSettings.multiplayer) {
                    GameSettings.playerCount = 4;
                } else {
                    GameSettings.playerCount = 4;
                    GameSettings.humanCount = 1;
                }
                keyCursor = 0;
                editing = true;
                editTimer = 0;
                // Every player starts on icon 62 + i; the icon ids cycle within 62-71.
                for (int i = 0; i < GameSettings.playerCount; i++) {
                    GameSettings.playerIconIds[i] = 62 + i;
                }
                cursorPos = 0;
                // Decodes defaultNames[0] into charset indices. Digits (below 'A') map to 26-35,
                // letters to 0-25, and spaces or positions past the end to 36, so "AB3" gives 0,
                // 1, 29, 36.
                for (int i = 0; i < 4; i++) {
                    if (i < GameSettings.defaultNames[0].length() && GameSettings.defaultNames[0].charAt(i) != ' ') {
                        if (GameSettings.defaultNames[0].charAt(i) < 'A') {
                            letterCodes[i] = (byte) (GameSettings.defaultNames[0].charAt(i) - '0' + 26);
                        } else {
                            letterCodes[i] = (byte) (GameSettings.defaultNames[0].charAt(i) - 'A');
                        }
                    } else {
                        letterCodes[i] = 36;
                    }
                }
                break;

            case 68:
                if (GameState.previousState == 67) {
                    GameState.fadeOut = true;
                }
                // Row n sets humanCount to 2 + n once the fade ends.
                showScreen(playersMenu, playersMenu.length, GameState.menuStrings[1], null);
                return;

            case 69:
                // States 69 and 71 differ only in the first string, and 70 and 72 share the second
                // string with each other.
                showScreen(resumeMenu, resumeMenu.length, null, 
                    new StringBuffer().append(GameState.menuStrings[27]).append(GameState.menuStrings[30]).toString());
                return;

            case 70:
                showScreen(noYesMenu, noYesMenu.length, null,
                    new StringBuffer().append(GameState.menuStrings[27]).append(GameState.menuStrings[29]).toString());
                return;

            case 71:
                showScreen(resumeMenu, resumeMenu.length, null,
                    new StringBuffer().append(GameState.menuStrings[28]).append(GameState.menuStrings[30]).toString());
                return;

            case 72:
                showScreen(noYesMenu, noYesMenu.length, null,
                    new StringBuffer().append(GameState.menuStrings[28]).append(GameState.menuStrings[29]).toString());
                return;

            case 73:
                showScreen(highScoreMenu, highScoreMenu.length, GameState.menuStrings[34], null);
                // Restores the row chosen last time in this menu.
                MenuController.selected = selectedIndex;
                return;

            case 74:
                title = GameState.menuStrings[34];
                scrollSpeed = 64;
                titleHeight = Gfx.fontLineHeight[0];
                titleY = 0;
                titleScroll = Gfx.stringWidth(0, title, 0);
                titleScrollMax = titleHeight;
                // Without a new entry, the rank is pinned to exactly 4 so no row matches it; with
                // an entry, fadeOut is set.
                if (GameSettings.highScoreRank >= 4) {
                    GameSettings.highScoreRank = 4;
                } else {
                    GameState.fadeOut = true;
                }
                return;

            case 75:
                showScreen(moreGamesMenu, moreGamesMenu.length, null, GameState.menuStrings[40]);
                return;

            default:
                return;
        }
    }

    /**
     * Sets up MenuController with the given rows and count and centres the menu on y 106 through
     * originY = 106 - totalExtent / 2. A header block is 1.5 font-0 lines tall: the menu moves
     * down half of it and the header sits just above. With a 14-pixel font that is 21 pixels, so
     * the menu moves 10 down and titleY = originY - 21. A footer is wrapped instead, and its
     * height is its line count times lineSpacing plus the half bar.
     */
    private static void showScreen(byte[][] lines, int count, String header, String footer) {
        lastSelected = -1;
        sliderBounce = 4;
        MenuController.init(lines, (short) 64, (short) 70, 0, count, 5, 3, 0, 1, 0, 0, 2, 0);
        // Only the options menu wraps its selection around the ends.
        if (GameState.state == 61) {
            MenuController.wrap = true;
        } else {
            MenuController.wrap = false;
        }
        MenuController.originY = (short) (106 - MenuController.totalExtent / 2);
        // Clears any footer from the previous screen so it is not drawn under the new one.
        titleLines[0] = null;
        title = header;
        if (title != null) {
            int titleHeightExtra = Gfx.fontLineHeight[0] + halfTitleBarHeight;
            titleLines[0] = null;
            titleHeight = Gfx.fontLineHeight[0];
            // titleY below is computed from the already shifted originY, so these two lines must
            // stay in this order.
            MenuController.originY += titleHeightExtra / 2;
            titleY = MenuController.originY - titleHeightExtra;
            titleScroll = Gfx.stringWidth(0, title, 0);
            titleScrollMax = titleHeight;
        } else if (footer != null) {
            title = null;
            titleOffsets[0] = 0;
            titleLines[0] = footer;
            int lineRows = Gfx.wrapText(titleOffsets, titleLines, null, 118, 3, 0);
            titleHeight = lineRows * lineSpacing;
            int footerHeight = titleHeight + halfTitleBarHeight;
            MenuController.originY += footerHeight / 2;
            titleY = MenuController.originY - footerHeight;
        }
    }

    /**
     * Handles one frame of input for the current state and chooses transitions. Each case that
     * uses MenuController calls handleInput first and then checks finished and selected.
     */
    public static void tick() {
        switch (GameState.state) {
            case 52:
                // Key 4 leaves the ticker screen for loading in state 64.
                if (KeyInput.consumeKey((byte) 4, true)) {
                    GameState.switchState(64);
                }
                break;

            case 53:
                // Leaves after 90 ticks, once every sprite has had its 30 ticks.
                if (GameState.elapsedTicks >= 30 * splashSprites.length) {
                    GameState.switchState(63);
                }
                break;

            case 60:
                // Checked before input: a fade started by row 0 on an earlier tick ends here and
                // moves on to name entry.
                if (GameState.fadeDone) {
                    GameState.switchState(67);
                }
                MenuController.handleInput();
                
                if (MenuController.finished) {
                    switch (MenuController.selected) {
                        case 0:
                            GameSettings.multiplayer = false;
                            // With a save present, single player goes to state 72 if the save is
                            // multiplayer and to 69 if it is single player.
                            if (hasSave) {
                                if (savedMultiplayer) {
                                    GameState.switchState(72);
                                } else {
                                    GameState.switchState(69);
                                }
                            } else {
                                resuming = false;
                                // With no save, single player fades out, and the fadeDone check
                                // above then switches to state 67.
                                GameState.fadeIn = true;
                            }
                            break;
                        case 1:
                            GameSettings.multiplayer = true;
                            if (hasSave) {
                                // With a save present, multiplayer goes to state 71 if the save is
                                // multiplayer and to 70 if it is single player.
                                if (savedMultiplayer) {
                                    GameState.switchState(71);
                                } else {
                                    GameState.switchState(70);
                                }
                            } else {
                                resuming = false;
                                // Multiplayer without a save goes straight to the player-count
                                // menu, with no fade.
                                GameState.switchState(68);
                            }
                            break;
                        case 2:
                            selectedIndex = 0;
                            GameState.switchState(73);
                            break;
                        case 3:
                            GameState.switchState(61);
                            break;
                        case 4:
                            GameState.switchState(66);
                            break;
                        case 5:
                            GameState.switchState(65);
                            break;
                        case 6:
                            GameState.switchState(62);
                            break;
                        case 7:
                            GameState.switchState(75);
                            break;
                    }
                    savedIndex = MenuController.selected;
                }
                break;

            case 61:
                // Key 6 leaves the options at any time.
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                MenuController.handleInput();
                if (MenuController.finished) {
                    // Row 1 leaves. Finishing on row 0 is undone so the menu stays active and its
                    // value can still change.
                    switch (MenuController.selected) {
                        case 1:
                            GameState.switchState(60);
                            break;
                        default:
                            MenuController.finished = false;
                            break;
                    }
                } else {
                    // A changed value is applied at once and the music restarts, so the new level
                    // can be heard.
                    if (MenuController.changed) {
                        Sound.soundOn = MenuController.selections[MenuController.selected] != 0;
                        Sound.soundLevel = MenuController.selections[MenuController.selected];
                        Sound.stop();
                        Sound.play((byte) 0, true, 2000);
                    }
                }
                break;

            case 62:
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                MenuController.handleInput();
                if (MenuController.finished) {
                    switch (MenuController.selected) {
                        case 0:
                            GameState.switchState(60);
                            break;
                        case 1:
                            // Row 1 sets the exit and loading flags on GameState and does not
                            // change state here.
                            GameState.exitRequested = true;
                            GameState.loading = true;
                            break;
                    }
                }
                break;

            case 63:
                MenuController.handleInput();
                if (MenuController.finished) {
                    // Row 1 turns sound off. Otherwise index 0 gives level 3 and index 2 gives
                    // level 1; the state then moves on to the ticker.
                    Sound.soundOn = MenuController.selected != 1;
                    if (Sound.soundOn) {
                        Sound.soundLevel = 3 - MenuController.selections[MenuController.selected];
                    } else {
                        Sound.soundLevel = 0;
                    }
                    GameState.switchState(52);
                }
                break;

            case 65:
                // Tracks a directional key sequence; completing it sets cycleDone
                if (!cycleDone) {
                    // Each consumeKey call runs before its && test, so any of keys 0-3 held is
                    // consumed. A key that matches the expected entry advances the index; anything
                    // else, including keys 4-6 that make keyState nonzero, resets it to 0. When
                    // the index reaches 12 cycleDone is set and this block is skipped, so the
                    // array is never read past its end.
                    if (KeyInput.keyState != 0) {
                        if ((!(KeyInput.consumeKey((byte) 0, true) && cycleSequence[cycleIndex] == 0))
                             && (!(KeyInput.consumeKey((byte) 1, true) && cycleSequence[cycleIndex] == 1))
                             && (!(KeyInput.consumeKey((byte) 2, true) && cycleSequence[cycleIndex] == 2))
                             && (!(KeyInput.consumeKey((byte) 3, true) && cycleSequence[cycleIndex] == 3))) {
                            cycleIndex = 0;
                        } else {
                            cycleIndex++;
                        }
                    }
                    if (cycleIndex == cycleSequence.length) {
                        cycleDone = true;
                    }
                }
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                // Keys 4 and 5 both move to the next page, and the last page returns to state 60.
                if (KeyInput.consumeKey((byte) 4, true) || KeyInput.consumeKey((byte) 5, true)) {
                    if (pageIndex + 1 < pageCount) {
                        pageIndex++;
                        aboutY = (160 - pageRows[pageIndex].length * (Gfx.fontLineHeight[1] - 2)
                                 + 2) / 2;
                    } else {
                        GameState.switchState(60);
                    }
                }
                break;

            case 66:
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                // The same paging as state 65, with the text's vertical position recomputed for
                // each page.
                if (KeyInput.consumeKey((byte) 4, true) || KeyInput.consumeKey((byte) 5, true)) {
                    if (rowIndex + 1 < rowCount) {
                        rowIndex++;
                        int lineCount = Gfx.wrapText(rowTexts[rowIndex], GameState.bannerStrings, 
                            rowIcons[rowIndex], 118, 1, -1);
                        helpY = titleBarHeight
                             + (150 - lineCount * lineHeight - titleBarHeight) / 2;
                    } else {
                        GameState.switchState(60);
                    }
                }
                break;

            case 67:
                // The closing fade ends here. editTimer 199, set by backing out of the first
                // player, is above 100 and leaves to state 68 or 60. 99, set after the last name,
                // calls GameSettings.resetGame.
                if (GameState.fadeIn) {
                    if (GameState.fadeDone) {
                        if (editTimer > 100) {
                            if (GameSettings.multiplayer) {
                                GameState.switchState(68);
                            } else {
                                GameState.switchState(60);
                            }
                        } else {
                            GameSettings.resetGame();
                        }
                    }
                    break;
                }

                // Input is read only while no countdown is running, so keys pressed during the
                // blink are left unconsumed.
                if (editTimer <= 0) {
                    if (editing) {
                        if (KeyInput.consumeKey((byte) 3, true)) {
                            // Steps to the next of the ten icons, wrapping 71 back to 62.
                            GameSettings.playerIconIds[keyCursor] = 62 + 
                                (GameSettings.playerIconIds[keyCursor] - 62 + 1) % 10;
                        } else if (KeyInput.consumeKey((byte) 2, true)) {
                            // Adding 9 modulo 10 steps back one icon, so 62 wraps to 71.
                            GameSettings.playerIconIds[keyCursor] = 62 + 
                                (GameSettings.playerIconIds[keyCursor] - 62 + 9) % 10;
                        } else if (KeyInput.consumeKey((byte) 4, true) || KeyInput.consumeKey((byte) 5, true)) {
                            editTimer = 10;
                        } else if (KeyInput.consumeKey((byte) 6, true)) {
                            // Back from the icon phase returns to the previous player's letter
                            // phase and reloads that player's name into letterCodes. On the first
                            // player it starts the fade that leaves the screen.
                            if (keyCursor - 1 >= 0) {
                                editing = false;
                                keyCursor--;
                                cursorPos = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (i < GameSettings.defaultNames[keyCursor].length() && GameSettings.defaultNames[keyCursor].charAt(i) != ' ') {
                                        if (GameSettings.defaultNames[keyCursor].charAt(i) < 'A') {
                                            letterCodes[i] = (byte) (GameSettings.defaultNames[keyCursor].charAt(i) - '0' + 26);
                                        } else {
                                            letterCodes[i] = (byte) (GameSettings.defaultNames[keyCursor].charAt(i) - 'A');
                                        }
                                    } else {
                                        letterCodes[i] = 36;
                                    }
                                }
                            } else {
                                GameState.fadeIn = true;
                                editTimer = 199;
                            }
                        }
                    } else {
                        if (KeyInput.consumeKey((byte) 3, true)) {
                            cursorPos = (cursorPos + 1) % 4;
                        } else if (KeyInput.consumeKey((byte) 2, true)) {
                            cursorPos = (cursorPos + 3) % 4;
                        } else if (KeyInput.consumeKey((byte) 0, false)) {
                            // Codes wrap in 0-36, so going up from the space (36) gives 'A' (0).
                            letterCodes[cursorPos] = (byte) ((letterCodes[cursorPos] + 1) % 37);
                        } else if (KeyInput.consumeKey((byte) 1, false)) {
                            letterCodes[cursorPos] = (byte) ((letterCodes[cursorPos] + 36) % 37);
                        } else if (KeyInput.consumeKey((byte) 4, true) || KeyInput.consumeKey((byte) 5, true)) {
                            editTimer = 10;
                        } else if (KeyInput.consumeKey((byte) 6, true)) {
                            // Back from letters returns to the same player's icon phase at once,
                            // without the countdown.
                            editing = true;
                            editTimer = 0;
                        }
                    }
                }
                // When the countdown reaches zero the phase flips. Entering the icon phase this
                // way means a name was confirmed, so it is committed.
                if (editTimer > 0) {
                    editTimer--;
                    if (editTimer <= 0) {
                        editTimer = 0;
                        editing = !editing;
                        if (editing) {
                            // Builds the name from the four charset entries and trims it: codes 0,
                            // 1, 36, 36 give "AB". trim also removes leading spaces, so a name can
                            // be shorter than 4 characters or empty.
                            GameSettings.defaultNames[keyCursor] = "";
                            for (int i = 0; i < 4; i++) {
                                GameSettings.defaultNames[keyCursor] = 
                                    new StringBuffer().append(GameSettings.defaultNames[keyCursor])
                                    .append(charset[letterCodes[i]])
                                    .toString();
                            }
                            GameSettings.defaultNames[keyCursor] = GameSettings.defaultNames[keyCursor].trim();

                            // Moves to the next human player and loads that player's stored name,
                            // or ends entry once all humanCount players are done.
                            if (keyCursor + 1 < GameSettings.humanCount) {
                                cursorPos = 0;
                                keyCursor++;
                                for (int i = 0; i < 4; i++) {
                                    if (i < GameSettings.defaultNames[keyCursor].length() && GameSettings.defaultNames[keyCursor].charAt(i) != ' ') {
                                        if (GameSettings.defaultNames[keyCursor].charAt(i) < 'A') {
                                            letterCodes[i] = (byte) (GameSettings.defaultNames[keyCursor].charAt(i) - '0' + 26);
                                        } else {
                                            letterCodes[i] = (byte) (GameSettings.defaultNames[keyCursor].charAt(i) - 'A');
                                        }
                                    } else {
                                        letterCodes[i] = 36;
                                    }
                                }
                            } else {
                                GameState.fadeIn = true;
                                // 99 is below 100, so the fadeIn branch above calls resetGame, and
                                // paintScreen shows every icon and name during the fade.
                                editTimer = 99;
                            }
                        }
                    }
                }
                break;

            case 68:
                if (GameState.fadeIn) {
                    if (GameState.fadeDone) {
                        // Row n gives 2 + n human players; row 3 has already been sent back to
                        // state 60 below.
                        GameSettings.humanCount = 2 + MenuController.selected;
                        GameState.switchState(67);
                    }
                    break;
                }
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                MenuController.handleInput();
                if (MenuController.finished) {
                    if (MenuController.selected == 3) {
                        GameState.switchState(60);
                    } else {
                        GameState.fadeIn = true;
                    }
                }
                break;

            case 69:
            case 71:
                if (GameState.fadeIn) {
                    if (GameState.fadeDone) {
                        // Row 0 resumes. Row 1 starts fresh setup; only state 69 reaches this
                        // branch with row 1, so it leads to state 67.
                        if (MenuController.selected == 0) {
                            resuming = true;
                            GameSettings.resetGame();
                        } else {
                            resuming = false;
                            GameState.switchState(GameSettings.multiplayer ? 68 : 67);
                        }
                    }
                    break;
                }
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                MenuController.handleInput();
                if (MenuController.finished) {
                    // State 71 row 1 jumps to the player-count menu without a fade; every other
                    // choice fades first.
                    if (MenuController.selected == 1 && GameState.state == 71) {
                        GameState.switchState(68);
                    } else {
                        GameState.fadeIn = true;
                    }
                }
                break;

            case 70:
            case 72:
                if (GameState.fadeIn) {
                    if (GameState.fadeDone) {
                        resuming = false;
                        GameState.switchState(67);
                    }
                    break;
                }
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                MenuController.handleInput();
                if (MenuController.finished) {
                    // Row 1 starts a new game, going to state 68 in multiplayer or fading into
                    // state 67 otherwise.
                    if (MenuController.selected == 1) {
                        if (GameSettings.multiplayer) {
                            GameState.switchState(68);
                        } else {
                            GameState.fadeIn = true;
                        }
                    } else {
                        GameState.switchState(60);
                    }
                }
                break;

            case 73:
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                MenuController.handleInput();
                if (MenuController.finished) {
                    // Stores the row before leaving so state 73 restores it when the table is
                    // closed with key 6.
                    switch (MenuController.selected) {
                        case 0:
                            multiplayerScores = false;
                            selectedIndex = MenuController.selected;
                            GameState.switchState(74);
                            break;
                        case 1:
                            multiplayerScores = true;
                            selectedIndex = MenuController.selected;
                            GameState.switchState(74);
                            break;
                        case 2:
                            GameState.switchState(60);
                            break;
                    }
                }
                break;

            case 74:
                // After the fade the rank is reset to 4, so the row is not highlighted again on a
                // later visit.
                if (GameState.fadeDone) {
                    GameState.switchState(60);
                    GameSettings.highScoreRank = 4;
                    break;
                }
                scrollSpeed = (scrollSpeed * 2) / 3;
                // Without a new entry only key 6 acts and returns to state 73; with one, only key
                // 5 acts and fades back to the main menu.
                if (GameSettings.highScoreRank >= 4) {
                    if (KeyInput.consumeKey((byte) 6, true)) {
                        GameSettings.highScoreRank = 4;
                        GameState.switchState(73);
                    }
                } else {
                    if (KeyInput.consumeKey((byte) 5, true)) {
                        GameState.fadeIn = true;
                    }
                }
                break;

            case 75:
                if (GameState.fadeIn) {
                    if (GameState.fadeDone) {
                        // Any exception from platformRequest is ignored, and GameState.quit runs
                        // either way.
                        try {
                            SkySportsQuiz.instance.platformRequest(GameState.infoUrl);
                        } catch (Exception e) {}
                        GameState.quit();
                    }
                    break;
                }
                if (KeyInput.consumeKey((byte) 6, true)) {
                    GameState.switchState(60);
                    break;
                }
                MenuController.handleInput();
                if (MenuController.finished) {
                    if (MenuController.selected == 0) {
                        GameState.switchState(60);
                    } else {
                        GameState.fadeIn = true;
                    }
                }
                break;
        }
    }

    /**
     * States 20, 24, 30, 31 and 50 get sprite 27 as a full backdrop. Other states get a solid blue
     * field crossed by a 70-pixel light band that moves 5 pixels right per frame, with sprite 5
     * drawn on top.
     */
    public static void paintBackdrop(Graphics g) {
        // Runs from -35 to 162, so the band enters and leaves fully off screen. Frame 20 gives 100
        // - 35 = 65, which puts the band at 30-100.
        int stripeX = (GameState.frameTally * 5) % 198 - 35;
        if (GameState.state == 20 || GameState.state == 30 || GameState.state == 31 ||
            GameState.state == 24 || GameState.state == 50) {
            Gfx.drawSprite(27, 0, 0, 0, 0);
            return;
        }
        g.setColor(64, 64, 224);
        g.fillRect(0, 0, stripeX - 35, 160);
        g.fillRect(stripeX + 35, 0, 128 - stripeX + 35, 160);
        // Two 35-pixel gradients meet at stripeX, fading dark to light and then light to dark.
        Gfx.fillGradientHorizontal(g, stripeX - 35, 0, 35, 160, 64, 64, 224, 192, 192, 255, 10);
        Gfx.fillGradientHorizontal(g, stripeX, 0, 35, 160, 192, 192, 255, 64, 64, 224, 10);
        Gfx.drawSprite(5, 0, 0, 0, 0);
    }

    /**
     * Draws the current state. Menu states share one path, and states 65, 66, 67 and 74 have their
     * own layouts.
     */
    public static void paintScreen(Graphics g) {
        int i;
        int baseY, swing;

        switch (GameState.state) {
            case 52:
                Gfx.drawSprite(2, 0, 0, 0, 0);
                Gfx.drawSprite(7, 0, rightColumn, 0, 0);
                Gfx.drawSprite(7, 0, rightColumn + keyBarEnd - 4, 0, 0);
                paintTicker(g);
                return;

            case 53:
                // Ticks 0-29 show entry 0, 30-59 entry 1, and later ticks stay on entry 2.
                int idx = GameState.elapsedTicks / 30;
                if (idx >= backgroundColors.length) {
                    idx = backgroundColors.length - 1;
                }
                g.setColor(backgroundColors[idx]);
                g.fillRect(0, 0, 128, 160);
                Gfx.drawSprite(splashSprites[idx], 64, 80, 0, 0);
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
                // State 63 has a plain black screen without the backdrop or sprite 60.
                if (GameState.state == 63) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 160);
                } else {
                    paintBackdrop(g);
                    Gfx.drawSprite(60, 64, 5, 0, 0);
                }
                paintTitle(g);
                paintSlider(g);
                MenuController.paint(g);
                // States 60 and 63 pass -1 as the second button; their tick has no key 6 handling.
                if (GameState.state != 60 && GameState.state != 63) {
                    GameState.drawButtons(42, 43);
                } else {
                    GameState.drawButtons(42, -1);
                }
                return;

            case 65:
                paintBackdrop(g);
                paintTitle(g);
                int rowY = aboutY;
                i = 0;
                for (; i < pageRows[pageIndex].length; i++) {
                    Gfx.drawString(g, 1, GameState.bannerStrings[pageRows[pageIndex][i]], 64, rowY, -1, 5, -1);
                    rowY += Gfx.fontLineHeight[1] - 2;
                    GameState.drawButtons(45, 43);
                }
                break;

            case 66:
                paintBackdrop(g);
                paintTitle(g);
                Gfx.drawTextBlock(g, rowTexts[rowIndex], GameState.bannerStrings, rowIcons[rowIndex], 5, helpY, 118, 1, -1, lineHeight, 4, false);
                GameState.drawButtons(45, 43);
                return;

            case 67: {
                // Splits the width into humanCount equal columns and starts at the middle of the
                // first: for 3 players, spacing 42 and x = 21, 63, 105.
                int spacing = 128 / GameSettings.humanCount;
                int startX = 128 / (GameSettings.humanCount << 1);

                // Draw background / animation
                GameSettings.paintTiles(g, 0, 0, 128, 160, true);
                paintTitle(g);

                // Draw item cards
                for (i = 0; i < GameSettings.humanCount; i++) {
                    // Shows the chosen icon for players already done, for everyone during the
                    // final fade, and for the current player during the letter phase; otherwise
                    // sprite 61 is drawn.
                    if (i < keyCursor || (GameState.fadeIn && editTimer < 100) ||
                        (i == keyCursor && !editing)) {
                        Gfx.drawSprite(GameSettings.playerIconIds[i], startX, iconRowY + 9, 0, 0);
                    } else {
                        Gfx.drawSprite(61, startX, iconRowY + 9, 0, 0);
                    }
                    // Names appear only for players already done, or for all players during the
                    // final fade.
                    if (i < keyCursor || (GameState.fadeIn && editTimer < 100)) {
                        Gfx.drawString(g, 1, GameSettings.defaultNames[i], startX, iconRowY + 19, 0, 5, -1);
                    }
                    startX += spacing;
                }
                // Heading with the 1-based player number, so keyCursor 0 shows 1.
                Gfx.drawString(g, 0, new StringBuffer().append(GameState.languageStrings[63]).append(keyCursor + 1).toString(), 64, textY + 1, 0, 5, -1);

                // The icon row's caption is drawn grayed while editing is true and the letter
                // bar's caption while it is false; paintCaption draws a grayed caption with frame
                // 2 and blinks its text.
                paintCaption(g, captionY, 8, 0, GameState.languageStrings[64], editing);
                Gfx.drawSprite(56, 107, buttonY + 9, editing ? 1 : 0, 0);
                // During the confirm countdown the icon is hidden on odd timer values, so it
                // blinks for 10 ticks.
                if (!editing || (editTimer & 1) != 1) {
                    Gfx.drawSprite(GameSettings.playerIconIds[keyCursor], 107, buttonY + 9, 0, 0);
                }
                // Sprites 49 and 50 on each side of the icon show on 2 of every 4 frames, only
                // while the icon can be changed.
                if (editing && (GameState.frameTally & 3) < 2 && editTimer == 0) {
                    Gfx.drawSprite(49, 98, buttonY + 9, 0, 0);
                    Gfx.drawSprite(50, 115, buttonY + 9, 0, 0);
                }

                // Draw code text area
                g.setColor(0x000000);
                // Black bar with 1-pixel lines at its top and bottom edges.
                g.fillRect(0, barY + captionHeight / 2, 128, menuBarHeight + captionHeight / 2);
                g.setColor(0x8080C0);
                g.fillRect(0, barY + captionHeight + menuBarHeight - 1, 128, 1);
                g.fillRect(0, barY + captionHeight / 2, 128, 1);

                paintCaption(g, barY, 64, 1, GameState.languageStrings[65], !editing);
                // Letters sit 10 pixels apart at x 49, 59, 69 and 79, and blink on odd timer
                // values during the letter-phase countdown.
                for (i = 0; i < 4; i++) {
                    if (editing || (editTimer & 1) != 1) {
                        Gfx.drawString(g, 0, charset[letterCodes[i]], 49 + i * 10, captionRowY, 0, 5, -1);
                    }
                    // Sprites 47 and 48 above and below the letter at cursorPos blink only while
                    // letters can be edited.
                    if (!editing && i == cursorPos && (GameState.frameTally & 3) < 2 && editTimer == 0) {
                        Gfx.drawSprite(47, 49 + i * 10 - 1, captionRowY, 0, 0);
                        Gfx.drawSprite(48, 49 + i * 10 - 1, captionRowY + Gfx.fontLineHeight[0], 0, 0);
                    }
                }
                GameState.drawButtons(45, 43);
                return;
            }

            case 74: {
                // Index into the high-score arrays: 1 for multiplayer, 0 for single player.
                byte modeIndex = (byte) (multiplayerScores ? 1 : 0);
                paintBackdrop(g);
                paintTitle(g);
                Gfx.drawString(g, 0, GameState.menuStrings[multiplayerScores ? 36 : 35], 64, 1 + titleBarHeight, 0, 5, -1);

                i = 0;
                while (i < 4) {
                    // The highlighted row stays still. Even rows are shifted right and odd rows
                    // left by scrollSpeed, so the rows slide in from alternating sides as it
                    // decays to 0.
                    if (i == GameSettings.highScoreRank) {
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
                    // Row i sits i slots below the first, each slot cellGap pixels tall.
                    int currentY = firstRowY + i * cellGap;
                    if (i == GameSettings.highScoreRank) {
                        // The highlighted row gets a band of bandHeight around its centre line.
                        Gfx.fillRectColor(g, 0, currentY - bandHeight / 2, 128, bandHeight, 0, 128);
                        GameSettings.paintRules(g, currentY - bandHeight / 2, currentY - bandHeight / 2 + bandHeight);
                    }

                    Gfx.drawString(g, 0, String.valueOf(highScores[modeIndex][i]), 8 + baseY, currentY, 0, 0x10 | swing, -1);
                    Gfx.drawString(g, 0, highScoreNames[modeIndex][i], 120 + baseY - 26 - 4, currentY, 0, 0x12 | swing, -1);

                    // A 26 by 19 box at the row's right side holds the icon, which is centred at
                    // iconX + 13; it moves with the row's offset.
                    int iconX = 120 + baseY - 26;
                    if (i == GameSettings.highScoreRank) {
                        Gfx.fillGradientVertical(g, iconX, currentY - 9, 26, 19, 80, 0, 96, 234, 128, 255, 8);
                    } else {
                        Gfx.fillGradientVertical(g, iconX, currentY - 9, 26, 19, 48, 0, 160, 16, 8, 80, 8);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawRect(iconX, currentY - 9, 25, 18);
                    Gfx.drawSprite(62 + highScoreIcons[modeIndex][i], iconX + 13, currentY, 0, 0);
                    i++;
                }

                // The button layout changes with the rank, matching tick: a table without a new
                // entry uses key 6 and one with an entry uses key 5.
                if (GameSettings.highScoreRank >= 4) {
                    GameState.drawButtons(-1, 43);
                } else {
                    GameState.drawButtons(42, -1);
                }
                return;
            }
        }
    }

    /**
     * Draws sprite 55 at y with the text centred on it. When grayed, frame 2 is used and the text
     * is left out whenever frameTally is a multiple of 6, which makes it blink.
     */
    private static void paintCaption(Graphics g, int y, int centerX, int colorKey, String text, boolean grayed) {
        boolean visible;
        if (!grayed) {
            Gfx.drawSprite(55, 0, y, 0, 0);
            visible = true;
        } else {
            Gfx.drawSprite(55, 0, y, 2, 0);
            if (GameState.frameTally % 6 > 0) {
                visible = true;
            } else {
                visible = false;
            }
        }
        if (visible) {
            Gfx.drawString(g, 3, text, centerX, y + captionHeight / 2, 0, colorKey | 0x10, -1);
        }
    }

    /**
     * Draws the header, if any, as a band that opens from its centre while the text slides in,
     * advancing both counters on each call. Without a header, it draws the wrapped footer block in
     * a red frame.
     */
    private static void paintTitle(Graphics g) {
        if (title != null) {
            // pad is taken before halving, so with titleHeight 14 the band grows 0, 7, 11, 13, 14.
            int pad = titleHeight - titleScrollMax;
            titleScroll >>= 1;
            titleScrollMax >>= 1;
            g.setColor(0x2020FF);
            // The band is centred on the header line, with 1-pixel edges drawn at its top and
            // bottom.
            Gfx.fillGradientHorizontal(g, 0, titleY + (titleHeight - pad >> 1), 128, pad, 192, 192, 255, 32, 32, 255, 16);
            g.setColor(255);
            g.fillRect(0, titleY + (titleHeight - pad >> 1), 128, 1);
            g.fillRect(0, titleY + (titleHeight - pad >> 1) + pad - 1, 128, 1);
            Gfx.drawString(g, 0, title, 1 - titleScroll, titleY, 0, 4, -1);
        } else {
            if (titleLines[0] != null) {
                // For the first 8 ticks the fill is blended with weight elapsedTicks * 32 and then
                // stays fixed.
                if (GameState.elapsedTicks > 8) {
                    g.setColor(0x802020);
                } else {
                    g.setColor(Gfx.blendColor(0xFF0000, 0x802020, GameState.elapsedTicks << 5));
                }
                g.fillRect(0, titleY, 128, titleHeight);
                g.setColor(0xFF2020);
                g.fillRect(0, titleY, 128, 1);
                g.fillRect(0, titleY + titleHeight - 1, 128, 1);
                Gfx.drawTextBlock(g, titleOffsets, titleLines, null, 64, titleY, 118, 3, 0, lineSpacing, 5, false);
            }
        }
    }

    /**
     * Highlights the selected row with gradient bars above and below and a pulsing fill between
     * them. It also runs the bounce: sliderBounce is halved on each call and reset to 4 when the
     * selection changes.
     */
    public static void paintSlider(Graphics g) {
        // Row centre: each row advances by the normal font's height minus the menu spacing, plus
        // half a spacing.
        int centerY = MenuController.originY + 
            MenuController.selected * (Gfx.fontLineHeight[MenuController.normalFont] - MenuController.spacing) + (MenuController.spacing >> 1);
        int barHeight = 4 + sliderBounce;

        // Draw top gradient bar
        int topY = (centerY - 1) - barHeight;
        Gfx.fillGradientVertical(g, 0, topY, 128, barHeight, 64, 48, 160, 208, 160, 255, 4);
        
        // Draw bottom gradient bar
        int bottomY = (centerY - 1) + Gfx.fontLineHeight[MenuController.selectedFont];
        Gfx.fillGradientVertical(g, 0, bottomY, 128, barHeight, 208, 160, 255, 64, 48, 160, 4);

        // Alternating color animation (ping-pong)
        int animTime = GameState.frameTally * 32 & 0x1FF;
        if (animTime <= 255) {
            g.setColor(Gfx.blendColor(0xD040E0, 0x6000C0, animTime));
        } else {
            g.setColor(Gfx.blendColor(0xD040E0, 0x6000C0, 255 - (animTime & 0xFF)));
        }
        g.fillRect(0, centerY - 1, 128, Gfx.fontLineHeight[MenuController.selectedFont]);

        sliderBounce = sliderBounce / 2;
        if (lastSelected != MenuController.selected) {
            lastSelected = MenuController.selected;
            sliderBounce = 4;
        }
    }

    /**
     * Starts the text just past the right edge and centres it vertically, rounding the offset down
     * to an even number: a 20-pixel band and an 11-pixel font give 9 / 2 = 4, then 4 / 2 * 2 = 4.
     */
    public static void setTicker(int y, int height, String text) {
        tickerX = 128;
        tickerY = y;
        tickerHeight = height;
        tickerText = text;
        tickerWidth = Gfx.stringWidth(2, text, 2);
        tickerTextY = y + (height - Gfx.fontLineHeight[2]) / 2 / 2 * 2;
    }

    /**
     * Tiles sprite 6 in 44 by 20 steps inside the band, clipped to it. It then draws the text and
     * moves it 4 pixels left, restarting at x 128 once the whole text is off the left edge.
     */
    public static void paintTicker(Graphics g) {
        int tileX, tileY;
        g.setClip(0, tickerY, 128, tickerHeight);
        tileY = tickerY;
        while (tileY < tickerY + tickerHeight) {
            for (tileX = 0; tileX < 128; tileX += 44) {
                Gfx.drawSprite(6, tileX, tileY, 0, 0);
            }
            tileY += 20;
        }

        // The full-screen clip is restored before the text is drawn, so the text is not clipped to
        // the band.
        g.setClip(0, 0, 128, 160);
        if (tickerText != null) {
            Gfx.drawString(g, 2, tickerText, tickerX, tickerTextY, 2, 4, -1);
        }
        tickerX = tickerX - 4;
        if (tickerX < -tickerWidth) {
            tickerX = 128;
        }
    }

    /**
     * Tiles sprite 6 in the same 44 by 20 grid as paintTicker, clipped to the given rows, with no
     * text; the full-screen clip is restored afterwards.
     */
    public static void paintStripes(Graphics g, int y, int height) {
        int tileX, tileY;
        g.setClip(0, y, 128, height);
        tileY = y;
        while (tileY < y + height) {
            tileX = 0;
            while (tileX < 128) {
                Gfx.drawSprite(6, tileX, tileY, 0, 0);
                tileX += 44;
            }
            tileY += 20;
        }
        g.setClip(0, 0, 128, 160);
    }
}
