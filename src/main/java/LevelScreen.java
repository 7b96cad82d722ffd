/*
 * Runs the in-level part of a four-answer quiz. It picks questions for each section, then cycles
 * question, answer and result for one human against three computer players or for several players
 * taking turns. It also runs a card-matching bonus round, a stacked score chart and high-score
 * entry. All data lives in static fields shared by three entry points: enterState prepares
 * whatever GameEngine.state was just switched to, updateFrame advances timers, reads keys and
 * picks the next state, and render draws that state while also stepping some animations. A pause
 * menu selected through screenMode freezes the state machine while open. resetGame must run first
 * so that names, scores and the background arrays exist.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds the whole level as static state, with no instance members.
 */
public final class LevelScreen {
    /**
     * Single-frame lists passed to Menu.startAnimation when the pause menu (screenMode 1) or its
     * second page (screenMode 2) opens.
     */
    public static final byte[][] frameSetA = {{22},{21}};
    public static final byte[][] frameSetB = {{8},{7}};
    /**
     * One bit per section. loadQuestions keeps only question categories whose bit is set, so with
     * one bit per entry section n draws only from category n.
     */
    public static final int[] bitMasks = {0x01,0x02,0x04,0x08,0x10};
    /**
     * Pairs of text ids, trimmed and joined with a space to form the section label in state 21.
     * questionLine1 and questionLine2 take the same pair for the single-player header.
     */
    public static final byte[][] sectionTextIds = {
        {28,29},
        {30,31},
        {32,33},
        {34,35},
        {36,37}
    };
    /**
     * Text ids joined the same way as sectionTextIds to form the label of a bonus round.
     */
    public static final byte[] playerNameIds = {(byte) 38,(byte) 39};
    /**
     * Questions per section. The static block sizes the per-question arrays from the largest
     * entry, and the code uses it as the number of turns and pips.
     */
    public static final short[] questionsPerSection = {10,10,10,10,10};
    /**
     * For each player, the encoded questions of the current section: category in bit 9 and up,
     * question slot below (see loadQuestions).
     */
    public static short[][] questionOrder = new short[4][];
    /**
     * Answer time in milliseconds per section for state 11; section 0 allows twice as long as the
     * others.
     */
    public static final int[] timeLimits = {20000,10000,10000,10000,10000};
    public static final int lineHeight = LoadingScreen.metrics[1]+2;
    /**
     * Vertical band in which showText centres question text: topMargin is its top and bottomMargin
     * its height.
     */
    public static final int topMargin = 13+lineHeight-2;
    public static final int bottomMargin = 65-topMargin+2;
    /**
     * Height of the framed panel behind the question text, kept even by the /2*2 rounding; e.g. a
     * band of 41 gives (41-12)/2*2 = 28.
     */
    public static final int panelHeight = ((bottomMargin-12)/2*2);
    /**
     * Top of that panel, centring it inside the band.
     */
    public static final int panelY = topMargin+(bottomMargin-panelHeight)/2;
    /**
     * Used as a y coordinate: the height at which state 13 draws the correct or wrong feedback
     * word, centred in the panel and rounded down to an even value.
     */
    public static final int frameCounter = panelY+(panelHeight-LoadingScreen.metrics[2])/2/2*2;
    /**
     * Horizontal start of the feedback word, recomputed in state 13 for whichever word is shown.
     */
    public static int feedbackX;
    /**
     * Pages of story text per section for state 20, shown one key press at a time; a one-entry
     * group marks its first page as the last.
     */
    public static final int[][] sectionTextGroups = {{48},{51},{49,50},{52,53},{54,55}};
    /**
     * Page lists for the other story screens: bonusTextIds for a bonus round in state 20,
     * roundTextIds for state 30 (single-player start), finalTextIds for state 31 (multiplayer
     * start), singleTextIds for state 24 and rankTextIds for state 50.
     */
    public static final int[] bonusTextIds = {56,57,58,59};
    public static final int[] roundTextIds = {22,23,24,25,26,27};
    public static final int[] finalTextIds = {22,43,44,45,46,47};
    public static final int[] singleTextIds = {8};
    public static final int[] rankTextIds = {1};
    /**
     * Flat list of text indices handed to ResourceLoader.loadTexts: five per question (the
     * question and four answers) for each player, so 4 players × 10 questions × 5 = 200 slots.
     */
    public static short[] textBuffer;
    /**
     * Section being played, 0 to 4; -1 before the first state 21 of a new game.
     */
    public static byte currentSection;
    /**
     * Category of the current question, taken from the top bits of its code in state 1.
     */
    public static short currentQuestionType;
    /**
     * Maps each answer row (seat) to an answer offset. The row holding 0 carries the correct
     * answer, which is the first answer text after the question.
     */
    public static byte[] seatOrder = new byte[4];
    /**
     * Question number within the section, shared by all players; in multiplayer it advances only
     * after the last player's turn.
     */
    public static short questionIndex;
    /**
     * Index of the current question's text in the section's page; its four answers follow at +1 to
     * +4.
     */
    public static short questionTextBase;
    /**
     * Row under the cursor in state 11, the chosen row after that, and the correct row while state
     * 5 reveals it; -1 means none.
     */
    public static byte selectedAnswer;
    public static boolean answerLocked;
    /**
     * Time at which enterState last ran; every delay in updateFrame is measured from it.
     */
    public static long stateStartTime;
    /**
     * Pause time credited to the current state; enterState resets it on every state change.
     */
    public static long pausedTime;
    /**
     * Moment the pause menu opened during state 11, or -1 when no pause is running.
     */
    public static long timerStart;
    /**
     * Milliseconds used in state 11, clamped to the section limit when time runs out.
     */
    public static long elapsedTime;
    /**
     * Points a correct answer is still worth: 100 at the start of state 11, falling to 0 at the
     * time limit.
     */
    public static int timerPercent;
    /**
     * Per player and question, whether that question was answered correctly this section; drives
     * the pips and the streak count.
     */
    public static boolean[][] answeredFlags = new boolean[4][];
    /**
     * Level of each player's run of correct answers, used as an index into strikePenalty and
     * capped at 3; a wrong answer or timeout sets it to 0.
     */
    public static byte[] strikeCount = new byte[4];
    public static int[] playerScores = new int[4];
    /**
     * One-entry buffers shared with LoadingScreen.measureLines and drawWrappedText: textLines
     * holds the text on screen and textLengths receives its line breaks.
     */
    public static short[] textLengths = new short[1];
    public static String[] textLines = new String[1];
    /**
     * Number of wrapped lines of the current text.
     */
    public static byte lineCount;
    /**
     * Used as the y position of the wrapped text when it is drawn.
     */
    public static int textX;
    /**
     * Total height of the wrapped text: lines times the line pitch chosen by the calling method.
     */
    public static int textWidth;
    /**
     * Frame countdown set by showCenteredText from the text length; while positive it drives
     * blinkTimerB.
     */
    public static int scrollLength;
    public static int blinkTimerA;
    public static int blinkTimerB;
    public static int cursorX;
    public static int cursorY;
    /**
     * Horizontal shift of the sprite drawn by updateCursorBlink; state 50 starts it at half of
     * sprite 18's spriteInfo[18][3] and halves it every frame.
     */
    public static int offsetY;
    /**
     * Values of sprite 18 from spriteInfo, used to place that sprite in the bottom-right corner of
     * the text box.
     */
    public static final int hudBaseY = LoadingScreen.spriteInfo[18][4];
    public static final int hudBaseX = LoadingScreen.spriteInfo[18][3];
    /**
     * Page index within the current story text list.
     */
    public static byte menuIndex;
    /**
     * Set while the last page is showing; switches the page marker from a moving green square to a
     * blinking red one.
     */
    public static boolean onLastItem;
    /**
     * Set to 1024 when state 0 starts and halved every frame of that state.
     */
    public static int brightness;
    public static int answerTicks;
    /**
     * Per answer row, whether it may still be chosen; a wrong pick disables that row for the rest
     * of the question.
     */
    public static boolean[] playerActive = new boolean[4];
    /**
     * 0 while playing; 1 and 2 show the pause menu and its second page. It changes only through
     * requestScreen, so the switch happens at the start of the next updateFrame.
     */
    public static int screenMode;
    public static int requestedScreen;
    public static boolean screenChanged;
    /**
     * Number of streaks in each of the four layers drawn by drawBubbles; the array index is the
     * layer.
     */
    public static final int[] playerCounts = {3,4,5,6};
    public static final int[][] bubbleX = new int[playerCounts.length][];
    public static final int[][] bubbleSpeed = new int[playerCounts.length][];
    public static final int[][] bubbleY = new int[playerCounts.length][];
    /**
     * Chooses turn-based play for numPlayers people instead of one human against three computer
     * players.
     */
    public static boolean isMultiplayer;
    /**
     * Per-letter animation for up to two lines (index 0 or 1), set up by setupSplitText: each
     * character as its own string, its resting x and its sliding offset (both in 8.8 fixed point),
     * a frame counter, a font and a centring flag.
     */
    public static String[][] splitTextLines = new String[2][];
    public static int[][] charX = new int[2][];
    public static int[][] charOffsetX = new int[2][];
    public static int[] charIndex = new int[2];
    public static int[] charSize = new int[2];
    public static boolean[] charCentered = new boolean[2];
    /**
     * Per category, a bit set of questions already used. Each int holds 16 flags, so slot s lives
     * in word s/16 at bit s%16.
     */
    public static final int[][] questionBits = new int[5][];
    /**
     * Per category, how many questions have been drawn since its bit set was last cleared.
     */
    public static final int[] questionBitCount = new int[5];
    /**
     * Columns on the scoreboard: 4 in single player (the human and three computer players) or
     * numPlayers in multiplayer, where numPlayers counts the people taking turns.
     */
    public static int playerCount;
    public static int numPlayers;
    /**
     * showTimer enables the answer rows; showTimerHud draws the countdown bar.
     */
    public static boolean showTimer;
    public static boolean showTimerHud;
    public static boolean[] playerReady = new boolean[4];
    /**
     * Whose turn it is; -1 before the first turn of a section so that the first increment selects
     * player 0.
     */
    public static int currentPlayer;
    /**
     * Result of the latest answer, set on entering state 13 and read until the next answer.
     */
    public static boolean lastAnswerCorrect;
    public static String[] playerNames = new String[4];
    /**
     * Starting names for the human and for multiplayer seats; copied into playerNames.
     */
    public static String[] defaultNames = {"YOU","PYR2","PYR3","PYR4"};
    /**
     * Names given to computer opponents through rankOrder.
     */
    public static final String[] rankNames = {"MAX","ALEX","RYAN"};
    public static final int rankCount = rankNames.length;
    /**
     * For computer players 1 to 3, an index into rankNames; each gets a different one.
     */
    public static byte[] rankOrder = new byte[4];
    /**
     * Sprite id of each player's icon; the high-score table stores it less 62.
     */
    public static int[] playerIcons = new int[4];
    /**
     * Skill level 0, 1 or 2 per computer player, all different; entry 0, the human, stays -1.
     */
    public static byte[] aiLevel = new byte[4];
    /**
     * Draw-flag cycle indexed by frameCount%6. The first entry is -1 as a short, which makes
     * callers skip drawing on that frame; 0x100 and 0 are or-ed into the text flags.
     */
    public static final short[] pulseFrames = {(short) 0xFFFF,(short) 0x0100,0,0,0,(short) 0x0100};
    /**
     * Streak bonus indexed by strikeCount: 50 for the second correct answer in a row, 100 for the
     * third, 150 from the fourth on.
     */
    public static final int[] strikePenalty = {0,50,100,150};
    /**
     * Frames left in the flashing of a newly raised streak bonus label.
     */
    public static int strikeFlashTimer;
    /**
     * How far each player's header is lifted while it slides in (state 22) or out (state 23).
     */
    public static int[] playerDistance = new int[4];
    /**
     * Horizontal position of each answer row: 0 is in place and -128 or below is fully off to the
     * left; render does the sliding.
     */
    public static int[] playerMeter = new int[4];
    /**
     * Memory-round time limits in milliseconds, indexed by currentSection, which is 0 or 2 when
     * state 25 switches the bonus round on.
     */
    public static final int[] timeLimitsMs = {55000,45000,35000,25000};
    /**
     * Points the memory round is worth: 1500 at its start, falling to 0 at the limit; state 46
     * adds it to the human's score.
     */
    public static int remainingTime;
    /**
     * Memory-round clock: startMillis is its origin, pausedMillis collects time not counted
     * (pauses plus 10 s per match), pauseStart marks an open pause and roundElapsed is the counted
     * time.
     */
    public static long startMillis;
    public static long pausedMillis;
    public static long pauseStart;
    public static long roundElapsed;
    /**
     * True once less than a quarter of the current limit is left; makes the timer bar blink.
     */
    public static boolean timeLow;
    /**
     * Values read from spriteInfo entry 59, the sprite drawn at the top of several screens; layout
     * values below start under it, and drawTiledPanel also uses them as the tile overlap.
     */
    public static final int cellSize = LoadingScreen.spriteInfo[59][4];
    public static final int cellPadding = LoadingScreen.spriteInfo[59][3];
    /**
     * Top of the 4x5 memory grid, placed below that sprite.
     */
    public static final int gridY = 5+cellSize+(123-cellSize-14-84-6)/2;
    /**
     * Colours for the memory cursor frame; each edge takes the next entry, and the starting entry
     * rotates with frameCount.
     */
    public static final int[] colorRamp = {0xFF,0x4040FF,0x8080FF,0xC0C0FF};
    /**
     * Memory grid indexed [row][column], 4 rows by 5 columns. cellOwner is the tile on a cell;
     * each of ten tiles is on two cells.
     */
    public static byte[][] cellOwner = new byte[4][5];
    /**
     * Cell phase: 0 face down and selectable, 1 face up waiting for cellTimer before turning down,
     * 2 turning up, 3 turning down, 4 matched.
     */
    public static byte[][] cellState = new byte[4][5];
    /**
     * Flip progress between -1024 and 1024; render narrows the card as the value nears 0.
     */
    public static int[][] cellAnim = new int[4][5];
    /**
     * On a second pick, the row (in cellPairCol) and column (in cellPairRow) of the first pick; -1
     * when the cell has no partner to check.
     */
    public static byte[][] cellPairRow = new byte[4][5];
    public static byte[][] cellPairCol = new byte[4][5];
    /**
     * Frame countdown for phases 1 and 4.
     */
    public static byte[][] cellTimer = new byte[4][5];
    /**
     * The two cells compared for a match when state 44 starts.
     */
    public static int[] firstPickX = new int[2];
    public static int[] firstPickY = new int[2];
    /**
     * Memory cursor; moves wrap around the grid edges.
     */
    public static int cursorCol;
    public static int cursorRow;
    /**
     * First card of the pair being picked; firstPickCol is -1 while no card waits for a partner.
     */
    public static int firstPickCol;
    public static int firstPickRow;
    /**
     * Pairs found; the tenth ends the memory round.
     */
    public static byte matchCount;
    /**
     * True while the section being played is the memory bonus round; in single player state 25
     * toggles it after sections 0 and 2.
     */
    public static boolean bonusRound;
    /**
     * Colours per stacked segment of the score chart, indexed by layer. sideColorFront has one
     * more entry because the top cap uses the layer index just past the last segment.
     */
    public static final int[] sideColorLeft = {0xFF3000,0xFF5000,0xFF7000,0xFF9000,0xFFA000,0xFFB000,0xFFC000,0xFFD000,0xFFE000};
    public static final int[] sideColorDark = {0xDF1000,0xDF3000,0xDF5000,0xDF7000,0xDF8000,0xDF9000,0xDFA000,0xDFB000,0xDFC000};
    public static final int[] sideColorFront = {0xFF4000,0xFF4000,0xFF6000,0xFF8000,0xFFA000,0xFFB000,0xFFC000,0xFFD000,0xFFE000,0xFFF000};
    /**
     * Score chart layout: floorY is the title strip under the logo, hudY the highest usable y and
     * boardY the baseline; boardHeight is the pixel height a score of barScale reaches.
     */
    public static final int floorY = 15+cellSize;
    public static final int boardY = 128-LoadingScreen.metrics[1]*2-6;
    public static final int hudY = floorY+LoadingScreen.metrics[0]+5+LoadingScreen.metrics[1]+3*5;
    public static final int boardHeight = boardY-hudY;
    /**
     * Score that maps to a full-height column: the top score when the scoreboard starts, but at
     * least 4500.
     */
    public static int barScale;
    /**
     * Scores when the section's story screen started; the scoreboard counts up from these to the
     * current totals.
     */
    public static int[] scoreAtStart = new int[4];
    /**
     * Scores as currently shown while the scoreboard counts up.
     */
    public static int[] displayScore = new int[4];
    /**
     * Column highlighted as leader while scores count up; -1 until the first update.
     */
    public static int leaderIndex;
    public static int leaderScore;
    /**
     * y of the single-player header panel's bottom edge.
     */
    public static final int headerY = 0+LoadingScreen.metrics[3]*2;
    /**
     * Two-line section title shown in the single-player header.
     */
    public static String questionLine1;
    public static String questionLine2;
    /**
     * Layout of the final screen (state 50): the letter line sits at barY; below it a box of
     * height panelSpan holds the winner label at titleY, the icon box at iconY and the name or
     * score at valueY, centred in the space above y 78.
     */
    public static final int barY = 5+cellSize;
    public static final int dividerGap = LoadingScreen.metrics[3]/3;
    public static final int panelSpan = 2*LoadingScreen.metrics[3]+dividerGap*2+19;
    public static final int titleY = barY+LoadingScreen.metrics[0]+(78-barY-LoadingScreen.metrics[3]-panelSpan)/2;
    public static final int iconY = titleY+LoadingScreen.metrics[3]+dividerGap;
    public static final int valueY = iconY+19;
    /**
     * Index of the highest final score, found in state 25; used by the final and high-score
     * screens.
     */
    public static int leadingPlayer;
    /**
     * Largest height of the band that grows in state 51.
     */
    public static final int maxBarGap = LoadingScreen.metrics[0]*4;
    /**
     * High-score place won by the winner, 0 to 3; 4 means no entry was made.
     */
    public static int answerIndex = 4;
    /**
     * Horizontal offset of the two sliding texts in state 51 (slideX) and the height of the band
     * there (slideSpeed).
     */
    public static int slideX;
    public static int slideSpeed;
    /**
     * Set by enterState for states in which the pause menu may open; also decides whether render
     * passes the second index to pulseKeys.
     */
    public static boolean autoAdvance;
    /**
     * Running total per player per history column. Single player uses column 2*section plus one
     * when a bonus round followed; multiplayer uses the section number.
     */
    public static int[][] playerHistory = new int[4][questionsPerSection.length*2];
    /**
     * Column written when this scoreboard started, and the top layer drawn.
     */
    public static int historyColumn;
    /**
     * Width of the centred label box given to MenuScreen.setMenuLabel and framed by sprite 7.
     */
    public static final int panelInnerWidth = LoadingScreen.metrics[2]+3*4;

    static {
        // Largest section length, 10, sizes every per-question array so that any section fits.
        int questionCount = 0;
        for (int idx = 0; idx < questionsPerSection.length; idx++) {
            if (questionsPerSection[idx] > questionCount) questionCount = questionsPerSection[idx];
        }
        for (int idx = 0; idx < questionOrder.length; idx++) {
            questionOrder[idx] = new short[questionCount];
        }
        textBuffer = new short[4*questionCount*5];
        for (int idx = 0; idx < 4; idx++) {
            answeredFlags[idx] = new boolean[questionCount];
        }
        for (int idx = 0; idx < 5; idx++) {
            // Words needed per category: arraySizes[3+c] counts five texts per question, so
            // questions = size/5, and one int holds 16 of them; the +1 covers the remainder, e.g.
            // 170 texts give 34 questions and 3 words.
            questionBits[idx] = new int[((GameEngine.arraySizes[3+idx]/5)/16)+1];
        }
    }

    /**
     * Only records the request; updateFrame applies it at the start of its next call, which also
     * credits pause time when play resumes.
     */
    public static void requestScreen(int screen) {
        requestedScreen = screen;
        screenChanged = true;
    }

    /**
     * Starts a level run. It clears the per-question flags, allocates the background streak arrays
     * once and, unless MenuScreen.retainState keeps progress, resets section, scores and history.
     * It then names the players and switches to the multiplayer intro (31) or the single-player
     * intro (30).
     */
    public static void resetGame() {
        screenChanged = false;
        GameEngine.initializing = true;
        requestedScreen = 0;
        screenMode = 0;
        GameEngine.setFps(15);
        GameEngine.initializing = true;
        for (int p = 0; p < answeredFlags.length; p++) {
            for (int q = 0; q < answeredFlags[p].length; q++) answeredFlags[p][q] = false;
        }
        // Allocated only on the first call; the zero contents make drawBubbles pick fresh lanes on
        // the first frame.
        for (int idx = 0; idx < playerCounts.length; idx++) {
            if (bubbleX[idx] == null) {
                bubbleX[idx] = new int[playerCounts[idx]];
                bubbleSpeed[idx] = new int[playerCounts[idx]];
                bubbleY[idx] = new int[playerCounts[idx]];
            }
        }
        if (!MenuScreen.retainState) {
            // Starts at -1 so that the first state 21 moves to section 0.
            currentSection = -1;
            bonusRound = false;
            playerScores[0] = 0;
            playerScores[1] = 0;
            playerScores[2] = 0;
            playerScores[3] = 0;
            for (int idx = 0; idx < playerHistory.length; idx++) {
                for (int q = 0; q < playerHistory[idx].length; q++) playerHistory[idx][q] = 0;
            }
        }
        // In multiplayer every seat takes a default name, and the game opens with state 31.
        if (isMultiplayer) {
            playerCount = numPlayers;
            bonusRound = false;
            GameEngine.setState(31);
            for (int idx = 0; idx < rankOrder.length; idx++) {
                playerNames[idx] = new String(defaultNames[idx]);
            }
        } else {
            // Single player shows four columns: the human in slot 0 and computer players in slots
            // 1 to 3.
            playerCount = rankOrder.length;
            numPlayers = 1;
            playerNames[0] = new String(defaultNames[0]);
            // A kept game reuses the earlier opponent names and levels.
            if (!MenuScreen.retainState) {
                // Pick distinct opponent names for the computer players
                boolean exit;
                for (int idx = 1; idx < rankOrder.length; idx++) {
                    do {
                        rankOrder[idx] = (byte) GameCanvas.nextRandom(rankCount);
                        exit = true;
                        // Only computer slots are compared; slot 0 is the human, and its rankOrder
                        // entry is not read. With three names for three slots, each slot ends with
                        // a different name.
                        for (int prev = idx-1; prev > 0; prev--) {
                            if (rankOrder[idx] == rankOrder[prev]) { exit = false; break; }
                        }
                    } while (!exit);
                }
                // Give each computer player a different skill level
                for (int idx = 0; idx < aiLevel.length; idx++) aiLevel[idx] = -1;
                // Puts each of levels 0, 1 and 2 into a random empty slot among 1 to 3, so every
                // computer player gets a different level; e.g. aiLevel could end as {-1, 2, 0, 1}.
                for (int idx = 0; idx < rankOrder.length-1; idx++) {
                    byte slot;
                    do {
                        slot = (byte) (1+GameCanvas.nextRandom(rankOrder.length-1));
                    } while (aiLevel[slot] != -1);
                    aiLevel[slot] = (byte) idx;
                }
            }
            // Also runs for a kept game, rebuilding names from the kept rankOrder.
            for (int idx = 1; idx < rankOrder.length; idx++) {
                playerNames[idx] = new String(rankNames[rankOrder[idx]]);
            }
            GameEngine.setState(30);
        }
    }

    // Picks unused random questions for every player and loads their texts
    private static void loadQuestions() {
        int textPos = 0;
        // Each player gets an own list of questions, so in multiplayer no two turns share a
        // question while a category's cycle lasts.
        for (int player = 0; player < numPlayers; player++) {
            new StringBuffer().append("  ...for player ").append(player+1).toString();
            for (int q = 0; q < questionsPerSection[currentSection]; q++) {
                int category;
                // Draws categories until one is allowed by this section's mask; with single-bit
                // masks the result equals currentSection.
                do {
                    category = GameCanvas.nextRandom(5);
                } while ((bitMasks[currentSection] & (1 << category)) == 0);
                int slot;
                // Rejects slots already marked, so a question does not come up again until its
                // category's cycle restarts.
                do {
                    slot = GameCanvas.nextRandom(GameEngine.arraySizes[3+category]/5);
                } while ((questionBits[category][slot/16] & (1 << (slot%16))) != 0);
                // When the count reaches the category size, the whole bit set is cleared and the
                // new pick stays unmarked, starting a fresh cycle; otherwise the pick is marked.
                // E.g. with 34 questions, the 34th draw clears every bit.
                questionBitCount[category]++;
                if (questionBitCount[category] >= GameEngine.arraySizes[3+category]/5) {
                    questionBitCount[category] = 0;
                    for (int w = 0; w < questionBits[category].length; w++) questionBits[category][w] = 0;
                } else {
                    questionBits[category][slot/16] |= (1 << (slot%16));
                }
                // Packs the category into bit 9 and up and the slot below; e.g. category 2 and
                // slot 17 give 2*512+17 = 1041.
                questionOrder[player][q] = (short) ((category << 9) | slot);
            }
        }
        new StringBuffer().append("Loading question texts of question type: ").append(currentQuestionType).toString();
        // Second pass lists text indices in question order: for each question its base, slot*5
        // taken from the low byte of the code, and the four indices after it.
        for (int player = 0; player < numPlayers; player++) {
            for (int q = 0; q < questionsPerSection[currentSection]; q++) {
                questionTextBase = (short) ((questionOrder[player][q] & 0xFF)*5);
                for (int o = 0; o < 5; o++) {
                    textBuffer[textPos] = (short) (questionTextBase+o);
                    textPos++;
                }
            }
        }
        // Hands the index list to ResourceLoader together with the section's page array, which the
        // states later read as pageTexts[currentSection][index].
        ResourceLoader.loadTexts(3+currentSection, GameEngine.pageTexts[currentSection], textBuffer);
    }

    /**
     * Prepares the state that GameEngine.state now holds: it clears the shared flags, then a
     * switch sets texts, counters and timers for that state. Most states set autoAdvance, which
     * allows the pause menu. The start time is taken last, so updateFrame delays count from the
     * end of this call.
     */
    public static void enterState() {
        pausedTime = 0L;
        autoAdvance = false;
        showTimer = false;
        showTimerHud = false;
        onLastItem = false;
        GameEngine.pendingIndex = -1;
        GameEngine.selectedIndex = 46;
        GameEngine.fadingOut = false;
        GameEngine.fadingIn = false;
        GameEngine.fadeDone = false;
        switch (GameEngine.state) {
            // Turn announcement. Answer rows start off screen only on the first turn of a section;
            // later turns start them in place so that render can slide them out.
            case 0:
                showTimer = true;
                autoAdvance = true;
                brightness = 1024;
                selectedAnswer = -1;
                timeLow = false;
                for (int p = 0; p < playerNames.length; p++) {
                    playerReady[p] = true;
                    if (questionIndex == 0 && currentPlayer == -1) playerMeter[p] = -128;
                    else playerMeter[p] = 0;
                }
                // Multiplayer rotates the turn; questionIndex moves on only after the last player,
                // and after the last question the section ends in state 23.
                if (isMultiplayer) {
                    if (!(currentPlayer == numPlayers-1)) {
                        currentPlayer = (currentPlayer+1)%numPlayers;
                        showText(new StringBuffer()
                            .append(playerNames[currentPlayer])
                            .append(GameEngine.texts[7])
                            .append(questionIndex+1)
                            .toString());
                    } else {
                        questionIndex++;
                        if (questionIndex >= questionsPerSection[currentSection]) {
                            GameEngine.setState(23);
                            GameEngine.initializing = true;
                        } else {
                            currentPlayer = (currentPlayer+1)%numPlayers;
                            showText(new StringBuffer()
                                .append(playerNames[currentPlayer])
                                .append(GameEngine.texts[7])
                                .append(questionIndex+1)
                                .toString());
                        }
                    }
                } else {
                    // Single player only announces the question number; the state that ended the
                    // previous question already advanced questionIndex.
                    showText(new StringBuffer()
                        .append(GameEngine.texts[0])
                        .append(questionIndex+1)
                        .toString());
                }
                break;
            // Question shown: decodes the current player's code for this question, reshuffles the
            // answer rows and puts them at -128 so render slides them in.
            case 1:
                showTimer = true;
                autoAdvance = true;
                selectedAnswer = -1;
                if (!isMultiplayer) currentPlayer = 0;
                new StringBuffer().append("ms_iCurrentSection: ").append(currentSection).toString();
                new StringBuffer().append("ms_iNumQuestion: ").append(questionIndex).toString();
                new StringBuffer().append("ms_iQuestion[ms_iCurrentSection] length: ").append(questionOrder[currentPlayer].length).toString();
                questionTextBase = (short) ((questionOrder[currentPlayer][questionIndex] & 0xFF)*5);
                currentQuestionType = (short) (questionOrder[currentPlayer][questionIndex] >> 9);
                shuffleSeats();
                showText(GameEngine.pageTexts[currentSection][questionTextBase]);
                for (int p = 0; p < 4; p++) {
                    playerActive[p] = true;
                    playerMeter[p] = -128;
                }
                // The answer clock starts with the full 100 points.
                timerPercent = 100;
                break;
            // Reveal after a wrong answer or a timeout: points the highlight at the row holding
            // answer offset 0 and ends the player's streak.
            case 5:
                showTimer = true;
                autoAdvance = true;
                showText(GameEngine.texts[21]);
                for (int p = 0; p < 4; p++) {
                    if (seatOrder[p] == 0) selectedAnswer = (byte) p;
                }
                strikeCount[currentPlayer] = 0;
                break;
            case 6: {
                // Streak bonus. streak is this correct answer plus the unbroken run just before
                // it; the bonus for the current strikeCount is added before updateFrame raises the
                // level. E.g. a third correct answer in a row with strikeCount 2 shows 3 and adds
                // 100.
                int streak = 1;
                showTimer = true;
                autoAdvance = true;
                for (int i = questionIndex-1; i >= 0 && answeredFlags[currentPlayer][i]; i--) streak++;
                playerScores[currentPlayer] += strikePenalty[strikeCount[currentPlayer]];
                showText(new StringBuffer()
                    .append(streak+0)
                    .append(GameEngine.texts[13])
                    .append(playerNames[currentPlayer])
                    .append(GameEngine.texts[14])
                    .append(strikePenalty[strikeCount[currentPlayer]])
                    .append(GameEngine.texts[15])
                    .toString());
                break;
            }
            // Answer phase: the cursor starts on row 0, no pause is running and the clock runs
            // from stateStartTime.
            case 11:
                pauseStart = timerStart = -1L;
                autoAdvance = true;
                selectedAnswer = 0;
                answerTicks = 0;
                showTimer = true;
                showTimerHud = true;
                answerLocked = false;
                showText(GameEngine.pageTexts[currentSection][questionTextBase]);
                break;
            case 12:
                autoAdvance = true;
                showTimer = true;
                showTimerHud = true;
                showText(new StringBuffer().append(GameEngine.texts[17]).append(playerNames[currentPlayer]).append(GameEngine.texts[18]).toString());
                break;
            case 13:
                autoAdvance = true;
                showTimer = true;
                showTimerHud = true;
                showText("");
                // Correct when the chosen row holds answer offset 0. A correct answer adds
                // timerPercent (at most 100) and marks its pip; a wrong one ends the streak.
                lastAnswerCorrect = seatOrder[selectedAnswer] == 0;
                if (lastAnswerCorrect) {
                    // Centres the word on the 128-pixel screen, rounded down to even; e.g. a width
                    // of 60 gives 34.
                    feedbackX = ((128-LoadingScreen.measureText(2,GameEngine.texts[2],2))/2)/2*2;
                    answeredFlags[currentPlayer][questionIndex] = true;
                    playerScores[currentPlayer] += timerPercent;
                } else {
                    feedbackX = ((128-LoadingScreen.measureText(2,GameEngine.texts[3],2))/2)/2*2;
                    strikeCount[currentPlayer] = 0;
                }
                break;
            case 14:
                autoAdvance = true;
                showTimer = true;
                showTimerHud = true;
                showText(GameEngine.texts[6]);
                strikeCount[currentPlayer] = 0;
                break;
            // Story screen before a section or bonus round: shows its first page and keeps the
            // current scores as the start of the scoreboard animation.
            case 20: {
                autoAdvance = true;
                GameEngine.fadingOut = true;
                new StringBuffer().append("ms_iCurrentSection: ").append(currentSection).toString();
                int[] ids;
                if (bonusRound) ids = bonusTextIds;
                else {
                    ids = sectionTextGroups[currentSection];
                    if (sectionTextGroups[currentSection].length == 1) onLastItem = true;
                }
                showCenteredText(GameEngine.texts[ids[0]]);
                menuIndex = 0;
                for (int idx = 0; idx < scoreAtStart.length; idx++) scoreAtStart[idx] = playerScores[idx];
                break;
            }
            case 21:
                // Moves to the next section unless this is a bonus round or a kept game is
                // resuming; retainState is then cleared so it applies once.
                if (!bonusRound && !MenuScreen.retainState) currentSection++;
                MenuScreen.retainState = false;
                if (currentSection >= 0) {
                    MenuScreen.menuVisible = true;
                    MenuScreen.multiplayer = isMultiplayer;
                    ResourceLoader.refresh();
                }
                questionIndex = 0;
                GameEngine.fadingOut = true;
                loadQuestions();
                for (int p = 0; p < playerNames.length; p++) {
                    strikeCount[p] = 0;
                    // Clears ten flags per player, the length of each answeredFlags row.
                    for (int q = 0; q < 10; q++) answeredFlags[p][q] = false;
                }
                offsetY = 0;
                // The label box shows the bonus title or the section title.
                if (bonusRound) {
                    MenuScreen.setMenuLabel((128-panelInnerWidth)/2,
                        panelInnerWidth,
                        new StringBuffer()
                            .append(GameEngine.texts[playerNameIds[0]].trim())
                            .append(" ")
                            .append(GameEngine.texts[playerNameIds[1]].trim())
                            .toString());
                } else {
                    MenuScreen.setMenuLabel((128-panelInnerWidth)/2,
                        panelInnerWidth,
                        new StringBuffer()
                            .append(GameEngine.texts[sectionTextIds[currentSection][0]].trim())
                            .append(" ")
                            .append(GameEngine.texts[sectionTextIds[currentSection][1]].trim())
                            .toString());
                }
                LoadingScreen.measureText(2,MenuScreen.menuTitle,2);
                questionLine1 = GameEngine.texts[sectionTextIds[currentSection][0]].trim();
                questionLine2 = GameEngine.texts[sectionTextIds[currentSection][1]].trim();
                break;
            // Header slide-in: every header starts lifted by the same distance, and every answer
            // row starts at 149, past the 128-pixel width.
            case 22:
                GameEngine.fadingOut = true;
                currentPlayer = -1;
                selectedAnswer = -1;
                showText("");
                for (int p = 0; p < playerNames.length; p++) {
                    playerReady[p] = true;
                    playerDistance[p] = 1+topMargin-lineHeight+LoadingScreen.metrics[1];
                    playerMeter[p] = 149;
                }
                break;
            // End of the section's questions: headers slide out before the fade.
            case 23:
                showTimer = true;
                selectedAnswer = -1;
                showText("");
                break;
            case 24:
                autoAdvance = true;
                GameEngine.fadingOut = true;
                showCenteredText(GameEngine.texts[singleTextIds[0]]);
                if (singleTextIds.length == 1) onLastItem = true;
                menuIndex = 0;
                break;
            // Scoreboard. In single player it fills history gaps, adds the computer players'
            // section scores, then finds the leader and stores this section in history.
            case 25: {
                int topScore = 0;
                for (int p = 0; p < playerScores.length; p++) {
                    if (!isMultiplayer) {
                        // Carries a column's value forward when the next one is lower; e.g. {800,
                        // 0, 1500, 0} becomes {800, 800, 1500, 1500}.
                        for (int q = 1; q < questionsPerSection.length*2; q++) {
                            if (playerHistory[p][q] < playerHistory[p][q-1]) playerHistory[p][q] = playerHistory[p][q-1];
                        }
                    }
                }
                autoAdvance = true;
                historyColumn = currentSection;
                if (!isMultiplayer) {
                    historyColumn *= 2;
                    if (bonusRound) historyColumn++;
                }
                if (!isMultiplayer) {
                    // Computer players gain points according to their skill level
                    for (int p = 1; p < playerScores.length; p++) {
                        if (aiLevel[p] == 2) playerScores[p] += 3000/4+GameCanvas.nextRandom(2200/4);
                        else if (aiLevel[p] == 1) {
                            if (playerScores[p] > playerScores[0]) playerScores[p] += 2400/4+GameCanvas.nextRandom(1800/4);
                            else {
                                // Level 1 catches up strongly: twice the gap, capped at 1500, of
                                // which two thirds is certain. E.g. 500 behind gives a deficit of
                                // 1000 and a gain of 666 plus nextRandom(333).
                                int deficit = (playerScores[0]-playerScores[p])*2;
                                if (deficit > 6000/4) deficit = 6000/4;
                                playerScores[p] += deficit*2/3+GameCanvas.nextRandom(Math.max(1,deficit/3));
                            }
                        }
                        if (aiLevel[p] == 0) {
                            if (playerScores[p] > playerScores[0]) playerScores[p] += 2400/4+GameCanvas.nextRandom(1600/4);
                            else {
                                // Level 0 uses two thirds of the gap; e.g. 900 behind gives a
                                // deficit of 600 and a gain of 400 plus nextRandom(200).
                                int deficit = (playerScores[0]-playerScores[p])*2/3;
                                if (deficit > 6000/4) deficit = 6000/4;
                                playerScores[p] += deficit*2/3+GameCanvas.nextRandom(Math.max(1,deficit/3));
                            }
                        }
                    }
                }
                leadingPlayer = 0;
                GameEngine.fadingOut = true;
                for (int p = 0; p < playerCount; p++) {
                    displayScore[p] = scoreAtStart[p];
                    if (playerScores[p] > topScore) {
                        topScore = playerScores[p];
                        leadingPlayer = p;
                    }
                }
                // Floor for the chart scale, 1200*15/4 = 4500, so a low-scoring section does not
                // fill the full height.
                if (topScore < 1200*15/4) barScale = 1200*15/4;
                else barScale = topScore;
                for (int p = 0; p < playerScores.length; p++) {
                    playerHistory[p][historyColumn] = playerScores[p];
                }
                // -1 so that no column is highlighted before the first update.
                leaderIndex = -1;
                break;
            }
            case 30:
                autoAdvance = true;
                GameEngine.fadingOut = true;
                showCenteredText(GameEngine.texts[roundTextIds[0]]);
                if (roundTextIds.length == 1) onLastItem = true;
                menuIndex = 0;
                break;
            case 31:
                autoAdvance = true;
                GameEngine.fadingOut = true;
                showCenteredText(GameEngine.texts[finalTextIds[0]]);
                if (finalTextIds.length == 1) onLastItem = true;
                menuIndex = 0;
                break;
            // Memory round start: every cell is face up (phase 1 with timer 0) while the tiles are
            // placed, and the clock starts at the full 1500 points.
            case 40:
                autoAdvance = true;
                timeLow = false;
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 5; y++) {
                        cellOwner[x][y] = -1;
                        cellState[x][y] = 1;
                        cellAnim[x][y] = 0;
                        cellPairRow[x][y] = -1;
                        cellPairCol[x][y] = -1;
                        cellTimer[x][y] = 0;
                    }
                }
                // Place each of the ten tiles twice on free cells
                for (int tile = 0; tile < 10; tile++) {
                    for (int copy = 0; copy < 2; copy++) {
                        int cx;
                        int cy;
                        do {
                            cx = GameCanvas.nextRandom(5);
                            cy = GameCanvas.nextRandom(4);
                        } while (cellOwner[cy][cx] != -1);
                        cellOwner[cy][cx] = (byte) tile;
                    }
                }
                matchCount = 0;
                startMillis = System.currentTimeMillis();
                pausedMillis = 0L;
                remainingTime = 1500;
                GameEngine.fadingOut = true;
                break;
            // Turns every card face down, then moves straight to play.
            case 41:
                autoAdvance = true;
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 5; y++) {
                        cellState[x][y] = 3;
                        cellAnim[x][y] = -1024;
                    }
                }
                GameEngine.setState(42);
                break;
            // Play phase: no card waits for a partner and no pause is running.
            case 42:
                pauseStart = timerStart = -1L;
                autoAdvance = true;
                firstPickCol = -1;
                break;
            // Counts a match when the two cells recorded in firstPickX and firstPickY hold the
            // same tile.
            case 44:
                autoAdvance = true;
                if (cellOwner[firstPickY[0]][firstPickX[0]] == cellOwner[firstPickY[1]][firstPickX[1]]) matchCount++;
                break;
            // All pairs found: the remaining clock points go to player 0 only, and the label shows
            // the success text.
            case 46: {
                playerScores[0] += remainingTime;
                MenuScreen.setMenuLabel((128-panelInnerWidth)/2,
                    panelInnerWidth,
                    GameEngine.texts[42]);
                LoadingScreen.measureText(2,MenuScreen.menuTitle,2);
                break;
            }
            // Time up: only the label changes and no points are added.
            case 47:
                MenuScreen.setMenuLabel((128-panelInnerWidth)/2,
                    panelInnerWidth,
                    GameEngine.texts[41]);
                LoadingScreen.measureText(2,MenuScreen.menuTitle,2);
                break;
            // Final screen. The letter line shows one of two texts depending on whether a computer
            // player won in single player, then the winner may enter the high-score table.
            case 50: {
                // Multiplayer and single player keep separate tables.
                int slot = isMultiplayer ? 1 : 0;
                offsetY = LoadingScreen.spriteInfo[18][3]/2;
                if (!isMultiplayer && leadingPlayer != 0) {
                    setupSplitText(0,0,GameEngine.texts[5],1,false);
                } else {
                    setupSplitText(0,0,GameEngine.texts[4],1,false);
                }
                showCenteredText(GameEngine.texts[1]);
                GameEngine.fadingOut = true;
                showCenteredText(GameEngine.texts[rankTextIds[0]]);
                if (rankTextIds.length == 1) onLastItem = true;
                menuIndex = 0;
                answerIndex = 4;
                // Insert the winner into the high score table
                if ((leadingPlayer == 0) || isMultiplayer) {
                    // Walks up from the bottom while the score beats the entry above; e.g. a table
                    // {900, 700, 500, 300} and a score of 600 stop at place 2.
                    while (answerIndex > 0 && playerScores[leadingPlayer] > MenuScreen.highScores[slot][answerIndex-1]) {
                        answerIndex--;
                    }
                    if (answerIndex < 4) {
                        int idx = 3;
                        // Shifts the lower entries down one place, dropping the last, then writes
                        // the winner into the freed place.
                        while (idx > answerIndex) {
                            MenuScreen.highScores[slot][idx] = MenuScreen.highScores[slot][idx-1];
                            MenuScreen.highIcons[slot][idx] = MenuScreen.highIcons[slot][idx-1];
                            MenuScreen.highNames[slot][idx] = new String(MenuScreen.highNames[slot][idx-1]);
                            idx--;
                        }
                        MenuScreen.highScores[slot][idx] = playerScores[leadingPlayer];
                        MenuScreen.highIcons[slot][idx] = playerIcons[leadingPlayer]-62;
                        MenuScreen.highNames[slot][idx] = new String(playerNames[leadingPlayer]);
                    }
                }
                MenuScreen.menuVisible = false;
                ResourceLoader.refresh();
                break;
            }
            // The band animation starts with both texts 128 pixels from the centre and a 1-pixel
            // band.
            case 51:
                slideX = 128;
                slideSpeed = 1;
                break;
        }
        stateStartTime = System.currentTimeMillis();
    }

    // Randomly assigns the answers to the four seats unless seats are fixed
    private static void shuffleSeats() {
        boolean[] taken = new boolean[4];
        for (byte p = 0; p < seatOrder.length; p++) {
            seatOrder[p] = p;
            taken[p] = false;
        }
        if (!MenuScreen.fixedSeats) {
            byte slot;
            for (byte p = 0; p < seatOrder.length; p++) {
                do {
                    slot = (byte) GameCanvas.nextRandom(seatOrder.length);
                } while (taken[slot]);
                taken[slot] = true;
                seatOrder[slot] = p;
            }
        }
    }

    /**
     * Wraps the text to 124 pixels at 8 pixels per line and centres it in the question band; e.g.
     * 3 lines are 24 pixels high and start at topMargin + (bottomMargin-24)/2.
     */
    private static void showText(String text) {
        textLines[0] = text;
        textLengths[0] = 0;
        lineCount = (byte) LoadingScreen.measureLines(textLengths,textLines,null,124,1,-1);
        textWidth = lineCount*8;
        textX = topMargin+(bottomMargin-textWidth)/2;
    }

    /**
     * Wraps to 122 pixels at 9 pixels per line and centres the text in the 40-pixel box at y 78;
     * e.g. 2 lines give 78 + (40-18)/2 = 89. scrollLength is 0.6 frames per character, e.g. 50
     * characters give 30.
     */
    private static void showCenteredText(String text) {
        textLines[0] = text;
        textLengths[0] = 0;
        lineCount = (byte) LoadingScreen.measureLines(textLengths,textLines,null,122,1,-1);
        textWidth = lineCount*9;
        textX = (78+(40-textWidth)/2);
        scrollLength = 15*(text.length()*40)/1000;
    }

    /**
     * Splits the text into single-character strings laid out centred on the screen. Each offset
     * starts at -32768, which is -128 pixels in 8.8 fixed point. Both lines' frame counters are
     * reset, not only the given one.
     */
    private static void setupSplitText(int index, int charSizeValue, String text, int spacing, boolean centered) {
        splitTextLines[index] = new String[text.length()];
        charX[index] = new int[text.length()];
        charOffsetX[index] = new int[text.length()];
        charSize[index] = charSizeValue;
        charIndex[0] = 0;
        charIndex[1] = 0;
        charCentered[index] = centered;
        // Start x that centres the whole text; each following letter is placed after the previous
        // one's measured width plus spacing.
        int pen = (128-LoadingScreen.measureText(charSizeValue,text,spacing))/2;
        for (int c = 0; c < text.length(); c++) {
            splitTextLines[index][c] = String.valueOf(text.charAt(c));
            charX[index][c] = pen << 8;
            pen += spacing+LoadingScreen.measureText(charSizeValue,splitTextLines[index][c],0);
            charOffsetX[index][c] = -32768;
        }
    }

    /**
     * Reveals letters from the last to the first, one every two frames: letter c appears once the
     * counter reaches 2*(n-1-c). A visible letter's offset loses a third per frame until
     * truncation brings it to 0; a centred line then sets 256 and grows it by half each frame,
     * moving the letter off to the right.
     */
    private static void drawSplitText(Graphics g, int index, int y) {
        for (int c = splitTextLines[index].length-1; c >= 0; c--) {
            if (charIndex[index] >= (splitTextLines[index].length-1-c)*2) {
                LoadingScreen.drawText(g,charSize[index],splitTextLines[index][c],(charX[index][c] >> 8)+(charOffsetX[index][c] >> 8),y,0,4,-1);
                if (charOffsetX[index][c] < 0) charOffsetX[index][c] = charOffsetX[index][c]*2/3;
                else if (charOffsetX[index][c] == 0 && charCentered[index]) charOffsetX[index][c] = 256;
                else charOffsetX[index][c] = charOffsetX[index][c]*3/2;
            }
        }
        // Counts calls, so the reveal advances only while the line is being drawn.
        charIndex[index]++;
    }

    /**
     * Called once per frame. It applies a pending pause-screen change, runs the pause menu instead
     * of the game while that is open, otherwise advances the current state, and finally opens the
     * pause menu on key 6 when allowed.
     */
    public static void updateFrame() {
        if (screenChanged) {
            screenChanged = false;
            screenMode = requestedScreen;
            if (screenMode == 1) {
                Menu.startAnimation(frameSetA,(short) 64,(short) 64,0,frameSetA.length,5,3,0,0,0,0,2,0);
                Menu.menuY = (short) (85-Menu.menuHeight/2);
                Menu.menuMirrored = true;
                MenuScreen.menuMode = 4;
            } else if (screenMode == 2) {
                Menu.startAnimation(frameSetB,(short) 64,(short) 64,0,frameSetB.length,5,3,0,0,0,0,2,0);
                Menu.menuY = (short) (85-Menu.menuHeight/2);
                Menu.menuMirrored = false;
                MenuScreen.menuMode = 4;
            } else if (screenMode == 0) {
                // Closing the pause adds its length to the memory clock (states 42 to 49) or to
                // pausedTime where a pause was marked (state 11), then both markers are reset to -1.
                if (GameEngine.state >= 42 && GameEngine.state < 50) pausedMillis += System.currentTimeMillis()-pauseStart;
                else if (timerStart != -1L) pausedTime += System.currentTimeMillis()-timerStart;
                timerStart = pauseStart = -1L;
            }
        }
        if (screenMode != 0) {
            // Key 6 also closes the menu from either page.
            if (GameCanvas.consumeKey((byte) 6,true)) {
                requestScreen(0);
            } else {
                Menu.updateMenu();
                if (Menu.menuActive) {
                    switch (screenMode) {
                        case 1:
                            // Choice 0 resumes play and choice 1 goes to the second page; any
                            // other choice leaves the menu inactive.
                            switch (Menu.menuChoice) {
                                case 0: requestScreen(0); break;
                                case 1: requestScreen(2); break;
                                default: Menu.menuActive = false; break;
                            }
                            break;
                        case 2:
                            // On the second page, choice 1 switches to state 64.
                            switch (Menu.menuChoice) {
                                case 0: requestScreen(0); break;
                                case 1: GameEngine.setState(64); break;
                            }
                            break;
                    }
                }
            }
            // Game states do not advance while the pause menu is open.
            return;
        }
        switch (GameEngine.state) {
            case 0:
                brightness /= 2;
                // Key 4 starts the question only after the fourth row is at -128 or beyond.
                if (GameCanvas.consumeKey((byte) 4,true) && playerMeter[3] <= 128*-1) GameEngine.setState(1);
                break;
            case 1:
                // The answer phase begins once the last row has slid fully in.
                if (playerMeter[3] == 0) GameEngine.setState(11);
                break;
            case 5:
                // Single player moves to the next question here; multiplayer returns to state 0,
                // which moves the turn on.
                if (System.currentTimeMillis()-stateStartTime+pausedTime > 3000L) {
                    if (!isMultiplayer) {
                        questionIndex++;
                        if (questionIndex >= questionsPerSection[currentSection]) {
                            GameEngine.setState(23);
                        } else {
                            GameEngine.setState(0);
                        }
                    } else {
                        GameEngine.setState(0);
                    }
                }
                break;
            case 6:
                if (System.currentTimeMillis()-stateStartTime+pausedTime > 1500L) {
                    // Raises the streak level, capped at 3, and flashes the bonus label.
                    if (strikeCount[currentPlayer] < strikePenalty.length-1) {
                        strikeCount[currentPlayer]++;
                        strikeFlashTimer = 15;
                    }
                    if (!isMultiplayer) {
                        questionIndex++;
                        if (questionIndex >= questionsPerSection[currentSection]) {
                            GameEngine.setState(23);
                        } else {
                            GameEngine.setState(0);
                        }
                    } else {
                        GameEngine.setState(0);
                    }
                }
                break;
            case 11:
                // Keys 9 to 12 pick a row directly, keys 0 and 1 move the cursor with wrap-around
                // ((n+3)&3 steps back, so 0 goes to 3), and keys 4 or 5 confirm. Disabled rows
                // cannot be picked directly or confirmed.
                if (!answerLocked) {
                    if (GameCanvas.consumeKey((byte) 9,true) && playerActive[0]) {
                        selectedAnswer = 0;
                        answerLocked = true;
                    } else if (GameCanvas.consumeKey((byte) 10,true) && playerActive[1]) {
                        selectedAnswer = 1;
                        answerLocked = true;
                    } else if (GameCanvas.consumeKey((byte) 11,true) && playerActive[2]) {
                        selectedAnswer = 2;
                        answerLocked = true;
                    } else if (GameCanvas.consumeKey((byte) 12,true) && playerActive[3]) {
                        selectedAnswer = 3;
                        answerLocked = true;
                    } else if (GameCanvas.consumeKey((byte) 0,true)) {
                        selectedAnswer = (byte) ((selectedAnswer+(seatOrder.length-1)) & 3);
                    } else if (GameCanvas.consumeKey((byte) 1,true)) {
                        selectedAnswer = (byte) ((selectedAnswer+1) & 3);
                    } else if ((GameCanvas.consumeKey((byte) 4,true) || GameCanvas.consumeKey((byte) 5,true)) && playerActive[selectedAnswer]) {
                        answerLocked = true;
                    }
                }
                if (answerLocked) {
                    answerTicks++;
                    // Moves to the next state as soon as any time has passed since entering.
                    if (System.currentTimeMillis()-stateStartTime+pausedTime > 0L) GameEngine.setState(12);
                } else {
                    // Paused time is subtracted here, so the countdown stops during a pause.
                    elapsedTime = System.currentTimeMillis()-stateStartTime-pausedTime;
                    if (elapsedTime >= timeLimits[currentSection]) {
                        elapsedTime = timeLimits[currentSection];
                        GameEngine.setState(14);
                    }
                    // E.g. a limit of 10000 with 8000 used leaves 2000, below 2500, so timeLow is
                    // set and timerPercent becomes 20.
                    timeLow = timeLimits[currentSection]-elapsedTime < (timeLimits[currentSection] >> 2);
                    timerPercent = (int) (100L*elapsedTime/timeLimits[currentSection]);
                    if (timerPercent < 0) timerPercent = 0;
                    timerPercent = 100-timerPercent;
                }
                break;
            case 12:
                if (System.currentTimeMillis()-stateStartTime+pausedTime > 1600L) GameEngine.setState(13);
                break;
            case 13:
                if (System.currentTimeMillis()-stateStartTime+pausedTime > 3000L) {
                    // A correct answer with a running streak goes to the bonus state; a first
                    // correct answer only starts the streak. A wrong answer disables its row and
                    // goes to the reveal.
                    if (lastAnswerCorrect) {
                        if (strikeCount[currentPlayer] >= 1) {
                            GameEngine.setState(6);
                        } else {
                            strikeCount[currentPlayer]++;
                            strikeFlashTimer = 15;
                            if (!isMultiplayer) {
                                questionIndex++;
                                if (questionIndex >= questionsPerSection[currentSection]) {
                                    GameEngine.setState(23);
                                } else {
                                    GameEngine.setState(0);
                                }
                            } else {
                                GameEngine.setState(0);
                            }
                        }
                    } else {
                        playerReady[currentPlayer] = false;
                        playerActive[selectedAnswer] = false;
                        GameEngine.setState(5);
                    }
                }
                break;
            case 14:
                if (System.currentTimeMillis()-stateStartTime+pausedTime > 1000L) GameEngine.setState(5);
                break;
            case 20: {
                // Pages advance on key 4 or 5. Stepping past the last page starts the fade, and
                // the next state follows once the fade is done.
                int[] ids = bonusRound ? bonusTextIds : sectionTextGroups[currentSection];
                if (GameCanvas.consumeKey((byte) 4,true) || GameCanvas.consumeKey((byte) 5,true)) {
                    menuIndex++;
                    if (menuIndex == ids.length-1) onLastItem = true;
                    if (menuIndex >= ids.length) GameEngine.fadingIn = true;
                    else showCenteredText(GameEngine.texts[ids[menuIndex]]);
                }
                if (GameEngine.fadeDone) {
                    // Bonus rounds go to the memory game; normal sections go to the header
                    // slide-in.
                    if (bonusRound) GameEngine.setState(40);
                    else GameEngine.setState(22);
                }
                break;
            }
            case 21:
                // Waits until the title has moved to y 128 or beyond and ten frames have passed,
                // then parks it further down and starts the fade.
                if (MenuScreen.menuY >= 128 && GameEngine.stateFrames > 10) {
                    GameEngine.fadingIn = true;
                    MenuScreen.menuY = 256;
                }
                if (GameEngine.fadeDone) GameEngine.setState(20);
                break;
            case 22:
                // Questions start once the last player's header is in place and the fade-out has
                // ended.
                if (playerDistance[numPlayers-1] == 0 && !GameEngine.fadingOut) GameEngine.setState(0);
                break;
            case 23:
                // Fades once the last header is fully lifted and the rows are off screen.
                if (playerDistance[numPlayers-1] >= 1+topMargin-lineHeight+LoadingScreen.metrics[1] && playerMeter[3] <= 128*-1) GameEngine.fadingIn = true;
                if (GameEngine.fadeDone) GameEngine.setState(24);
                break;
            case 24:
                if (GameCanvas.consumeKey((byte) 4,true) || GameCanvas.consumeKey((byte) 5,true)) {
                    menuIndex++;
                    if (menuIndex == singleTextIds.length-1) onLastItem = true;
                    if (menuIndex >= singleTextIds.length) GameEngine.fadingIn = true;
                    else showCenteredText(GameEngine.texts[singleTextIds[menuIndex]]);
                }
                if (GameEngine.fadeDone) GameEngine.setState(25);
                break;
            case 25: {
                // Count the displayed scores up to the real ones and track the current leader
                int finished = 0;
                leaderIndex = 0;
                leaderScore = displayScore[0];
                if (!GameEngine.fadingOut) {
                    for (int p = 0; p < playerCount; p++) {
                        // Counts up by GameEngine.ticks*50 per frame and clamps at the real total;
                        // nothing moves while the screen is still fading out.
                        displayScore[p] += GameEngine.ticks*50;
                        if (displayScore[p] >= playerScores[p]) {
                            displayScore[p] = playerScores[p];
                            finished++;
                        }
                    }
                }
                for (int p = 0; p < playerCount; p++) {
                    if (displayScore[p] > leaderScore) {
                        leaderIndex = p;
                        leaderScore = displayScore[p];
                    }
                }
                // Continuing needs every column to have finished. After sections 0 and 2 in single
                // player it toggles bonusRound, so the next state 21 plays the memory round
                // without moving on, and the scoreboard after it toggles back.
                if (finished >= playerCount && !GameEngine.fadingIn) {
                    if (GameCanvas.consumeKey((byte) 4,true) || GameCanvas.consumeKey((byte) 5,true)) {
                        if (!isMultiplayer) {
                            if (currentSection == 0 || currentSection == 2) bonusRound = !bonusRound;
                        }
                        GameEngine.fadingIn = true;
                    }
                }
                if (GameEngine.fadeDone) {
                    // After the last section the final screen follows.
                    if (currentSection >= questionsPerSection.length-1) GameEngine.setState(50);
                    else GameEngine.setState(21);
                }
                break;
            }
            case 30:
                if (GameCanvas.consumeKey((byte) 4,true) || GameCanvas.consumeKey((byte) 5,true)) {
                    menuIndex++;
                    if (menuIndex == roundTextIds.length-1) onLastItem = true;
                    if (menuIndex >= roundTextIds.length) GameEngine.fadingIn = true;
                    else showCenteredText(GameEngine.texts[roundTextIds[menuIndex]]);
                }
                if (GameEngine.fadeDone) GameEngine.setState(21);
                break;
            case 31:
                if (GameCanvas.consumeKey((byte) 4,true) || GameCanvas.consumeKey((byte) 5,true)) {
                    menuIndex++;
                    if (menuIndex == finalTextIds.length-1) onLastItem = true;
                    if (menuIndex >= finalTextIds.length) GameEngine.fadingIn = true;
                    else showCenteredText(GameEngine.texts[finalTextIds[menuIndex]]);
                }
                if (GameEngine.fadeDone) GameEngine.setState(21);
                break;
            case 40:
                // Cards stay face up for three seconds so the player can memorise them.
                if (System.currentTimeMillis()-stateStartTime+pausedTime > 3000L) GameEngine.setState(41);
                break;
            case 42:
                handleMemoryInput();
                // Advances each card's phase: face-up cards wait out their timer and then turn
                // down, while turning cards halve their progress toward 0, jump past it and double
                // until they reach ±1024.
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 5; y++) {
                        switch (cellState[x][y]) {
                            case 1:
                                if (cellTimer[x][y] > 0) cellTimer[x][y]--;
                                else {
                                    cellState[x][y] = 3;
                                    cellAnim[x][y] = -1024;
                                }
                                break;
                            case 2:
                                // Turning up from 1024 runs 512, 256, 128, 64, then -102, -204,
                                // -408, -816 and -1632, clamped to -1024: nine frames.
                                if (cellAnim[x][y] >= 0 && cellAnim[x][y] < 102) cellAnim[x][y] = -102;
                                else if (cellAnim[x][y] > 0) cellAnim[x][y] = cellAnim[x][y] /= 2;
                                else if (cellAnim[x][y] < 0) cellAnim[x][y] = cellAnim[x][y] << 1;
                                if (cellAnim[x][y] <= -1024) {
                                    cellAnim[x][y] = -1024;
                                    if (cellPairRow[x][y] != -1) {
                                        // Second card turned: check whether the pair matches
                                        if (cellPairRow[x][y] != -1 && cellOwner[cellPairCol[x][y]][cellPairRow[x][y]] == cellOwner[x][y]) {
                                            // Match: both cards become matched and blink while
                                            // their timers run, the pair link is cleared, and 10 s
                                            // is added to pausedMillis, giving that time back to
                                            // the clock.
                                            cellState[x][y] = 4;
                                            cellState[cellPairCol[x][y]][cellPairRow[x][y]] = 4;
                                            cellTimer[x][y] = 1500/100;
                                            cellTimer[cellPairCol[x][y]][cellPairRow[x][y]] = 1000/100;
                                            cellPairRow[cellPairCol[x][y]][cellPairRow[x][y]] = -1;
                                            cellPairRow[x][y] = -1;
                                            matchCount++;
                                            pausedMillis += 10000L;
                                            if (matchCount >= 10) {
                                                roundElapsed = System.currentTimeMillis()-startMillis-pausedMillis;
                                                // A negative elapsed time means the credits exceed
                                                // the real time; pausedMillis is lowered so elapsed
                                                // becomes 0 and the excess is not kept. E.g. 5 s
                                                // played with 10 s credited leaves pausedMillis at
                                                // 5000.
                                                if (roundElapsed < 0L) {
                                                    pausedMillis += roundElapsed;
                                                    roundElapsed = 0L;
                                                }
                                                // Scales the used time to points; e.g. a limit of
                                                // 55000 with 22000 used gives 600, leaving 900.
                                                remainingTime = (int) (1500L*roundElapsed/timeLimitsMs[currentSection]);
                                                remainingTime = 1500-remainingTime;
                                                if (remainingTime < 0) remainingTime = 0;
                                                GameEngine.setState(46);
                                            }
                                        } else {
                                            // No match: both cards stay up for ten frames, then
                                            // phase 1 turns them down.
                                            cellState[x][y] = 1;
                                            cellTimer[x][y] = 1000/100;
                                            cellState[cellPairCol[x][y]][cellPairRow[x][y]] = 1;
                                            cellTimer[cellPairCol[x][y]][cellPairRow[x][y]] = 1000/100;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                // Turning down mirrors phase 2: -1024 halves to -64, jumps to 102
                                // and doubles to 1024, where the card becomes selectable again.
                                if (cellAnim[x][y] <= 0 && cellAnim[x][y] > -102) cellAnim[x][y] = 102;
                                else if (cellAnim[x][y] < 0) cellAnim[x][y] = cellAnim[x][y] /= 2;
                                else if (cellAnim[x][y] > 0) cellAnim[x][y] = cellAnim[x][y] << 1;
                                if (cellAnim[x][y] >= 1024) {
                                    cellAnim[x][y] = 1024;
                                    cellState[x][y] = 0;
                                }
                                break;
                            case 4:
                                if (cellTimer[x][y] > 0) cellTimer[x][y]--;
                                break;
                        }
                    }
                }
                break;
            case 46:
                if (MenuScreen.menuY >= 128 && GameEngine.stateFrames > 10) {
                    GameEngine.fadingIn = true;
                    MenuScreen.menuY = 256;
                }
                if (GameEngine.fadeDone) GameEngine.setState(24);
                break;
            case 47:
                if (MenuScreen.menuY >= 128 && GameEngine.stateFrames > 10) {
                    GameEngine.fadingIn = true;
                    MenuScreen.menuY = 256;
                }
                if (GameEngine.fadeDone) GameEngine.setState(24);
                break;
            case 50:
                // The sprite shift decays toward 0.
                offsetY >>= 1;
                if (GameEngine.fadingIn) {
                    if (GameEngine.fadeDone) {
                        // A new high-score entry plays the band animation (51); otherwise state 64
                        // follows.
                        if (answerIndex < 4) GameEngine.setState(51);
                        else GameEngine.setState(64);
                    }
                } else if (GameCanvas.consumeKey((byte) 4,true) || GameCanvas.consumeKey((byte) 5,true)) {
                    menuIndex++;
                    if (menuIndex == rankTextIds.length-1) onLastItem = true;
                    if (menuIndex >= rankTextIds.length) GameEngine.fadingIn = true;
                    else showCenteredText(GameEngine.texts[rankTextIds[menuIndex]]);
                }
                break;
            case 51:
                // While slideX is +128 the band doubles in height up to maxBarGap; then the texts
                // halve their offset to 0 and wait. A key press sets -1, so the offset doubles
                // away to the left. At -128 or beyond the band halves, and at height 0 state 64
                // follows.
                if (slideX <= 128*-1 && slideSpeed == 0) {
                    GameEngine.setState(64);
                    break;
                }
                if (Math.abs(slideX) >= 128) {
                    if (slideX > 0) slideSpeed = slideSpeed << 1;
                    else slideSpeed = slideSpeed >> 1;
                }
                if (slideSpeed >= maxBarGap) {
                    slideSpeed = maxBarGap;
                    if (slideX > 0) slideX >>= 1;
                    else slideX <<= 1;
                }
                if ((GameCanvas.consumeKey((byte) 4,true) || GameCanvas.consumeKey((byte) 5,true)) && slideX == 0) slideX = -1;
                break;
        }
        // Key 6 opens the pause menu only in states that set autoAdvance and while no fade runs;
        // the pause start is recorded for whichever clock is running.
        if (GameCanvas.consumeKey((byte) 6,true) && autoAdvance && !GameEngine.fadingOut && !GameEngine.fadingIn && !GameEngine.fadeDone) {
            requestScreen(1);
            if (GameEngine.state == 11) timerStart = System.currentTimeMillis();
            else if (GameEngine.state >= 42 && GameEngine.state < 50) pauseStart = System.currentTimeMillis();
        }
    }

    // Cursor movement and card picking in the memory round, plus its timer
    private static void handleMemoryInput() {
        // Moves the cursor with wrap-around; e.g. left from column 0 gives (0+4)%5 = 4. A pick
        // needs state 42, a face-down cell and a cell other than the waiting first pick.
        if (GameCanvas.consumeKey((byte) 2,true)) cursorCol = (cursorCol+4)%5;
        else if (GameCanvas.consumeKey((byte) 3,true)) cursorCol = (cursorCol+1)%5;
        else if (GameCanvas.consumeKey((byte) 0,true)) cursorRow = (cursorRow+3)%4;
        else if (GameCanvas.consumeKey((byte) 1,true)) cursorRow = (cursorRow+1)%4;
        else if (GameEngine.state == 42 && (GameCanvas.consumeKey((byte) 4,true)) && cellState[cursorRow][cursorCol] == 0 && (firstPickCol != cursorCol || firstPickRow != cursorRow)) {
            // A first card turns up with no partner link. A second card turns up linked to the
            // first and clears the first-pick markers, so a new pair can begin while this one is
            // still turning.
            if (firstPickCol == -1) {
                firstPickCol = cursorCol;
                firstPickRow = cursorRow;
                cellState[firstPickRow][firstPickCol] = 2;
                cellAnim[firstPickRow][firstPickCol] = 1024;
                cellPairCol[cursorRow][cursorCol] = -1;
                cellPairRow[cursorRow][cursorCol] = -1;
            } else {
                cellState[cursorRow][cursorCol] = 2;
                cellAnim[cursorRow][cursorCol] = 1024;
                cellPairCol[cursorRow][cursorCol] = (byte) firstPickRow;
                cellPairRow[cursorRow][cursorCol] = (byte) firstPickCol;
                firstPickCol = -1;
                firstPickRow = -1;
            }
        }
        // Same clock as the match check: elapsed time less pauses and match credits, never below
        // 0.
        roundElapsed = System.currentTimeMillis()-startMillis-pausedMillis;
        if (roundElapsed < 0L) {
            pausedMillis += roundElapsed;
            roundElapsed = 0L;
        }
        timeLow = timeLimitsMs[currentSection]-roundElapsed < (timeLimitsMs[currentSection] >> 2);
        // Time up ends the round in state 47, and the points fall to 0.
        if (roundElapsed >= timeLimitsMs[currentSection] && GameEngine.state == 42) {
            roundElapsed = timeLimitsMs[currentSection];
            GameEngine.setState(47);
        }
        // Points fall linearly from 1500 to 0 over the limit; e.g. a 35000 limit with 14000 used
        // gives 1500-600 = 900.
        remainingTime = (int) (1500L*roundElapsed/timeLimitsMs[currentSection]);
        remainingTime = 1500-remainingTime;
        if (remainingTime < 0) remainingTime = 0;
    }

    /**
     * Draws the pause menu or the screen of the current state, then calls GameEngine.pulseKeys
     * with the indices that branch left in pendingIndex and selectedIndex. Several branches also
     * step animations (header slides, row slides, streak flash, letters, bubbles), so render must
     * run once per frame.
     */
    public static void render(Graphics g) {
        if (screenMode != 0) {
            g.setColor(0x60);
            g.fillRect(0,0,128,128);
            LoadingScreen.drawSprite(60,64,10,0,0);
            LoadingScreen.drawText(g,0,GameEngine.texts[66],64,10+LoadingScreen.spriteInfo[60][4],0,5,-1);
            // Gradient strips frame the menu above and below.
            LoadingScreen.drawGradientRect(g,0,Menu.menuY-5-4,128,5,0,0,96,128,128,255,5);
            LoadingScreen.drawGradientRect(g,0,Menu.menuY+Menu.menuHeight+4,128,5,128,128,255,0,0,96,5);
            g.setColor(0x40);
            g.fillRect(0,Menu.menuY-4,128,Menu.menuHeight+8);
            MenuScreen.drawMenuTitle(g);
            Menu.drawMenuSprite(g);
        } else if (GameEngine.state >= 40 && GameEngine.state < 50) {
            drawMemoryGrid(g);
            GameEngine.pendingIndex = 42;
            GameEngine.selectedIndex = 46;
        } else if (GameEngine.state == 21) {
            LoadingScreen.drawGradientRect(g,0,0,128,64,0,96,255,0,48,138,8);
            LoadingScreen.drawGradientRect(g,0,64,128,64,0,64,170,0,48,138,8);
            drawBubbles(g,0,128);
            g.setClip(0,0,128,128);
            g.setColor(0xFFFFFF);
            g.fillRect(0,0-1,128,1);
            g.fillRect(0,128,128,1);
            LoadingScreen.drawSprite(59,5,5,0,0);
            MenuScreen.drawMenuOverlay(g);
            LoadingScreen.drawSprite(7,0,(128-panelInnerWidth)/2-4,0,0);
            LoadingScreen.drawSprite(7,0,(128-panelInnerWidth)/2+panelInnerWidth,0,0);
            LoadingScreen.drawText(g,0,GameEngine.texts[67],64,(128-panelInnerWidth)/2-4-LoadingScreen.metrics[0],0,5,-1);
            GameEngine.pendingIndex = -1;
            GameEngine.selectedIndex = 46;
        } else if (GameEngine.state == 51) {
            // The band sits centred on y 64; the texts blink by or-ing 256 into their flags on two
            // of every four frames and slide in opposite directions by slideX.
            g.setColor(0);
            g.fillRect(0,0,128,128);
            LoadingScreen.drawGradientRect(g,0,64-slideSpeed/2,128,slideSpeed,255,64,64,128,0,0,16);
            if (slideSpeed > 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(0,64-slideSpeed/2,128,1);
                g.fillRect(0,64-slideSpeed/2+slideSpeed,128,1);
            }
            int blink = ((GameEngine.frameCount & 3) > 1) ? 0 : 256;
            LoadingScreen.drawText(g,0,GameEngine.texts[9],64+slideX,64-LoadingScreen.metrics[0],0,5|blink,-1);
            LoadingScreen.drawText(g,0,GameEngine.texts[10],64-slideX,64,0,5|blink,-1);
        } else if (GameEngine.state == 50) {
            MenuScreen.drawMenu(g);
            LoadingScreen.drawSprite(59,5,5,0,0);
            drawTiledPanel(g,-1-1,78,128+4,40,false);
            g.setColor(0xFFFFFF);
            g.drawRect(-2,78,131,39);
            LoadingScreen.fillPattern(g,0,titleY-1,128,panelSpan+2,0,128);
            LoadingScreen.drawScanLine(g,0,titleY-1,128,1,255,255,255,64,0,0,10,GameEngine.frameCount%18);
            LoadingScreen.drawScanLine(g,0,titleY+panelSpan+1,128,1,255,255,255,64,0,0,10,(18-1)-GameEngine.frameCount%18);
            updateCursorBlink();
            LoadingScreen.drawWrappedText(g,textLengths,textLines,null,0+128/2,textX,40,1,-1,9,5,false);
            // Page marker: a red square blinking on three of four frames on the last page,
            // otherwise a green square jittering by up to 3 pixels.
            if (onLastItem) {
                if ((GameEngine.frameCount & 3) != 0) {
                    g.setColor(0xFF0000);
                    g.fillRect(121,110,5,5);
                }
            } else {
                g.setColor(0x00FF00);
                g.fillRect(120-3+(GameEngine.frameCount&3),110,5,5);
            }
            // Once the letters have settled, the line is drawn on five of every eight frames;
            // drawing it also advances its reveal counter.
            if (charOffsetX[0][0] != 0 || (GameEngine.frameCount & 7) > 2) drawSplitText(g,0,barY);
            LoadingScreen.drawText(g,3,GameEngine.texts[12],46,titleY,0,5,-1);
            LoadingScreen.drawGradientRect(g,33,iconY,26,19,192,192,255,32,32,255,16);
            LoadingScreen.drawSprite(playerIcons[leadingPlayer],46,iconY+9,0,0);
            g.setColor(0xFFFFFF);
            g.drawRect(33,iconY,(26-1),(19-1));
            // Shows the winner's name and score alternately, 16 frames each.
            LoadingScreen.drawText(g,3,(GameEngine.frameCount & 31) < 16 ? playerNames[leadingPlayer] : String.valueOf(playerScores[leadingPlayer]),46,valueY,0,5,-1);
            GameEngine.pendingIndex = 42;
            GameEngine.selectedIndex = 46;
        } else if (GameEngine.state == 20 || GameEngine.state == 30 || GameEngine.state == 31 || GameEngine.state == 24) {
            MenuScreen.drawMenu(g);
            LoadingScreen.drawSprite(59,5,5+cellSize/5,0,0);
            drawTiledPanel(g,-1-1,78,128+4,40,false);
            g.setColor(0xFFFFFF);
            g.drawRect(-2,78,131,39);
            updateCursorBlink();
            LoadingScreen.drawWrappedText(g,textLengths,textLines,null,0+128/2,textX,40,1,-1,9,5,false);
            if (onLastItem) {
                if ((GameEngine.frameCount & 3) != 0) {
                    g.setColor(0xFF0000);
                    g.fillRect(121,110,5,5);
                }
            } else {
                g.setColor(0x00FF00);
                g.fillRect(120-3+(GameEngine.frameCount&3),110,5,5);
            }
            GameEngine.pendingIndex = 45;
            GameEngine.selectedIndex = 46;
        } else if (GameEngine.state == 25) {
            drawScoreBoard(g);
            GameEngine.pendingIndex = 42;
            GameEngine.selectedIndex = 46;
        } else {
            // Question screen for the remaining states: per-player headers with pips and score,
            // four answer rows, the question text and the countdown.
            int elapsed = (int) (System.currentTimeMillis()-stateStartTime+pausedTime);
            drawBackground(g);
            // Pip bar of 2 pixels per question plus border, e.g. 23 pixels for 10 questions;
            // gapStep centres it on the header's x.
            int barWidth = 3+2*questionsPerSection[currentSection];
            int gapStep = barWidth >> 1;
            int labelX = Math.max(26,barWidth) >> 1;
            int defaultGap = 128/numPlayers;
            short pulseValue = 0;
            int x;
            // Multiplayer spreads the headers evenly, e.g. with 2 players the first is at 32 and
            // the step is 64; single player shows one header at 114.
            if (isMultiplayer) x = 128/(numPlayers << 1);
            else x = 128-14;
            for (int idx = 0; idx < numPlayers; idx++) {
                int shiftY;
                // Headers slide in (22) by halving the lift or out (23) by doubling it up to a
                // cap; each player starts 4 frames after the previous one.
                if (GameEngine.state == 22) {
                    shiftY = -playerDistance[idx];
                    if (GameEngine.stateFrames > idx*4) playerDistance[idx] >>= 1;
                } else if (GameEngine.state == 23) {
                    shiftY = -playerDistance[idx];
                    if (GameEngine.stateFrames > idx*4) {
                        // 0 cannot double, so it first becomes 1.
                        if (playerDistance[idx] == 0) playerDistance[idx] = 1;
                        else {
                            playerDistance[idx] <<= 1;
                            playerDistance[idx] = Math.min(playerDistance[idx],6+topMargin-lineHeight+LoadingScreen.metrics[1]);
                        }
                    }
                } else {
                    shiftY = 0;
                }
                if (!isMultiplayer) {
                    drawPanel(g,0,10-LoadingScreen.metrics[3]-0+shiftY,128,headerY-1);
                    LoadingScreen.drawText(g,3,questionLine1,1,10-LoadingScreen.metrics[3]+shiftY,0,4,-1);
                    LoadingScreen.drawText(g,3,questionLine2,1,10+shiftY,0,4,-1);
                }
                LoadingScreen.drawSprite(playerIcons[idx],x,9+shiftY,0,0);
                int outlineColor;
                // The current multiplayer player pulses between red and white, the single-player
                // human is white and the others are light blue.
                if (idx == currentPlayer && isMultiplayer) {
                    outlineColor = LoadingScreen.blendColor(0xFF0000,0xFFFFFF,GameEngine.frameCount*40%255);
                } else if (!isMultiplayer && idx == 0) outlineColor = 0xFFFFFF;
                else outlineColor = 0xC0C0FF;
                // Shows the streak bonus (+50, +100, +150) for players on a streak; while
                // strikeFlashTimer runs it is hidden when the timer is 1 modulo 4. The timer drops
                // once per header drawn.
                if (strikeCount[idx] > 0 && (strikeFlashTimer & 3) != 1) {
                    LoadingScreen.drawText(g,1,
                        new StringBuffer()
                            .append("+")
                            .append(String.valueOf(strikePenalty[strikeCount[idx]]))
                            .toString(),
                        x+labelX+0-2,
                        12+shiftY-4,
                        -1,
                        2*5,
                        -1);
                }
                if (strikeFlashTimer > 0) strikeFlashTimer--;
                g.setColor(0);
                g.fillRect(x-gapStep+0,12+shiftY,barWidth,6);
                g.setColor(outlineColor);
                g.drawRect(x-gapStep+0,12+shiftY,(barWidth-1),5);
                // One pip per question: answered, current, past or upcoming
                int pos = x+0-gapStep+1+2*questionsPerSection[currentSection];
                // Walks from the rightmost place leftward; the first pass only steps pos.
                // Unanswered pips blink for the question being asked, turn black once passed (or
                // for earlier players on the current question) and are dark grey ahead; answered
                // pips are green beside another answered one, else light blue.
                for (int idx2 = questionsPerSection[currentSection]; idx2 >= 0; idx2--) {
                    if (idx2 < questionsPerSection[currentSection]) {
                        if (!answeredFlags[idx][idx2]) {
                            if (idx2 == questionIndex && idx == currentPlayer) g.setColor(((GameEngine.frameCount & 1) == 0) ? 0x808080 : 0);
                            else if (idx2 <= questionIndex && (idx2 != questionIndex || idx < currentPlayer)) g.setColor(0);
                            else g.setColor(0x404040);
                        } else if (idx2 > 0 && answeredFlags[idx][idx2-1] || idx2 < questionsPerSection[currentSection]-1 && answeredFlags[idx][idx2+1]) {
                            g.setColor(0x00FF00);
                        } else g.setColor(0x8080FF);
                        g.fillRect(pos+1,14+shiftY,1,2);
                    }
                    pos -= 2;
                }
                // Hides the score on one frame in four during the first 3 s after the current
                // player's correct answer or bonus, to flash the new total.
                if (!(lastAnswerCorrect && (GameEngine.state == 13 || GameEngine.state == 6) && elapsed < 3000 && idx == currentPlayer && (GameEngine.frameCount & 3) <= 0)) {
                    LoadingScreen.drawText(g,1,String.valueOf(playerScores[idx]),x+0+1,16+shiftY,-1,5,-1);
                }
                x += defaultGap;
            }
            int meterY = 66;
            int highlightY = 72;
            // Answer rows, 12 pixels apart starting at y 66.
            for (int idx = 0; idx < 4; idx++) {
                // Rows move with a 4-frame stagger. State 1 quarters the offset each frame (-128,
                // -32, -8, -2, 0 under truncation); states 0 and 23 quadruple it (0 first becomes
                // -1) until it reaches -128, except on the first turn, where rows already start
                // there.
                if ((GameEngine.state == 1 || GameEngine.state == 0 || GameEngine.state == 23) && GameEngine.stateFrames > idx*4) {
                    if (GameEngine.state == 1) {
                        for (int w = 0; w < 2; w++) playerMeter[idx] /= 2;
                    } else if (questionIndex > 0 || currentPlayer > 0) {
                        if (playerMeter[idx] == 0) playerMeter[idx] = -1;
                        else if (playerMeter[idx] > 128*-1) {
                            for (int w = 0; w < 2; w++) playerMeter[idx] = playerMeter[idx] << 1;
                        }
                    }
                }
                if (showTimer) {
                    if (playerActive[idx]) {
                        int meterState;
                        // Frame of the selected row: alternating 0 and 2 while waiting for the
                        // result, 1 for a correct answer or the revealed right row, 3 for a wrong
                        // one, 2 otherwise.
                        if (idx == selectedAnswer) {
                            if (GameEngine.state != 11) pulseValue = pulseFrames[GameEngine.frameCount%pulseFrames.length];
                            if (GameEngine.state == 12) meterState = ((GameEngine.frameCount & 1) == 0) ? 0 : 2;
                            else if (GameEngine.state == 13) {
                                if (lastAnswerCorrect) meterState = 1;
                                else meterState = 3;
                            } else if (GameEngine.state == 5) meterState = 1;
                            else meterState = 2;
                        } else {
                            meterState = 0;
                            pulseValue = 0;
                        }
                        LoadingScreen.drawSprite(55,playerMeter[idx],meterY,meterState,0);
                        int spriteId = 30+idx;
                        if (idx == selectedAnswer && GameEngine.state != 5) spriteId += 4;
                        LoadingScreen.drawSprite(spriteId,1+playerMeter[idx],highlightY,0,0);
                        if (pulseValue >= 0) {
                            // Answer text for this row: seatOrder gives the answer offset and +1
                            // skips the question text; it is drawn only while the row's pulse
                            // value is not negative.
                            LoadingScreen.drawText(g,1,GameEngine.pageTexts[currentSection][questionTextBase+seatOrder[idx]+1],64+playerMeter[idx],highlightY,-1,0x11|pulseValue,-1);
                        }
                    } else {
                        LoadingScreen.drawSprite(55,playerMeter[idx],meterY,0,0);
                    }
                } else {
                    LoadingScreen.drawSprite(55,playerMeter[idx],meterY,0,0);
                }
                meterY += 12;
                highlightY += 12;
            }
            MenuScreen.drawMenuPanel(g,panelY,panelHeight);
            LoadingScreen.drawSprite(7,0,panelY-4,0,0);
            LoadingScreen.drawSprite(7,0,panelY+panelHeight,0,0);
            // Question-text flags: state 0 cycles pulseFrames; other states hide the text on their
            // first frame and use 256 on the second or while a state change is pending, then 0,
            // except states 1, 2 and 11, which use 512. A negative value skips drawing.
            if (LoadingScreen.images[0] != null) {
                int textPulse;
                if (GameEngine.state == 0) textPulse = pulseFrames[GameEngine.frameCount%pulseFrames.length];
                else if (GameEngine.stateFrames <= 1 && GameEngine.state != 11) textPulse = -1;
                else if (GameEngine.stateFrames == 2 && GameEngine.state != 11 || GameEngine.state != GameEngine.requestedState && GameEngine.state != 1) textPulse = 256;
                else if (GameEngine.state != 1 && GameEngine.state != 11 && GameEngine.state != 2 && GameEngine.state != 1) textPulse = 0;
                else textPulse = 512;
                if (textPulse >= 0) {
                    LoadingScreen.drawWrappedText(g,textLengths,textLines,null,0+128/2,textX,124,1,-1,8,5|textPulse,false);
                }
            }
            // The feedback word blinks, drawn on four of every six frames.
            if (GameEngine.state == 13 && GameEngine.frameCount > 4 && (GameEngine.frameCount%6)>1) {
                LoadingScreen.drawText(g,2,GameEngine.texts[lastAnswerCorrect ? 2 : 3],feedbackX,frameCounter,2,4,-1);
            }
            // Countdown bar from the milliseconds left in the answer phase.
            if (showTimerHud) drawTimerBar(g,String.valueOf(timerPercent),(int) (timeLimits[currentSection]-elapsedTime),timeLimits[currentSection],timeLow);
            if (GameEngine.state == 11) {
                GameEngine.pendingIndex = 42;
                GameEngine.selectedIndex = 46;
            } else {
                GameEngine.pendingIndex = -1;
                GameEngine.selectedIndex = 46;
            }
        }
        if (screenMode == 0) {
            GameEngine.pulseKeys(GameEngine.pendingIndex, autoAdvance ? GameEngine.selectedIndex : -1);
        } else {
            GameEngine.pulseKeys(42,43);
        }
    }

    /**
     * Two scan lines whose patterns run in opposite directions over an 18-frame cycle.
     */
    public static void drawDividers(Graphics g, int x1, int x2) {
        LoadingScreen.drawScanLine(g,0,x1,128,1,255,255,255,64,0,0,10,GameEngine.frameCount%18);
        LoadingScreen.drawScanLine(g,0,x2,128,1,255,255,255,64,0,0,10,(18-1)-GameEngine.frameCount%18);
    }

    /**
     * Gradient box with a one-pixel gradient line on its top and bottom edges.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        LoadingScreen.drawGradientRect(g,x,y,width,height,96,0,0,192,32,40,8+1);
        LoadingScreen.drawGradientLine(g,x,y,width,1,255,255,255,136,80,80,8);
        LoadingScreen.drawGradientLine(g,x,y+height,width,1,255,255,255,136,80,80,8);
    }

    /**
     * Fills the full width with two gradient halves chosen by invert, then tiles sprite 9 or 8
     * every 90 by 20 pixels inside the clip, scrolled by frameCount; the clip is reset to the full
     * 128x128 screen afterwards.
     */
    public static void drawTiledPanel(Graphics g, int x, int y, int width, int height, boolean invert) {
        if (invert) {
            LoadingScreen.drawGradientRect(g,0,y,128,height >> 1,0,0,192,0,0,80,16);
            LoadingScreen.drawGradientRect(g,0,y+(height >> 1),128,height-(height >> 1),0,0,80,0,0,192,16);
        } else {
            LoadingScreen.drawGradientRect(g,0,y,128,height >> 1,96,0,0,32,0,0,16);
            LoadingScreen.drawGradientRect(g,0,y+(height >> 1),128,height-(height >> 1),32,0,0,96,0,0,16);
        }
        int patternY = y+GameEngine.frameCount%20;
        int startX = x+GameEngine.frameCount%90;
        g.setClip(x,y,width,height);
        // Tiles start one period early in effect (positions are drawn minus cellPadding and
        // cellSize), so tiles cut by the edges are still covered.
        for (; patternY < y+height+cellSize; patternY += 20) {
            for (int patternX = startX; patternX < x+width+cellPadding; patternX += 90) {
                LoadingScreen.drawSprite(invert ? 9 : 8,patternX-cellPadding,patternY-cellSize,0,0);
            }
        }
        g.setClip(0,0,128,128);
    }

    // Stacked score columns per player, one layer per finished section
    private static void drawScoreBoard(Graphics g) {
        int top = 0;
        MenuScreen.drawMenu(g);
        LoadingScreen.drawSprite(59,5,7,0,0);
        g.setColor(0);
        g.fillRect(0,floorY,128,LoadingScreen.metrics[0]);
        LoadingScreen.drawText(g,0,GameEngine.texts[60],0+128/2,floorY,0,5,-1);
        LoadingScreen.drawScanLine(g,0,floorY,128,1,255,255,255,0,0,96,10,GameEngine.frameCount%18);
        LoadingScreen.drawScanLine(g,0,floorY+LoadingScreen.metrics[0]-1,128,1,255,255,255,0,0,96,10,(18-1)-GameEngine.frameCount%18);
        int glow = GameEngine.frameCount%6;
        if (glow >= 4) {
            glow = 3-(glow-4+1);
        }
        // Leader highlight strength: glow runs 0, 1, 2, 3, 2, 1 over six frames, scaled to 0 to
        // 255.
        int brightness = glow*255/3;
        // Columns are evenly spaced; with 4 players each is 32 wide and centred at 16, 48, 80 and
        // 112.
        int stepX = (128/playerCount) >> 1;
        int barWidth = 128/playerCount;
        for (int idx = 0; idx < playerCount; idx++) {
            int bottom = boardY;
            int layer;
            // Layer 0 is the first history column, middle layers are the gains between columns and
            // the top layer is this section's gain counted so far; e.g. boardHeight 60, barScale
            // 4500 and a gain of 1500 give a 20-pixel segment.
            for (layer = 0; layer <= historyColumn; layer++) {
                if (layer == historyColumn) top = bottom-(displayScore[idx]-scoreAtStart[idx])*boardHeight/barScale;
                else if (layer == 0) top = bottom-playerHistory[idx][0]*boardHeight/barScale;
                else top = bottom-(playerHistory[idx][layer]-playerHistory[idx][layer-1])*boardHeight/barScale;
                int height = bottom-top;
                if (idx == leaderIndex) g.setColor(LoadingScreen.blendColor(sideColorDark[layer],0xFFFFFF,brightness));
                else g.setColor(sideColorDark[layer]);
                // Each segment has a right face in sideColorDark and a left face in sideColorLeft,
                // 11 pixels wide each, with a stepped bevel below.
                g.fillRect(stepX,bottom-height,11,height);
                int rowY = bottom;
                int rowWidth = 2*(6-2)+1;
                while (rowWidth > 0) {
                    g.fillRect(stepX,rowY,rowWidth,1);
                    rowWidth -= 2;
                    rowY++;
                }
                if (idx == leaderIndex) g.setColor(LoadingScreen.blendColor(sideColorLeft[layer],0xFFFFFF,brightness));
                else g.setColor(sideColorLeft[layer]);
                g.fillRect(stepX-11,bottom-height,11,height);
                rowY = bottom;
                rowWidth = 2*(6-2)+1;
                while (rowWidth > 0) {
                    g.fillRect(stepX-rowWidth,rowY,rowWidth,1);
                    rowWidth -= 2;
                    rowY++;
                }
                // The next segment sits on top of this one.
                bottom = top;
            }
            // The cap uses layer historyColumn+1, the first index past the drawn segments: a
            // stepped diamond 22 wide going down and 18 wide going up.
            if (idx == leaderIndex) g.setColor(LoadingScreen.blendColor(sideColorFront[layer],0xFFFFFF,brightness));
            else g.setColor(sideColorFront[layer]);
            int rowY = top;
            int rowWidth = 22;
            while (rowWidth > 0) {
                g.fillRect(stepX-(rowWidth >> 1),rowY,rowWidth,1);
                rowWidth -= 4;
                rowY++;
            }
            rowY = top-1;
            rowWidth = 18;
            while (rowWidth > 0) {
                g.fillRect(stepX-(rowWidth >> 1),rowY,rowWidth,1);
                rowWidth -= 4;
                rowY--;
            }
            // Icon on the column top, name above it and the counted score under the baseline.
            short iconHeight = LoadingScreen.spriteInfo[playerIcons[idx]][4];
            LoadingScreen.drawSprite(playerIcons[idx],stepX,top-(iconHeight >> 1)+3,0,0);
            LoadingScreen.drawText(g,1,playerNames[idx],stepX,top-15-LoadingScreen.metrics[1],-1,5,-1);
            LoadingScreen.drawText(g,1,String.valueOf(displayScore[idx]),stepX,boardY+6,-1,5,-1);
            stepX += barWidth;
        }
    }

    /**
     * Draws the 4x5 cards at a 23-pixel pitch from x 7 and gridY: face-down cards use sprite 61,
     * face-up ones sprite 62 plus the tile, and turning cards a blended colour block whose width
     * follows |cellAnim|.
     */
    private static void drawMemoryGrid(Graphics g) {
        MenuScreen.drawMenu(g);
        LoadingScreen.drawSprite(59,5,7,0,0);
        int cellDrawY = gridY;
        for (int row = 0; row < 4; row++) {
            int cellDrawX = 7;
            for (int col = 0; col < 5; col++) {
                int cellW = 17;
                int sprite = -1;
                int color = 0x26A4;
                switch (cellState[row][col]) {
                    case 0:
                        color = 0x26A4;
                        // The waiting first pick blinks.
                        if (firstPickRow != row || firstPickCol != col || (GameEngine.frameCount & 3) <= 1) {
                            sprite = 61;
                        }
                        break;
                    case 1:
                        color = 0xEA9000;
                        sprite = 62+cellOwner[row][col];
                        break;
                    case 2: {
                        if (cellAnim[row][col] <= -1024) {
                            color = 0xEA9000;
                            cellW = 17;
                            sprite = 62+cellOwner[row][col];
                        } else {
                            if (cellAnim[row][col] > 0) color = LoadingScreen.blendColor(0x101010,0x26A4,cellAnim[row][col]*255/1024);
                            else color = LoadingScreen.blendColor(0x101010,0xEA9000,(1024+cellAnim[row][col])*255/1024);
                            // Card width from flip progress, rounded down to even so it stays
                            // centred; e.g. 512 gives 8.
                            cellW = (Math.abs(cellAnim[row][col])*17/1024) >> 1 << 1;
                            sprite = -1;
                        }
                        break;
                    }
                    case 3: {
                        if (cellAnim[row][col] >= 1024) {
                            color = 0x26A4;
                            cellW = 17;
                            sprite = 61;
                        } else {
                            if (cellAnim[row][col] < 0) color = LoadingScreen.blendColor(0x404040,0xEA9000,-cellAnim[row][col]*255/1024);
                            else color = LoadingScreen.blendColor(0x404040,0x26A4,(1024-cellAnim[row][col])*255/1024);
                            cellW = (Math.abs(cellAnim[row][col])*17/1024) >> 1 << 1;
                            sprite = -1;
                        }
                        break;
                    }
                    case 4:
                        color = 0xEA9000;
                        // Matched cards blink while their timer is odd.
                        if ((cellTimer[row][col] & 1) == 1) sprite = -1;
                        else sprite = 62+cellOwner[row][col];
                        break;
                }
                g.setColor(color);
                g.fillRect(cellDrawX+10-(cellW >> 1),cellDrawY+1+1,cellW,17);
                g.setColor(0x9780FF);
                int b;
                for (b = 0; b < 1; b++) g.drawRect(cellDrawX+b,cellDrawY+b,20-b*2,20-b*2);
                g.setColor(0);
                g.drawRect(cellDrawX+b,cellDrawY+b,20-b*2,20-b*2);
                // On success, cards flash in a diagonal wave: (3-frame+col+row)&3 selects two of
                // every four phases.
                if (GameEngine.state == 46) {
                    if (sprite >= 0 && ((3-GameEngine.frameCount+col+row)&3) <= 1) LoadingScreen.drawSprite(sprite,cellDrawX+10,cellDrawY+10,0,0);
                } else {
                    if (sprite != -1) LoadingScreen.drawSprite(sprite,cellDrawX+10,cellDrawY+10,0,0);
                    if (cursorRow == row && cursorCol == col) {
                        // Cursor frame with colors cycling around the edges
                        int phase = 3-(GameEngine.frameCount&3);
                        g.setColor(colorRamp[phase]);
                        g.fillRect(cellDrawX,cellDrawY,20,1);
                        phase = (phase+1)&3;
                        g.setColor(colorRamp[phase]);
                        g.fillRect(cellDrawX+21-1,cellDrawY,1,20);
                        phase = (phase+1)&3;
                        g.setColor(colorRamp[phase]);
                        g.fillRect(cellDrawX+1,cellDrawY+21-1,20,1);
                        phase = (phase+1)&3;
                        g.setColor(colorRamp[phase]);
                        g.fillRect(cellDrawX,cellDrawY+1,1,20);
                    }
                }
                cellDrawX += 15+8;
            }
            cellDrawY += 15+8;
        }
        // During the success state the points text disappears one frame in four.
        if (GameEngine.state == 46 && (GameEngine.frameCount & 3) == 0) {
            drawTimerBar(g,"",(int) (timeLimitsMs[currentSection]-roundElapsed),timeLimitsMs[currentSection],timeLow);
        } else {
            drawTimerBar(g,String.valueOf(remainingTime),(int) (timeLimitsMs[currentSection]-roundElapsed),timeLimitsMs[currentSection],timeLow);
        }
        // The label box is drawn for both end states.
        if (GameEngine.state == 46 || GameEngine.state == 47) {
            MenuScreen.drawMenuOverlay(g);
            LoadingScreen.drawSprite(7,0,(128-panelInnerWidth)/2-4,0,0);
            LoadingScreen.drawSprite(7,0,(128-panelInnerWidth)/2+panelInnerWidth,0,0);
        }
    }

    /**
     * Draws the clock sprite, its text and a bar revealed by clipping to a width in proportion to
     * the time left, rounded to even; e.g. 5000 of 10000 gives 20 pixels. While time is low the
     * bar vanishes on even frames, but only in state 11 or memory states 40 to 45.
     */
    private static void drawTimerBar(Graphics g, String text, int remaining, int total, boolean blink) {
        int barWidth = 42*remaining/total/2*2;
        LoadingScreen.drawSprite(54,22,115,0,0);
        LoadingScreen.drawText(g,1,text,41,121,-1,17,-1);
        if (!blink || (GameEngine.frameCount & 1) != 0 || (GameEngine.state != 11) && (GameEngine.state < 40 || GameEngine.state >= 46)) {
            g.setClip(60,0,barWidth,128);
            LoadingScreen.drawSprite(53,60,118,0,0);
            g.setClip(0,0,128,128);
        }
    }

    /**
     * Scrolls a grid of tiles at a 30-pixel pitch. Each tile uses sprite 72 plus a row shift of 0,
     * 3 or 6 and a column variant of 0 to 2, so the nine sprites 72 to 80 form a repeating
     * pattern. E.g. at frame 100 the first tile sits at x 10, y 10 (before the -13/-9 offset) with
     * sprite 72.
     */
    private static void drawBackground(Graphics g) {
        g.setColor(128);
        g.fillRect(0,0,128,128);
        int startY = GameEngine.frameCount%30;
        int startX = GameEngine.frameCount%90/30*3;
        int startXB = GameEngine.frameCount%30;
        int variantB = GameEngine.frameCount%90/30;
        int y = startY;
        while (y < 128+19) {
            int variant = variantB;
            int x = startXB;
            while (x < 128+26) {
                LoadingScreen.drawSprite(72+startX+variant,x-13,y-9,0,0);
                x += 30;
                // The variant steps back by one modulo 3 per column.
                variant = (variant+2)%3;
            }
            y += 30;
            // The row shift advances 0, 6, 3, 0 from row to row.
            startX = (startX+6)%9;
        }
    }

    /**
     * Places sprite 18 at the bottom-right corner of the line at y 78 and runs two counters:
     * blinkTimerA starts at 2 whenever nextRandom(10) returns 0 and counts down, and blinkTimerB
     * cycles 2, 1, 0 while scrollLength counts down and is held at 0 afterwards.
     */
    private static void updateCursorBlink() {
        cursorY = 78-hudBaseY;
        cursorX = 128-hudBaseX;
        if (blinkTimerA <= 0) {
            if (GameCanvas.nextRandom(10) == 0) {
                blinkTimerA = 2;
            }
        } else {
            blinkTimerA--;
        }
        if (scrollLength > 0) {
            if (blinkTimerB <= 0) blinkTimerB = 2;
            else blinkTimerB--;
        } else {
            blinkTimerB = 0;
        }
        if (scrollLength > 0) scrollLength--;
        LoadingScreen.drawSprite(18,cursorX+offsetY,cursorY,0,0);
    }

    /**
     * Moves each streak right by its speed. Past the right edge (plus the layer's base offset) it
     * resets to 0, and any streak at 0 gets a new random y in the band and a speed of 6+3*layer
     * plus nextRandom(3), so higher layers move faster and draw longer. New arrays start at 0 and
     * so get lanes on the first frame.
     */
    private static void drawBubbles(Graphics g, int y, int height) {
        for (int layer = 0; layer < playerCounts.length; layer++) {
            for (int idx = 0; idx < playerCounts[layer]; idx++) {
                int baseX = 8+layer*4;
                bubbleX[layer][idx] += bubbleSpeed[layer][idx];
                if (bubbleX[layer][idx]-baseX >= 128) bubbleX[layer][idx] = 0;
                if (bubbleX[layer][idx] == 0) {
                    bubbleY[layer][idx] = y+GameCanvas.nextRandom(height);
                    bubbleSpeed[layer][idx] = 6+3*layer+GameCanvas.nextRandom(3);
                }
                int drawX = bubbleX[layer][idx]-baseX;
                g.setColor(64,64,255);
                g.fillRect(drawX,bubbleY[layer][idx],8,1);
                drawX += 8;
                // Higher layers add one trailing segment per layer index, each in a lighter
                // colour.
                for (int s = 0; s < layer; s++) {
                    g.setColor(64+s*64,64+s*64,255);
                    g.fillRect(drawX,bubbleY[layer][idx],baseX,1);
                    drawX += 5;
                }
            }
        }
    }
}
