/*
 * Runs a timed multiple-choice quiz match for up to four players, with a card-pair memory round
 * between some sections, as a state machine keyed on GameState.state. enterGameState prepares the
 * state it finds in GameState.state, updateScreen advances it once per frame from input and
 * elapsed time, and paint draws it. All three share the static fields below, so a state's update
 * and paint rely on the values its enter step set. resetGame starts a match and loadQuestions
 * picks each section's questions. While the pause or exit overlay (currentScreen) is open it takes
 * over update and paint, and the time spent in it is kept out of the running clocks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so this class holds the state of one match at a time.
 */
public final class QuizGame {

    // --- Overlay screens ---

    private static final int SCREEN_INTRO        = 0;
    /**
     * Screen 0 means no overlay, so updateScreen and paint run the game states. Screens 1 and 2
     * are the pause menu and the exit confirmation.
     */
    private static final int SCREEN_MENU         = 1;
    private static final int SCREEN_CONFIRM_EXIT = 2;

    // --- Menu item text indices ---

    public static final byte[][] FRAMES_BG_ORANGE         = { { 22 }, { 11, 12, 13, 14 }, { 21 } };

    /**
     * The pause menu is built from the three-row table above and the exit confirmation from this
     * two-row one. updateScreen acts on the menu cursor row: in the pause menu 0 resumes, 1 is the
     * sound slider and 2 opens the confirmation; in the confirmation 0 resumes and 1 moves to
     * state 64.
     */
    public static final byte[][] FRAMES_16_8_WHITE_BLACK   = { { 8 }, { 7 } };

    // --- Lookup tables ---

    public static final int[] APPEAR_FRAME = { 1, 2, 4, 8, 16 };

    /**
     * Two text indices per section, indexed by questionSet. Their trimmed texts form the section's
     * title marquee in state 21 and become playerOneName and playerTwoName.
     */
    public static final byte[][] PRACTICE_NAME_INDICES = {
        { 28, 29 }, { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 }
    };

    /**
     * Title text pair that state 21 puts in the marquee instead when practiceMode is set.
     */
    public static final byte[] DEFAULT_NAME_INDICES = { 38, 39 };

    /**
     * Number of questions per player in each of the five sections. Its length is the section count
     * behind the end-of-match test in state 25 and the size of scoreHistory. The clearing loops in
     * resetGame and state 21 reset a fixed 10 entries, which matches the largest entry here.
     */
    public static final short[] QUESTIONS_PER_ROUND = { 10, 10, 10, 10, 10 };

    /**
     * One row per possible player. Each entry packs a question as type << 9 | number;
     * loadQuestions writes the entries and state 1 decodes them.
     */
    public static short[][] questionOrder = new short[4][];

    /**
     * Answer time per section in milliseconds. State 11 turns the time used into timeBarPercent,
     * and that percentage is what a correct answer scores.
     */
    public static final int[] TIME_LIMIT_MS = { 20000, 10000, 10000, 10000, 10000 };

    // --- Layout geometry ---

    public static final int rowHeight   = Draw.sizes[1] + 2;
    /**
     * The question panel runs from topMargin down to y 112. innerPanelHeight is the panel height
     * less 12, rounded down to a multiple of 3; contentY centers it, and buttonY centers a
     * Draw.sizes[2] row inside it, snapped to 3. If Draw.sizes[1] were 9: rowHeight 11, topMargin
     * 40, panelHeight 72, innerPanelHeight 60, contentY 46.
     */
    public static final int topMargin   = 29 + rowHeight;
    public static final int panelHeight = 112 - topMargin;
    public static final int innerPanelHeight = (panelHeight - 12) / 3 * 3;
    public static final int contentY    = topMargin + (panelHeight - innerPanelHeight) / 2;
    public static final int buttonY     = contentY + (innerPanelHeight - Draw.sizes[2]) / 2 / 3 * 3;

    /**
     * X of the right-or-wrong text in state 13, centered on the 208-pixel screen and snapped down
     * to a multiple of 3.
     */
    public static int textX;

    // --- Text option indices ---

    public static final int[][] WRONG_TEXT_INDICES;
    /**
     * These tables are pages of text shown one at a time in the lower panel. A state's enter step
     * shows entry 0, and each press of input 4 or 5 in updateScreen steps to the next page.
     * Stepping onto the last page sets lastOptionReached, and stepping past it raises
     * GameState.advance. State 20 uses WRONG_TEXT_INDICES by section (MUSIC_TEXT_INDICES in
     * practice), 30 and 31 the two MODE tables, 24 TIMEOUT and 50 COMPLETE.
     */
    public static final int[] MUSIC_TEXT_INDICES;
    public static final int[] MODE_TEXT_INDICES;
    public static final int[] MODE_ALT_TEXT_INDICES;
    public static final int[] TIMEOUT_TEXT_INDICES;
    public static final int[] COMPLETE_TEXT_INDICES;

    // --- Question & answer state ---

    public static short[] tileCodes;
    /**
     * Current section, -1 before the first one of a fresh match. State 21 increments it, and it
     * indexes every per-section table.
     */
    public static byte questionSet;
    public static short questionType;
    /**
     * answerOrder[row] is the stored answer shown in that row. Stored answer 0 is the correct one,
     * so correctness is always checked through this map.
     */
    public static byte[] answerOrder;
    public static short questionIndex;
    /**
     * Index of the question text in GameState.questions[questionSet]: the question number times 5.
     * The question itself is at +0 and its four answers at +1 to +4.
     */
    public static short questionOffset;

    // --- Answer state ---

    public static byte selectedAnswer;
    public static boolean answerLocked;
    /**
     * Stamped at the end of every enterGameState. The state timeouts in updateScreen measure
     * against it together with pausedDuration.
     */
    public static long roundStartTime;
    /**
     * Overlay time collected during the current state. enterGameState resets it, and closing the
     * overlay adds to it.
     */
    public static long pausedDuration;
    /**
     * Moment the pause overlay was opened from state 11; -1 when there is no such pause.
     */
    public static long pauseStartTime;
    public static long elapsedTime;
    /**
     * Remaining answer time as a percentage from 0 to 100. At 5000 ms of a 20000 ms limit it is
     * 100 - 25 = 75, which is also what a correct answer adds to the score.
     */
    public static int timeBarPercent;
    /**
     * answeredGrid[player][question] is true once that player answered that question correctly. It
     * feeds the streak count in state 6 and the marker colors in the progress bars.
     */
    public static boolean[][] answeredGrid;
    /**
     * Per-player index into penaltyPoints. It rises by one per step, up to 3, and a wrong answer
     * or timeout resets it to 0.
     */
    public static byte[] wrongCounts;
    public static int[] playerScores;

    // --- Text buffers ---

    public static short[] questionBuffer;
    /**
     * Both arrays have one element, the form that Draw.measureLines and Draw.drawWrappedText take.
     * The text setters store the string in questionText[0] and reset questionBuffer[0] to 0 before
     * measuring.
     */
    public static String[] questionText;
    public static byte textLineCount;
    /**
     * Top y of the wrapped text block, computed by setCenteredText or setTimedText.
     */
    public static int textX2;
    public static int textHeight;
    /**
     * Frame count during which updateBlink keeps blinkCounter2 cycling. setTimedText sets it from
     * the text length.
     */
    public static int textTimer;
    public static int blinkCounter1;
    public static int blinkCounter2;
    public static int iconX;
    public static int iconY;
    /**
     * Extra x added to the presenter sprite. State 50 starts it at half the sprite's width and
     * halves it each frame, so the sprite slides into place.
     */
    public static int scrollOffset;
    /**
     * Read from sprite 18's data, the presenter sprite that updateBlink draws. It places the
     * sprite against x 208 and y 134.
     */
    public static final int iconOffsetY;
    public static final int iconOffsetX;
    /**
     * Current page within the active text table. lastOptionReached below tells paint to draw the
     * blinking end marker instead of the moving one.
     */
    public static byte optionScrollIndex;
    public static boolean lastOptionReached;
    /**
     * State 0 starts it at 1024, and its update halves it each frame.
     */
    public static int fadeAmount;
    public static int answerCounter;
    /**
     * Enabled flag per answer row. A wrong pick disables its row in the state 13 update, so that
     * row can neither be locked again nor show its text.
     */
    public static boolean[] optionEnabled;

    // --- Screen state ---

    public static int currentScreen;
    public static int pendingScreen;
    /**
     * queueScreen only records the request. updateScreen applies it at the start of the next
     * frame, so a change requested during a frame never switches screens under the rest of that
     * frame's logic.
     */
    public static boolean screenChangePending;

    // --- Background streak animation ---

    public static final int[] LAYOUT_OPTIONS_2_4;
    public static final int[][] LAYOUT_OPTION_X;
    public static final int[][] layoutOptionSpeed;
    public static final int[][] layoutOptionY;

    // --- Multiplayer state ---

    public static boolean multiplayer;

    // --- Letter swipe animation ---

    public static String[][] swipeTextStrings;
    /**
     * For each of the two swipe lines: one string per character and that character's resting x in
     * 8.8 fixed point.
     */
    public static int[][] swipeTextX;
    /**
     * A signed 8.8 fixed-point x offset added to swipeTextX when drawing. setLineText starts it at
     * -53248, which is -208 << 8, one screen width to the left.
     */
    public static int[][] swipeTextYs;
    /**
     * Per-line frame counter that animateLine uses to stagger when each character appears.
     */
    public static int[] swipeCursorPos;
    public static int[] swipeIconType;
    /**
     * When set, a character whose offset has settled at 0 is pushed to +256 (one pixel), and from
     * then on the offset grows by half each frame.
     */
    public static boolean[] swipeFlag;

    // --- Per-type question usage ---

    public static final int[][] playerQuestionUsed;
    /**
     * Number of questions drawn from each type since that type's usage bits were last cleared.
     */
    public static final int[] lastUsedQuestion;
    /**
     * Players whose scores state 25 animates and ranks: 4 in single player, roundCount in
     * multiplayer.
     */
    public static int playerCount;
    /**
     * Number of players who answer questions and so need their own question list and header row.
     * resetGame forces it to 1 in single player and keeps the multiplayer value set before it.
     */
    public static int roundCount;
    /**
     * Answer rows are drawn in full only while this is set; otherwise paint draws only the empty
     * row sprites.
     */
    public static boolean showTimer;
    /**
     * Gates the countdown bar in the gameplay paint.
     */
    public static boolean showAnswerTimer;
    public static boolean[] playerActive;
    /**
     * Player whose turn it is. State 22 sets it to -1, so the first state 0 of a multiplayer
     * section advances it to player 0.
     */
    public static int currentPlayer;
    public static boolean answerCorrect;

    // --- Player data ---

    public static String[] playerNames;
    public static String[] playerNameDefaults;
    /**
     * Opponent names; playerRank holds an index into this array for each computer player.
     */
    public static final String[] rankNames;
    public static final int rankCount;
    public static byte[] playerRank;
    /**
     * Sprite ids for the players. State 50 stores id - 62 as the avatar in the high-score table.
     */
    public static int[] playerIconIds;
    /**
     * Difficulties 0 to 2 are dealt once each to computer players 1 to 3, and state 25 scores them
     * by it. -1 means unassigned, and player 0 stays -1.
     */
    public static byte[] playerDifficulty;
    /**
     * Text styles cycled by frame number. A negative entry makes paint skip the text on that
     * frame, which makes it blink.
     */
    public static final short[] blinkColors;

    // --- Scoring ---

    public static final int[] penaltyPoints;
    /**
     * Frames during which the "+points" label blinks. It is set to 15 when a player's penalty
     * level rises and counted down in paint.
     */
    public static int penaltyTimer;
    /**
     * Slide offset of each player's header in states 22 and 23. Halving brings a header in, and
     * doubling sends it back out.
     */
    public static int[] playerPosition;
    /**
     * X offset of each answer row: 0 is in place, -208 fully off the left edge, and 242 is the
     * off-screen start that state 22 uses.
     */
    public static int[] playerBarOffset;

    // --- Bonus round ---

    public static final int[] TIME_LIMIT_BONUS;
    /**
     * Memory-round bonus. It starts at 1500 and falls linearly to 0 over
     * TIME_LIMIT_BONUS[questionSet], and state 46 adds it to player 0's score.
     */
    public static int bonusPoints;
    public static long memoryStartTime;
    /**
     * Milliseconds kept off the memory clock: overlay time plus 10000 for each matched pair.
     */
    public static long memoryPausedTime;
    /**
     * Moment the overlay was opened during states 42 to 49; -1 otherwise.
     */
    public static long memoryElapsedStart;
    public static long memoryElapsed;
    /**
     * True in the last quarter of the current limit. The quiz timer in state 11 and the memory
     * clock both use it, and each shows dialog 9 on the frame it turns on.
     */
    public static boolean memoryTimeWarning;

    // --- Memory grid geometry ---

    public static final int gridOffsetX;
    /**
     * Both values are read from sprite 59's data. They serve as margins for the scrolling tile
     * pattern and as offsets for several screen geometry values below.
     */
    public static final int gridOffsetY;
    public static final int memoryGridStartY;
    /**
     * Four colors that the card cursor's edges rotate through, one color per edge, shifting every
     * frame.
     */
    public static final int[] CURSOR_COLORS;

    // --- Memory game grid state ---

    public static byte[][] gridValues;
    /**
     * Card state per cell: 0 face down, 1 face up and waiting, 2 turning face up, 3 turning face
     * down, 4 matched.
     */
    public static byte[][] gridStates;
    /**
     * Signed flip progress from -1024 (face up) to 1024 (face down). Its magnitude sets the drawn
     * card width during a turn.
     */
    public static int[][] gridAnimState;
    /**
     * Set only on the second card of a pair, holding the first card's coordinates; -1 otherwise.
     */
    public static byte[][] gridPairX;
    public static byte[][] gridPairY;
    /**
     * Frame countdown per cell: how long a face-up card waits before turning back, or how long a
     * matched card blinks.
     */
    public static byte[][] gridDelay;
    /**
     * Column (selectedValue) and row (selectedState) of two cards that state 44 compares.
     */
    public static int[] selectedValue;
    public static int[] selectedState;
    /**
     * Card cursor: column 0 to 4 in cardX, row 0 to 3 in cardY.
     */
    public static int cardX;
    public static int cardY;
    /**
     * First card of the pair being picked, or -1 in pendingX when none is picked.
     */
    public static int pendingX;
    public static int pendingY;
    /**
     * Pairs matched so far; the tenth ends the memory round.
     */
    public static byte gridComplete;

    /**
     * In single player, state 25 toggles it after sections 0 and 2. While it is set, state 21
     * replays the same section and state 20 leads to the memory round (state 40) instead of the
     * quiz (state 22).
     */
    public static boolean practiceMode;

    // --- Bar chart colors ---

    public static final int[] LEFT_BAR_COLORS;
    /**
     * One color per stacked segment index in drawBarChart. The right-hand table has one extra
     * entry because the bar's cap uses the index one past the last segment.
     */
    public static final int[] CENTER_BAR_COLORS;
    public static final int[] RIGHT_BAR_COLORS;

    // --- Graph geometry ---

    public static final int panelTopY;
    /**
     * Y where the bars stand. graphBottomY is the highest point a bar may reach.
     */
    public static final int graphBaseY;
    public static final int graphBottomY;
    /**
     * Pixels that graphMaxValue points take on the chart.
     */
    public static final int graphHeight;

    // --- Bar chart state ---

    public static int graphMaxValue;
    /**
     * Scores when the section's text pages began (state 20). They are the base of the rising top
     * segment in the chart.
     */
    public static int[] roundStartScores;
    /**
     * Scores shown while they count up in state 25. leaderIndex and leaderScore track the highest
     * one shown so far.
     */
    public static int[] animatedScores;
    public static int leaderIndex;
    public static int leaderScore;

    // --- Results screen geometry ---

    public static final int bestScoreRowHeight;
    /**
     * Trimmed section title halves, drawn as two header lines on the single-player gameplay
     * screen.
     */
    public static String playerOneName;
    public static String playerTwoName;
    /**
     * Y of the swipe headline on the final results screen. The values below lay out the winner
     * panel under it.
     */
    public static final int lineStartY;
    public static final int scoreBarHalfWidth;
    public static final int scorePanelHeight;
    public static final int scoreTextY;
    public static final int scoreIconY;
    public static final int scoreValueY;

    // --- Records screen state ---

    public static int winnerIndex;
    /**
     * Cap on shakeAmplitude, the height of the band in state 51.
     */
    public static final int maxBarWidth;
    /**
     * High-score row the winner took in state 50; 4 means no row.
     */
    public static int insertRank;
    /**
     * Horizontal offset of the two state-51 texts, applied in opposite directions so they meet
     * when it is 0.
     */
    public static int shakeOffset;
    /**
     * Height of the colored band in state 51.
     */
    public static int shakeAmplitude;

    // --- Scoring & history ---

    public static boolean actionEnabled;
    /**
     * scoreHistory[player][slot] is the cumulative score after a played section. Single player
     * uses two slots per section, the second for the practice replay.
     */
    public static int[][] scoreHistory;
    /**
     * Chart slot of the current section; drawBarChart stacks segments 0 through this one.
     */
    public static int historyIndex;

    /**
     * Width of the marquee window used on the title and result screens.
     */
    public static final int titleWidth;

    static {
        int[][] unusedPairs = { { -1, 21 }, { 20, 19 } };

        WRONG_TEXT_INDICES = new int[][] { { 48 }, { 51 }, { 49, 50 }, { 52, 53 }, { 54, 55 } };
        MUSIC_TEXT_INDICES = new int[] { 56, 57, 58, 59 };
        MODE_TEXT_INDICES = new int[] { 22, 23, 24, 25, 26, 27 };
        MODE_ALT_TEXT_INDICES = new int[] { 22, 43, 44, 45, 46, 47 };
        TIMEOUT_TEXT_INDICES = new int[] { 8 };
        COMPLETE_TEXT_INDICES = new int[] { 1 };

        answerOrder = new byte[4];
        answeredGrid = new boolean[4][];
        wrongCounts = new byte[4];
        playerScores = new int[4];

        // --- Max questions (for arrays) ---

        short maxQ = 0;
        // Finds the longest round, 10 with the table above, which sizes the per-player question
        // arrays.
        for (int i = 0; i < QUESTIONS_PER_ROUND.length; i++) {
            if (QUESTIONS_PER_ROUND[i] > maxQ) maxQ = QUESTIONS_PER_ROUND[i];
        }

        for (int i = 0; i < questionOrder.length; i++) {
            questionOrder[i] = new short[maxQ];
        }

        // Room for four players times the longest round times five text slots. loadQuestions
        // writes one entry per question text or answer.
        tileCodes = new short[4 * maxQ * 5];

        for (int p = 0; p < 4; p++) {
            answeredGrid[p] = new boolean[maxQ];
        }

        questionBuffer = new short[1];
        questionText = new String[1];

        // Offsets of the presenter sprite (18) that updateBlink subtracts to place it.
        iconOffsetY = Draw.spriteData[18][4];
        iconOffsetX = Draw.spriteData[18][3];

        optionEnabled = new boolean[4];

        // Streak counts per layer. Each layer's arrays are allocated in resetGame on first use.
        LAYOUT_OPTIONS_2_4 = new int[] { 3, 4, 5, 6 };
        LAYOUT_OPTION_X = new int[LAYOUT_OPTIONS_2_4.length][];
        layoutOptionSpeed = new int[LAYOUT_OPTIONS_2_4.length][];
        layoutOptionY = new int[LAYOUT_OPTIONS_2_4.length][];

        swipeTextStrings = new String[2][];
        swipeTextX = new int[2][];
        swipeTextYs = new int[2][];
        swipeCursorPos = new int[2];
        swipeIconType = new int[2];
        swipeFlag = new boolean[2];

        // One usage bit per question of each type
        playerQuestionUsed = new int[5][];
        lastUsedQuestion = new int[5];
        for (int t = 0; t < 5; t++) {
            // Type t has sectionSizes[3 + t] / 5 questions, five text entries each, and one bit
            // per question is kept at 16 per int plus one spare int. For example, 500 entries give
            // 100 questions and 100 / 16 + 1 = 7 ints.
            playerQuestionUsed[t] = new int[GameState.sectionSizes[3 + t] / 5 / 16 + 1];
        }

        playerActive = new boolean[4];
        playerNames = new String[4];
        playerNameDefaults = new String[] { "YOU", "PYR2", "PYR3", "PYR4" };
        rankNames = new String[] { "MAX", "ALEX", "RYAN" };
        rankCount = rankNames.length;
        playerRank = new byte[4];
        playerIconIds = new int[4];
        playerDifficulty = new byte[4];
        // Entries -1 hide the text and the others are styles passed to Draw; paint indexes this
        // with the frame number modulo 6.
        blinkColors = new short[] { -1, 256, 0, 0, 0, 256 };
        // Points per penalty level, collected in state 6: level 1 gives 50, up to 150 at the cap
        // of level 3.
        penaltyPoints = new int[] { 0, 50, 100, 150 };
        playerPosition = new int[4];
        playerBarOffset = new int[4];
        // Memory-round time per section in milliseconds. A shorter limit makes the bonus fall
        // faster: with 55000, every 11000 ms used costs 300 points.
        TIME_LIMIT_BONUS = new int[] { 55000, 45000, 35000, 25000 };
        gridOffsetX = Draw.spriteData[59][4];
        gridOffsetY = Draw.spriteData[59][3];
        memoryGridStartY = 5 + gridOffsetX + (203 - gridOffsetX - 24 - 124 - 6) / 2;
        CURSOR_COLORS = new int[] { 255, 4210943, 8421631, 12632319 };
        // Memory grid cells, indexed [row][column]: 4 rows by 5 columns, 20 cells for 10 pairs.
        gridValues = new byte[4][5];
        gridStates = new byte[4][5];
        gridAnimState = new int[4][5];
        gridPairX = new byte[4][5];
        gridPairY = new byte[4][5];
        gridDelay = new byte[4][5];
        selectedValue = new int[2];
        selectedState = new int[2];
        LEFT_BAR_COLORS = new int[] { 16723968, 16732160, 16740352, 16748544, 16752640, 16756736, 16760832, 16764928, 16769024 };
        CENTER_BAR_COLORS = new int[] { 14618624, 14626816, 14635008, 14643200, 14647296, 14651392, 14655488, 14659584, 14663680 };
        RIGHT_BAR_COLORS = new int[] { 16728064, 16728064, 16736256, 16744448, 16752640, 16756736, 16760832, 16764928, 16769024,
                16773120 };
        panelTopY = 15 + gridOffsetX;
        graphBaseY = 208 - Draw.sizes[1] * 2 - 9;
        // The bars may rise from graphBaseY up to graphBottomY, just under the chart title and the
        // name row.
        graphBottomY = panelTopY + Draw.sizes[0] + 5 + Draw.sizes[1] + 20;
        graphHeight = graphBaseY - graphBottomY;
        roundStartScores = new int[4];
        animatedScores = new int[4];
        bestScoreRowHeight = 4 + Draw.sizes[3] * 2;
        lineStartY = 10 + gridOffsetX;
        scoreBarHalfWidth = Draw.sizes[3] / 2;
        scorePanelHeight = 2 * Draw.sizes[3] + scoreBarHalfWidth * 2 + 28;
        // Centers the winner panel vertically between the headline and y 134.
        scoreTextY = lineStartY + Draw.sizes[0] + (134 - lineStartY - Draw.sizes[3] - scorePanelHeight) / 2;
        scoreIconY = scoreTextY + Draw.sizes[3] + scoreBarHalfWidth;
        scoreValueY = scoreIconY + 35;
        maxBarWidth = Draw.sizes[0] * 4;
        // 4 means the winner has not entered the high-score table.
        insertRank = 4;
        // Two slots per section: the section and its practice replay.
        scoreHistory = new int[4][QUESTIONS_PER_ROUND.length * 2];
        titleWidth = Draw.sizes[2] + 18;
    }

    /** Queues a switch to the given overlay screen; 0 closes the overlay. */
    public static void queueScreen(int s) {
        pendingScreen = s;
        screenChangePending = true;
        // Opening an overlay clears any dialog the game state was showing; closing the overlay
        // leaves dialogs alone.
        if (s != 0) Dialog.clearDialog();
    }

    /** Resets the game and chooses the opponents for a new match. */
    public static void resetGame() {
        screenChangePending = false;
        GameState.redraw = true;
        pendingScreen = 0;
        currentScreen = SCREEN_INTRO;

        // Sets GameState mode 15, then asks for a redraw again after the mode change.
        GameState.setMode(15);
        GameState.redraw = true;

        // Clears the first 10 correct-answer markers of every player.
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 10; k++) answeredGrid[i][k] = false;
        }

        // Streak arrays are allocated only on the first reset; later resets keep their positions.
        for (int p2 = 0; p2 < LAYOUT_OPTIONS_2_4.length; p2++) {
            if (LAYOUT_OPTION_X[p2] == null) {
                LAYOUT_OPTION_X[p2] = new int[LAYOUT_OPTIONS_2_4[p2]];
                layoutOptionSpeed[p2] = new int[LAYOUT_OPTIONS_2_4[p2]];
                layoutOptionY[p2] = new int[LAYOUT_OPTIONS_2_4[p2]];
            }
        }

        // A saved match keeps its section, mode, scores and history. A fresh one starts at section
        // -1, so the first state 21 moves it to section 0.
        if (!QuizScreens.hasSave) {
            questionSet = -1;
            practiceMode = false;

            playerScores[0] = 0;
            playerScores[1] = 0;
            playerScores[2] = 0;
            playerScores[3] = 0;

            for (int i = 0; i < 4; i++) {
                for (int k = 0; k < scoreHistory[i].length; k++) scoreHistory[i][k] = 0;
            }
        }

        // Multiplayer makes every taking-turns player a scoring player and opens with state 31.
        // Single player always has four players, player 0 answering and three computer players,
        // and opens with state 30.
        if (multiplayer) {
            playerCount = roundCount;
            practiceMode = false;
            GameState.setState(31);

            for (int p = 0; p < 4; p++) playerNames[p] = new String(playerNameDefaults[p]);
        } else {
            playerCount = 4;
            roundCount = 1;

            playerNames[0] = new String(playerNameDefaults[0]);

            if (!QuizScreens.hasSave) {
                // Pick a distinct opponent for each computer player
                for (int i2 = 1; i2 < 4; i2++) {
                    // The inner scan walks back over computer players i2 - 1 down to 1 and stops
                    // at the first with the same rank. Reaching 0 means the rank is new; otherwise
                    // it is rolled again. With three names and three computer players, the ranks
                    // always end up a permutation of the three.
                    int p;
                    do {
                        playerRank[i2] = (byte) Input.randomInt(rankCount);
                        p = i2 - 1;

                        while (p > 0 && playerRank[i2] != playerRank[p]) p--;

                    } while (p != 0);
                }

                // Deals difficulties 0, 1 and 2 to distinct random slots from 1 to 3. A slot
                // already holding a difficulty is rolled again.
                for (int p = 0; p < 4; p++) playerDifficulty[p] = -1; // -1 = unassigned

                for (int i3 = 0; i3 < 3; i3++) {
                    byte c;
                    do {
                        c = (byte) (1 + Input.randomInt(3));
                    } while (playerDifficulty[c] != -1);
                    playerDifficulty[c] = (byte) i3;
                }
            }

            // Names come from the ranks, so a resumed save gets back the same opponent names.
            for (int q = 1; q < 4; q++) {
                playerNames[q] = new String(rankNames[playerRank[q]]);
            }

            GameState.setState(30);
        }
    }

    /** Picks random unused questions for every player of the current section and loads their texts. */
    private static void loadQuestions() {
        // Next write position in tileCodes.
        int idx = 0;

        for (int p = 0; p < roundCount; p++) {
            new StringBuffer().append("  ...for player ").append(p + 1).toString();

            // Each player who answers gets their own list of questions for the section.
            for (int q = 0; q < QUESTIONS_PER_ROUND[questionSet]; q++) {
                int t, qn;

                // APPEAR_FRAME[questionSet] is a bitmask of the allowed question types. Every
                // entry has a single bit, 1 << s, so section s only draws type s and this loop
                // rolls until it hits that type, five tries on average.
                do {
                    t = Input.randomInt(5);
                } while ((APPEAR_FRAME[questionSet] & 1 << t) == 0);

                // Rolls a question number of type t until its usage bit is clear. Question qn
                // lives in int qn / 16 at bit qn % 16; qn 37, for example, is int 2, bit 5.
                do {
                    qn = Input.randomInt(GameState.sectionSizes[3 + t] / 5);
                } while ((playerQuestionUsed[t][qn / 16] & 1 << qn % 16) != 0);

                // When the draw count reaches the type's question total, all its bits are cleared
                // instead of marking this question, which starts a new cycle. So at most total - 1
                // bits are ever set and the roll above always has a free number.
                lastUsedQuestion[t]++;

                if (lastUsedQuestion[t] >= GameState.sectionSizes[3 + t] / 5) {
                    lastUsedQuestion[t] = 0;

                    for (int r = 0; r < playerQuestionUsed[t].length; r++) playerQuestionUsed[t][r] = 0;
                } else {
                    playerQuestionUsed[t][qn / 16] |= 1 << qn % 16;
                }

                // Question type in the high bits, question number in the low bits
                questionOrder[p][q] = (short) (t << 9 | qn);
            }
        }

        new StringBuffer().append("Loading question texts of question type: ").append(questionType).toString();

        // Second pass: for each picked question, in play order, lists its five text indices, the
        // question and its four answers.
        for (int p = 0; p < roundCount; p++) {
            for (int q = 0; q < QUESTIONS_PER_ROUND[questionSet]; q++) {
                questionOffset = (short) ((questionOrder[p][q] & 0xFF) * 5);
                for (int t = 0; t < 5; t++) {
                    tileCodes[idx] = (short) (questionOffset + t);
                    idx++;
                }
            }
        }

        // Passes record 3 + questionSet, the section's texts and the index list to
        // Progress.writeRecord.
        Progress.writeRecord(3 + questionSet, GameState.questions[questionSet], tileCodes);
    }

    /** Sets up the state that has just been entered. */
    public static void enterGameState() {
        // Every state starts with a fresh pause total and these flags off; each case below turns
        // back on what its screen needs.
        pausedDuration = 0L;
        actionEnabled = false;
        showTimer = false;
        showAnswerTimer = false;
        lastOptionReached = false;

        GameState.softKeyLeft = -1;
        GameState.softKeyRight = 46;

        GameState.busy = false;
        GameState.advance = false;
        GameState.actionPressed = false;

        // The cases below only set up a state; updateScreen decides when each one ends.
        switch (GameState.state) {

            // Banner before each question, or before each turn in multiplayer.
            case 0:
                showTimer = true;
                actionEnabled = true;
                fadeAmount = 1024;
                selectedAnswer = -1;
                memoryTimeWarning = false;

                for (int i = 0; i < 4; i++) {
                    playerActive[i] = true;
                    // At the very start of a section (question 0, currentPlayer still -1 from
                    // state 22) the answer rows begin off-screen. Otherwise they begin in place,
                    // and paint slides them out.
                    if (questionIndex == 0 && currentPlayer == -1) playerBarOffset[i] = -208;
                    else playerBarOffset[i] = 0;
                }

                // The turn passes to the next player, and the question number rises after the last
                // player's turn. With 2 players currentPlayer runs -1 → 0 → 1, then 1 → 0 with
                // question + 1. Past the last question the section ends in state 23.
                if (multiplayer) {
                    if (currentPlayer == roundCount - 1) {
                        questionIndex++;
                        if (questionIndex >= QUESTIONS_PER_ROUND[questionSet]) {
                            GameState.setState(23);
                            GameState.redraw = true;
                            break;
                        }
                    }

                    currentPlayer = (currentPlayer + 1) % roundCount;
                    setCenteredText(new StringBuffer().append(playerNames[currentPlayer]).append(GameState.texts[7]).append(questionIndex + 1).toString());
                    break;
                }

                setCenteredText(new StringBuffer().append(GameState.texts[0]).append(questionIndex + 1).toString());
                break;

            // Loads the question for the current player and starts the answer rows at -208 so that
            // paint slides them in.
            case 1:
                showTimer = true;
                actionEnabled = true;
                selectedAnswer = -1;

                // Single player always reads row 0 of questionOrder.
                if (!multiplayer) currentPlayer = 0;

                new StringBuffer().append("ms_iCurrentSection: ").append(questionSet).toString();
                new StringBuffer().append("ms_iNumQuestion: ").append(questionIndex).toString();
                new StringBuffer().append("ms_iQuestion[ms_iCurrentSection] length: ").append(questionOrder[currentPlayer].length).toString();

                // The low 8 bits are the question number, and times 5 it gives the text slot. The
                // bits from 9 up are the type.
                questionOffset = (short) ((questionOrder[currentPlayer][questionIndex] & 0xFF) * 5);
                questionType = (short) (questionOrder[currentPlayer][questionIndex] >> 9);

                shuffleAnswers();
                setCenteredText(GameState.questions[questionSet][questionOffset]);

                for (int i = 0; i < 4; i++) {
                    optionEnabled[i] = true;
                    playerBarOffset[i] = -208;
                }

                // The bar starts full until state 11 begins measuring.
                timeBarPercent = 100;
                break;

            // Shows the correct answer after a wrong pick or a timeout: the cursor moves to the
            // row holding stored answer 0, and the player's penalty level drops to 0.
            case 5:
                showTimer = true;
                actionEnabled = true;
                setCenteredText(GameState.texts[21]);

                for (int i = 0; i < 4; i++) {
                    if (answerOrder[i] == 0) selectedAnswer = (byte) i;
                }

                wrongCounts[currentPlayer] = 0;
                break;

            // Follows a correct answer when the player's penalty level is already 1 or more. It
            // counts the run of correct answers ending at this question and pays out the level's
            // points.
            case 6:
                showTimer = true;
                actionEnabled = true;

                {
                    int streak = 1;

                    // The run includes the current question, already marked in state 13. If
                    // questions 0 to 2 are also marked, the run is 4 at question 3.
                    for (int i = questionIndex - 1; i >= 0; i--) {
                        if (!answeredGrid[currentPlayer][i]) break;
                        streak++;
                    }

                    // Pays penaltyPoints at the current level; level 2, for example, adds 100.
                    playerScores[currentPlayer] += penaltyPoints[wrongCounts[currentPlayer]];

                    setCenteredText(
                        new StringBuffer()
                            .append(streak + 0)
                            .append(GameState.texts[13])
                            .append(playerNames[currentPlayer])
                            .append(GameState.texts[14])
                            .append(penaltyPoints[wrongCounts[currentPlayer]])
                        .append(GameState.texts[15])
                        .toString()
                    );
                }
                break;

            // Answering phase: the cursor is on row 0, no answer is locked, and the overlay start
            // marks are cleared.
            case 11:
                memoryElapsedStart = -1L;
                pauseStartTime = -1L;
                actionEnabled = true;
                selectedAnswer = 0;
                answerCounter = 0;
                showTimer = true;
                showAnswerTimer = true;
                answerLocked = false;
                setCenteredText(GameState.questions[questionSet][questionOffset]);
                break;

            // Short pause before the reveal, with the player's name in the message and dialog 2.
            case 12:
                actionEnabled = true;
                showTimer = true;
                showAnswerTimer = true;
                setCenteredText(new StringBuffer().append(GameState.texts[17]).append(playerNames[currentPlayer]).append(GameState.texts[18]).toString());
                Dialog.showDialog((byte) 2, false, 0);
                break;

            // Reveal: decides correctness, scores it, and sets up the right-or-wrong text.
            case 13:
                actionEnabled = true;
                showTimer = true;
                showAnswerTimer = true;
                setCenteredText("");

                // Row choice is mapped through answerOrder, since stored answer 0 is the correct
                // one.
                answerCorrect = (answerOrder[selectedAnswer] == 0);

                if (answerCorrect) {
                    // Centers the result text and snaps x down to a multiple of 3. A width of 101
                    // gives (208 - 101) / 2 = 53, then 51.
                    textX = (208 - Draw.measureText(2, GameState.texts[2], 3)) / 2 / 3 * 3;
                    answeredGrid[currentPlayer][questionIndex] = true;
                    // An instant answer scores 100, and one near the limit scores close to 0.
                    playerScores[currentPlayer] += timeBarPercent;
                    Dialog.showDialog((byte) 3, false, 0);
                } else {
                    textX = (208 - Draw.measureText(2, GameState.texts[3], 3)) / 2 / 3 * 3;
                    // A wrong pick resets this player's penalty level.
                    wrongCounts[currentPlayer] = 0;
                    Dialog.showDialog((byte) 4, false, 0);
                }
                break;

            // The answer time ran out: the penalty level resets, and after 1 s the update shows
            // the correct answer in state 5.
            case 14:
                actionEnabled = true;
                showTimer = true;
                showAnswerTimer = true;
                setCenteredText(GameState.texts[6]);
                wrongCounts[currentPlayer] = 0;
                Dialog.showDialog((byte) 4, false, 0);
                break;

            // Section text pages. Each player's score is saved as the base of this section's chart
            // segment.
            case 20:
                actionEnabled = true;
                GameState.busy = true;
                new StringBuffer().append("ms_iCurrentSection: ").append(questionSet).toString();
                if (practiceMode) {
                    setTimedText(GameState.texts[MUSIC_TEXT_INDICES[0]]);
                } else {
                    setTimedText(GameState.texts[WRONG_TEXT_INDICES[questionSet][0]]);
                    // A one-page table marks its last page at once, since the update step only
                    // marks it when stepping onto it.
                    if (WRONG_TEXT_INDICES[questionSet].length == 1) lastOptionReached = true;
                }
                optionScrollIndex = 0;
                for (int i = 0; i < 4; i++) roundStartScores[i] = playerScores[i];
                Dialog.clearDialog();
                Dialog.showDialog((byte) 8, true, 0);
                break;

            // Starts a section: it moves to the next section unless this is a practice replay or a
            // resumed save, allows resuming and flushes progress, picks the questions, clears the
            // markers, and starts the title marquee.
            case 21:
                if (!practiceMode && !QuizScreens.hasSave) questionSet++;
                QuizScreens.hasSave = false;
                // Once a section exists, the match can be resumed and progress is flushed.
                if (questionSet >= 0) {
                    QuizScreens.canResume = true;
                    QuizScreens.resumeMultiplayer = multiplayer;
                    Progress.flush();
                }
                questionIndex = 0;
                GameState.busy = true;
                loadQuestions();
                for (int i = 0; i < 4; i++) {
                    wrongCounts[i] = 0;
                    // Clears the first 10 correct-answer markers of each player for the new
                    // section.
                    for (int k = 0; k < 10; k++) answeredGrid[i][k] = false;
                }
                scrollOffset = 0;
                if (practiceMode) {
                    QuizScreens.startMarquee((208 - titleWidth) / 2, titleWidth,
                            new StringBuffer().append(GameState.texts[DEFAULT_NAME_INDICES[0]].trim()).append(" ")
                            .append(GameState.texts[DEFAULT_NAME_INDICES[1]].trim()).toString());
                } else {
                    QuizScreens.startMarquee((208 - titleWidth) / 2, titleWidth,
                            new StringBuffer().append(GameState.texts[PRACTICE_NAME_INDICES[questionSet][0]].trim()).append(" ")
                            .append(GameState.texts[PRACTICE_NAME_INDICES[questionSet][1]].trim()).toString());
                }
                Draw.measureText(2, QuizScreens.marqueeText, 3);
                // The header lines always use the section's own title pair, even when the marquee
                // showed the practice title.
                playerOneName = GameState.texts[PRACTICE_NAME_INDICES[questionSet][0]].trim();
                playerTwoName = GameState.texts[PRACTICE_NAME_INDICES[questionSet][1]].trim();
                Dialog.clearDialog();
                Dialog.showDialog((byte) 1, false, 0);
                break;

            // Brings the headers and rows in for a new section. currentPlayer -1 makes the
            // following state 0 start the first turn.
            case 22:
                GameState.busy = true;
                currentPlayer = -1;
                selectedAnswer = -1;
                setCenteredText("");
                for (int i = 0; i < 4; i++) {
                    playerActive[i] = true;
                    // Each header starts shifted up by its full height, and paint halves the shift
                    // every frame.
                    playerPosition[i] = 2 + topMargin - rowHeight + Draw.sizes[1];
                    // Keeps the rows off the right edge until state 0 moves them to -208.
                    playerBarOffset[i] = 242;
                }
                Dialog.clearDialog();
                break;

            case 23:
                showTimer = true;
                selectedAnswer = -1;
                setCenteredText("");
                break;

            // Pages shown after a section or after the memory round.
            case 24:
                actionEnabled = true;
                GameState.busy = true;
                setTimedText(GameState.texts[TIMEOUT_TEXT_INDICES[0]]);
                if (TIMEOUT_TEXT_INDICES.length == 1) lastOptionReached = true;
                optionScrollIndex = 0;
                Dialog.clearDialog();
                Dialog.showDialog((byte) 8, true, 0);
                break;

            // Section results: it fills in missing history, scores the computer players, finds the
            // winner and sets the chart scale.
            case 25:
                {
                    int maxScore = 0;

                    // In single player each history slot is raised to at least the slot before, so
                    // a skipped slot carries the earlier total forward and a stacked segment never
                    // goes negative.
                    for (int i = 0; i < 4; i++) {
                        if (!multiplayer) {
                            for (int r = 1; r < QUESTIONS_PER_ROUND.length * 2; r++) {
                                if (scoreHistory[i][r] < scoreHistory[i][r - 1]) scoreHistory[i][r] = scoreHistory[i][r - 1];
                            }
                        }
                    }

                    actionEnabled = true;

                    // The slot is the section number, or in single player 2 × section, plus 1 for
                    // a practice replay. Section 2 replayed in practice gives slot 5.
                    historyIndex = questionSet;
                    if (!multiplayer) {
                        historyIndex *= 2;
                        if (practiceMode) historyIndex++;
                    }

                    // Computer players score according to their difficulty
                    if (!multiplayer) {
                        for (int i = 1; i < 4; i++) {
                            // Difficulty 2 gains 750 plus Input.randomInt(550), whatever player 0
                            // scored.
                            if (playerDifficulty[i] == 2) {
                                playerScores[i] += 750 + Input.randomInt(550);
                            } else if (playerDifficulty[i] == 1) {
                                // Difficulty 1: when ahead of player 0 it gains 600 plus
                                // randomInt(450). Otherwise gap is twice the deficit, capped at
                                // 1500, and it gains two thirds of gap plus a random part below a
                                // third. Trailing by 300 gives gap 600, so 400 plus
                                // randomInt(200). Math.max keeps the random range at least 1 when
                                // gap is under 3.
                                if (playerScores[i] > playerScores[0]) {
                                    playerScores[i] += 600 + Input.randomInt(450);
                                } else {
                                    int gap;
                                    gap = (playerScores[0] - playerScores[i]) * 2;
                                    if (gap > 1500) gap = 1500;
                                    playerScores[i] += gap * 2 / 3 + Input.randomInt(Math.max(1, gap / 3));
                                }
                            }
                            if (playerDifficulty[i] == 0) {
                                if (playerScores[i] > playerScores[0]) {
                                    playerScores[i] += 600 + Input.randomInt(400);
                                } else {
                                    int gap;
                                    // Difficulty 0 only chases two thirds of the deficit: trailing
                                    // by 300 gives gap 200, so 133 plus randomInt(66).
                                    gap = (playerScores[0] - playerScores[i]) * 2 / 3;
                                    if (gap > 1500) gap = 1500;
                                    playerScores[i] += gap * 2 / 3 + Input.randomInt(Math.max(1, gap / 3));
                                }
                            }
                        }
                    }

                    // The winner is the first player with the highest score. If every score is 0,
                    // player 0 wins.
                    winnerIndex = 0;
                    GameState.busy = true;

                    for (int i = 0; i < playerCount; i++) {
                        // Displayed scores count up from the section's starting scores.
                        animatedScores[i] = roundStartScores[i];
                        if (playerScores[i] > maxScore) {
                            maxScore = playerScores[i];
                            winnerIndex = i;
                        }
                    }

                    // A floor of 4500 on the axis keeps early bars short; above it the scale fits
                    // the top score.
                    if (maxScore < 4500) graphMaxValue = 4500;
                    else graphMaxValue = maxScore;

                    // Stores every player's total in this section's chart slot.
                    for (int i = 0; i < 4; i++) scoreHistory[i][historyIndex] = playerScores[i];

                    // -1 until the first update frame picks a leader.
                    leaderIndex = -1;
                }
                break;

            // Opening pages of a single-player match (30) or a multiplayer match (31).
            case 30:
                actionEnabled = true;
                GameState.busy = true;
                setTimedText(GameState.texts[MODE_TEXT_INDICES[0]]);
                if (MODE_TEXT_INDICES.length == 1) lastOptionReached = true;
                optionScrollIndex = 0;
                Dialog.clearDialog();
                Dialog.showDialog((byte) 8, true, 0);
                break;

            case 31:
                actionEnabled = true;
                GameState.busy = true;
                setTimedText(GameState.texts[MODE_ALT_TEXT_INDICES[0]]);
                if (MODE_ALT_TEXT_INDICES.length == 1) lastOptionReached = true;
                optionScrollIndex = 0;
                Dialog.clearDialog();
                Dialog.showDialog((byte) 8, true, 0);
                break;

            // Memory round: it clears all cells to empty and face up with no delay, deals the
            // pairs, and starts the clock with the full bonus.
            case 40:
                actionEnabled = true;
                memoryTimeWarning = false;
                for (int i = 0; i < 4; i++) {
                    for (int k = 0; k < 5; k++) {
                        gridValues[i][k] = -1; // -1 = empty
                        gridStates[i][k] = 1;
                        gridAnimState[i][k] = 0;
                        gridPairX[i][k] = -1;
                        gridPairY[i][k] = -1;
                        gridDelay[i][k] = 0;
                    }
                }
                // Place each of the ten card values twice
                for (int p = 0; p < 10; p++) {
                    for (int dir = 0; dir < 2; dir++) {
                        int aJ, aI;
                        do {
                            aJ = Input.randomInt(5);
                            aI = Input.randomInt(4);
                        } while (gridValues[aI][aJ] != -1);
                        gridValues[aI][aJ] = (byte) p;
                    }
                }
                // The clock starts now with no pauses or pair credits, and the bonus starts at its
                // 1500 maximum.
                gridComplete = 0;
                memoryStartTime = System.currentTimeMillis();
                memoryPausedTime = 0L;
                bonusPoints = 1500;
                GameState.busy = true;
                Dialog.clearDialog();
                break;

            // After the viewing time every card starts turning face down from fully face up, then
            // play moves straight to state 42.
            case 41:
                actionEnabled = true;
                for (int i = 0; i < 4; i++) {
                    for (int k = 0; k < 5; k++) {
                        gridStates[i][k] = 3;
                        gridAnimState[i][k] = -1024;
                    }
                }
                GameState.setState(42);
                break;

            // No card picked yet, and the overlay start marks are cleared.
            case 42:
                memoryElapsedStart = -1L;
                pauseStartTime = -1L;
                actionEnabled = true;
                pendingX = -1;
                break;

            // Compares the two cards stored in selectedValue and selectedState; a match counts
            // toward gridComplete.
            case 44:
                actionEnabled = true;
                if (gridValues[selectedState[0]][selectedValue[0]] == gridValues[selectedState[1]][selectedValue[1]]) {
                    Dialog.showDialog((byte) 3, false, 0);
                    gridComplete++;
                } else {
                    Dialog.showDialog((byte) 4, false, 0);
                }
                break;

            // All pairs found: the remaining bonus goes to player 0 and the success marquee
            // starts.
            case 46:
                playerScores[0] += bonusPoints;
                Dialog.clearDialog();
                Dialog.showDialog((byte) 5, false, 0);
                QuizScreens.startMarquee((208 - titleWidth) / 2, titleWidth, GameState.texts[42]);
                Draw.measureText(2, QuizScreens.marqueeText, 3);
                break;

            // Time ran out: the marquee starts with no bonus paid.
            case 47:
                Dialog.clearDialog();
                Dialog.showDialog((byte) 5, false, 0);
                QuizScreens.startMarquee((208 - titleWidth) / 2, titleWidth, GameState.texts[41]);
                Draw.measureText(2, QuizScreens.marqueeText, 3);
                break;

            // Final results: it picks the headline, shows the closing pages, and enters the winner
            // in the high-score table.
            case 50:
                {
                    // High-score table 0 is for single player and table 1 for multiplayer.
                    int slot = multiplayer ? 1 : 0;
                    // The presenter starts shifted right by half its width, and the state 50
                    // update halves the shift each frame.
                    scrollOffset = Draw.spriteData[18][3] / 2;

                    // In single player, the headline depends on whether player 0 won.
                    if (!multiplayer && winnerIndex != 0) setLineText(0, 0, GameState.texts[5], 1, false);
                    else setLineText(0, 0, GameState.texts[4], 1, false);

                    setTimedText(GameState.texts[1]);
                    GameState.busy = true;

                    setTimedText(GameState.texts[COMPLETE_TEXT_INDICES[0]]);
                    if (COMPLETE_TEXT_INDICES.length == 1) lastOptionReached = true;
                    optionScrollIndex = 0;

                    insertRank = 4;

                    // Insert the winner into the high score table
                    if (winnerIndex == 0 || multiplayer) {
                        while (insertRank > 0 && playerScores[winnerIndex] > QuizScreens.scores[slot][insertRank - 1]) insertRank--;

                        // Scanning up from the bottom, insertRank stops at the highest row whose
                        // score the winner beats. With scores {900, 700, 500, 300} and 600 it
                        // stops at 2: rows 2 and 3 shift down, dropping the old row 3, and 600
                        // goes in row 2. An equal score does not beat, so a tie lands below it.
                        if (insertRank < 4) {
                            int u;
                            for (u = 3; u > insertRank; u--) {
                                QuizScreens.scores[slot][u] = QuizScreens.scores[slot][u - 1];
                                QuizScreens.avatars[slot][u] = QuizScreens.avatars[slot][u - 1];
                                QuizScreens.rankLabels[slot][u] = new String(QuizScreens.rankLabels[slot][u - 1]);
                            }
                            QuizScreens.scores[slot][u] = playerScores[winnerIndex];
                            // Stores the icon id minus 62 as the table's avatar.
                            QuizScreens.avatars[slot][u] = playerIconIds[winnerIndex] - 62;
                            QuizScreens.rankLabels[slot][u] = new String(playerNames[winnerIndex]);
                        }
                    }

                    // A finished match can no longer be resumed, and the tables are saved.
                    QuizScreens.canResume = false;
                    Progress.flush();

                    Dialog.clearDialog();
                    Dialog.showDialog((byte) 7, false, 0);
                }
                break;

            // The two texts start 208 pixels apart and the band 1 pixel high.
            case 51:
                shakeOffset = 208;
                shakeAmplitude = 1;
                break;

            default:
                break;
        }

        // Every state's timer starts here, after its own setup.
        roundStartTime = System.currentTimeMillis();
    }

    /** Shuffles the order in which the four answers are shown. */
    private static void shuffleAnswers() {
        boolean[] used = new boolean[4];

        for (byte c = 0; c < 4; c++) {
            answerOrder[c] = c;
            used[c] = false;
        }

        // When QuizScreens.sequenceDone is set the identity order stays, so the correct answer is
        // always in row 0.
        if (!QuizScreens.sequenceDone) {
            // Each stored answer c goes into a random free row nc. If c = 0 lands in row 2, the
            // correct answer shows in row 2.
            for (byte c = 0; c < 4; c++) {
                byte nc;
                do {
                    nc = (byte) Input.randomInt(4);
                } while (used[nc]);
                used[nc] = true;
                answerOrder[nc] = c;
            }
        }
    }

    /** Sets a wrapped text centered in the question panel. */
    private static void setCenteredText(String s) {
        questionText[0] = s;
        questionBuffer[0] = 0;

        // Wraps at 198 pixels in font 1 and returns the number of lines.
        textLineCount = Draw.measureLines(questionBuffer, questionText,
                                             null,
                                             198, 1, -1);
        // Lines are 11 pixels, and the block is centered in the question panel. Three lines are 33
        // pixels; in a 72-pixel panel starting at 40 the block starts at 40 + 19 = 59.
        textHeight = textLineCount * 11;
        textX2 = topMargin + (panelHeight - textHeight) / 2;
    }

    /** Sets a wrapped text in the lower dialog panel and its display timer. */
    private static void setTimedText(String s) {
        questionText[0] = s;
        questionBuffer[0] = 0;
        textLineCount = Draw.measureLines(questionBuffer, questionText, null, 198, 1, -1);
        // Lines are 12 pixels, centered in the 60-pixel panel that starts at y 134. Two lines give
        // 134 + 18 = 152.
        textHeight = textLineCount * 12;
        textX2 = 134 + (60 - textHeight) / 2;
        // The presenter animates for 15 × (characters × 40) / 1000 frames: 50 characters give 30
        // frames.
        textTimer = 15 * (s.length() * 40) / 1000;
    }

    /** Sets up a character-by-character swipe animation line. */
    private static void setLineText(int lineIdx, int font, String s, int kerning, boolean shadow) {
        // One string per character, so each character can move on its own.
        swipeTextStrings[lineIdx] = new String[s.length()];
        swipeTextX[lineIdx] = new int[s.length()];
        swipeTextYs[lineIdx] = new int[s.length()];
        swipeIconType[lineIdx] = font;
        swipeCursorPos[0] = 0;
        swipeCursorPos[1] = 0;
        swipeFlag[lineIdx] = shadow;

        // X where the centered line begins. Each next character is placed after the previous one's
        // width plus kerning.
        int centerX = (208 - Draw.measureText(font, s, kerning)) / 2;

        for (int i = 0; i < s.length(); i++) {
            swipeTextStrings[lineIdx][i] = String.valueOf(s.charAt(i));
            // Resting x is kept in 8.8 fixed point, the same form as the offset.
            swipeTextX[lineIdx][i] = centerX << 8;
            centerX += kerning + Draw.measureText(font, swipeTextStrings[lineIdx][i], 0);
            // Every character starts one screen width to the left.
            swipeTextYs[lineIdx][i] = -53248;
        }
    }

    /** Animates a swipe-in text line character by character. */
    private static void animateLine(Graphics g, int lineIdx, int dy) {
        // Walks the characters from right to left. Character i appears only once the line's
        // counter reaches twice its distance from the last character, so the rightmost appears
        // first and each one to its left two frames later.
        for (int i = swipeTextStrings[lineIdx].length - 1; i >= 0; i--) {
            if (swipeCursorPos[lineIdx] < (swipeTextStrings[lineIdx].length - 1 - i) * 2) continue;

            Draw.drawText(g, swipeIconType[lineIdx], swipeTextStrings[lineIdx][i],
                          (swipeTextX[lineIdx][i] >> 8) + (swipeTextYs[lineIdx][i] >> 8), dy, 0, 4, -1);

            // A negative offset shrinks by a third each frame. Integer division truncates toward
            // zero, so it settles at exactly 0. At 0 with swipeFlag set it jumps to +256, and a
            // positive offset grows by half each frame, moving the character off to the right.
            if (swipeTextYs[lineIdx][i] < 0) {
                swipeTextYs[lineIdx][i] = swipeTextYs[lineIdx][i] * 2 / 3;
            } else if (swipeTextYs[lineIdx][i] == 0 && swipeFlag[lineIdx]) {
                swipeTextYs[lineIdx][i] = 256;
            } else {
                swipeTextYs[lineIdx][i] = swipeTextYs[lineIdx][i] * 3 / 2;
            }
        }

        swipeCursorPos[lineIdx]++;
    }

    /** Per-frame update of the overlay menus and the current game state. */
    public static void updateScreen() {
        // Applies a queued screen change before anything else this frame.
        if (screenChangePending) {
            screenChangePending = false;
            currentScreen = pendingScreen;

            if (currentScreen == SCREEN_MENU) {
                Menu.build(FRAMES_BG_ORANGE, (short) 104, (short) 104, 0, FRAMES_BG_ORANGE.length,
                                   5, 3,
                                   0, 0, 0, 0, 0, 0);
                // Centers the menu around y 138.
                Menu.menuY = (short) (138 - Menu.menuHeight / 2);
                // The slider in row 1 shows the sound level, or 0 when sound is off.
                if (!Dialog.soundOn) Menu.menuValues[1] = 0;
                else Menu.menuValues[1] = (byte) Dialog.soundLevel;
                QuizScreens.headerShift = 4;
            } else if (currentScreen == SCREEN_CONFIRM_EXIT) {
                Menu.build(FRAMES_16_8_WHITE_BLACK, (short) 104, (short) 104, 0, FRAMES_16_8_WHITE_BLACK.length,
                                   5, 3,
                                   0, 0, 0, 0, 0, 0);
                Menu.menuY = (short) (138 - Menu.menuHeight / 2);
                QuizScreens.headerShift = 4;
            } else if (currentScreen == SCREEN_INTRO) {
                // Add the time spent paused to the running timer
                if (GameState.state >= 42 && GameState.state < 50) {
                    // Closing the overlay: in the memory states the open time goes into
                    // memoryPausedTime, and elsewhere into pausedDuration where a start was marked
                    // (state 11). Both start marks are then cleared.
                    memoryPausedTime += System.currentTimeMillis() - memoryElapsedStart;
                } else if (pauseStartTime != -1L) {
                    pausedDuration += System.currentTimeMillis() - pauseStartTime;
                }
                memoryElapsedStart = -1L;
                pauseStartTime = -1L;
            }
        }

        // While an overlay is open it alone gets input: input 6 closes it, and the game state does
        // not update.
        if (currentScreen != SCREEN_INTRO) {
            if (Input.wasPressed((byte) 6, true)) {
                queueScreen(0);
                return;
            }

            Menu.update();
            // When Menu.menuOpen is set, updateScreen acts on the cursor row as listed under the
            // two menu tables.
            if (Menu.menuOpen) {
                switch (currentScreen) {
                    case SCREEN_MENU:
                        switch (Menu.menuCursor) {
                            case 0: queueScreen(SCREEN_INTRO); return;
                            case 2: queueScreen(SCREEN_CONFIRM_EXIT); return;
                            // Row 1, the sound slider, only clears the flag.
                            default: Menu.menuOpen = false; return;
                        }
                    case SCREEN_CONFIRM_EXIT:
                        switch (Menu.menuCursor) {
                            case 0: queueScreen(SCREEN_INTRO); return;
                            // Confirming the exit leaves the match through state 64.
                            case 1: GameState.setState(64); return;
                            default: return;
                        }
                    default:
                        break;
                }
                return;
            }

            // While the row-1 slider is active, its value becomes the sound level, and 0 turns
            // sound off.
            if (Menu.sliderActive && Menu.menuCursor == 1) {
                Dialog.soundOn = Menu.menuValues[Menu.menuCursor] != 0;
                Dialog.soundLevel = Menu.menuValues[Menu.menuCursor];
            }
            return;
        }

        switch (GameState.state) {
            case 0:
                // Input 4 starts the question only once row 3, the last row to move, is fully off
                // screen. At a section start it already is.
                fadeAmount /= 2;

                if (Input.wasPressed((byte) 4, true) && playerBarOffset[3] <= -208) {
                    GameState.setState(1);
                }
                break;

            case 1:
                // Row 3 starts its slide last, 12 frames in, so answering begins once it reaches
                // 0. Its offset goes -208 → -52 → -13 → -3 → 0, one step per frame.
                if (playerBarOffset[3] == 0) {
                    GameState.setState(11);
                }
                break;

            case 5:
                // After 3 s of the correct answer: in single player the next question, or state 23
                // after the last one. In multiplayer state 0 advances the question itself.
                if (System.currentTimeMillis() - roundStartTime + pausedDuration > 3000L) {
                    if (!multiplayer) {
                        questionIndex++;
                        if (questionIndex >= QUESTIONS_PER_ROUND[questionSet]) GameState.setState(23);
                        else GameState.setState(0);
                    } else {
                        GameState.setState(0);
                    }
                }
                break;

            case 6:
                // After 1.5 s the penalty level rises by one, up to 3, and its label blinks for 15
                // frames.
                if (System.currentTimeMillis() - roundStartTime + pausedDuration > 1500L) {
                    if (wrongCounts[currentPlayer] < 3) {
                        wrongCounts[currentPlayer]++;
                        penaltyTimer = 15;
                    }

                    if (!multiplayer) {
                        questionIndex++;
                        if (questionIndex >= QUESTIONS_PER_ROUND[questionSet]) GameState.setState(23);
                        else GameState.setState(0);
                    } else {
                        GameState.setState(0);
                    }
                }
                break;

            case 11:
                // Inputs 9 to 12 lock a row directly. Inputs 0 and 1 move the cursor with
                // wraparound: (sel + 3) & 3 is sel - 1 mod 4, so 0 → 3. Input 4 or 5 locks the
                // cursor row. A disabled row can never be locked.
                if (!answerLocked) {
                    if (Input.wasPressed((byte) 9, true) && optionEnabled[0]) {
                        selectedAnswer = 0; answerLocked = true;
                    } else if (Input.wasPressed((byte) 10, true) && optionEnabled[1]) {
                        selectedAnswer = 1; answerLocked = true;
                    } else if (Input.wasPressed((byte) 11, true) && optionEnabled[2]) {
                        selectedAnswer = 2; answerLocked = true;
                    } else if (Input.wasPressed((byte) 12, true) && optionEnabled[3]) {
                        selectedAnswer = 3; answerLocked = true;
                    } else if (Input.wasPressed((byte) 0, true)) {
                        selectedAnswer = (byte)(selectedAnswer + 3 & 3);
                    } else if (Input.wasPressed((byte) 1, true)) {
                        selectedAnswer = (byte)(selectedAnswer + 1 & 3);
                    } else if ((Input.wasPressed((byte) 4, true) || Input.wasPressed((byte) 5, true)) && optionEnabled[selectedAnswer]) {
                        answerLocked = true;
                    }
                }

                if (answerLocked) {
                    answerCounter++;
                    // The test passes as soon as any time has passed since the state began, so a
                    // lock moves to state 12 almost at once.
                    if (System.currentTimeMillis() - roundStartTime + pausedDuration > 0L) {
                        GameState.setState(12);
                    }
                } else {
                    // Time used, net of pauses. Reaching the limit clamps it and switches to the
                    // timeout state 14.
                    elapsedTime = System.currentTimeMillis() - roundStartTime - pausedDuration;

                    if (elapsedTime >= TIME_LIMIT_MS[questionSet]) {
                        elapsedTime = TIME_LIMIT_MS[questionSet];
                        GameState.setState(14);
                    }

                    boolean timerWarningWasOn = memoryTimeWarning;
                    // The warning comes on when under a quarter of the limit remains; with 20000
                    // ms that is after 15000 ms. Dialog 9 plays only on the frame it turns on.
                    memoryTimeWarning = TIME_LIMIT_MS[questionSet] - elapsedTime < TIME_LIMIT_MS[questionSet] >> 2;

                    if (!timerWarningWasOn && memoryTimeWarning) {
                        Dialog.showDialog((byte) 9, false, 0);
                    }

                    // Converts time used to the remaining percentage; the clamp guards against a
                    // negative elapsed time.
                    timeBarPercent = (int)(100L * elapsedTime / TIME_LIMIT_MS[questionSet]);
                    if (timeBarPercent < 0) timeBarPercent = 0;
                    timeBarPercent = 100 - timeBarPercent;
                }
                break;

            case 12:
                // A 1.6-second pause before the reveal.
                if (System.currentTimeMillis() - roundStartTime + pausedDuration > 1600L) {
                    GameState.setState(13);
                }
                break;

            case 13:
                // After 3 s: a correct answer with the penalty level at 1 or more goes to state 6
                // to collect points. At level 0 the level rises to 1 and play moves on. A wrong
                // pick disables the chosen row and shows the right answer in state 5.
                if (System.currentTimeMillis() - roundStartTime + pausedDuration > 3000L) {
                    if (answerCorrect) {
                        if (wrongCounts[currentPlayer] >= 1) {
                            GameState.setState(6);
                        } else {
                            wrongCounts[currentPlayer]++;
                            penaltyTimer = 15;

                            if (!multiplayer) {
                                questionIndex++;
                                if (questionIndex >= QUESTIONS_PER_ROUND[questionSet]) GameState.setState(23);
                                else GameState.setState(0);
                            } else {
                                GameState.setState(0);
                            }
                        }
                    } else {
                        playerActive[currentPlayer] = false;
                        optionEnabled[selectedAnswer] = false;
                        GameState.setState(5);
                    }
                }
                break;

            case 14:
                // After a timeout, 1 s passes before the correct answer is shown.
                if (System.currentTimeMillis() - roundStartTime + pausedDuration > 1000L) {
                    GameState.setState(5);
                }
                break;

            case 20:
                {
                    // Same table that state 20's enter step used for page 0.
                    int[] options;
                    if (practiceMode) options = MUSIC_TEXT_INDICES;
                    else options = WRONG_TEXT_INDICES[questionSet];

                    // Input 4 or 5 steps a page; past the last page it raises GameState.advance.
                    if (Input.wasPressed((byte) 4, true) || Input.wasPressed((byte) 5, true)) {
                        optionScrollIndex++;
                        if (optionScrollIndex == options.length - 1) lastOptionReached = true;

                        if (optionScrollIndex >= options.length) GameState.advance = true;
                        else setTimedText(GameState.texts[options[optionScrollIndex]]);
                    }

                    // Practice goes on to the memory round (40), otherwise into the quiz through
                    // state 22.
                    if (GameState.actionPressed) {
                        if (practiceMode) GameState.setState(40);
                        else GameState.setState(22);
                    }
                }
                break;

            case 21:
                // Once the title marquee has scrolled to x 208 and more than 10 frames have
                // passed, advance is raised and the marquee is moved to 416.
                if (QuizScreens.marqueeX >= 208 && GameState.stateFrames > 10) {
                    GameState.advance = true;
                    QuizScreens.marqueeX = 416;
                }
                if (GameState.actionPressed) GameState.setState(20);
                break;

            case 22:
                // Waits until the last player's header has slid in and GameState.busy is clear.
                if (playerPosition[roundCount - 1] == 0 && !GameState.busy) {
                    GameState.setState(0);
                }
                break;

            case 23:
                // Done once the last header has slid fully out and row 3 has left the screen.
                if (playerPosition[roundCount - 1] >= 2 + topMargin - rowHeight + Draw.sizes[1] && playerBarOffset[3] <= -208) {
                    GameState.advance = true;
                }
                if (GameState.actionPressed) GameState.setState(24);
                break;

            case 24:
                if (Input.wasPressed((byte) 4, true) || Input.wasPressed((byte) 5, true)) {
                    optionScrollIndex++;
                    if (optionScrollIndex == TIMEOUT_TEXT_INDICES.length - 1) lastOptionReached = true;

                    if (optionScrollIndex >= TIMEOUT_TEXT_INDICES.length) GameState.advance = true;
                    else setTimedText(GameState.texts[TIMEOUT_TEXT_INDICES[optionScrollIndex]]);
                }

                if (GameState.actionPressed) GameState.setState(25);
                break;

            case 25:
                {
                    // While GameState.busy is clear, each displayed score rises by rollSpeed × 50
                    // per frame until it reaches the real score, and finished players are counted.
                    // The highest displayed score becomes the leader bar that blinks.
                    int totalDone = 0;
                    leaderIndex = 0;
                    leaderScore = animatedScores[0];

                    if (!GameState.busy) {
                        for (int i = 0; i < playerCount; i++) {
                            animatedScores[i] += GameState.rollSpeed * 50;
                            if (animatedScores[i] >= playerScores[i]) {
                                animatedScores[i] = playerScores[i];
                                totalDone++;
                            }
                        }
                    }

                    for (int i = 0; i < playerCount; i++) {
                        if (animatedScores[i] > leaderScore) {
                            leaderIndex = i;
                            leaderScore = animatedScores[i];
                        }
                    }

                    // Once all counts have finished, input 4 or 5 advances. In single player,
                    // sections 0 and 2 flip practiceMode here, so each is replayed with the memory
                    // round and the replay flips it back.
                    if (totalDone >= playerCount && !GameState.advance
                            && (Input.wasPressed((byte) 4, true) || Input.wasPressed((byte) 5, true))) {
                        if (!multiplayer && (questionSet == 0 || questionSet == 2)) practiceMode = !practiceMode;
                        GameState.advance = true;
                    }

                    if (GameState.actionPressed) {
                        // After the last section the match ends in state 50; otherwise the next
                        // section starts in 21.
                        if (questionSet >= QUESTIONS_PER_ROUND.length - 1) GameState.setState(50);
                        else GameState.setState(21);
                    }
                }
                break;

            case 30:
                if (Input.wasPressed((byte) 4, true) || Input.wasPressed((byte) 5, true)) {
                    optionScrollIndex++;
                    if (optionScrollIndex == MODE_TEXT_INDICES.length - 1) lastOptionReached = true;

                    if (optionScrollIndex >= MODE_TEXT_INDICES.length) GameState.advance = true;
                    else setTimedText(GameState.texts[MODE_TEXT_INDICES[optionScrollIndex]]);
                }

                // Either opening page set leads to the first section.
                if (GameState.actionPressed) GameState.setState(21);
                break;

            case 31:
                if (Input.wasPressed((byte) 4, true) || Input.wasPressed((byte) 5, true)) {
                    optionScrollIndex++;
                    if (optionScrollIndex == MODE_ALT_TEXT_INDICES.length - 1) lastOptionReached = true;

                    if (optionScrollIndex >= MODE_ALT_TEXT_INDICES.length) GameState.advance = true;
                    else setTimedText(GameState.texts[MODE_ALT_TEXT_INDICES[optionScrollIndex]]);
                }

                if (GameState.actionPressed) GameState.setState(21);
                break;

            case 40:
                // The face-up grid stays visible for 3 s, then every card turns down.
                if (System.currentTimeMillis() - roundStartTime + pausedDuration > 3000L) {
                    GameState.setState(41);
                }
                break;

            case 42:
                // Reads input and updates the clock before the card animations below.
                handleCardInput();

                for (int i = 0; i < 4; i++) {
                    for (int k = 0; k < 5; k++) {
                        switch (gridStates[i][k]) {
                            case 1: // waiting before turning back
                                // A waiting card counts down, then starts turning face down.
                                if (gridDelay[i][k] > 0) gridDelay[i][k]--;
                                else {
                                    gridStates[i][k] = 3;
                                    gridAnimState[i][k] = -1024;
                                }
                                break;

                            case 2: // turning face up
                                // The flip runs in two halves. Positive values halve toward 0,
                                // below 68 the value jumps to -68, and negative values double.
                                // From 1024: 512, 256, 128, 64, -68, -136, -272, -544, then -1088
                                // clamped to -1024.
                                if (gridAnimState[i][k] >= 0 && gridAnimState[i][k] < 68) gridAnimState[i][k] = -68;
                                else if (gridAnimState[i][k] > 0) gridAnimState[i][k] /= 2;
                                else if (gridAnimState[i][k] < 0) gridAnimState[i][k] <<= 1;

                                if (gridAnimState[i][k] <= -1024) {
                                    gridAnimState[i][k] = -1024;

                                    // Only the second card of a pair holds its partner's
                                    // coordinates, so only that card judges the pair.
                                    if (gridPairX[i][k] != -1) {
                                        // A match marks both cards matched with blink delays of 15
                                        // and 10 and clears the link. A mismatch leaves both face
                                        // up for 10 frames before case 1 turns them down.
                                        if (gridPairX[i][k] != -1 && gridValues[gridPairY[i][k]][gridPairX[i][k]] == gridValues[i][k]) {
                                            gridStates[i][k] = 4;
                                            gridStates[gridPairY[i][k]][gridPairX[i][k]] = 4;
                                            gridDelay[i][k] = 15;
                                            gridDelay[gridPairY[i][k]][gridPairX[i][k]] = 10;
                                            gridPairX[gridPairY[i][k]][gridPairX[i][k]] = -1;
                                            gridPairX[i][k] = -1;
                                            gridComplete++;
                                            // Each pair found adds 10000 ms to memoryPausedTime,
                                            // giving 10 s back to the clock.
                                            memoryPausedTime += 10000L;

                                            // The tenth pair ends the round with bonus = 1500 -
                                            // 1500 × elapsed / limit. 22000 ms of a 55000 ms limit
                                            // gives 1500 - 600 = 900.
                                            if (gridComplete >= 10) {
                                                memoryElapsed = System.currentTimeMillis() - memoryStartTime - memoryPausedTime;
                                                // Pair credits can push elapsed time below 0. The
                                                // excess is taken back off memoryPausedTime, so
                                                // elapsed time is 0.
                                                if (memoryElapsed < 0L) {
                                                    memoryPausedTime += memoryElapsed;
                                                    memoryElapsed = 0L;
                                                }

                                                bonusPoints = (int)(1500L * memoryElapsed / TIME_LIMIT_BONUS[questionSet]);
                                                bonusPoints = 1500 - bonusPoints;

                                                if (bonusPoints < 0) bonusPoints = 0;

                                                GameState.setState(46);
                                            } else {
                                                Dialog.showDialog((byte) 3, false, 0);
                                            }
                                        } else {
                                            // Mismatch: both cards wait 10 frames face up, then
                                            // case 1 turns them back down.
                                            gridStates[i][k] = 1;
                                            gridDelay[i][k] = 10;
                                            gridStates[gridPairY[i][k]][gridPairX[i][k]] = 1;
                                            gridDelay[gridPairY[i][k]][gridPairX[i][k]] = 10;
                                            Dialog.showDialog((byte) 4, false, 0);
                                        }
                                    }
                                }
                                break;

                            case 3: // turning face down
                                // Mirror of case 2: from -1024 the value halves toward 0, above
                                // -68 it jumps to 68, then doubles to 1024 and the card is face
                                // down.
                                if (gridAnimState[i][k] <= 0 && gridAnimState[i][k] > -68) gridAnimState[i][k] = 68;
                                else if (gridAnimState[i][k] < 0) gridAnimState[i][k] /= 2;
                                else if (gridAnimState[i][k] > 0) gridAnimState[i][k] <<= 1;

                                if (gridAnimState[i][k] >= 1024) {
                                    gridAnimState[i][k] = 1024;
                                    gridStates[i][k] = 0;
                                }
                                break;

                            case 4: // matched
                                // Counting down drives the matched card's blink in drawMemoryGrid.
                                if (gridDelay[i][k] > 0) gridDelay[i][k]--;
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;

            case 46:
                // Same marquee handling as state 21; both endings of the memory round lead to the
                // pages of state 24.
                if (QuizScreens.marqueeX >= 208 && GameState.stateFrames > 10) {
                    GameState.advance = true;
                    QuizScreens.marqueeX = 416;
                }
                if (GameState.actionPressed) GameState.setState(24);
                break;

            case 47:
                if (QuizScreens.marqueeX >= 208 && GameState.stateFrames > 10) {
                    GameState.advance = true;
                    QuizScreens.marqueeX = 416;
                }
                if (GameState.actionPressed) GameState.setState(24);
                break;

            case 50:
                // Slides the presenter into place.
                scrollOffset >>= 1;

                // Once the pages are done, the action goes to the state 51 animation if the winner
                // entered the high-score table, and otherwise straight to 64.
                if (GameState.advance) {
                    if (GameState.actionPressed) {
                        if (insertRank < 4) GameState.setState(51);
                        else GameState.setState(64);
                    }
                    break;
                }

                if (Input.wasPressed((byte) 4, true) || Input.wasPressed((byte) 5, true)) {
                    optionScrollIndex++;
                    if (optionScrollIndex == COMPLETE_TEXT_INDICES.length - 1) lastOptionReached = true;

                    if (optionScrollIndex >= COMPLETE_TEXT_INDICES.length) GameState.advance = true;
                    else setTimedText(GameState.texts[COMPLETE_TEXT_INDICES[optionScrollIndex]]);
                }
                break;

            case 51:
                // While the offset is at +208, the band height doubles from 1. At maxBarWidth it
                // is capped, and the offset then halves until the two texts meet at 0. Input there
                // sets -1, which doubles to -256 while the band is full. From then on the band
                // height halves to 0, and the state ends in 64.
                if (shakeOffset > -208 || shakeAmplitude != 0) {
                    if (Math.abs(shakeOffset) >= 208) {
                        if (shakeOffset > 0) shakeAmplitude <<= 1;
                        else shakeAmplitude >>= 1;
                    }

                    if (shakeAmplitude >= maxBarWidth) {
                        shakeAmplitude = maxBarWidth;
                        if (shakeOffset > 0) shakeOffset >>= 1;
                        else shakeOffset <<= 1;
                    }

                    // The texts can only be sent off once they have met in the middle.
                    if (Input.wasPressed((byte) 4, true) || Input.wasPressed((byte) 5, true)) {
                        if (shakeOffset == 0) {
                            shakeOffset = -1;
                            break;
                        }
                    }
                } else {
                    GameState.setState(64);
                }
                break;

            default:
                break;
        }

        // The pause menu opens on input 6 only when the state allows actions and nothing is busy,
        // advancing or pending. The open time is recorded for state 11 and the memory states so
        // that closing can subtract it.
        if (Input.wasPressed((byte) 6, true) && actionEnabled && !GameState.busy && !GameState.advance && !GameState.actionPressed) {
            queueScreen(1);
            if (GameState.state == 11) {
                pauseStartTime = System.currentTimeMillis();
            } else if (GameState.state >= 42 && GameState.state < 50) {
                memoryElapsedStart = System.currentTimeMillis();
            }
        }
    }

    /** Moves the card cursor, turns cards over and updates the memory game timer. */
    private static void handleCardInput() {
        // Inputs 2 and 3 move the column and 0 and 1 the row, with wraparound: (x + 4) % 5 is x -
        // 1 mod 5, so 0 → 4.
        if (Input.wasPressed((byte) 2, true)) cardX = (cardX + 4) % 5;
        else if (Input.wasPressed((byte) 3, true)) cardX = (cardX + 1) % 5;
        else if (Input.wasPressed((byte) 0, true)) cardY = (cardY + 3) % 4;
        else if (Input.wasPressed((byte) 1, true)) cardY = (cardY + 1) % 4;
        else if (GameState.state == 42 && Input.wasPressed((byte) 4, true)) {
            // Only a face-down card that is not already the pending first pick can be turned.
            if (gridStates[cardY][cardX] == 0 && (pendingX != cardX || pendingY != cardY)) {
                // The first pick is only recorded. The second is linked to it, and the flip update
                // of case 2 judges the pair once it is face up.
                if (pendingX == -1) {
                    pendingX = cardX;
                    pendingY = cardY;
                    gridStates[pendingY][pendingX] = 2;
                    gridAnimState[pendingY][pendingX] = 1024;
                    gridPairY[cardY][cardX] = -1;
                    gridPairX[cardY][cardX] = -1;
                } else {
                    gridStates[cardY][cardX] = 2;
                    gridAnimState[cardY][cardX] = 1024;
                    gridPairY[cardY][cardX] = (byte) pendingY;
                    gridPairX[cardY][cardX] = (byte) pendingX;
                    pendingX = -1;
                    pendingY = -1;
                }
            }
        }

        // Clock net of pauses and pair credits. A negative value, from pair credits, is folded
        // back into memoryPausedTime so the clock never reads below 0.
        memoryElapsed = System.currentTimeMillis() - memoryStartTime - memoryPausedTime;

        if (memoryElapsed < 0L) {
            memoryPausedTime += memoryElapsed;
            memoryElapsed = 0L;
        }

        boolean timerWarningWasOn = memoryTimeWarning;
        // The warning comes on when less than a quarter remains: with a 55000 ms limit, under
        // 13750 ms.
        memoryTimeWarning = TIME_LIMIT_BONUS[questionSet] - memoryElapsed < TIME_LIMIT_BONUS[questionSet] >> 2;

        if (!timerWarningWasOn && memoryTimeWarning) {
            Dialog.showDialog((byte) 9, false, 0);
        }

        // A timeout in state 42 ends the round in state 47 with the elapsed time clamped to the
        // limit.
        if (memoryElapsed >= TIME_LIMIT_BONUS[questionSet] && GameState.state == 42) {
            memoryElapsed = TIME_LIMIT_BONUS[questionSet];
            GameState.setState(47);
        }

        // Bonus falls linearly with time used and never goes below 0.
        bonusPoints = (int)(1500L * memoryElapsed / TIME_LIMIT_BONUS[questionSet]);
        bonusPoints = 1500 - bonusPoints;

        if (bonusPoints < 0) bonusPoints = 0;
    }

    /** Paints the overlay menu or the current game state. */
    public static void paint(Graphics g) {
        // Overlay: a solid fill, the header sprite and title, then gradient bands fading in above
        // and below the filled menu box, then the cursor and the menu.
        if (currentScreen != SCREEN_INTRO) {
            g.setColor(96);
            g.fillRect(0, 0, 208, 208);

            Draw.drawSprite(60, 104, 10, 0, 0);

            Draw.drawText(g, 0, GameState.texts[66], 104, 10 + Draw.spriteData[60][4], 0, 5, -1);

            Draw.drawGradientBand(g, 0, Menu.menuY - 10 - 10, 208, 10, 0, 0, 96, 128, 128, 255, 10);
            Draw.drawGradientBand(g, 0, Menu.menuY + Menu.menuHeight + 10, 208, 10, 128, 128, 255, 0, 0, 96, 10);

            g.setColor(64);
            g.fillRect(0, Menu.menuY - 10, 208, Menu.menuHeight + 20);

            QuizScreens.drawCursor(g);
            Menu.paint(g);
        } else if (GameState.state >= 40 && GameState.state < 50) {
            drawMemoryGrid(g);
            // The memory screens always show both soft keys.
            GameState.softKeyLeft = 42;
            GameState.softKeyRight = 46;
        } else if (GameState.state == 21) {
            // Section title screen
            int pulse = 0;

            // Title screen background: two gradient bands, moving streaks, the section marquee and
            // a text above it.
            Draw.drawGradientBand(g, 0, 0, 208, 134 - 30 + 0, 0, 96, 255, 0, 48, 138, 8);
            Draw.drawGradientBand(g, 0, 134 - 30 + 0, 208, 134 - 30 + 0, 0, 64, 170, 0, 48, 138, 8);

            drawFloatingBubbles(g, 0, 208);

            g.setClip(0, 0, 208, 208);
            g.setColor(16777215);
            g.fillRect(0, -1, 208, 1);
            g.fillRect(0, 208, 208, 1);

            Draw.drawSprite(59, 5, 5, 0, 0);

            QuizScreens.drawMarquee(g);

            Draw.drawSprite(7, 0, (208 - titleWidth) / 2 - 5, 0, 0);

            Draw.drawSprite(7, 0, (208 - titleWidth) / 2 + titleWidth, 0, 0);
            Draw.drawText(g, 0, GameState.texts[67], 104, (208 - titleWidth) / 2 - 5 - Draw.sizes[0], 0, 5, -1);

            GameState.softKeyLeft = -1;
            GameState.softKeyRight = 46;
        } else if (GameState.state == 51) {
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);

            // A band shakeAmplitude high, centered on y 104, with one-pixel edge lines once it is
            // visible.
            Draw.drawGradientBand(g, 0, 104 - shakeAmplitude / 2, 208, shakeAmplitude, 255, 64, 64, 128, 0, 0, 16);

            if (shakeAmplitude > 0) {
                g.setColor(16777215);
                g.fillRect(0, 104 - shakeAmplitude / 2, 208, 1);
                g.fillRect(0, 104 - shakeAmplitude / 2 + shakeAmplitude, 208, 1);
            }

            // Every two frames st switches between 0 and 256 and is OR'd into the text style.
            int st = (GameState.frame & 3) > 1 ? 0 : 256;

            // The two texts move in opposite directions by shakeOffset, so they line up when it is
            // 0.
            Draw.drawText(g, 0, GameState.texts[9], 104 + shakeOffset, 104 - Draw.sizes[0], 0, 5 | st, -1);
            Draw.drawText(g, 0, GameState.texts[10], 104 - shakeOffset, 104, 0, 5 | st, -1);
        } else if (GameState.state == 50) {
            // Final results screen
            QuizScreens.paintBackground(g);

            Draw.drawSprite(59, 5, 5, 0, 0);

            drawBackgroundPanel(g, -2, 134, 212, 60, false);

            g.setColor(16777215);
            g.drawRect(-2, 134, 211, 59);

            Draw.drawShadedRect(g, 0, scoreTextY - 4, 208, scorePanelHeight + 8, 0, 128);

            Draw.drawStripe(g, 0, scoreTextY - 4, 208, 1, 255, 255, 255, 0x40, 0, 0, 10, GameState.frame % 18);
            Draw.drawStripe(g, 0, scoreTextY + scorePanelHeight + 4, 208, 1, 255, 255, 255, 0x40, 0, 0, 10, (17 - GameState.frame % 18));
            // Draws the presenter and steps its counters before the page text.
            updateBlink();
            Draw.drawWrappedText(g, questionBuffer, questionText, null, 104, textX2, 60, 1, -1, 12, 5, false);
            // On the last page a square blinks on 3 of every 4 frames. Otherwise a square shifts 0
            // to 3 pixels with the frame.
            if (lastOptionReached) {
                if ((GameState.frame & 3) != 0) {
                    g.setColor(16711680);
                    g.fillRect(201, 186, 5, 5);
                }
            } else {
                g.setColor(65280);
                g.fillRect(197 + (GameState.frame & 3), 186, 5, 5);
            }
            // The headline animates until its first character settles at 0, then is redrawn on 5
            // of every 8 frames, so it blinks.
            if (swipeTextYs[0][0] != 0 || (GameState.frame & 7) > 2) {
                animateLine(g, 0, lineStartY);
            }
            Draw.drawText(g, 3, GameState.texts[12], 69, scoreTextY, 0, 5, -1);
            Draw.drawGradientBand(g, 52, scoreIconY, 35, 28, 192, 192, 255, 32, 32, 255, 16);

            Draw.drawSprite(playerIconIds[winnerIndex], 69, scoreIconY + 14, 0, 0);
            g.setColor(16777215);
            g.drawRect(52, scoreIconY, 34, 27);
            // Shows the winner's name and score in turn, 16 frames each.
            Draw.drawText(g, 3, (GameState.frame & 0x1f) < 0x10 ? playerNames[winnerIndex] : String.valueOf(playerScores[winnerIndex]), 69, scoreValueY, 0, 5, -1);
            GameState.softKeyLeft = 42;
            GameState.softKeyRight = 46;
        } else if (GameState.state == 20 || GameState.state == 30 || GameState.state == 31 || GameState.state == 24) {
            // Text panel states
            QuizScreens.paintBackground(g);

            // Text-page screens: the background, the header sprite, and the presenter above the
            // page panel with its end marker.
            Draw.drawSprite(59, 5, 5 + gridOffsetX / 5, 0, 0);

            drawBackgroundPanel(g, -2, 134, 212, 60, false);

            g.setColor(16777215);
            g.drawRect(-2, 134, 211, 59);

            updateBlink();
            Draw.drawWrappedText(g, questionBuffer, questionText, null, 104, textX2, 60, 1, -1, 12, 5, false);
            if (lastOptionReached) {
                if ((GameState.frame & 3) != 0) {
                    g.setColor(16711680);
                    g.fillRect(201, 186, 5, 5);
                }
            } else {
                g.setColor(65280);
                g.fillRect(197 + (GameState.frame & 3), 186, 5, 5);
            }
            GameState.softKeyLeft = 45;
            GameState.softKeyRight = 46;
        } else if (GameState.state == 25) {
            drawBarChart(g);
            GameState.softKeyLeft = 42;
            GameState.softKeyRight = 46;
        } else {
            // Gameplay screen
            int elapsed = (int)(System.currentTimeMillis() - roundStartTime + pausedDuration);

            drawBackgroundPattern(g);

            // The progress bar is 3 pixels per question plus 3; 10 questions make it 33 wide.
            int barLength = 3 + 3 * QUESTIONS_PER_ROUND[questionSet];
            int halfBar = barLength >> 1;
            int barHeight = Math.max(35, barLength);
            int halfHeight = barHeight >> 1;

            // Multiplayer spreads the headers evenly: with 2 players the spacing is 104 and the
            // first center 52. Single player draws its one header at x 189.
            int rowSpacing = 208 / roundCount;
            short optionStyle = 0;
            int playerRowX;
            if (multiplayer) {
                playerRowX = 208 / (roundCount << 1);
            } else {
                playerRowX = 189;
            }

            // Player progress bars
            for (int i = 0; i < roundCount; i++) {
                int introOffset;

                // In state 22 headers slide in by halving their offset, and in state 23 they slide
                // out by doubling from 1 up to a cap. Each player starts 4 frames after the one
                // before.
                if (GameState.state == 22) {
                    introOffset = -playerPosition[i];

                    if (GameState.stateFrames > i * 4) playerPosition[i] >>= 1;
                } else if (GameState.state == 23) {
                    introOffset = -playerPosition[i];

                    if (GameState.stateFrames > i * 4) {
                        if (playerPosition[i] == 0) {
                            playerPosition[i] = 1;
                        } else {
                            playerPosition[i] <<= 1;
                            playerPosition[i] = Math.min(playerPosition[i], 7 + topMargin - rowHeight + Draw.sizes[1]);
                        }
                    }
                } else {
                    introOffset = 0;
                }

                // Single player also draws the section title lines in the header.
                if (!multiplayer) {
                    drawPanel(g, 0, 16 - Draw.sizes[3] - 2 + introOffset, 208, bestScoreRowHeight - 1);
                    Draw.drawText(g, 3, playerOneName, 4, 16 - Draw.sizes[3] + introOffset, 0, 4, -1);
                    Draw.drawText(g, 3, playerTwoName, 4, 16 + introOffset, 0, 4, -1);
                }

                Draw.drawSprite(playerIconIds[i], playerRowX + 0, 15 + introOffset, 0, 0);

                int barColor;

                // The current multiplayer player's bar outline pulses between two colors. In
                // single player player 0 has its own color, and everyone else shares a third.
                if (i == currentPlayer && multiplayer) {
                    barColor = Draw.blend(16711680, 16777215, GameState.frame * 40 % 255);
                } else if (!multiplayer && i == 0) {
                    barColor = 16777215;
                } else {
                    barColor = 12632319;
                }

                // The "+points" label of the current penalty level is hidden on frames where
                // penaltyTimer & 3 is 1, so it blinks while the timer runs.
                if (wrongCounts[i] > 0 && (penaltyTimer & 3) != 1) {
                    Draw.drawText(g, 1, new StringBuffer().append("+").append(String.valueOf(penaltyPoints[wrongCounts[i]])).toString(), playerRowX + halfHeight + 0 - 2, 26 + introOffset - 1, -1, 10, -1);
                }

                // Counted down once per drawn player each frame.
                if (penaltyTimer > 0) penaltyTimer--;

                g.setColor(0);
                g.fillRect(playerRowX - halfBar + 0, 26 + introOffset, barLength, 7);
                g.setColor(barColor);
                g.drawRect(playerRowX - halfBar + 0, 26 + introOffset, barLength - 1, 6);

                // Markers are drawn from the last question slot leftward, 3 pixels apart.
                int markerX = (playerRowX + 0) - halfBar + 1 + 3 * QUESTIONS_PER_ROUND[questionSet];

                for (int u = QUESTIONS_PER_ROUND[questionSet]; u >= 0; u--) {
                    if (u < QUESTIONS_PER_ROUND[questionSet]) {
                        // A correct answer next to another correct one gets one color and an
                        // isolated one another. The current question blinks for the player whose
                        // turn it is.
                        if (answeredGrid[i][u]) {
                            if ((u > 0 && answeredGrid[i][u - 1])
                                || (u < QUESTIONS_PER_ROUND[questionSet] - 1 && answeredGrid[i][u + 1])) {
                                g.setColor(65280); // consecutive
                            } else {
                                g.setColor(8421631);
                            }
                        } else if (u == questionIndex && i == currentPlayer) {
                            if ((GameState.frame & 1) == 0) g.setColor(8421504);
                            else g.setColor(0);
                        } else if (u <= questionIndex && !(u == questionIndex && i >= currentPlayer)) {
                            // Past questions without a correct answer are dark, except the current
                            // question for players who have not had their turn at it yet. Future
                            // questions get the last color.
                            g.setColor(0);
                        } else {
                            g.setColor(4210752);
                        }
                        g.fillRect(markerX + 1, 28 + introOffset, 2, 3);
                    }
                    markerX -= 3;
                }

                // The current player's score blinks after a correct answer
                if (!answerCorrect || GameState.state != 13 && GameState.state != 6 || elapsed >= 3000 || i != currentPlayer || (GameState.frame & 3) > 0) {
                    // For 3 s into state 13 or 6, the current player's score shows only on 1 of
                    // every 4 frames after a correct answer.
                    Draw.drawText(g, 1, String.valueOf(playerScores[i]), playerRowX + 0 + 1, 33 + introOffset, -1, 5, -1);
                }

                playerRowX += rowSpacing;
            }

            // Answer rows
            int rowY = 114;
            // Four answer rows, 18 pixels apart from y 114.
            int rowTextY = 122;

            for (int i = 0; i < 4; i++) {
                // Rows start moving 4 frames apart. State 1 divides each offset by 4 per frame to
                // slide the rows in. States 0 and 23, after the first question, push them out from
                // 0 as -1, -4, -16, -64, -256.
                if ((GameState.state == 1 || GameState.state == 0 || GameState.state == 23) && GameState.stateFrames > i * 4) {
                    if (GameState.state == 1) {
                        for (int u = 0; u < 2; u++) playerBarOffset[i] /= 2;
                    } else if (questionIndex > 0 || currentPlayer > 0) {
                        if (playerBarOffset[i] == 0) {
                            playerBarOffset[i] = -1;
                        } else if (playerBarOffset[i] > -208) {
                            for (int u = 0; u < 2; u++) playerBarOffset[i] <<= 1;
                        }
                    }
                }

                // Disabled rows and screens without showTimer draw only the empty row sprite.
                if (showTimer) {
                    if (optionEnabled[i]) {
                        int frame;

                        if (i == selectedAnswer) {
                            // The selected row's text uses the blinking styles, except while
                            // answering in state 11.
                            if (GameState.state != 11) optionStyle = blinkColors[GameState.frame % blinkColors.length];

                            // The selected row's sprite frame follows the state: alternating
                            // during the pause, 1 or 3 for right or wrong in state 13, 1 in state
                            // 5, and 2 otherwise.
                            if (GameState.state == 12) frame = (GameState.frame & 1) == 0 ? 0 : 2;
                            else if (GameState.state == 13) {
                                if (answerCorrect) frame = 1;
                                else frame = 3;
                            } else if (GameState.state == 5) {
                                frame = 1;
                            } else {
                                frame = 2;
                            }
                        } else {
                            frame = 0;
                            optionStyle = 0;
                        }

                        Draw.drawSprite(55, playerBarOffset[i], rowY, frame, 0);
                        int iconFrame = 30 + i;

                        // The selected row uses the icon four sprites later, except while the
                        // correct answer is shown in state 5.
                        if (i == selectedAnswer && GameState.state != 5) iconFrame += 4;

                        Draw.drawSprite(iconFrame, 1 + playerBarOffset[i], rowTextY, 0, 0);
                        if (optionStyle >= 0) {
                            // The text comes through answerOrder, 1 past questionOffset because
                            // slot 0 holds the question.
                            Draw.drawText(g, 1, GameState.questions[questionSet][questionOffset + answerOrder[i] + 1], 104 + playerBarOffset[i], rowTextY, -1, 0x11 | optionStyle, -1);
                        }
                    } else {
                        Draw.drawSprite(55, playerBarOffset[i], rowY, 0, 0);
                    }
                } else {
                    Draw.drawSprite(55, playerBarOffset[i], rowY, 0, 0);
                }

                rowY += 18;
                rowTextY += 18;
            }

            // Question text area
            QuizScreens.paintTiledBand(g, contentY, innerPanelHeight);
            Draw.drawSprite(7, 0, contentY - 5, 0, 0);
            Draw.drawSprite(7, 0, contentY + innerPanelHeight, 0, 0);

            // The question text is only drawn once font 0 is loaded.
            if (Draw.fonts[0] != null) {
                short textStyle;

                // State 0 blinks the text through blinkColors. Other states hide it on their first
                // frame, except state 11, and then use style 256, 0 or 512 depending on the state
                // and the frame.
                if (GameState.state == 0) {
                    textStyle = blinkColors[GameState.frame % blinkColors.length];
                } else if (GameState.stateFrames <= 1 && GameState.state != 11) {
                    textStyle = -1;
                } else if (GameState.stateFrames == 2 && GameState.state != 11 || GameState.state != GameState.lastState && GameState.state != 1) {
                    textStyle = 256;
                } else if (GameState.state != 1 && GameState.state != 11 && GameState.state != 2 && GameState.state != 1) {
                    textStyle = 0;
                } else {
                    textStyle = 512;
                }

                if (textStyle >= 0) {
                    Draw.drawWrappedText(g, questionBuffer, questionText, null, 104, textX2, 198, 1, -1, 11, 5 | textStyle, false);
                }
            }

            // The right-or-wrong text shows on 4 of every 6 frames.
            if (GameState.state == 13 && GameState.frame > 4 && GameState.frame % 6 > 1) {
                Draw.drawText(g, 2, GameState.texts[answerCorrect ? 2 : 3], textX, buttonY, 3, 4, -1);
            }

            if (showAnswerTimer) {
                // The countdown bar's label is the remaining percentage.
                drawMemoryTimer(g, String.valueOf(timeBarPercent), (int)(TIME_LIMIT_MS[questionSet] - elapsedTime), TIME_LIMIT_MS[questionSet], memoryTimeWarning);
            }

            if (GameState.state == 11) {
                GameState.softKeyLeft = 42;
                GameState.softKeyRight = 46;
            } else {
                GameState.softKeyLeft = -1;
                GameState.softKeyRight = 46;
            }
        }

        // In game, the right soft key shows only while actions are enabled; the overlay always
        // uses keys 42 and 43.
        if (currentScreen == SCREEN_INTRO) {
            GameState.setSoftKeys(GameState.softKeyLeft, actionEnabled ? GameState.softKeyRight : -1);
            return;
        }
        GameState.setSoftKeys(42, 43);
    }

    /** Draws animated horizontal lines at the given y-coordinates. */
    public static void drawScanLines(Graphics g, int yTop, int yBot) {
        // The stripe phases run in opposite directions on the two lines, with an 18-frame cycle.
        Draw.drawStripe(g, 0, yTop, 208, 1, 255, 255, 255, 64, 0, 0, 10, GameState.frame % 18);
        Draw.drawStripe(g, 0, yBot, 208, 1, 255, 255, 255, 64, 0, 0, 10, (17 - GameState.frame % 18));
    }

    /** Draws a gradient panel with edge bands. */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        // A gradient body with light edge lines along its top and bottom.
        Draw.drawGradientBand(g, x, y, w, h, 96, 0, 0, 192, 32, 40, 14);
        Draw.drawEdgeBand(g, x, y, w, 1, 255, 255, 255, 136, 80, 80, 8);
        Draw.drawEdgeBand(g, x, y + h, w, 1, 255, 255, 255, 136, 80, 80, 8);
    }

    /** Draws a gradient panel with a scrolling tiled pattern; team selects the blue variant. */
    public static void drawBackgroundPanel(Graphics g, int x, int y, int w, int h, boolean team) {
        // The background is two mirrored gradient halves, full width whatever x and w are.
        if (team) {
            Draw.drawGradientBand(g, 0, y, 208, h >> 1, 0, 0, 192, 0, 0, 80, 16);

            Draw.drawGradientBand(g, 0, y + (h >> 1), 208, h - (h >> 1), 0, 0, 80, 0, 0, 192, 16);
        } else {
            Draw.drawGradientBand(g, 0, y, 208, h >> 1, 96, 0, 0, 32, 0, 0, 16);

            Draw.drawGradientBand(g, 0, y + (h >> 1), 208, h - (h >> 1), 32, 0, 0, 96, 0, 0, 16);
        }

        // Tiles scroll 1 pixel per frame down and right, repeating every 35 rows and 140 columns,
        // and are pulled back by the sprite-59 margins so the edges stay covered.
        int stripeY = y + GameState.frame % 35;
        int stripeX = x + GameState.frame % 140;

        // Tiles are clipped to the panel, then the clip is restored to the whole 208-pixel screen.
        g.setClip(x, y, w, h);

        while (stripeY < y + h + gridOffsetX) {
            int col = stripeX;

            while (col < x + w + gridOffsetY) {
                Draw.drawSprite(team ? 9 : 8, col - gridOffsetY, stripeY - gridOffsetX, 0, 0);
                col += 140;
            }

            stripeY += 35;
        }

        g.setClip(0, 0, 208, 208);
    }

    /** Paints the bar chart of the scores per section. */
    private static void drawBarChart(Graphics g) {
        int prevY = 0;
        QuizScreens.paintBackground(g);
        Draw.drawSprite(59, 5, 7, 0, 0);
        g.setColor(0);
        g.fillRect(0, panelTopY, 208, Draw.sizes[0]);
        Draw.drawText(g, 0, GameState.texts[60], 104, panelTopY, 0, 5, -1);
        Draw.drawStripe(g, 0, panelTopY, 208, 1, 255, 255, 255, 0x0, 0, 96, 10, GameState.frame % 18);
        Draw.drawStripe(g, 0, panelTopY + Draw.sizes[0] - 1, 208, 1, 255, 255, 255, 0x0, 0, 96, 10, (17 - GameState.frame % 18));
        int blinkFrame;

        // The blink phase runs 0, 1, 2, 3, 2, 1 over six frames: frame % 6 of 4 gives 2, and 5
        // gives 1.
        if ((blinkFrame = GameState.frame % 6) >= 4) blinkFrame = 3 - (blinkFrame - 4 + 1);

        // Maps the phase to a blend amount of 0, 85, 170 or 255.
        int tintValue = blinkFrame * 255 / 3;
        // Bars are centered in equal columns: with 4 players the spacing is 52 and the first
        // center 26.
        int barX = 208 / playerCount >> 1;
        int spacing = 208 / playerCount;

        for (int i = 0; i < playerCount; i++) {
            int baseY = graphBaseY;
            int u;

            // One stacked segment per finished section
            for (u = 0; u <= historyIndex; u++) {
                // The top segment is this section's animated gain, slot 0 is its own total, and
                // the others are differences between consecutive slots. Each is scaled by
                // graphHeight / graphMaxValue; with a 100-pixel graph, 900 points of 4500 is 20
                // pixels.
                if (u == historyIndex) prevY = baseY - (animatedScores[i] - roundStartScores[i]) * graphHeight / graphMaxValue;
                else if (u == 0) prevY = baseY - scoreHistory[i][0] * graphHeight / graphMaxValue;
                else prevY = baseY - (scoreHistory[i][u] - scoreHistory[i][u - 1]) * graphHeight / graphMaxValue;

                int segmentHeight = baseY - prevY;

                if (i == leaderIndex) g.setColor(Draw.blend(CENTER_BAR_COLORS[u], 16777215, tintValue));
                else g.setColor(CENTER_BAR_COLORS[u]);

                // The right face is 17 pixels wide, with a wedge under its base narrowing by 2 per
                // line from 15. The left face below mirrors it, giving the segment a pointed base.
                g.fillRect(barX, baseY - segmentHeight, 17, segmentHeight);
                int lineY = baseY;
                int lineW = 15;

                while (lineW > 0) {
                    g.fillRect(barX, lineY, lineW, 1);
                    lineW -= 2;
                    lineY++;
                }

                if (i == leaderIndex) g.setColor(Draw.blend(LEFT_BAR_COLORS[u], 16777215, tintValue));
                else g.setColor(LEFT_BAR_COLORS[u]);

                g.fillRect(barX - 17, baseY - segmentHeight, 17, segmentHeight);
                lineY = baseY;
                lineW = 15;

                while (lineW > 0) {
                    g.fillRect(barX - lineW, lineY, lineW, 1);
                    lineW -= 2;
                    lineY++;
                }

                // The next segment stacks on top of this one.
                baseY = prevY;
            }

            // After the loop u is historyIndex + 1, so the cap takes the next color. It is two
            // wedges, one from 34 pixels narrowing downward and one from 30 narrowing upward.
            if (i == leaderIndex) g.setColor(Draw.blend(RIGHT_BAR_COLORS[u], 16777215, tintValue));
            else g.setColor(RIGHT_BAR_COLORS[u]);

            int capY = prevY;
            int capW = 34;

            while (capW > 0) {
                g.fillRect(barX - (capW >> 1), capY, capW, 1);
                capW -= 4;
                capY++;
            }

            capY = prevY - 1;
            capW = 30;

            while (capW > 0) {
                g.fillRect(barX - (capW >> 1), capY, capW, 1);
                capW -= 4;
                capY--;
            }

            // Sits the player icon on the bar's top using half the sprite's height from its data.
            short iconHalf = Draw.spriteData[playerIconIds[i]][4];

            Draw.drawSprite(playerIconIds[i], barX, prevY - (iconHalf >> 1) + 4, 0, 0);
            Draw.drawText(g, 1, playerNames[i], barX, prevY - 20 - Draw.sizes[1], -1, 5, -1);
            Draw.drawText(g, 1, String.valueOf(animatedScores[i]), barX, graphBaseY + 9, -1, 5, -1);
            barX += spacing;
        }

    }

    /** Draws the 5x4 memory card grid. */
    private static void drawMemoryGrid(Graphics g) {
        QuizScreens.paintBackground(g);
        Draw.drawSprite(59, 5, 7, 0, 0);

        // Cells are 30 pixels on a 33-pixel pitch, starting at x 22.
        int rowY = memoryGridStartY;
        for (int row = 0; row < 4; row++) {
            int colX = 22;
            for (int col = 0; col < 5; col++) {
                int drawW = 27;
                int spriteFrame = -1;
                int bgColor = 9892;

                switch (gridStates[row][col]) {
                    case 0: // face down; the first picked card blinks
                        bgColor = 9892;
                        // The first picked card shows its back on only 2 of every 4 frames, so it
                        // blinks.
                        if (pendingY != row || pendingX != col || (GameState.frame & 3) <= 1) spriteFrame = 61;
                        break;
                    case 1: // face up, waiting
                        bgColor = 15372288;
                        spriteFrame = 62 + gridValues[row][col];
                        break;
                    case 2: // turning face up
                        // A fully turned card shows its face. Mid-turn, a card is drawn as a
                        // colored block whose width follows the flip.
                        if (gridAnimState[row][col] <= -1024) {
                            bgColor = 15372288;
                            drawW = 27;
                            spriteFrame = 62 + gridValues[row][col];
                        } else {
                            if (gridAnimState[row][col] > 0) {
                                bgColor = Draw.blend(1052688, 9892, gridAnimState[row][col] * 255 / 1024);
                            } else {
                                bgColor = Draw.blend(1052688, 15372288, (1024 + gridAnimState[row][col]) * 255 / 1024);
                            }
                            // Width follows the flip's magnitude, rounded down to even so the card
                            // stays centered: 512 gives 13, then 12.
                            drawW = (Math.abs(gridAnimState[row][col]) * 27 / 1024) >> 1 << 1;
                            spriteFrame = -1;
                        }
                        break;
                    case 3: // turning face down
                        if (gridAnimState[row][col] >= 1024) {
                            bgColor = 9892;
                            drawW = 27;
                            spriteFrame = 61;
                        } else {
                            if (gridAnimState[row][col] < 0) bgColor = Draw.blend(4210752, 15372288, (-gridAnimState[row][col]) * 255 / 1024);
                            else bgColor = Draw.blend(4210752, 9892, (1024 - gridAnimState[row][col]) * 255 / 1024);
                            drawW = (Math.abs(gridAnimState[row][col]) * 27 / 1024) >> 1 << 1;
                            spriteFrame = -1;
                        }
                        break;
                    case 4: // matched, blinking
                        bgColor = 15372288;
                        if ((gridDelay[row][col] & 1) != 1) spriteFrame = 62 + gridValues[row][col];
                        break;
                    default:
                        break;
                }

                g.setColor(bgColor);
                // The face block is centered on the cell and two pixels below its top.
                g.fillRect(colX + 15 - (drawW >> 1), rowY + 1 + 1, drawW, 27);
                g.setColor(9928959); // Cell border

                int i;
                // After this one-pass loop i is 1, so the black frame below sits one pixel inside
                // the border.
                for (i = 0; i < 1; i++) {
                    g.drawRect(colX + i, rowY + i, 30 - i * 2, 30 - i * 2);
                }

                g.setColor(0);
                g.drawRect(colX + i, rowY + i, 30 - i * 2, 30 - i * 2);

                // During the success marquee, faces show in a diagonal band that moves with the
                // frame: on 2 of every 4 steps of (3 - frame + col + row) & 3.
                if (GameState.state == 46) {
                    if (spriteFrame >= 0 && (3 - GameState.frame + col + row & 3) <= 1) {
                        Draw.drawSprite(spriteFrame, colX + 15, rowY + 15, 0, 0);
                    }
                } else {
                    if (spriteFrame != -1) Draw.drawSprite(spriteFrame, colX + 15, rowY + 15, 0, 0);

                    if (cardY == row && cardX == col) {
                        // The four cursor edges take four consecutive colors starting at a
                        // frame-dependent shift, so the colors rotate around the border.
                        int shift = 3 - (GameState.frame & 3);

                        g.setColor(CURSOR_COLORS[shift]);
                        g.fillRect(colX, rowY, 30, 1);
                        shift = shift + 1 & 3;

                        g.setColor(CURSOR_COLORS[shift]);
                        g.fillRect(colX + 31 - 1, rowY, 1, 30);
                        shift = shift + 1 & 3;

                        g.setColor(CURSOR_COLORS[shift]);
                        g.fillRect(colX + 1, rowY + 31 - 1, 30, 1);
                        shift = shift + 1 & 3;

                        g.setColor(CURSOR_COLORS[shift]);
                        g.fillRect(colX, rowY + 1, 1, 30);
                    }
                }

                colX += 33;
            }

            rowY += 33;
        }

        // In state 46 the bonus label is blanked every fourth frame.
        if (GameState.state == 46 && (GameState.frame & 3) == 0) {
            drawMemoryTimer(g, "", (int)(TIME_LIMIT_BONUS[questionSet] - memoryElapsed), TIME_LIMIT_BONUS[questionSet], memoryTimeWarning);
        } else {
            drawMemoryTimer(g, String.valueOf(bonusPoints), (int)(TIME_LIMIT_BONUS[questionSet] - memoryElapsed), TIME_LIMIT_BONUS[questionSet], memoryTimeWarning);
        }

        // Both memory-round endings show the marquee over the grid.
        if (GameState.state == 46 || GameState.state == 47) {
            QuizScreens.drawMarquee(g);
            Draw.drawSprite(7, 0, (208 - titleWidth) / 2 - 5, 0, 0);

            Draw.drawSprite(7, 0, (208 - titleWidth) / 2 + titleWidth, 0, 0);
        }
    }

    /** Draws the countdown timer bar with optional warning blink. */
    private static void drawMemoryTimer(Graphics g, String label, int remaining, int limitMs, boolean warning) {
        // Fill width is 72 pixels scaled by the time remaining, snapped down to a multiple of 3:
        // 5000 of 20000 ms gives 18.
        int fillWidth = 72 * remaining / limitMs / 3 * 3;

        Draw.drawSprite(54, 46, 187, 0, 0);
        Draw.drawText(g, 1, label, 65, 196, -1, 17, -1);
        // With the warning on, the fill hides on even frames, but only in state 11 or states 40 to
        // 45.
        if (!warning || (GameState.frame & 1) != 0
                 || (GameState.state != 11 && (GameState.state < 40 || GameState.state >= 46))) {
            // Clipping to fillWidth from x 85 cuts sprite 53 to the remaining time.
            g.setClip(85, 0, fillWidth, 208);
            Draw.drawSprite(53, 85, 192, 0, 0);
            g.setClip(0, 0, 208, 208);
        }
    }

    /** Draws the animated tiled background. */
    private static void drawBackgroundPattern(Graphics g) {
        g.setColor(128);
        g.fillRect(0, 0, 208, 208);

        // 40-pixel tiles scroll 1 pixel per frame down and right. Every 40 frames the sprite group
        // moves through 0, 3 and 6, so sprites 72 to 80 are used.
        int rowY = GameState.frame % 40;
        int spriteBase = GameState.frame % 120 / 40 * 3;
        int colX = GameState.frame % 40;
        int colIdx = GameState.frame % 120 / 40;

        // The loops run past the screen edge so the tiles shifted by -17 and -14 still cover it.
        while (rowY < 236) {
            int si = colIdx;
            int px = colX;
            while (px < 243) {
                Draw.drawSprite(72 + spriteBase + si, px - 17, rowY - 14, 0, 0);
                px += 40;
                // Each column steps one sprite back within the group of three.
                si = (si + 2) % 3;
            }
            rowY += 40;
            // Each row steps one group back, shifting the pattern diagonally.
            spriteBase = (spriteBase + 6) % 9;
        }
    }

    /** Updates the presenter's blink counters and draws the presenter sprite. */
    private static void updateBlink() {
        // Places the presenter so its sprite offsets put it against x 208 and the panel top at y
        // 134.
        iconY = 134 - iconOffsetY;
        iconX = 208 - iconOffsetX;

        // While idle, each call has a 1-in-10 chance, randomInt(10) == 0, of starting a 2-step
        // count on blinkCounter1.
        if (blinkCounter1 <= 0) {
            if (Input.randomInt(10) == 0) blinkCounter1 = 2;
        } else {
            blinkCounter1--;
        }

        // While textTimer runs, blinkCounter2 cycles 2, 1, 0; otherwise it stays 0.
        if (textTimer > 0) {
            if (blinkCounter2 <= 0) blinkCounter2 = 2;
            else blinkCounter2--;
        } else {
            blinkCounter2 = 0;
        }

        if (textTimer > 0) textTimer--;

        // scrollOffset shifts the sprite right while it slides in on the results screen.
        Draw.drawSprite(18, iconX + scrollOffset, iconY, 0, 0);
    }

    /** Draws horizontal streaks that scroll across a Y range. */
    private static void drawFloatingBubbles(Graphics g, int yMin, int yMax) {
        for (int i = 0; i < LAYOUT_OPTIONS_2_4.length; i++) {
            for (int u = 0; u < LAYOUT_OPTIONS_2_4[i]; u++) {
                // Layer i streaks are longer (8 + 4i) and, through the speed below, faster.
                int w = 8 + i * 4;

                LAYOUT_OPTION_X[i][u] += layoutOptionSpeed[i][u];

                // Once a streak's left end passes x 208 it wraps to 0. Arrays start at 0, so on
                // the first call every streak also takes the restart branch.
                if (LAYOUT_OPTION_X[i][u] - w >= 208) {
                    LAYOUT_OPTION_X[i][u] = 0;
                }

                // Restarting streaks get a new row and speed
                if (LAYOUT_OPTION_X[i][u] == 0) {
                    // A restarting streak gets a random row from yMin and a speed of 6 + 3i plus
                    // randomInt(3) pixels per frame.
                    layoutOptionY[i][u] = yMin + Input.randomInt(yMax);
                    layoutOptionSpeed[i][u] = 6 + 3 * i + Input.randomInt(3);
                }

                int px = LAYOUT_OPTION_X[i][u] - w;

                g.setColor(64, 64, 255);

                // An 8-pixel head, then i segments each shifted 5 pixels further and brighter, so
                // layer 0 draws only the head.
                g.fillRect(px, layoutOptionY[i][u], 8, 1);
                px += 8;

                for (int j = 0; j < i; j++) {
                    g.setColor(64 + j * 64, 64 + j * 64, 255);
                    g.fillRect(px, layoutOptionY[i][u], w, 1);
                    px += 5;
                }
            }
        }
    }
}
