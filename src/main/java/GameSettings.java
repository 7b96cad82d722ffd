/*
 * Runs the quiz game's screens and holds all of its shared state as static fields. Each time
 * GameState.state changes, enterState prepares the new state. Once per frame, tick moves the
 * current state forward from key input and elapsed time, and paint draws it. A section runs intro
 * banners, a slide-in, then per-question states (intro, shuffle, timed answering, lock, verdict,
 * streak bonus, reveal), an end banner and a cumulative score chart; single-player can add a
 * memory-card grid round. Time spent in the pause overlay, opened and closed through setScreen, is
 * taken out of the state timers. resetGame must run before the first state is entered.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is only ever one game, and all screens read and write the same
 * fields. The static initializers below run in source order and read tables from Gfx and
 * GameState, so those tables must be ready when this class loads.
 */
public final class GameSettings
{

    /*================================================================
     *  GAME DATA CONSTANTS
     *===============================================================*/

    /** Pause menu layout. */
    public static final byte[][] pauseMenu = { { 22 }, { 11, 12, 13, 14 }, { 21 } };

    /** Quit confirmation layout. */
    public static final byte[][] quitMenu = { { 8 }, { 7 } };

    /** Section type bit masks, used to assign questions of each type to sections. */
    public static final int[] sectionTypeMasks = { 0x01, 0x02, 0x04, 0x08, 0x10 };

    /** String IDs of the two-part section name (one pair per section). */
    public static final byte[][] sectionTextIds = { { 28, 29 }, { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 } };

    /** String IDs of the two-part capstone round title. */
    public static final byte[] finalNameIds = { 38, 39 };

    /** Number of questions per section (drives array sizes and logic). */
    public static final short[] questionsPerSection = { 10, 10, 10, 10, 10 };

    /** Per-section answer time limit (ms): 20 s for the first section, 10 s for the others. */
    public static final int[] timeLimits = { 20000, 10000, 10000, 10000, 10000 };

    /**
     * Line height of font 1 plus 2 px; the next five constants chain from it. With a glyph height
     * of 8 this is 10, layoutTop is 21, layoutBottom is 72, layoutMiddle is 60 and layoutOffset is
     * 27, so changing the font table moves the whole question panel.
     */
    public static final int layoutHeight = Gfx.fontLineHeight[1] + 2;
    /**
     * Top y of the message area; setMessage centers wrapped question text between this and this
     * plus layoutBottom.
     */
    public static final int layoutTop = 13 + GameSettings.layoutHeight - 2;
    /**
     * Height of the message area, the room left above y 91 after layoutTop plus 2 px; setMessage
     * centers its wrapped lines inside it.
     */
    public static final int layoutBottom = 91 - GameSettings.layoutTop + 2;
    /**
     * Panel height: 12 px less than the message area, with /2*2 rounding down to an even number so
     * that the centering below divides evenly.
     */
    public static final int layoutMiddle = (GameSettings.layoutBottom - 12) / 2 * 2;
    /**
     * Top y of the striped panel, centred in the message area; paint draws the stripes and both
     * rule sprites from this y.
     */
    public static final int layoutOffset = GameSettings.layoutTop + (GameSettings.layoutBottom - GameSettings.layoutMiddle) / 2;
    /**
     * Y of the right/wrong verdict text shown in state 13: the panel top plus half the room left
     * after font 2's height, halved again and rounded down to even.
     */
    public static final int layoutEnd = GameSettings.layoutOffset + (GameSettings.layoutMiddle - Gfx.fontLineHeight[2]) / 2 / 2 * 2;

    /**
     * X of the verdict text. It is set on entering state 13 from the width of the chosen string,
     * so the text is roughly centred on the 128 px screen at an even x.
     */
    public static int messageX;

    /*================================================================
     *  GAME DATA TABLES
     *===============================================================*/

    /** String IDs for section description lines shown on the section banner screen. */
    public static final int[][] sectionTextGroups = { { 48 }, { 51 }, { 49, 50 }, { 52, 53 }, { 54, 55 } };

    /** String IDs of the capstone round introduction texts. */
    public static final int[] finalTextIds = { 56, 57, 58, 59 };

    /** String IDs of the single-player introduction texts. */
    public static final int[] singleIntroTextIds = { 22, 23, 24, 25, 26, 27 };

    /** String IDs of the multiplayer introduction texts. */
    public static final int[] multiIntroTextIds = { 22, 43, 44, 45, 46, 47 };

    /** String IDs of the end-of-section texts. */
    public static final int[] endTextIds = { 8 };

    /** String IDs of the game-over texts. */
    public static final int[] gameOverTextIds = { 1 };


    /*================================================================
     *  GAME STATE VARIABLES
     *===============================================================*/

    /** String indices of the question texts to load for the current section. */
    public static short[] questionSlotCells;

    /** Answer index shown in each answer slot; answer 0 is the correct one. */
    public static byte[] slotAnswers;

    /** The current section the player is going through */
    public static byte currentSection;

    /** The short of question type */
    public static short questionType;

    /** Index of the current question within the section. */
    public static short questionNumber;

    /** The base for finding the correct question array */
    public static short questionBase;

    /** The selected answer in question screen, is 0, 1, 2 and 3 locally */
    public static byte selectedSlot;

    /** True means that user has just locked in an answer */
    public static boolean answerLocked;

    /** Timestamp (in milliseconds) when the current state was entered. */
    public static long stateStartTime;

    /** Amount of time (in msec) that the game has been paused since the beginning of the state. */
    public static long pausedTime;

    /** Timestamp (in milliseconds) when the pause menu was opened during a question. */
    public static long questionPauseStart;

    /** Elapsed time in millisecond. */
    public static long elapsedTime;

    /** Remaining time in percent; when it reaches zero, it's time up. */
    public static int timerPercent;

    /** True where the player answered the question correctly [player][question number]. */
    public static boolean[][] questionAnswered;

    /** Streak bonus level per player (0-3), indexes streakBonus. */
    public static byte[] streakLevel;

    /** Player scores */
    public static int[] playerScore;

    /**
     * Start-index array handed to Gfx.wrapText and Gfx.drawTextBlock together with messageTexts;
     * setMessage and setBanner set its only entry to 0 before each wrap.
     */
    public static short[] messageArgs;

    /**
     * One-element holder for the current message, because only one string is wrapped and drawn at
     * a time.
     */
    public static String[] messageTexts;

    /**
     * Value returned by Gfx.wrapText. setMessage multiplies it by 8 and setBanner by 9 to get
     * messageHeight.
     */
    public static byte messageLines;

    /** Y position for centering text */
    public static int messageY;

    /**
     * Pixel height of the wrapped message; it is used only to work out the centred y in messageY.
     */
    public static int messageHeight;

    /** Frames of talking animation left for the current banner text. */
    public static int captionTimer;

    /** Random idle animation countdown. */
    public static int bubbleTimerA;

    /** Animation countdown while captionTimer runs. */
    public static int bubbleTimerB;

    /**
     * Draw position of sprite 18. updateScene recomputes it every frame as 128 minus sceneWidth
     * for x and 110 minus sceneHeight for y.
     */
    public static int sceneOffsetX;
    public static int sceneOffsetY;
    /**
     * Extra x shift added to sprite 18. State 50 starts it at half of entry 3 of that sprite's
     * frame data, and tick halves it every frame, for example 40, 20, 10, 5, 2, 1, 0, so the
     * sprite eases in and stops. State 21 resets it to 0.
     */
    public static int scrollOffset;

    /**
     * sceneHeight holds entry 4 of sprite 18's frame data and sceneWidth holds entry 3. The header
     * constants below read entries 4 and 3 of sprite 59 as height and width.
     */
    public static final int sceneHeight = Gfx.frameData[18][4];
    public static final int sceneWidth = Gfx.frameData[18][3];

    /** Index of the banner text page being shown. */
    public static byte menuIndex;

    /**
     * Set when the banner shows its last page, either on entry when the list has one page or when
     * menuIndex reaches the last index. paint then blinks a still red marker instead of the moving
     * green one. Leaving the banner is driven by menuIndex, not by this flag.
     */
    public static boolean onLastItem;

    /** Halved every frame on the question intro screen. */
    public static int pointsPerTick;

    /** Frames since the answer was locked. */
    public static int holdCounter;

    /** Whether each answer slot can still be chosen. */
    public static boolean[] slotActive = new boolean[4];

    /** Currently active screen (0=game, 1=pause menu, 2=confirmation). */
    public static int currentScreen;

    /** Pending screen transition (applied after current frame). */
    public static int pendingScreen;

    /** Flag to trigger a screen transition. */
    public static boolean screenChanged;

    /* ---- Streak background data (4 streak types) ---- */
    public static final int[] bubbleCounts =
        {
            3, 4, 5, 6
        };
    /** Streak x-positions [type][streak]. */
    public static final int[][] bubblePos = new int[GameSettings.bubbleCounts.length][];
    /** Streak speeds [type][streak]. */
    public static final int[][] bubbleSpeed = new int[GameSettings.bubbleCounts.length][];
    /** Streak y-positions [type][streak]. */
    public static final int[][] bubbleY = new int[GameSettings.bubbleCounts.length][];

    /* ---- Caption / scroll-text animation data ---- */
    /** Character strings for scrolling captions [line]. */
    public static String[][] charStrings = new String[2][];
    /** Character x-positions (fixed-point) [line][char]. */
    public static int[][] charPosX = new int[2][];
    /** Animated character x-offsets (fixed-point) [line][char]. */
    public static int[][] charVelX = new int[2][];
    /** Current scroll frame index per caption line. */
    public static int[] charScrollIndex = new int[2];
    /** Font index per caption line. */
    public static int[] charFont = new int[2];
    /** Whether settled caption characters start moving again [line]. */
    public static boolean[] charFlash = new boolean[2];

    /** Bit-flags marking used question IDs per type (prevents repeats). [type][word] */
    public static final int[][] pickedBits = new int[5][];
    /** Count of used (marked) questions per type. */
    public static final int[] pickedCount = new int[5];

    /**
     * Gives each question type one bit per question. A type has stringCounts[3+type]/5 questions
     * (five strings each), stored 16 bits to an int plus one extra word. For example, 160 strings
     * make 32 questions and 32/16+1 = 3 ints. This block reads GameState.entryCounts, so that
     * table must already be filled.
     */
    static
    {
        for (int idx = 0; idx < 5; idx++)
        {
            GameSettings.pickedBits[idx] = new int[GameState.entryCounts[3 + idx] / 5 / 16 + 1];
        }
    }

    /**
     * Number of players scored and charted: 4 in single-player (the human plus three AI
     * opponents), humanCount in multiplayer.
     */
    public static int playerCount;
    /**
     * Number of players who actually answer questions; resetGame forces it to 1 in single-player.
     * loadQuestionTexts draws questions only for these players, and paint draws one score strip
     * for each.
     */
    public static int humanCount;
    public static boolean multiplayer;
    /**
     * When false, paint draws all four answer bars empty. enterState clears it on every entry, and
     * only the question-related states set it again.
     */
    public static boolean showSlots;
    /**
     * Controls whether paint draws the countdown bar; like showSlots, it is cleared on every state
     * entry.
     */
    public static boolean showTimer;

    /** Per-player flag, cleared when the player answers wrong. */
    public static boolean[] playerDone = new boolean[4];

    /** Index of player currently selecting an answer. */
    public static int currentPlayer;

    /**
     * Set when state 13 is entered by checking whether the chosen slot holds answer 0. tick state
     * 13 reads it to pick the next state, and paint reads it to choose the verdict text and the
     * score blink.
     */
    public static boolean answerCorrect;

    /** Player / AI display names. */
    public static String[] playerNames = new String[4];

    /** Default names of the four players. */
    public static String[] defaultNames = {
        "YOU",
        "PYR2",
        "PYR3",
        "PYR4"
    };

    /** AI opponent default names. */
    public static final String[] aiNames = { "MAX", "ALEX", "RYAN" };

    /**
     * Range passed to nextRandom when resetGame picks AI names. resetGame draws three distinct
     * names, so aiNames needs at least three entries or its redraw loop never ends.
     */
    public static final int playerNameCount = GameSettings.aiNames.length;

    /** Index into aiNames for each of the 3 opponents. */
    public static byte[] aiNameIndex = new byte[4];

    /** Player avatar sprite indices (icons). */
    public static int[] playerIconIds = new int[4];

    /** CPU difficulty: 0 = novice, 1 = average, 2 = expert. */
    public static byte[] aiSkill = new byte[4];

    /** Per-frame text style flags for the highlighted text (-1 hides it). */
    public static final short[] hoverTable =
        {
            -1, 256, 0, 0, 0, 256
        };

    /** Streak bonus points per streak level. */
    public static final int[] streakBonus =
        {
            0, 50, 100, 150
        };

    /**
     * Sizes every per-player, per-question array to the largest questionsPerSection entry, so any
     * section fits. With all sections at 10, each row holds 10 entries.
     */
    static
    {
        GameSettings.streakLevel = new byte[4];
        GameSettings.playerScore = new int[4];

        short maxCount = 0;
        for (int idx = 0; idx < GameSettings.questionsPerSection.length; idx++)
        {
            if (GameSettings.questionsPerSection[idx] > maxCount)
            {
                maxCount = GameSettings.questionsPerSection[idx];
            }
        }

        // Four rows regardless of humanCount, so any multiplayer count up to four fits. Only the
        // first humanCount rows are filled per section.
        GameSettings.questionOrder = new short[4][];
        for (int idx = 0; idx < GameSettings.questionOrder.length; idx++)
        {
            GameSettings.questionOrder[idx] = new short[maxCount];
        }

        // Room for five string indices per question (the question and four answers) for up to four
        // players in any section: 4*10*5 = 200. loadQuestionTexts fills
        // humanCount*questionsPerSection*5 of them from the start.
        GameSettings.questionSlotCells = new short[4 * maxCount * 5];
        GameSettings.slotAnswers = new byte[4];
        GameSettings.questionAnswered = new boolean[4][];
        for (int idx = 0; idx < 4; idx++)
        {
            GameSettings.questionAnswered[idx] = new boolean[maxCount];
        }

        // Single-element arrays: the message code only ever wraps one string, at index 0.
        GameSettings.messageArgs = new short[1];
        GameSettings.messageTexts = new String[1];
    }

    /**
     * Vertical shift of each player's score strip. In state 22 paint halves it until it reaches 0,
     * so the strip slides into place. In state 23 paint doubles it from 1 up to a cap, so the
     * strip slides back out. Each player starts 4 frames after the previous one.
     */
    public static int[] slideOffsets = new int[4];
    /**
     * Horizontal shift of each answer bar: 0 is in place and -128 is off the left edge. In state 1
     * paint halves it toward 0 (-128, -64, ..., -1, 0). In states 0 and 23 paint doubles it from
     * -1 out to -128. Each bar starts 4 frames after the previous one.
     */
    public static int[] barOffsets = new int[4];

    /*================================================================
     *  CAPSTONE GRID VARIABLES
     *===============================================================*/

    /** Time limits for the capstone round (ms): 55s, 45s, 35s, 25s. */
    public static final int[] roundTimeLimits =
        {
            55000, 45000, 35000, 25000
        };
    /** Frames left of the streak bonus blink. */
    public static int flashTimer;
    /** Bonus score earned by remaining capstone time. */
    public static int bonusPoints;

    /* ---- Capstone memory matching grid ---- */
    /** Colours cycled around the grid cursor border. */
    public static final int[] borderColors =
        {
            0x0000FF, 0x4040FF, 0x8080FF, 0xC0C0FF
        };

    /** Height of the header sprite. */
    public static final int headerHeight = Gfx.frameData[59][4];
    /** Width of the header sprite. */
    public static final int headerWidth = Gfx.frameData[59][3];
    /** Grid rendering top-left y. */
    public static final int gridTop = 5 + GameSettings.headerHeight + (155 - GameSettings.headerHeight - 14 - 84 - 6) / 2;

    /**
     * Grid cursor. handleGridInput keeps the column in 0..4 and the row in 0..3, and both are used
     * as cardIds[row][col].
     */
    public static int cursorCol;
    public static int cursorRow;

    /** 4x5 grid cell contents: card face index (-1=empty). */
    public static byte[][] cardIds = new byte[4][5];
    /** 4x5 grid cell visual state: 0=hidden, 1=face-up, 2=turning up, 3=turning down, 4=matched. */
    public static byte[][] cardStates = new byte[4][5];
    /** 4x5 animation position: negative = showing face, positive = showing back, magnitude = progress. */
    public static int[][] cardPos = new int[4][5];
    /** 4x5 match-pair link: column of the card picked before it (-1 if none). */
    public static byte[][] pairCol = new byte[4][5];
    /** 4x5 match-pair link: row of the card picked before it (-1 if none). */
    public static byte[][] pairRow = new byte[4][5];
    /** 4x5 cell timer: auto-flip countdown or match-display countdown. */
    public static byte[][] cardTimers = new byte[4][5];
    /** Columns of the two picked cards. */
    public static int[] pickCol = new int[2];
    /** Rows of the two picked cards. */
    public static int[] pickRow = new int[2];
    /** Column of the first card picked in capstone (-1 = none). */
    public static int firstPickCol;
    /** Row of the first card picked in capstone (-1 = none). */
    public static int firstPickRow;
    /** Number of cards successfully matched by the player. */
    public static byte matchCount;

    /*================================================================
     *  CHART SCREEN STATE VARIABLES
     *===============================================================*/

    /** Whether the capstone round is being played. */
    public static boolean finalRound;

    /**
     * Colours of the left faces of chart segments, indexed by chart step. paintBars reads this
     * table and rightBarColors for steps 0..chartSection, and topBarColors for chartSection+1,
     * which is why the cap table has one more entry.
     */
    public static final int[] leftBarColors =
        {
            0xFF3000, 0xFF5000, 0xFF7000, 0xFF9000, 0xFFA000, 0xFFB000, 0xFFC000, 0xFFD000, 0xFFE000
        };
    public static final int[] rightBarColors =
        {
            0xDF1000, 0xDF3000, 0xDF5000, 0xDF7000, 0xDF8000, 0xDF9000, 0xDFA000, 0xDFB000, 0xDFC000
        };
    public static final int[] topBarColors =
        {
            0xFF4000, 0xFF4000, 0xFF6000, 0xFF8000, 0xFFA000, 0xFFB000, 0xFFC000, 0xFFD000, 0xFFE000, 0xFFF000
        };

    /** Y of the chart title bar. */
    public static final int bannerY = 15 + GameSettings.headerHeight;
    /** Y of the chart baseline. */
    public static final int chartBaseY = 160 - Gfx.fontLineHeight[1] * 2 - 6;
    /** Y of chart top (highest bars). */
    public static final int chartLabelY = GameSettings.bannerY + Gfx.fontLineHeight[0] + 5 + Gfx.fontLineHeight[1] + 15;
    /** Chart pixel height for chartMax. */
    public static final int chartScale = GameSettings.chartBaseY - GameSettings.chartLabelY;

    /** Maximum chart value (used for normalizing bar heights). */
    public static int chartMax;

    /** Snapshot of each player's score at the start of this section. */
    public static int[] startScores = new int[4];

    /** Per-player animated display values (counts up to actual score). */
    public static int[] displayScores = new int[4];

    /** Player with the highest displayed score (leader). */
    public static int leaderIndex;
    /**
     * Displayed score of leaderIndex, recomputed every frame in tick state 25 while the scores
     * count up.
     */
    public static int leaderScore;

    /** Height of the section name panel. */
    public static final int scoreRowHeight = Gfx.fontLineHeight[3] * 2;
    /** Y of the game-over caption. */
    public static final int scoreRowY = 5 + GameSettings.headerHeight;
    /** Vertical spacing between consecutive score lines. */
    public static final int scoreGap = Gfx.fontLineHeight[3] / 3;
    /** Height of the player name + icon panel at game end. */
    public static final int panelHeight = 2 * Gfx.fontLineHeight[3] + GameSettings.scoreGap * 2 + 19;
    /** Y of the panel top rule. */
    public static final int panelTop = GameSettings.scoreRowY + Gfx.fontLineHeight[0] + (110 - GameSettings.scoreRowY - Gfx.fontLineHeight[3] - GameSettings.panelHeight) / 2;
    /** Y of the winner icon box inside the panel. */
    public static final int panelMid = GameSettings.panelTop + Gfx.fontLineHeight[3] + GameSettings.scoreGap;
    /** Y of the winner name/score line inside the panel. */
    public static final int panelBottom = GameSettings.panelMid + 19;

    /*================================================================
     *  GAME OVER VARIABLES
     *===============================================================*/

    /** Player with the highest score at the end of the section. */
    public static int winnerIndex;
    /** Largest slideSize of the high score animation. */
    public static final int maxScrollStep;
    /** Place reached in the high score table (4 = none). */
    public static int highScoreRank;

    /*================================================================
     *  HIGH SCORE ANIMATION VARIABLES
     *===============================================================*/

    public static int slideOffset;
    /**
     * Height in px of the coloured band on the high-score screen. It doubles from 1 up to
     * maxScrollStep, then later halves back to 0.
     */
    public static int slideSize;

    /*================================================================
     *  SECTION KEYS
     *===============================================================*/
    public static int chartSection;
    /**
     * Whether the pause key is accepted and the right soft key is drawn. enterState clears it on
     * every entry, and each state that allows pausing sets it again.
     */
    public static boolean menuEnabled;

    /*================================================================
     *  GAME DATA VARIABLES
     *===============================================================*/

    /** Questions for the current round. questionOrder[player][questionIndex] */
    public static short[][] questionOrder;

    /** Chart bar values: chartValues[player][chart step]. */
    public static int[][] chartValues;

    /**
     * Capstone clock: the elapsed time is the current time minus gameStartTime minus pausedTotal.
     */
    public static long gameStartTime;
    /**
     * Time taken off the capstone clock: time spent paused, plus 10000 ms for every matched pair,
     * so each match gives back ten seconds.
     */
    public static long pausedTotal;
    /**
     * Time the pause overlay opened during the grid states, or -1. It is read only when the
     * overlay closes.
     */
    public static long pauseStart;
    public static long gameElapsed;
    /**
     * True while less than a quarter of the current limit remains. Only the change from false to
     * true plays sound 9, so the warning fires once per countdown.
     */
    public static boolean lowTime;

    /*================================================================
     *  TITLE ANIMATION VARIABLES
     *===============================================================*/

    public static final int titleHeight;

    /**
     * The two trimmed halves of the section name, set in state 21. paint shows them as the
     * two-line header of the single-player question screen.
     */
    public static String nameA;
    public static String nameB;

    /**
     * Runs after the other static initializers. It sets the high-score band cap and the title
     * height from the font sizes, sets highScoreRank to 4 (no table place), and sizes chartValues
     * at two steps per section, e.g. 5 sections give 10 steps.
     */
    static
    {
        maxScrollStep = Gfx.fontLineHeight[0] * 4;
        GameSettings.highScoreRank = 4;
        GameSettings.chartValues = new int[4][GameSettings.questionsPerSection.length * 2];
        titleHeight = Gfx.fontLineHeight[2] + 12;
    }

    /*================================================================
     *  SECTION METHODS
     *===============================================================*/

    public static void setScreen(final int screen)
    {
        // The change is deferred: tick applies pendingScreen at the start of its next call, so the
        // current frame finishes on the old screen. Opening any overlay (a non-zero screen) first
        // stops the sound.
        GameSettings.pendingScreen = screen;
        GameSettings.screenChanged = true;
        if (screen != 0)
        {
            Sound.stop();
        }
    }

    /**
     * Starts a new game, or resumes one when QuizScreen.resuming is set. A resume keeps the
     * section, scores, chart and AI choices and only rebuilds names and buffers. It finishes by
     * switching to the intro banner state, 31 for multiplayer or 30 for single-player; both lead
     * to the section title, state 21.
     */
    public static void resetGame()
    {
        /* ---- Initialize menu ---- */
        GameSettings.screenChanged = false;
        GameState.loading = true;
        GameSettings.pendingScreen = 0;
        GameSettings.currentScreen = 0;
        // Frame rate used by the whole game. setBanner's caption timing assumes frames, so at 15
        // fps one second is 15 ticks.
        GameState.setFps(15);
        GameState.loading = true;

        // Clears every answered flag, so the progress dots in paint start empty even before state
        // 21 clears them again.
        for (int idx = 0; idx < 4; idx++)
        {
            for (int col = 0; col < GameSettings.questionAnswered[idx].length; col++)
            {
                GameSettings.questionAnswered[idx][col] = false;
            }
        }

        // The streak arrays are allocated only on the first reset and kept after that. Their
        // values start at 0, which paintBubbles treats as a signal to seed a new y and speed.
        for (int idx = 0; idx < GameSettings.bubbleCounts.length; idx++)
        {
            if (GameSettings.bubblePos[idx] == null)
            {
                GameSettings.bubblePos[idx] = new int[GameSettings.bubbleCounts[idx]];
                GameSettings.bubbleSpeed[idx] = new int[GameSettings.bubbleCounts[idx]];
                GameSettings.bubbleY[idx] = new int[GameSettings.bubbleCounts[idx]];
            }
        }

        /* ---- Initialize game states ---- */
        if (!QuizScreen.resuming)
        {
            // Set to -1 so that the increment in state 21 makes the first section 0.
            GameSettings.currentSection = -1;
            GameSettings.finalRound = false;
            GameSettings.playerScore[0] = 0;
            GameSettings.playerScore[1] = 0;
            GameSettings.playerScore[2] = 0;
            GameSettings.playerScore[3] = 0;
            for (int idx = 0; idx < 4; idx++)
            {
                for (int col = 0; col < GameSettings.chartValues[idx].length; col++)
                {
                    GameSettings.chartValues[idx][col] = 0;
                }
            }
        }

        if (GameSettings.multiplayer)
        {
            // In multiplayer every participant is human, and each gets a fresh copy of the default
            // name for their seat.
            GameSettings.playerCount = GameSettings.humanCount;
            GameSettings.finalRound = false;
            GameState.switchState(31);
            for (int idx = 0; idx < 4; idx++)
            {
                GameSettings.playerNames[idx] = new String(GameSettings.defaultNames[idx]);
            }
        }
        else
        {
            // Single-player always charts four players: the human in slot 0 and AI opponents in
            // slots 1..3.
            GameSettings.playerCount = 4;
            GameSettings.humanCount = 1;
            GameSettings.playerNames[0] = new String(GameSettings.defaultNames[0]);

            if (!QuizScreen.resuming)
            {
                for (int idx = 1; idx < 4; idx++)
                {
                    // Draws a name for opponent idx and compares it with opponents idx-1 down to
                    // 1. If no match is found the loop counter ends at 0 and the name is kept;
                    // otherwise the name is drawn again. Opponent 1 is always accepted, and
                    // opponent 3 is retried until its name differs from both others, so with three
                    // names the opponents end up with all three.
                    do
                    {
                        GameSettings.aiNameIndex[idx] = (byte) KeyInput.nextRandom(GameSettings.playerNameCount);
                        int col = idx - 1;
                        for (; col > 0; col--)
                        {
                            if (GameSettings.aiNameIndex[idx] == GameSettings.aiNameIndex[col])
                            {
                                break;
                            }
                        }
                        if (col == 0)
                        {
                            break;
                        }
                    } while (true);
                }
                // Gives each AI slot 1..3 a different skill. Skill idx is put into a random free
                // slot, retrying while the slot is taken, so each game has exactly one opponent of
                // each skill. Slot 0, the human, keeps -1.
                for (int idx = 0; idx < 4; idx++)
                {
                    GameSettings.aiSkill[idx] = -1;
                }
                for (int idx = 0; idx < 3; idx++)
                {
                    byte level;
                    do
                    {
                        level = (byte) (1 + KeyInput.nextRandom(3));
                    } while (GameSettings.aiSkill[level] != -1);
                    GameSettings.aiSkill[level] = (byte) idx;
                }
            }
            // Runs on resume too, so the names are rebuilt from the saved aiNameIndex values.
            for (int idx = 1; idx < 4; idx++)
            {
                GameSettings.playerNames[idx] = new String(GameSettings.aiNames[GameSettings.aiNameIndex[idx]]);
            }

            GameState.switchState(30);
        }
    }

    /** Pick random unused questions for each player of the section and load their texts. */
    private static void loadQuestionTexts()
    {
        // Works in two passes. First, for each human and each question, it picks a type allowed by
        // this section's mask, then an unused question of that type, and packs them into
        // questionOrder. Second, it expands each packed entry into its five string indices in
        // questionSlotCells and has RecordStorage load those strings into the section's bank.
        int addIndex = 0;

        for (int player = 0; player < GameSettings.humanCount; player++)
        {
            for (int i = 0; i < GameSettings.questionsPerSection[GameSettings.currentSection]; i++)
            {
                int type;
                do
                {
                    // Redraws until the type's bit is set in the section mask. Each
                    // sectionTypeMasks entry is 1<<section, so only type s is accepted in section
                    // s; with mask 0x04, only a draw of 2 ends the loop.
                    type = KeyInput.nextRandom(5);
                } while ((GameSettings.sectionTypeMasks[GameSettings.currentSection] & 1 << type) == 0);
                int index;
                do
                {
                    // Redraws while the question's used bit is set. The bit lives in word index/16
                    // at bit index%16, so question 37 is word 2, bit 5.
                    index = KeyInput.nextRandom(GameState.entryCounts[3 + type] / 5);
                } while ((GameSettings.pickedBits[type][index / 16] & 1 << index % 16) != 0);
                GameSettings.pickedCount[type]++;
                // When this pick brings the used count up to the number of questions of the type,
                // the type is reset to fully unused instead of marking the pick. So the rejection
                // loop above always has at least one free question.
                if (GameSettings.pickedCount[type] >= GameState.entryCounts[3 + type] / 5)
                {
                    GameSettings.pickedCount[type] = 0;
                    for (int k = 0; k < GameSettings.pickedBits[type].length; k++)
                    {
                        GameSettings.pickedBits[type][k] = 0;
                    }
                }
                else
                {
                    GameSettings.pickedBits[type][index / 16] |= 1 << index % 16;
                }
                // Packs the type into bit 9 and above and the index into the low bits: type 2,
                // index 37 gives 2*512+37 = 1061. State 1 unpacks them with >>9 and &0xFF.
                GameSettings.questionOrder[player][i] = (short) (type << 9 | index);
            }
        }

        for (int player = 0; player < GameSettings.humanCount; player++)
        {
            for (int i = 0; i < GameSettings.questionsPerSection[GameSettings.currentSection]; i++)
            {
                // Each question takes five consecutive strings: the question at the base, then its
                // four answers. paint reads answer a at base+a+1, and answer 0 is the correct one.
                GameSettings.questionBase = (short) ((GameSettings.questionOrder[player][i] & 0xFF) * 5);
                for (int k = 0; k < 5; k++)
                {
                    // addIndex keeps counting across players, so each player's block of
                    // questionsPerSection*5 indices follows the previous player's block without
                    // overlap.
                    GameSettings.questionSlotCells[addIndex] = (short) (GameSettings.questionBase + k);
                    addIndex++;
                }
            }
        }
        // Afterwards states 1 and 11 and paint read the question text and answers from
        // questionBanks[currentSection] through questionBase.
        RecordStorage.loadStrings(3 + GameSettings.currentSection, GameState.questionBanks[GameSettings.currentSection], GameSettings.questionSlotCells);
    }

    /**
     * Called on every state change to prepare the new state. It first clears the per-state flags
     * (pause allowed, answer bars, timer, last-page marker, fades), then runs the setup for that
     * state, and finally stamps stateStartTime, which the timed states in tick measure from. Some
     * cases switch state again straight away: multiplayer end of section, and 41 to 42.
     */
    public static void enterState()
    {
        // Pause time restarts at zero on every entry, so time counted as paused in one state never
        // carries into the next.
        GameSettings.pausedTime = 0L;
        GameSettings.menuEnabled = false;
        GameSettings.showSlots = false;
        GameSettings.showTimer = false;
        GameSettings.onLastItem = false;

        GameState.leftSoftKey = -1;
        GameState.rightSoftKey = 46;

        GameState.fadeOut = false;
        GameState.fadeIn = false;
        GameState.fadeDone = false;

        switch (GameState.state)
        {
            // Question intro. barOffsets start at -128 only before a section's first question
            // (question 0 with currentPlayer still -1), so the bars are already off screen.
            // Otherwise they start at 0 and paint slides them out. tick lets fire continue only
            // when bar 3 has reached -128.
            case 0:
            {
                GameSettings.showSlots = true;
                GameSettings.menuEnabled = true;
                GameSettings.pointsPerTick = 1024;
                GameSettings.selectedSlot = -1;
                GameSettings.lowTime = false;
                for (int k2 = 0; k2 < 4; k2++)
                {
                    // Resets the per-player flag that state 13 clears after a wrong answer.
                    GameSettings.playerDone[k2] = true;
                    if (GameSettings.questionNumber == 0 && GameSettings.currentPlayer == -1)
                    {
                        GameSettings.barOffsets[k2] = -128;
                    }
                    else
                    {
                        GameSettings.barOffsets[k2] = 0;
                    }
                }
                if (GameSettings.multiplayer)
                {
                    // Multiplayer turns share one question number, which moves on only after the
                    // last human has played. With two humans: from -1 it goes to player 0 on
                    // question 1, then player 1 on question 1, then player 0 on question 2. Once
                    // the number passes the section length, the game goes to state 23 instead of
                    // asking.
                    if (GameSettings.currentPlayer == GameSettings.humanCount - 1)
                    {
                        GameSettings.questionNumber++;
                        if (GameSettings.questionNumber >= GameSettings.questionsPerSection[GameSettings.currentSection])
                        {
                            GameState.switchState(23);
                            GameState.loading = true;
                            break;
                        }
                    }
                    GameSettings.currentPlayer = (GameSettings.currentPlayer + 1) % GameSettings.humanCount;
                    setMessage(new StringBuffer().append(GameSettings.playerNames[GameSettings.currentPlayer]).append(GameState.languageStrings[7]).append(GameSettings.questionNumber + 1).toString());
                    break;
                }
                setMessage(new StringBuffer().append(GameState.languageStrings[0]).append(GameSettings.questionNumber + 1).toString());
                break;
            }

            // Answer setup. Unpacks the current player's entry into questionType and questionBase,
            // shuffles the answer slots, shows the question, re-enables all four slots and starts
            // the time score at 100. The bars are parked at -128 so paint can halve them back to
            // 0; tick moves on to state 11 once bar 3 arrives.
            case 1:
            {
                GameSettings.showSlots = true;
                GameSettings.menuEnabled = true;
                GameSettings.selectedSlot = -1;
                if (!GameSettings.multiplayer)
                {
                    // Single-player always uses row 0 of questionOrder, because loadQuestionTexts
                    // filled only that row.
                    GameSettings.currentPlayer = 0;
                }
                GameSettings.questionBase = (short) ((GameSettings.questionOrder[GameSettings.currentPlayer][GameSettings.questionNumber] & 0xFF) * 5);
                GameSettings.questionType = (short) (GameSettings.questionOrder[GameSettings.currentPlayer][GameSettings.questionNumber] >> 9);
                shufflePlayerSlots();
                setMessage(GameState.questionBanks[GameSettings.currentSection][GameSettings.questionBase]);
                for (int p = 0; p < 4; p++)
                {
                    GameSettings.slotActive[p] = true;
                    GameSettings.barOffsets[p] = -128;
                }
                GameSettings.timerPercent = 100;
                break;
            }

            // Reveal, reached after a wrong answer or a time-out. selectedSlot is pointed at the
            // slot holding answer 0, so paint highlights the correct answer, and the current
            // player's streak level returns to 0.
            case 5:
                GameSettings.showSlots = true;
                GameSettings.menuEnabled = true;
                setMessage(GameState.languageStrings[21]);
                for (int p = 0; p < 4; p++)
                {
                    if (GameSettings.slotAnswers[p] == 0)
                    {
                        GameSettings.selectedSlot = (byte) p;
                    }
                }
                GameSettings.streakLevel[GameSettings.currentPlayer] = 0;
                break;

            // Streak bonus. consec counts this correct answer plus the run of correct answers just
            // before it: with the three previous questions marked, it is 4. The bonus paid is the
            // value for the current level; tick state 6 raises the level afterwards.
            case 6:
            {
                int consec = 1;
                GameSettings.showSlots = true;
                GameSettings.menuEnabled = true;
                for (int q3 = GameSettings.questionNumber - 1; q3 >= 0 && GameSettings.questionAnswered[GameSettings.currentPlayer][q3]; q3--)
                {
                    consec++;
                }
                GameSettings.playerScore[GameSettings.currentPlayer] += GameSettings.streakBonus[GameSettings.streakLevel[GameSettings.currentPlayer]];
                setMessage(new StringBuffer().append(consec).append(GameState.languageStrings[13]).append(GameSettings.playerNames[GameSettings.currentPlayer]).append(GameState.languageStrings[14]).append(GameSettings.streakBonus[GameSettings.streakLevel[GameSettings.currentPlayer]]).append(GameState.languageStrings[15]).toString());
                break;
            }

            // Answering phase. Both pause stamps are cleared, the cursor starts on slot 0 so the
            // move keys have a slot to step from, the lock is released and the timer is shown.
            case 11:
                GameSettings.pauseStart = -1L;
                GameSettings.questionPauseStart = -1L;
                GameSettings.menuEnabled = true;
                GameSettings.selectedSlot = 0;
                GameSettings.holdCounter = 0;
                GameSettings.showSlots = true;
                GameSettings.showTimer = true;
                GameSettings.answerLocked = false;
                setMessage(GameState.questionBanks[GameSettings.currentSection][GameSettings.questionBase]);
                break;
            case 12:
                GameSettings.menuEnabled = true;
                GameSettings.showSlots = true;
                GameSettings.showTimer = true;
                setMessage(new StringBuffer().append(GameState.languageStrings[17]).append(GameSettings.playerNames[GameSettings.currentPlayer]).append(GameState.languageStrings[18]).toString());
                Sound.play((byte) 2, false, 0);
                break;
            // Verdict. A correct answer marks the question and adds timerPercent, the share of
            // time left, to the score: answering after 5 s of a 20 s limit leaves 75, so 75
            // points. A wrong answer ends the streak. In both cases messageX centres the matching
            // verdict string.
            case 13:
                GameSettings.menuEnabled = true;
                GameSettings.showSlots = true;
                GameSettings.showTimer = true;
                setMessage("");
                GameSettings.answerCorrect = GameSettings.slotAnswers[GameSettings.selectedSlot] == 0;
                if (GameSettings.answerCorrect)
                {
                    // (128 - width)/2 centres the text, and /2*2 makes the x even: a width of 61
                    // gives 33, then 32.
                    GameSettings.messageX = (128 - Gfx.stringWidth(2, GameState.languageStrings[2], 2)) / 2 / 2 * 2;
                    GameSettings.questionAnswered[GameSettings.currentPlayer][GameSettings.questionNumber] = true;
                    GameSettings.playerScore[GameSettings.currentPlayer] += GameSettings.timerPercent;
                    Sound.play((byte) 3, false, 0);
                    break;
                }
                GameSettings.messageX = (128 - Gfx.stringWidth(2, GameState.languageStrings[3], 2)) / 2 / 2 * 2;
                GameSettings.streakLevel[GameSettings.currentPlayer] = 0;
                Sound.play((byte) 4, false, 0);
                break;
            // Time-out. Shows the time-out text and ends the streak; tick goes on to the reveal
            // after 1 s.
            case 14:
                GameSettings.menuEnabled = true;
                GameSettings.showSlots = true;
                GameSettings.showTimer = true;
                setMessage(GameState.languageStrings[6]);
                GameSettings.streakLevel[GameSettings.currentPlayer] = 0;
                Sound.play((byte) 4, false, 0);
                break;
            // Section banner. Shows the first page of the section's description, or of the
            // capstone intro when finalRound is set, and marks the last page at once when there is
            // only one.
            case 20:
            {
                GameSettings.menuEnabled = true;
                GameState.fadeOut = true;
                if (GameSettings.finalRound)
                {
                    setBanner(GameState.languageStrings[GameSettings.finalTextIds[0]]);
                }
                else
                {
                    setBanner(GameState.languageStrings[GameSettings.sectionTextGroups[GameSettings.currentSection][0]]);
                    if (GameSettings.sectionTextGroups[GameSettings.currentSection].length == 1)
                    {
                        GameSettings.onLastItem = true;
                    }
                }
                GameSettings.menuIndex = 0;
                for (int pl = 0; pl < 4; pl++)
                {
                    // Snapshot used by the chart: state 25 starts displayScores here, and
                    // paintBars draws the current segment as displayScores minus this value, so
                    // the count-up shows only this section's gain.
                    GameSettings.startScores[pl] = GameSettings.playerScore[pl];
                }
                Sound.stop();
                Sound.play((byte) 8, true, 0);
                break;
            }

            // Section title. Advances to the next section unless this is a capstone round (which
            // reuses the section number) or a resumed game. It then saves, loads the section's
            // questions, clears streaks and answered flags, and starts the title ticker.
            case 21:
            {
                if (!GameSettings.finalRound && !QuizScreen.resuming)
                {
                    GameSettings.currentSection++;
                }
                // Both this case and resetGame skip their reset or advance while
                // QuizScreen.resuming is set. Clearing it here limits that skip to one entry.
                QuizScreen.resuming = false;
                if (GameSettings.currentSection >= 0)
                {
                    QuizScreen.hasSave = true;
                    QuizScreen.savedMultiplayer = GameSettings.multiplayer;
                    RecordStorage.saveSettings();
                }
                GameSettings.questionNumber = 0;
                GameState.fadeOut = true;

                loadQuestionTexts();

                for (int v = 0; v < 4; v++)
                {
                    GameSettings.streakLevel[v] = 0;
                    // Clears ten flags per player, the row length questionAnswered gets from the
                    // largest questionsPerSection entry.
                    for (int v2 = 0; v2 < 10; v2++)
                    {
                        GameSettings.questionAnswered[v][v2] = false;
                    }
                }
                GameSettings.scrollOffset = 0;
                // The two name halves are trimmed and joined with one space, and the ticker band
                // is centred vertically on the 160 px screen at (160 - titleHeight)/2.
                if (GameSettings.finalRound)
                {
                    QuizScreen.setTicker((160 - GameSettings.titleHeight) / 2, GameSettings.titleHeight,
                        new StringBuffer()
                            .append(GameState.languageStrings[GameSettings.finalNameIds[0]].trim())
                            .append(" ")
                            .append(GameState.languageStrings[GameSettings.finalNameIds[1]].trim())
                            .toString());
                }
                else
                {
                    QuizScreen.setTicker((160 - GameSettings.titleHeight) / 2, GameSettings.titleHeight,
                        new StringBuffer()
                            .append(GameState.languageStrings[GameSettings.sectionTextIds[GameSettings.currentSection][0]].trim())
                            .append(" ")
                            .append(GameState.languageStrings[GameSettings.sectionTextIds[GameSettings.currentSection][1]].trim())
                            .toString());
                }
                GameSettings.nameA = GameState.languageStrings[GameSettings.sectionTextIds[GameSettings.currentSection][0]].trim();
                GameSettings.nameB = GameState.languageStrings[GameSettings.sectionTextIds[GameSettings.currentSection][1]].trim();
                Sound.stop();
                Sound.play((byte) 1, false, 0);
                break;
            }

            // Section start. currentPlayer -1 means nobody has played a question yet. Every score
            // strip starts pushed up by a fixed distance and the answer bars start at x 149, off
            // screen, until state 0 sets them again.
            case 22:
                GameState.fadeOut = true;
                GameSettings.currentPlayer = -1;
                GameSettings.selectedSlot = -1;
                setMessage("");
                for (int v3 = 0; v3 < 4; v3++)
                {
                    GameSettings.playerDone[v3] = true;
                    // The same distance state 23 checks for when deciding a strip has fully left,
                    // so the slide in and the slide out cover the same span.
                    GameSettings.slideOffsets[v3] = 1 + GameSettings.layoutTop - GameSettings.layoutHeight + Gfx.fontLineHeight[1];
                    GameSettings.barOffsets[v3] = 149;
                }
                Sound.stop();
                break;
            // Section end. The bars and strips slide out in paint, and tick fades to the end
            // banner once both are out of view.
            case 23:
                GameSettings.showSlots = true;
                GameSettings.selectedSlot = -1;
                setMessage("");
                break;
            case 24:
                GameSettings.menuEnabled = true;
                GameState.fadeOut = true;
                setBanner(GameState.languageStrings[GameSettings.endTextIds[0]]);
                if (GameSettings.endTextIds.length == 1)
                {
                    GameSettings.onLastItem = true;
                }
                GameSettings.menuIndex = 0;
                Sound.stop();
                Sound.play((byte) 8, true, 0);
                break;
            // Chart. Fills in missing chart steps, gives the AI opponents their section points,
            // finds the winner, sets the chart scale and records every score at this chart step.
            // displayScores restart from startScores, so tick can count each one up to the real
            // score.
            case 25:
            {
                int best = 0;
                // In single-player each chart row is made non-decreasing by carrying the previous
                // step forward: steps 1200, 0, 0 become 1200, 1200, 1200. Capstone steps that were
                // never played stay 0, and paintBars draws the difference between steps.
                for (int v4 = 0; v4 < 4; v4++)
                {
                    if (!GameSettings.multiplayer)
                    {
                        for (int v5 = 1; v5 < GameSettings.questionsPerSection.length * 2; v5++)
                        {
                            if (GameSettings.chartValues[v4][v5] < GameSettings.chartValues[v4][v5 - 1])
                            {
                                GameSettings.chartValues[v4][v5] = GameSettings.chartValues[v4][v5 - 1];
                            }
                        }
                    }
                }
                GameSettings.menuEnabled = true;
                // Single-player uses two chart steps per section, the quiz at even steps and its
                // capstone at odd ones: section 2 is step 4 and its capstone step 5. Multiplayer
                // uses one step per section.
                GameSettings.chartSection = GameSettings.currentSection;
                if (!GameSettings.multiplayer)
                {
                    GameSettings.chartSection *= 2;
                    if (GameSettings.finalRound)
                    {
                        GameSettings.chartSection++;
                    }
                }
                if (!GameSettings.multiplayer)
                {
                    // AI opponents score only here, once per chart, according to skill. Skill 2
                    // always adds 750 plus nextRandom(550). Skills 1 and 0 add a fixed range when
                    // ahead of the human, otherwise they close part of the gap. At skill 1,
                    // trailing by 300 gives diff 600 and a gain of 400 plus up to 199, finishing
                    // 100..299 ahead.
                    for (int k3 = 1; k3 < 4; k3++)
                    {
                        if (GameSettings.aiSkill[k3] == 2)
                        {
                            GameSettings.playerScore[k3] += 750 + KeyInput.nextRandom(550);
                        }
                        else if (GameSettings.aiSkill[k3] == 1)
                        {
                            if (GameSettings.playerScore[k3] > GameSettings.playerScore[0])
                            {
                                GameSettings.playerScore[k3] += 600 + KeyInput.nextRandom(450);
                            }
                            else
                            {
                                int diff;
                                // Skill 1 doubles the gap and caps it at 1500, then takes two
                                // thirds of that plus a random third. This usually overtakes the
                                // human unless the gap is large.
                                if ((diff = (GameSettings.playerScore[0] - GameSettings.playerScore[k3]) * 2) > 1500)
                                {
                                    diff = 1500;
                                }
                                GameSettings.playerScore[k3] += diff * 2 / 3 + KeyInput.nextRandom(Math.max(1, diff / 3));
                            }
                        }
                        if (GameSettings.aiSkill[k3] == 0)
                        {
                            if (GameSettings.playerScore[k3] > GameSettings.playerScore[0])
                            {
                                GameSettings.playerScore[k3] += 600 + KeyInput.nextRandom(400);
                            }
                            else
                            {
                                int diff;
                                // Skill 0 uses two thirds of the gap instead. Trailing by 300
                                // gives diff 200 and a gain of 133 plus up to 65, so the opponent
                                // stays behind.
                                if ((diff = (GameSettings.playerScore[0] - GameSettings.playerScore[k3]) * 2 / 3) > 1500)
                                {
                                    diff = 1500;
                                }
                                GameSettings.playerScore[k3] += diff * 2 / 3 + KeyInput.nextRandom(Math.max(1, diff / 3));
                            }
                        }
                    }
                }
                // Uses a strict greater-than, so ties keep the lower index, and best starts at 0,
                // so if every score is 0 the winner is player 0.
                GameSettings.winnerIndex = 0;
                GameState.fadeOut = true;
                for (int k2 = 0; k2 < GameSettings.playerCount; k2++)
                {
                    GameSettings.displayScores[k2] = GameSettings.startScores[k2];
                    if (GameSettings.playerScore[k2] > best)
                    {
                        best = GameSettings.playerScore[k2];
                        GameSettings.winnerIndex = k2;
                    }
                }
                // The chart top is at least 4500 points, so early bars stay short. Above that, the
                // leader's total fills chartScale exactly.
                if (best < 4500)
                {
                    GameSettings.chartMax = 4500;
                }
                else
                {
                    GameSettings.chartMax = best;
                }
                for (int k2 = 0; k2 < 4; k2++)
                {
                    GameSettings.chartValues[k2][GameSettings.chartSection] = GameSettings.playerScore[k2];
                }
                // -1 until tick state 25 works out the leader from the counting scores.
                GameSettings.leaderIndex = -1;
                break;
            }

            // Single-player intro pages, the same page pattern as states 20 and 24.
            case 30:
                GameSettings.menuEnabled = true;
                GameState.fadeOut = true;
                setBanner(GameState.languageStrings[GameSettings.singleIntroTextIds[0]]);
                if (GameSettings.singleIntroTextIds.length == 1)
                {
                    GameSettings.onLastItem = true;
                }
                GameSettings.menuIndex = 0;
                Sound.stop();
                Sound.play((byte) 8, true, 0);
                break;
            case 31:
                GameSettings.menuEnabled = true;
                GameState.fadeOut = true;
                setBanner(GameState.languageStrings[GameSettings.multiIntroTextIds[0]]);
                if (GameSettings.multiIntroTextIds.length == 1)
                {
                    GameSettings.onLastItem = true;
                }
                GameSettings.menuIndex = 0;
                Sound.stop();
                Sound.play((byte) 8, true, 0);
                break;
            // Capstone setup. The grid is cleared to empty, face-up cards with no pair links or
            // timers. Each of the 20 placements retries until it lands on an empty cell, so ids
            // 0..9 each fill exactly two cells. tick shows the face-up grid for 3 s before state
            // 41 turns everything over.
            case 40:
                GameSettings.menuEnabled = true;
                GameSettings.lowTime = false;
                for (int r = 0; r < 4; r++)
                {
                    for (int c = 0; c < 5; c++)
                    {
                        GameSettings.cardIds[r][c] = -1;
                        GameSettings.cardStates[r][c] = 1;
                        GameSettings.cardPos[r][c] = 0;
                        GameSettings.pairCol[r][c] = -1;
                        GameSettings.pairRow[r][c] = -1;
                        GameSettings.cardTimers[r][c] = 0;
                    }
                }
                for (int pair = 0; pair < 10; pair++)
                {
                    for (int side = 0; side < 2; side++)
                    {
                        int col;
                        int row;
                        do
                        {
                            col = KeyInput.nextRandom(5);
                            row = KeyInput.nextRandom(4);
                        } while (GameSettings.cardIds[row][col] != -1);
                        GameSettings.cardIds[row][col] = (byte) pair;
                    }
                }
                GameSettings.matchCount = 0;
                // Starts the capstone clock, with the full 1500-point bonus until handleGridInput
                // recomputes it.
                GameSettings.gameStartTime = System.currentTimeMillis();
                GameSettings.pausedTotal = 0L;
                GameSettings.bonusPoints = 1500;
                GameState.fadeOut = true;
                Sound.stop();
                break;
            // Puts every card into the turning-down animation from the face side (-1024). Tick
            // state 42 runs the animation until each card reaches 1024 and becomes face-down.
            case 41:
                GameSettings.menuEnabled = true;
                for (int r = 0; r < 4; r++)
                {
                    for (int c = 0; c < 5; c++)
                    {
                        GameSettings.cardStates[r][c] = 3;
                        GameSettings.cardPos[r][c] = -1024;
                    }
                }
                GameState.switchState(42);
                break;
            // Both pause stamps are cleared and no card is picked; handleGridInput takes over from
            // here.
            case 42:
                GameSettings.pauseStart = -1L;
                GameSettings.questionPauseStart = -1L;
                GameSettings.menuEnabled = true;
                GameSettings.firstPickCol = -1;
                break;
            // Compares the two cards recorded in pickRow/pickCol and counts a match, playing
            // sound 3 on a match or sound 4 on a mismatch.
            case 44:
                GameSettings.menuEnabled = true;
                if (GameSettings.cardIds[GameSettings.pickRow[0]][GameSettings.pickCol[0]] == GameSettings.cardIds[GameSettings.pickRow[1]][GameSettings.pickCol[1]])
                {
                    Sound.play((byte) 3, false, 0);
                    GameSettings.matchCount++;
                    break;
                }
                Sound.play((byte) 4, false, 0);
                break;
            // Capstone won. The bonus computed when the tenth pair matched is added to the human's
            // score, and the result ticker starts.
            case 46:
                GameSettings.playerScore[0] += GameSettings.bonusPoints;
                Sound.stop();
                Sound.play((byte) 5, false, 0);
                QuizScreen.setTicker((160 - GameSettings.titleHeight) / 2, GameSettings.titleHeight, GameState.languageStrings[42]);
                break;
            // Capstone time out. The ticker starts with no bonus added.
            case 47:
                Sound.stop();
                Sound.play((byte) 5, false, 0);
                QuizScreen.setTicker((160 - GameSettings.titleHeight) / 2, GameSettings.titleHeight, GameState.languageStrings[41]);
                break;
            // Game over. Chooses the headline by outcome (string 5 when an AI won single-player,
            // string 4 otherwise), shows the credit banner, and places the winner in the
            // four-entry high score table for the mode: row 1 for multiplayer, row 0 for
            // single-player.
            case 50:
            {
                final int rIdx = GameSettings.multiplayer ? 1 : 0;
                GameSettings.scrollOffset = GameSettings.sceneWidth / 2;
                if (!GameSettings.multiplayer && GameSettings.winnerIndex != 0)
                {
                    setCharScroll(0, 0, GameState.languageStrings[5], 1, false);
                }
                else
                {
                    setCharScroll(0, 0, GameState.languageStrings[4], 1, false);
                }
                setBanner(GameState.languageStrings[1]);
                GameState.fadeOut = true;
                setBanner(GameState.languageStrings[GameSettings.gameOverTextIds[0]]);
                if (GameSettings.gameOverTextIds.length == 1)
                {
                    GameSettings.onLastItem = true;
                }
                GameSettings.menuIndex = 0;

                GameSettings.highScoreRank = 4;
                // In single-player only a human win is recorded; in multiplayer any winner can
                // enter the table.
                if (GameSettings.winnerIndex == 0 || GameSettings.multiplayer)
                {
                    // highScoreRank climbs from 4 while the score beats the entry above it. With a
                    // table of 900, 700, 500, 300 and a score of 600 it stops at 2. Ties stay
                    // below existing entries.
                    while (GameSettings.highScoreRank > 0 && GameSettings.playerScore[GameSettings.winnerIndex] > QuizScreen.highScores[rIdx][GameSettings.highScoreRank - 1])
                    {
                        GameSettings.highScoreRank--;
                    }
                    if (GameSettings.highScoreRank < 4)
                    {
                        int r;
                        // Moves entries from the insertion place down one row, dropping the last,
                        // then writes the winner's score, icon and a copy of the name at the freed
                        // row.
                        for (r = 3; r > GameSettings.highScoreRank; r--)
                        {
                            QuizScreen.highScores[rIdx][r] = QuizScreen.highScores[rIdx][r - 1];
                            QuizScreen.highScoreIcons[rIdx][r] = QuizScreen.highScoreIcons[rIdx][r - 1];
                            QuizScreen.highScoreNames[rIdx][r] = new String(QuizScreen.highScoreNames[rIdx][r - 1]);
                        }
                        QuizScreen.highScores[rIdx][r] = GameSettings.playerScore[GameSettings.winnerIndex];
                        QuizScreen.highScoreIcons[rIdx][r] = GameSettings.playerIconIds[GameSettings.winnerIndex] - 62;
                        QuizScreen.highScoreNames[rIdx][r] = new String(GameSettings.playerNames[GameSettings.winnerIndex]);
                    }
                }
                // The finished game is no longer resumable, and the updated table is saved
                // straight away.
                QuizScreen.hasSave = false;
                RecordStorage.saveSettings();
                Sound.stop();
                Sound.play((byte) 7, false, 0);
                break;
            }

            // Starts the high-score band: the texts start 128 px off to the sides and the band is
            // 1 px high.
            case 51:
                GameSettings.slideOffset = 128;
                GameSettings.slideSize = 1;
                break;
            default:
                break;
        }
        // Stamped after the setup, so the timed states measure from the end of this setup.
        GameSettings.stateStartTime = System.currentTimeMillis();
    }

    /** Shuffle the four answers over the answer slots; answer 0 is the correct one. */
    private static void shufflePlayerSlots()
    {
        // Starts from the identity order. Unless QuizScreen.cycleDone is set, answers 0..3 are
        // placed into distinct random slots by redrawing taken ones. Draws 2, 2, 0, 3, 1 put
        // answer 0 in slot 2, answer 1 in slot 0, answer 2 in slot 3 and answer 3 in slot 1. With
        // cycleDone set, the correct answer stays in slot 0.
        final boolean[] slotTaken = new boolean[4];
        for (byte i = 0; i < 4; i++)
        {
            GameSettings.slotAnswers[i] = i;
            slotTaken[i] = false;
        }
        if (!QuizScreen.cycleDone)
        {
            for (byte i = 0; i < 4; i++)
            {
                byte slot;
                do
                {
                    slot = (byte) KeyInput.nextRandom(4);
                } while (slotTaken[slot]); // loop until a free slot
                slotTaken[slot] = true;
                GameSettings.slotAnswers[slot] = i;
            }
        }
    }

    /** Word-wrap a question string into messageTexts[0] and calculate layout. */
    private static void setMessage(final String text)
    {
        // Wraps at 124 px and centres the lines in the message area at 8 px per line. Three lines
        // are 24 px, so with layoutTop 21 and layoutBottom 72 the text starts at 21 + (72 - 24)/2
        // = 45. paint uses messageY as the text's y.
        GameSettings.messageTexts[0] = text;
        GameSettings.messageArgs[0] = 0;
        GameSettings.messageLines = Gfx.wrapText(GameSettings.messageArgs, GameSettings.messageTexts, null, 124, 1, -1);
        GameSettings.messageHeight = GameSettings.messageLines * 8;
        GameSettings.messageY = GameSettings.layoutTop + (GameSettings.layoutBottom - GameSettings.messageHeight) / 2;
    }

    /** Like setMessage but for section banner text (wraps at 122px, height 9). */
    private static void setBanner(final String text)
    {
        // Banner text sits in the 40 px box that paint draws at y 110, centred at 9 px per line,
        // so two lines start at 110 + (40 - 18)/2 = 121.
        GameSettings.messageTexts[0] = text;
        GameSettings.messageArgs[0] = 0;
        GameSettings.messageLines = Gfx.wrapText(GameSettings.messageArgs, GameSettings.messageTexts, null, 122, 1, -1);
        GameSettings.messageHeight = GameSettings.messageLines * 9;
        GameSettings.messageY = 110 + (40 - GameSettings.messageHeight) / 2;
        // Sets the talking animation length at 0.6 frames per character: 50 characters give
        // 15*2000/1000 = 30 frames, 2 s at the 15 fps set in resetGame.
        GameSettings.captionTimer = 15 * (text.length() * 40) / 1000;
    }

    /** Initialize a scrolling caption line: each character slides in from the left. */
    private static void setCharScroll(final int line, final int font, final String text, final int spacing, final boolean flash)
    {
        // Splits the text into one-character strings. Each gets a start x in 8.8 fixed point and
        // an offset of -32768, which is -128 px, so every character starts a full screen width to
        // the left. The font is stored as the line's font, and spacing is added after each
        // character.
        GameSettings.charStrings[line] = new String[text.length()];
        GameSettings.charPosX[line] = new int[text.length()];
        GameSettings.charVelX[line] = new int[text.length()];
        GameSettings.charFont[line] = font;
        // Resets the reveal counters of both lines, not only the one being set.
        GameSettings.charScrollIndex[0] = 0;
        GameSettings.charScrollIndex[1] = 0;
        GameSettings.charFlash[line] = flash;
        // The first character starts at (128 - total width)/2, and each later one follows the
        // previous character's own width plus the spacing.
        int x = (128 - Gfx.stringWidth(font, text, spacing)) / 2;
        for (int i = 0; i < text.length(); i++)
        {
            GameSettings.charStrings[line][i] = String.valueOf(text.charAt(i));
            GameSettings.charPosX[line][i] = x << 8;
            x += spacing + Gfx.stringWidth(font, GameSettings.charStrings[line][i], 0);
            GameSettings.charVelX[line][i] = -32768;
        }
    }

    /** Draw animated caption characters with fixed-point offsets. */
    private static void drawCharScroll(final Graphics g, final int line, final int y)
    {
        // Reveals one more character every two calls, starting from the last: character i appears
        // once charScrollIndex reaches 2*(length-1-i). After drawing, a negative offset shrinks by
        // 2/3 (-32768, -21845, -14563, ...) and reaches 0 by truncation. At 0 it stays still,
        // unless charFlash is set, in which case it jumps to 256 and grows by 3/2 each call,
        // moving away to the right.
        for (int i = GameSettings.charStrings[line].length - 1; i >= 0; i--)
        {
            if (GameSettings.charScrollIndex[line] >= (GameSettings.charStrings[line].length - 1 - i) * 2)
            {
                Gfx.drawString(g, GameSettings.charFont[line], GameSettings.charStrings[line][i], (GameSettings.charPosX[line][i] >> 8) + (GameSettings.charVelX[line][i] >> 8), y, 0, 4, -1);
                if (GameSettings.charVelX[line][i] < 0)
                {
                    GameSettings.charVelX[line][i] = GameSettings.charVelX[line][i] * 2 / 3;
                }
                else if (GameSettings.charVelX[line][i] == 0 && GameSettings.charFlash[line])
                {
                    GameSettings.charVelX[line][i] = 256;
                }
                else
                {
                    GameSettings.charVelX[line][i] = GameSettings.charVelX[line][i] * 3 / 2;
                }
            }
        }
        // Advances once per call, so the reveal speed follows how often paint calls this method,
        // not tick.
        GameSettings.charScrollIndex[line]++;
    }

    /*================================================================
     *  TICK METHODS
     *===============================================================*/

    /** Main update loop, called once per frame. */
    public static void tick()
    {
        /* Handle screen transitions (timer compensation) */
        if (GameSettings.screenChanged)
        {
            // Runs once per frame in three steps. First it applies a screen switch requested
            // during the last frame. Then either the overlay menu runs and the method returns, or
            // the current state's logic runs. Finally the pause menu opens if the pause key was
            // pressed while pausing is allowed and no fade is active.
            GameSettings.screenChanged = false;
            GameSettings.currentScreen = GameSettings.pendingScreen;
            if (GameSettings.currentScreen == 1)
            {
                MenuController.init(GameSettings.pauseMenu, (short)64, (short)80, 0, GameSettings.pauseMenu.length, 5, 3, 0, 0, 0, 0, 2, 0);
                // Centres the menu on y 106 using the height MenuController.init just computed.
                MenuController.originY = (short)(106 - MenuController.totalExtent / 2);
                MenuController.wrap = true;
                // The option row, row 1, starts at 0 when the sound is off and at the
                // stored value otherwise; changes are written back below while the menu is open.
                if (!Sound.soundOn)
                {
                    MenuController.selections[1] = 0;
                }
                else
                {
                    MenuController.selections[1] = (byte)Sound.soundLevel;
                }
                QuizScreen.sliderBounce = 4;
            }
            else if (GameSettings.currentScreen == 2)
            {
                MenuController.init(GameSettings.quitMenu, (short)64, (short)80, 0, GameSettings.quitMenu.length, 5, 3, 0, 0, 0, 0, 2, 0);
                MenuController.originY = (short)(106 - MenuController.totalExtent / 2);
                MenuController.wrap = false;
                QuizScreen.sliderBounce = 4;
            }
            else if (GameSettings.currentScreen == 0)
            {
                // On return to the game, time spent paused is added to the capstone total in the
                // grid states (42..49) or to pausedTime where a pause was stamped (state 11), and
                // both stamps are reset.
                if (GameState.state >= 42 && GameState.state < 50)
                {
                    GameSettings.pausedTotal += System.currentTimeMillis() - GameSettings.pauseStart;
                }
                else if (GameSettings.questionPauseStart != -1L)
                {
                    GameSettings.pausedTime += System.currentTimeMillis() - GameSettings.questionPauseStart;
                }
                GameSettings.pauseStart = -1L;
                GameSettings.questionPauseStart = -1L;
            }
        }

        // While an overlay is shown, none of the state logic below runs, so the game is frozen
        // apart from the passing of real time, which the return branch above takes back out.
        if (GameSettings.currentScreen != 0)
        {
            // The pause key closes the overlay and is checked before menu input, so it always
            // wins.
            if (KeyInput.consumeKey((byte)6, true))
            {
                setScreen(0);
                return;
            }
            MenuController.handleInput();
            if (MenuController.finished)
            {
                // Pause menu: item 0 resumes and item 2 opens the quit confirmation. Quit
                // confirmation: item 0 resumes and item 1 switches to state 64.
                switch (GameSettings.currentScreen)
                {
                    case 1:
                        switch (MenuController.selected)
                        {
                            case 0:
                                setScreen(0);
                                break;
                            case 2:
                                setScreen(2);
                                break;
                            default:
                                // Choosing the option row does not close the menu; clearing
                                // finished lets MenuController keep taking input.
                                MenuController.finished = false;
                                break;
                        }
                        break;
                    case 2:
                        switch (MenuController.selected)
                        {
                            case 0:
                                setScreen(0);
                                break;
                            case 1:
                                GameState.switchState(64);
                                break;
                        }
                        break;
                }
            }
            else if (MenuController.changed && MenuController.selected == 1)
            {
                Sound.soundOn = (MenuController.selections[MenuController.selected] != 0);
                Sound.soundLevel = MenuController.selections[MenuController.selected];
            }
            return;
        }

        /* --- Per-state input/logic --- */
        switch (GameState.state)
        {
            case 0:
                /* Question intro: pointsPerTick halves each frame; fire continues once the answer bars are hidden. */
                GameSettings.pointsPerTick /= 2;
                // Fire works only once bar 3, the last to move because each bar starts 4 frames
                // later, has left the screen, so the intro never cuts a slide short.
                if (KeyInput.consumeKey((byte)4, true) && GameSettings.barOffsets[3] <= -128)
                {
                    GameState.switchState(1);
                }
                break;

            case 1:
                // Bar 3 halves from -128 (-64, -32, ..., -1, 0), which takes 8 frames after its
                // 12-frame delay, before answering starts.
                if (GameSettings.barOffsets[3] == 0)
                {
                    GameState.switchState(11);
                }
                break;

            case 5:
                // After 3 s of the reveal, single-player moves to the next question or, after the
                // last, to the section end. In multiplayer enterState for state 0 advances the
                // question instead.
                if (System.currentTimeMillis() - GameSettings.stateStartTime + GameSettings.pausedTime > 3000L)
                {
                    if (!GameSettings.multiplayer)
                    {
                        GameSettings.questionNumber++;
                        if (GameSettings.questionNumber >= GameSettings.questionsPerSection[GameSettings.currentSection])
                        {
                            GameState.switchState(23);
                        }
                        else
                        {
                            GameState.switchState(0);
                        }
                    }
                    else
                    {
                        GameState.switchState(0);
                    }
                }
                break;

            case 6:
                if (System.currentTimeMillis() - GameSettings.stateStartTime + GameSettings.pausedTime > 1500L)
                {
                    // The streak level rises after the bonus but stops at 3, the last index of
                    // streakBonus, and flashTimer blinks the label in paint for 15 frames.
                    if (GameSettings.streakLevel[GameSettings.currentPlayer] < 3)
                    {
                        GameSettings.streakLevel[GameSettings.currentPlayer]++;
                        GameSettings.flashTimer = 15;
                    }
                    if (!GameSettings.multiplayer)
                    {
                        GameSettings.questionNumber++;
                        if (GameSettings.questionNumber >= GameSettings.questionsPerSection[GameSettings.currentSection])
                        {
                            GameState.switchState(23);
                        }
                        else
                        {
                            GameState.switchState(0);
                        }
                    }
                    else
                    {
                        GameState.switchState(0);
                    }
                }
                break;

            case 11:
            {
                if (!GameSettings.answerLocked)
                {
                    // The four direct keys pick and lock a slot in one press, but only a slot that
                    // is still active. Keys 0 and 1 move the cursor, and keys 4 and 5 lock the
                    // highlighted slot if it is active.
                    if (KeyInput.consumeKey((byte)9, true) && GameSettings.slotActive[0])
                    {
                        GameSettings.selectedSlot = 0;
                        GameSettings.answerLocked = true;
                    }
                    else if (KeyInput.consumeKey((byte)10, true) && GameSettings.slotActive[1])
                    {
                        GameSettings.selectedSlot = 1;
                        GameSettings.answerLocked = true;
                    }
                    else if (KeyInput.consumeKey((byte)11, true) && GameSettings.slotActive[2])
                    {
                        GameSettings.selectedSlot = 2;
                        GameSettings.answerLocked = true;
                    }
                    else if (KeyInput.consumeKey((byte)12, true) && GameSettings.slotActive[3])
                    {
                        GameSettings.selectedSlot = 3;
                        GameSettings.answerLocked = true;
                    }
                    else if (KeyInput.consumeKey((byte)0, true))
                    {
                        // Adding 3 and masking with 3 steps back one slot with wraparound: 0
                        // becomes 3 and 2 becomes 1.
                        GameSettings.selectedSlot = (byte)(GameSettings.selectedSlot + 3 & 0x3);
                    }
                    else if (KeyInput.consumeKey((byte)1, true))
                    {
                        GameSettings.selectedSlot = (byte)(GameSettings.selectedSlot + 1 & 0x3);
                    }
                    else if ((KeyInput.consumeKey((byte)4, true) || KeyInput.consumeKey((byte)5, true)) && GameSettings.slotActive[GameSettings.selectedSlot])
                    {
                        GameSettings.answerLocked = true;
                    }
                }
                // Once locked, the timer stops updating, so timerPercent keeps the value it had at
                // the moment of the lock, and that value becomes the score in state 13.
                if (GameSettings.answerLocked)
                {
                    GameSettings.holdCounter++;
                    if (System.currentTimeMillis() - GameSettings.stateStartTime + GameSettings.pausedTime > 0L)
                    {
                        GameState.switchState(12);
                    }
                }
                else
                {
                    // Elapsed time excludes pauses. With a 20 s limit and 6 s elapsed,
                    // timerPercent below becomes 100 - 30 = 70.
                    GameSettings.elapsedTime = System.currentTimeMillis() - GameSettings.stateStartTime - GameSettings.pausedTime;
                    if (GameSettings.elapsedTime >= GameSettings.timeLimits[GameSettings.currentSection])
                    {
                        // Clamped so the bar and percentage show exactly zero at time-out.
                        GameSettings.elapsedTime = GameSettings.timeLimits[GameSettings.currentSection];
                        GameState.switchState(14);
                    }
                    final boolean was = GameSettings.lowTime;
                    // limit>>2 is a quarter of the limit, so with 20000 ms the warning starts once
                    // less than 5000 ms remain, after 15 s.
                    GameSettings.lowTime = (GameSettings.timeLimits[GameSettings.currentSection] - GameSettings.elapsedTime < GameSettings.timeLimits[GameSettings.currentSection] >> 2);
                    if (!was && GameSettings.lowTime)
                    {
                        Sound.play((byte)9, false, 0);
                    }
                    GameSettings.timerPercent = (int)(100L * GameSettings.elapsedTime / GameSettings.timeLimits[GameSettings.currentSection]);
                    // Keeps timerPercent within 0..100 if the elapsed time is negative.
                    if (GameSettings.timerPercent < 0)
                    {
                        GameSettings.timerPercent = 0;
                    }
                    GameSettings.timerPercent = 100 - GameSettings.timerPercent;
                }
                break;
            }

            case 12:
                /* Show the locked answer for 1.6 s, then the result. */
                if (System.currentTimeMillis() - GameSettings.stateStartTime + GameSettings.pausedTime > 1600L)
                {
                    GameState.switchState(13);
                }
                break;

            case 13:
                if (System.currentTimeMillis() - GameSettings.stateStartTime + GameSettings.pausedTime > 3000L)
                {
                    // A first correct answer only raises the level from 0 to 1, with no bonus.
                    // From the second in a row, state 6 pays the current level's value and then
                    // raises the level, so a run of four earns 0, 50, 100 and 150.
                    if (GameSettings.answerCorrect)
                    {
                        if (GameSettings.streakLevel[GameSettings.currentPlayer] >= 1)
                        {
                            GameState.switchState(6);
                        }
                        else
                        {
                            GameSettings.streakLevel[GameSettings.currentPlayer]++;
                            GameSettings.flashTimer = 15;
                            if (!GameSettings.multiplayer)
                            {
                                GameSettings.questionNumber++;
                                if (GameSettings.questionNumber >= GameSettings.questionsPerSection[GameSettings.currentSection])
                                {
                                    GameState.switchState(23);
                                }
                                else
                                {
                                    GameState.switchState(0);
                                }
                            }
                            else
                            {
                                GameState.switchState(0);
                            }
                        }
                    }
                    else
                    {
                        // The wrong slot is switched off, so paint draws it as an empty bar during
                        // the reveal; state 1 switches all four back on for the next question.
                        GameSettings.playerDone[GameSettings.currentPlayer] = false;
                        GameSettings.slotActive[GameSettings.selectedSlot] = false;
                        GameState.switchState(5);
                    }
                }
                break;

            case 14:
                if (System.currentTimeMillis() - GameSettings.stateStartTime + GameSettings.pausedTime > 1000L)
                {
                    GameState.switchState(5);
                }
                break;

            // Keys 4 and 5 step through the description pages; stepping past the last page starts
            // the fade. When the fade completes, a capstone banner goes to the grid (40) and a
            // normal banner goes to the section start (22).
            case 20:
            {
                int[] items;
                if (GameSettings.finalRound)
                {
                    items = GameSettings.finalTextIds;
                }
                else
                {
                    items = GameSettings.sectionTextGroups[GameSettings.currentSection];
                }
                if (KeyInput.consumeKey((byte)4, true) || KeyInput.consumeKey((byte)5, true))
                {
                    GameSettings.menuIndex++;
                    if (GameSettings.menuIndex == items.length - 1)
                    {
                        GameSettings.onLastItem = true;
                    }
                    if (GameSettings.menuIndex >= items.length)
                    {
                        GameState.fadeIn = true;
                    }
                    else
                    {
                        setBanner(GameState.languageStrings[items[GameSettings.menuIndex]]);
                    }
                }
                if (GameState.fadeDone)
                {
                    if (GameSettings.finalRound)
                    {
                        GameState.switchState(40);
                    }
                    else
                    {
                        GameState.switchState(22);
                    }
                }
                break;
            }

            case 21:
                // The title moves on by itself once the ticker reports a scroll speed of at least
                // 128 after more than 10 frames; states 46 and 47 use the same wait-then-fade
                // pattern.
                if (QuizScreen.tickerX >= 128 && GameState.stateFrames > 10)
                {
                    GameState.fadeIn = true;
                    QuizScreen.tickerX = 256;
                }
                if (GameState.fadeDone)
                {
                    GameState.switchState(20);
                }
                break;

            case 22:
                // Waits for the last human's strip, which starts latest, to reach 0 and for the
                // entry fade to end before asking the first question.
                if (GameSettings.slideOffsets[GameSettings.humanCount - 1] == 0 && !GameState.fadeOut)
                {
                    GameState.switchState(0);
                }
                break;

            case 23:
                // Waits until the last strip is fully out and bar 3 is off screen, then fades to
                // the end banner.
                if (GameSettings.slideOffsets[GameSettings.humanCount - 1] >= 1 + GameSettings.layoutTop - GameSettings.layoutHeight + Gfx.fontLineHeight[1] && GameSettings.barOffsets[3] <= -128)
                {
                    GameState.fadeIn = true;
                }
                if (GameState.fadeDone)
                {
                    GameState.switchState(24);
                }
                break;

            case 24:
                if (KeyInput.consumeKey((byte)4, true) || KeyInput.consumeKey((byte)5, true))
                {
                    GameSettings.menuIndex++;
                    if (GameSettings.menuIndex == GameSettings.endTextIds.length - 1)
                    {
                        GameSettings.onLastItem = true;
                    }
                    if (GameSettings.menuIndex >= GameSettings.endTextIds.length)
                    {
                        GameState.fadeIn = true;
                    }
                    else
                    {
                        setBanner(GameState.languageStrings[GameSettings.endTextIds[GameSettings.menuIndex]]);
                    }
                }
                if (GameState.fadeDone)
                {
                    GameState.switchState(25);
                }
                break;

            // Counts each displayed score up by 50 per tick until it reaches the real score, after
            // the entry fade. The leader is picked among the displayed values, so the highlighted
            // bar can change hands during the count. A key press is accepted only once every
            // player has finished.
            case 25:
            {
                int donePlayers = 0;
                GameSettings.leaderIndex = 0;
                GameSettings.leaderScore = GameSettings.displayScores[0];
                if (!GameState.fadeOut)
                {
                    for (int p = 0; p < GameSettings.playerCount; p++)
                    {
                        GameSettings.displayScores[p] += GameState.ticksPerFrame * 50;
                        if (GameSettings.displayScores[p] >= GameSettings.playerScore[p])
                        {
                            GameSettings.displayScores[p] = GameSettings.playerScore[p];
                            donePlayers++;
                        }
                    }
                }
                for (int p = 0; p < GameSettings.playerCount; p++)
                {
                    if (GameSettings.displayScores[p] > GameSettings.leaderScore)
                    {
                        GameSettings.leaderIndex = p;
                        GameSettings.leaderScore = GameSettings.displayScores[p];
                    }
                }
                if (donePlayers >= GameSettings.playerCount && !GameState.fadeIn && (KeyInput.consumeKey((byte)4, true) || KeyInput.consumeKey((byte)5, true)))
                {
                    // In single-player, finalRound flips after sections 0 and 2. Section 0's chart
                    // sets it, state 21 then reuses section 0, the banner leads to the grid, the
                    // capstone's chart clears it again, and the next state 21 advances to section
                    // 1.
                    if (!GameSettings.multiplayer && (GameSettings.currentSection == 0 || GameSettings.currentSection == 2))
                    {
                        GameSettings.finalRound = !GameSettings.finalRound;
                    }
                    GameState.fadeIn = true;
                }
                if (GameState.fadeDone)
                {
                    // The chart of the last section, index 4, leads to game over; any earlier one
                    // leads to the next section title.
                    if (GameSettings.currentSection >= GameSettings.questionsPerSection.length - 1)
                    {
                        GameState.switchState(50);
                    }
                    else
                    {
                        GameState.switchState(21);
                    }
                }
                break;
            }

            case 30:
                if (KeyInput.consumeKey((byte)4, true) || KeyInput.consumeKey((byte)5, true))
                {
                    GameSettings.menuIndex++;
                    if (GameSettings.menuIndex == GameSettings.singleIntroTextIds.length - 1)
                    {
                        GameSettings.onLastItem = true;
                    }
                    if (GameSettings.menuIndex >= GameSettings.singleIntroTextIds.length)
                    {
                        GameState.fadeIn = true;
                    }
                    else
                    {
                        setBanner(GameState.languageStrings[GameSettings.singleIntroTextIds[GameSettings.menuIndex]]);
                    }
                }
                if (GameState.fadeDone)
                {
                    GameState.switchState(21);
                }
                break;

            case 31:
                if (KeyInput.consumeKey((byte)4, true) || KeyInput.consumeKey((byte)5, true))
                {
                    GameSettings.menuIndex++;
                    if (GameSettings.menuIndex == GameSettings.multiIntroTextIds.length - 1)
                    {
                        GameSettings.onLastItem = true;
                    }
                    if (GameSettings.menuIndex >= GameSettings.multiIntroTextIds.length)
                    {
                        GameState.fadeIn = true;
                    }
                    else
                    {
                        setBanner(GameState.languageStrings[GameSettings.multiIntroTextIds[GameSettings.menuIndex]]);
                    }
                }
                if (GameState.fadeDone)
                {
                    GameState.switchState(21);
                }
                break;

            // The face-up preview of the shuffled grid lasts 3 s before every card turns over.
            case 40:
                if (System.currentTimeMillis() - GameSettings.stateStartTime + GameSettings.pausedTime > 3000L)
                {
                    GameState.switchState(41);
                }
                break;

            case 42:
                handleGridInput();
                for (int r = 0; r < 4; r++)
                {
                    for (int c = 0; c < 5; c++)
                    {
                        // Advances every card's animation by one frame. Cards in state 0 (face
                        // down) need no work.
                        switch (GameSettings.cardStates[r][c])
                        {
                            case 1:
                                /* Card face-up: count down auto-flip timer. */
                                if (GameSettings.cardTimers[r][c] > 0)
                                {
                                    GameSettings.cardTimers[r][c]--;
                                }
                                else
                                {
                                    GameSettings.cardStates[r][c] = 3;
                                    GameSettings.cardPos[r][c] = -1024;
                                }
                                break;
                            case 2:
                            {
                                /* State 2 = turning face up: slide card from back (1024) to face (-1024). */
                                if (GameSettings.cardPos[r][c] >= 0 && GameSettings.cardPos[r][c] < 102)
                                {
                                    GameSettings.cardPos[r][c] = -102;
                                }
                                else if (GameSettings.cardPos[r][c] > 0)
                                {
                                    GameSettings.cardPos[r][c] /= 2;
                                }
                                else if (GameSettings.cardPos[r][c] < 0)
                                {
                                    GameSettings.cardPos[r][c] <<= 1;
                                }
                                if (GameSettings.cardPos[r][c] <= -1024)
                                {
                                    GameSettings.cardPos[r][c] = -1024;
                                    // Only the second card of a pick carries a link; pairRow holds
                                    // the first card's row and pairCol its column. When the second
                                    // card finishes turning, equal ids make both cards matched
                                    // with blink timers 15 and 10, add a match, and take 10 s off
                                    // the clock. Different ids leave both face-up for 10 frames.
                                    if (GameSettings.pairCol[r][c] != -1)
                                    {
                                        if (GameSettings.pairCol[r][c] != -1 && GameSettings.cardIds[GameSettings.pairRow[r][c]][GameSettings.pairCol[r][c]] == GameSettings.cardIds[r][c])
                                        {
                                            GameSettings.cardStates[r][c] = 4;
                                            GameSettings.cardStates[GameSettings.pairRow[r][c]][GameSettings.pairCol[r][c]] = 4;
                                            GameSettings.cardTimers[r][c] = 15;
                                            GameSettings.cardTimers[GameSettings.pairRow[r][c]][GameSettings.pairCol[r][c]] = 10;
                                            GameSettings.pairCol[GameSettings.pairRow[r][c]][GameSettings.pairCol[r][c]] = -1;
                                            GameSettings.pairCol[r][c] = -1;
                                            GameSettings.matchCount++;
                                            GameSettings.pausedTotal += 10000L;
                                            // On the tenth pair, the bonus is the unused share of
                                            // 1500: with a 55000 ms limit and 22000 ms elapsed,
                                            // 1500 - 600 = 900, never below 0.
                                            if (GameSettings.matchCount >= 10)
                                            {
                                                GameSettings.gameElapsed = System.currentTimeMillis() - GameSettings.gameStartTime - GameSettings.pausedTotal;
                                                // If the ten-second credits exceed the real time,
                                                // the surplus comes out of pausedTotal, so the clock
                                                // stops at 0 instead of reading negative.
                                                if (GameSettings.gameElapsed < 0L)
                                                {
                                                    GameSettings.pausedTotal += GameSettings.gameElapsed;
                                                    GameSettings.gameElapsed = 0L;
                                                }
                                                GameSettings.bonusPoints = (int)(1500L * GameSettings.gameElapsed / GameSettings.roundTimeLimits[GameSettings.currentSection]);
                                                GameSettings.bonusPoints = 1500 - GameSettings.bonusPoints;
                                                if (GameSettings.bonusPoints < 0)
                                                {
                                                    GameSettings.bonusPoints = 0;
                                                }
                                                GameState.switchState(46);
                                            }
                                            else
                                            {
                                                Sound.play((byte)3, false, 0);
                                            }
                                        }
                                        else
                                        {
                                            GameSettings.cardStates[r][c] = 1;
                                            GameSettings.cardTimers[r][c] = 10;
                                            GameSettings.cardStates[GameSettings.pairRow[r][c]][GameSettings.pairCol[r][c]] = 1;
                                            GameSettings.cardTimers[GameSettings.pairRow[r][c]][GameSettings.pairCol[r][c]] = 10;
                                            Sound.play((byte)4, false, 0);
                                        }
                                    }
                                }
                                break;
                            }

                            case 3:
                                // The mirror of turning up: -1024, -512, -256, -128, -64, then
                                // 102, 204, 408, 816, then 1632 clamped to 1024, after which the
                                // card is face down and can be picked again.
                                if (GameSettings.cardPos[r][c] <= 0 && GameSettings.cardPos[r][c] > -102)
                                {
                                    GameSettings.cardPos[r][c] = 102;
                                }
                                else if (GameSettings.cardPos[r][c] < 0)
                                {
                                    GameSettings.cardPos[r][c] /= 2;
                                }
                                else if (GameSettings.cardPos[r][c] > 0)
                                {
                                    GameSettings.cardPos[r][c] <<= 1;
                                }
                                if (GameSettings.cardPos[r][c] >= 1024)
                                {
                                    GameSettings.cardPos[r][c] = 1024;
                                    GameSettings.cardStates[r][c] = 0;
                                }
                                break;
                            case 4:
                                // Matched cards only run down their blink timer and stay matched
                                // for the rest of the round.
                                if (GameSettings.cardTimers[r][c] > 0)
                                {
                                    GameSettings.cardTimers[r][c]--;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;

            case 46:
                if (QuizScreen.tickerX >= 128 && GameState.stateFrames > 10)
                {
                    GameState.fadeIn = true;
                    QuizScreen.tickerX = 256;
                }
                if (GameState.fadeDone)
                {
                    GameState.switchState(24);
                }
                break;
            case 47:
                if (QuizScreen.tickerX >= 128 && GameState.stateFrames > 10)
                {
                    GameState.fadeIn = true;
                    QuizScreen.tickerX = 256;
                }
                if (GameState.fadeDone)
                {
                    GameState.switchState(24);
                }
                break;

            case 50:
            {
                // The sprite 18 offset halves every frame until the sprite settles.
                GameSettings.scrollOffset >>= 1;
                // Once the fade has started, page input stops. When the fade completes, the game
                // goes to the high-score band if a table place was won, or straight to state 64
                // otherwise.
                if (GameState.fadeIn)
                {
                    if (GameState.fadeDone)
                    {
                        if (GameSettings.highScoreRank < 4)
                        {
                            GameState.switchState(51);
                        }
                        else
                        {
                            GameState.switchState(64);
                        }
                    }
                    break;
                }
                else if (KeyInput.consumeKey((byte)4, true) || KeyInput.consumeKey((byte)5, true))
                {
                    GameSettings.menuIndex++;
                    if (GameSettings.menuIndex == GameSettings.gameOverTextIds.length - 1)
                    {
                        GameSettings.onLastItem = true;
                    }
                    if (GameSettings.menuIndex >= GameSettings.gameOverTextIds.length)
                    {
                        GameState.fadeIn = true;
                    }
                    else
                    {
                        setBanner(GameState.languageStrings[GameSettings.gameOverTextIds[GameSettings.menuIndex]]);
                    }
                }
                break;
            }

            case 51:
                // The band grows by doubling from 1 while the texts are 128 px out, until it
                // reaches maxScrollStep. Then the offset halves to 0, sliding both texts in from
                // opposite sides. A key press at 0 sets -1, which doubles to -128; at that point
                // the band halves back down to 0 and the game leaves for state 64.
                if (GameSettings.slideOffset <= -128 && GameSettings.slideSize == 0)
                {
                    GameState.switchState(64);
                    break;
                }
                if (Math.abs(GameSettings.slideOffset) >= 128)
                {
                    if (GameSettings.slideOffset > 0)
                    {
                        GameSettings.slideSize <<= 1;
                    }
                    else
                    {
                        GameSettings.slideSize >>= 1;
                    }
                }
                if (GameSettings.slideSize >= GameSettings.maxScrollStep)
                {
                    GameSettings.slideSize = GameSettings.maxScrollStep;
                    if (GameSettings.slideOffset > 0)
                    {
                        GameSettings.slideOffset >>= 1;
                    }
                    else
                    {
                        GameSettings.slideOffset <<= 1;
                    }
                }
                if ((KeyInput.consumeKey((byte)4, true) || KeyInput.consumeKey((byte)5, true)) && GameSettings.slideOffset == 0)
                {
                    GameSettings.slideOffset = -1;
                    break;
                }
                break;

            default:
                break;
        }

        /* --- Device key handling --- */
        if (KeyInput.consumeKey((byte)6, true) && GameSettings.menuEnabled && !GameState.fadeOut && !GameState.fadeIn && !GameState.fadeDone)
        {
            setScreen(1);
            if (GameState.state == 11)
            {
                GameSettings.questionPauseStart = System.currentTimeMillis();
            }
            else if (GameState.state >= 42 && GameState.state < 50)
            {
                GameSettings.pauseStart = System.currentTimeMillis();
            }
        }
    }

    /** Process cursor movement and card-flip input for the capstone grid. */
    private static void handleGridInput()
    {
        // Moves the cursor with wraparound, keys 2/3 for columns and 0/1 for rows. In state 42,
        // fire turns up a face-down card under the cursor unless it is the first pick itself. The
        // first pick stores its column in firstPickCol and its row in firstPickRow. The second
        // links itself back to the first and clears the pick, so tick can compare them once it has
        // turned.
        if (KeyInput.consumeKey((byte)2, true))
        {
            // (col + 4) % 5 steps left with wraparound: column 0 goes to 4. The row uses (row + 3)
            // % 4 the same way.
            GameSettings.cursorCol = (GameSettings.cursorCol + 4) % 5;
        }
        else if (KeyInput.consumeKey((byte)3, true))
        {
            GameSettings.cursorCol = (GameSettings.cursorCol + 1) % 5;
        }
        else if (KeyInput.consumeKey((byte)0, true))
        {
            GameSettings.cursorRow = (GameSettings.cursorRow + 3) % 4;
        }
        else if (KeyInput.consumeKey((byte)1, true))
        {
            GameSettings.cursorRow = (GameSettings.cursorRow + 1) % 4;
        }
        else if (GameState.state == 42 && KeyInput.consumeKey((byte)4, true) && GameSettings.cardStates[GameSettings.cursorRow][GameSettings.cursorCol] == 0 && (GameSettings.firstPickCol != GameSettings.cursorCol || GameSettings.firstPickRow != GameSettings.cursorRow))
        {
            if (GameSettings.firstPickCol == -1)
            {
                GameSettings.firstPickCol = GameSettings.cursorCol;
                GameSettings.firstPickRow = GameSettings.cursorRow;
                GameSettings.cardStates[GameSettings.firstPickRow][GameSettings.firstPickCol] = 2;
                GameSettings.cardPos[GameSettings.firstPickRow][GameSettings.firstPickCol] = 1024;
                GameSettings.pairRow[GameSettings.cursorRow][GameSettings.cursorCol] = -1;
                GameSettings.pairCol[GameSettings.cursorRow][GameSettings.cursorCol] = -1;
            }
            else
            {
                GameSettings.cardStates[GameSettings.cursorRow][GameSettings.cursorCol] = 2;
                GameSettings.cardPos[GameSettings.cursorRow][GameSettings.cursorCol] = 1024;
                GameSettings.pairRow[GameSettings.cursorRow][GameSettings.cursorCol] = (byte)GameSettings.firstPickRow;
                GameSettings.pairCol[GameSettings.cursorRow][GameSettings.cursorCol] = (byte)GameSettings.firstPickCol;
                GameSettings.firstPickCol = -1;
                GameSettings.firstPickRow = -1;
            }
        }
        // Updated every frame, and in states 43..49 as well, so the timer and bonus shown by
        // paintGrid stay current; only the time-out check below is limited to state 42.
        GameSettings.gameElapsed = System.currentTimeMillis() - GameSettings.gameStartTime - GameSettings.pausedTotal;
        if (GameSettings.gameElapsed < 0L)
        {
            GameSettings.pausedTotal += GameSettings.gameElapsed;
            GameSettings.gameElapsed = 0L;
        }
        final boolean was = GameSettings.lowTime;
        // The warning threshold is a quarter of the limit: with 35000 ms it starts once less than
        // 8750 ms remain.
        GameSettings.lowTime = (GameSettings.roundTimeLimits[GameSettings.currentSection] - GameSettings.gameElapsed < GameSettings.roundTimeLimits[GameSettings.currentSection] >> 2);
        if (!was && GameSettings.lowTime)
        {
            Sound.play((byte)9, false, 0);
        }
        if (GameSettings.gameElapsed >= GameSettings.roundTimeLimits[GameSettings.currentSection] && GameState.state == 42)
        {
            GameSettings.gameElapsed = GameSettings.roundTimeLimits[GameSettings.currentSection];
            GameState.switchState(47);
        }
        // The remaining bonus shrinks in step with the clock: with a 35000 ms limit and 7000 ms
        // elapsed it is 1500 - 300 = 1200.
        GameSettings.bonusPoints = (int)(1500L * GameSettings.gameElapsed / GameSettings.roundTimeLimits[GameSettings.currentSection]);
        GameSettings.bonusPoints = 1500 - GameSettings.bonusPoints;
        if (GameSettings.bonusPoints < 0)
        {
            GameSettings.bonusPoints = 0;
        }
    }


    /*================================================================
     *  PAINT METHODS
     *===============================================================*/

    /**
     * Main rendering method: draws the screen for GameState.state,
     * or the pause/confirm overlay when one is open.
     */
    public static void paint(final Graphics g)
    {
        // Chooses one screen: the overlay first, then by state: the grid for 40..49, title 21,
        // high-score band 51, game over 50, banner pages 20/30/31/24, chart 25, and the question
        // screen for everything else. Several animations advance here rather than in tick (strips,
        // bars, caption, streaks, flashTimer), so they move once per painted frame, and tick's
        // checks depend on paint having run.
        if (GameSettings.currentScreen != 0)
        {
            /* Pause/confirm screen */
            g.setColor(96);
            g.fillRect(0, 0, 128, 160);
            Gfx.drawSprite(60, 64, 10, 0, 0);
            Gfx.drawString(g, 0, GameState.languageStrings[66], 64, 10 + Gfx.frameData[60][4], 0, 5, -1);
            // Gradient bands 5 px high sit just above and below the menu box, which is drawn 4 px
            // larger than the menu on each side.
            Gfx.fillGradientVertical(g, 0, MenuController.originY - 5 - 4, 128, 5, 0, 0, 96, 128, 128, 255, 5);
            Gfx.fillGradientVertical(g, 0, MenuController.originY + MenuController.totalExtent + 4, 128, 5, 128, 128, 255, 0, 0, 96, 5);
            g.setColor(64);
            g.fillRect(0, MenuController.originY - 4, 128, MenuController.totalExtent + 8);
            QuizScreen.paintSlider(g);
            MenuController.paint(g);
        }
        else if (GameState.state >= 40 && GameState.state < 50)
        {
            paintGrid(g);
            GameState.leftSoftKey = 42;
            GameState.rightSoftKey = 46;
        }
        else if (GameState.state == 21)
        {
            Gfx.fillGradientVertical(g, 0, 0, 128, 80, 0, 96, 255, 0, 48, 138, 8);
            Gfx.fillGradientVertical(g, 0, 80, 128, 80, 0, 64, 170, 0, 48, 138, 8);
            paintBubbles(g, 0, 160);
            g.setClip(0, 0, 128, 160);
            g.setColor(16777215);
            g.fillRect(0, -1, 128, 1);
            g.fillRect(0, 160, 128, 1);
            Gfx.drawSprite(59, 5, 5, 0, 0);
            QuizScreen.paintTicker(g);
            // Rule sprites 4 px above and right below the ticker band frame the title.
            Gfx.drawSprite(7, 0, (160 - GameSettings.titleHeight) / 2 - 4, 0, 0);
            Gfx.drawSprite(7, 0, (160 - GameSettings.titleHeight) / 2 + GameSettings.titleHeight, 0, 0);
            Gfx.drawString(g, 0, GameState.languageStrings[67], 64, (160 - GameSettings.titleHeight) / 2 - 4 - Gfx.fontLineHeight[0], 0, 5, -1);
            GameState.leftSoftKey = -1;
            GameState.rightSoftKey = 46;
        }
        else if (GameState.state == 51)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            // A band of height slideSize centred on y 80, edged with white lines once it has any
            // height.
            Gfx.fillGradientVertical(g, 0, 80 - GameSettings.slideSize / 2, 128, GameSettings.slideSize, 255, 64, 64, 128, 0, 0, 16);
            if (GameSettings.slideSize > 0)
            {
                g.setColor(16777215);
                g.fillRect(0, 80 - GameSettings.slideSize / 2, 128, 1);
                g.fillRect(0, 80 - GameSettings.slideSize / 2 + GameSettings.slideSize, 128, 1);
            }
            // Alternates style bit 256 on two frames out of four, making both lines of text blink
            // together.
            final int flag = ((GameState.frameTally & 0x3) > 1) ? 0 : 256;
            Gfx.drawString(g, 0, GameState.languageStrings[9], 64 + GameSettings.slideOffset, 80 - Gfx.fontLineHeight[0], 0, 5 | flag, -1);
            Gfx.drawString(g, 0, GameState.languageStrings[10], 64 - GameSettings.slideOffset, 80, 0, 5 | flag, -1);
        }
        else if (GameState.state == 50)
        {
            QuizScreen.paintBackdrop(g);
            Gfx.drawSprite(59, 5, 5, 0, 0);
            // This tile box covers y 110..150, the same area setBanner centres its text in.
            paintTiles(g, -2, 110, 132, 40, false);
            g.setColor(16777215);
            g.drawRect(-2, 110, 131, 39);
            Gfx.fillRectColor(g, 0, GameSettings.panelTop - 1, 128, GameSettings.panelHeight + 2, 0, 128);
            Gfx.fillGradientPingPong(g, 0, GameSettings.panelTop - 1, 128, 1, 255, 255, 255, 64, 0, 0, 10, GameState.frameTally % 18);
            Gfx.fillGradientPingPong(g, 0, GameSettings.panelTop + GameSettings.panelHeight + 1, 128, 1, 255, 255, 255, 64, 0, 0, 10, 17 - GameState.frameTally % 18);
            updateScene();
            Gfx.drawTextBlock(g, GameSettings.messageArgs, GameSettings.messageTexts, null, 64, GameSettings.messageY, 40, 1, -1, 9, 5, false);
            // On the last page a red square blinks off one frame in four; on other pages a green
            // square moves 0..3 px to the right.
            if (GameSettings.onLastItem)
            {
                if ((GameState.frameTally & 0x3) != 0)
                {
                    g.setColor(16711680);
                    g.fillRect(121, 142, 5, 5);
                }
            }
            else
            {
                g.setColor(65280);
                g.fillRect(117 + (GameState.frameTally & 0x3), 142, 5, 5);
            }
            // The caption is drawn, and so advanced, while its first character is still moving,
            // and after that on five frames out of eight, which makes it blink.
            if (GameSettings.charVelX[0][0] != 0 || (GameState.frameTally & 0x7) > 2)
            {
                drawCharScroll(g, 0, GameSettings.scoreRowY);
            }
            Gfx.drawString(g, 3, GameState.languageStrings[12], 46, GameSettings.panelTop, 0, 5, -1);
            Gfx.fillGradientVertical(g, 33, GameSettings.panelMid, 26, 19, 192, 192, 255, 32, 32, 255, 16);
            Gfx.drawSprite(GameSettings.playerIconIds[GameSettings.winnerIndex], 46, GameSettings.panelMid + 9, 0, 0);
            g.setColor(16777215);
            g.drawRect(33, GameSettings.panelMid, 25, 18);
            // The winner's name and score take turns every 16 frames in the same place.
            Gfx.drawString(g, 3, ((GameState.frameTally & 0x1F) < 16) ? GameSettings.playerNames[GameSettings.winnerIndex] : String.valueOf(GameSettings.playerScore[GameSettings.winnerIndex]), 46, GameSettings.panelBottom, 0, 5, -1);
            GameState.leftSoftKey = 42;
            GameState.rightSoftKey = 46;
        }
        else if (GameState.state == 20 || GameState.state == 30 || GameState.state == 31 || GameState.state == 24)
        {
            QuizScreen.paintBackdrop(g);
            Gfx.drawSprite(59, 5, 5 + GameSettings.headerHeight / 5, 0, 0);
            paintTiles(g, -2, 110, 132, 40, false);
            g.setColor(16777215);
            g.drawRect(-2, 110, 131, 39);
            updateScene();
            Gfx.drawTextBlock(g, GameSettings.messageArgs, GameSettings.messageTexts, null, 64, GameSettings.messageY, 40, 1, -1, 9, 5, false);
            if (GameSettings.onLastItem)
            {
                if ((GameState.frameTally & 0x3) != 0)
                {
                    g.setColor(16711680);
                    g.fillRect(121, 142, 5, 5);
                }
            }
            else
            {
                g.setColor(65280);
                g.fillRect(117 + (GameState.frameTally & 0x3), 142, 5, 5);
            }
            GameState.leftSoftKey = 45;
            GameState.rightSoftKey = 46;
        }
        else if (GameState.state == 25)
        {
            paintBars(g);
            GameState.leftSoftKey = 42;
            GameState.rightSoftKey = 46;
        }
        else
        {
            // Elapsed time since the state began, used below to stop the score blink 3 s after a
            // correct answer.
            final int elapsed = (int)(System.currentTimeMillis() - GameSettings.stateStartTime + GameSettings.pausedTime);
            paintBackground(g);

            // The progress box is 3 + 2*n px wide, with a 2-px cell per question: 10 questions
            // give 23 px, halfW 11. h is half of at least 26 and places the bonus label.
            final int half = 3 + 2 * GameSettings.questionsPerSection[GameSettings.currentSection];
            final int halfW = half >> 1;
            final int h = Math.max(26, half) >> 1;

            // Multiplayer strips are spaced evenly, each at the centre of its share: two humans
            // give x 32 and 96. The single player's strip is at x 114.
            final int spacing = 128 / GameSettings.humanCount;
            short slotColor = 0;
            int x;
            if (GameSettings.multiplayer)
            {
                x = 128 / (GameSettings.humanCount << 1);
            }
            else
            {
                x = 114;
            }
            for (int player = 0; player < GameSettings.humanCount; player++)
            {
                final int dy;
                // Strips move only in states 22 and 23, each starting 4 frames after the one
                // before; halving slides them in and doubling slides them out.
                if (GameState.state == 22)
                {
                    dy = -GameSettings.slideOffsets[player];
                    if (GameState.stateFrames > player * 4)
                    {
                        GameSettings.slideOffsets[player] >>= 1;
                    }
                }
                else if (GameState.state == 23)
                {
                    dy = -GameSettings.slideOffsets[player];
                    if (GameState.stateFrames > player * 4)
                    {
                        if (GameSettings.slideOffsets[player] == 0)
                        {
                            GameSettings.slideOffsets[player] = 1;
                        }
                        else
                        {
                            GameSettings.slideOffsets[player] <<= 1;
                            // Capped at 5 px past the hidden distance that tick state 23 waits
                            // for, so the check is sure to pass.
                            GameSettings.slideOffsets[player] = Math.min(GameSettings.slideOffsets[player], 6 + GameSettings.layoutTop - GameSettings.layoutHeight + Gfx.fontLineHeight[1]);
                        }
                    }
                }
                else
                {
                    dy = 0;
                }

                if (!GameSettings.multiplayer)
                {
                    paintPanel(g, 0, 10 - Gfx.fontLineHeight[3] + dy, 128, GameSettings.scoreRowHeight - 1);
                    Gfx.drawString(g, 3, GameSettings.nameA, 1, 10 - Gfx.fontLineHeight[3] + dy, 0, 4, -1);
                    Gfx.drawString(g, 3, GameSettings.nameB, 1, 10 + dy, 0, 4, -1);
                }
                Gfx.drawSprite(GameSettings.playerIconIds[player], x, 9 + dy, 0, 0);
                int nameColor;
                // In multiplayer the current player's box pulses between red and white; the
                // single-player human is white and the opponents use a fixed colour.
                if (player == GameSettings.currentPlayer && GameSettings.multiplayer)
                {
                    nameColor = Gfx.blendColor(16711680, 16777215, GameState.frameTally * 40 % 255);
                }
                else if (!GameSettings.multiplayer && player == 0)
                {
                    nameColor = 16777215;
                }
                else
                {
                    nameColor = 12632319;
                }
                // Shows the current streak level's bonus while the level is above 0. During the
                // 15-frame flashTimer it is hidden whenever the timer's low two bits equal 1.
                if (GameSettings.streakLevel[player] > 0 && (GameSettings.flashTimer & 0x3) != 1)
                {
                    Gfx.drawString(g, 1, "+" + String.valueOf(GameSettings.streakBonus[GameSettings.streakLevel[player]]), x + h - 2, 12 + dy - 4, -1, 10, -1);
                }
                if (GameSettings.flashTimer > 0)
                {
                    GameSettings.flashTimer--;
                }
                g.setColor(0);
                g.fillRect(x - halfW, 12 + dy, half, 6);
                g.setColor(nameColor);
                g.drawRect(x - halfW, 12 + dy, half - 1, 5);
                // The cells are drawn from right to left, putting question q at the box's left +
                // 2q + 2. A correct answer next to another correct one is green, a lone correct
                // answer a different colour, the current question blinks, questions still to come
                // are grey and past misses are black.
                int dotX = x - halfW + 1 + 2 * GameSettings.questionsPerSection[GameSettings.currentSection];
                for (int q = GameSettings.questionsPerSection[GameSettings.currentSection]; q >= 0; q--)
                {
                    if (q < GameSettings.questionsPerSection[GameSettings.currentSection])
                    {
                        if (GameSettings.questionAnswered[player][q])
                        {
                            if ((q > 0 && GameSettings.questionAnswered[player][q - 1]) || (q < GameSettings.questionsPerSection[GameSettings.currentSection] - 1 && GameSettings.questionAnswered[player][q + 1]))
                            {
                                g.setColor(65280);
                            }
                            else
                            {
                                g.setColor(8421631);
                            }
                        }
                        else if (q == GameSettings.questionNumber && player == GameSettings.currentPlayer)
                        {
                            if ((GameState.frameTally & 0x1) == 0)
                            {
                                g.setColor(8421504);
                            }
                            else
                            {
                                g.setColor(0);
                            }
                        }
                        else if (q > GameSettings.questionNumber || (q == GameSettings.questionNumber && player >= GameSettings.currentPlayer))
                        {
                            g.setColor(4210752);
                        }
                        else
                        {
                            g.setColor(0);
                        }
                        g.fillRect(dotX + 1, 14 + dy, 1, 2);
                    }
                    dotX -= 2;
                }
                // The score is always drawn, except for the current player during the first 3 s
                // after a correct answer in states 13 or 6, when it is hidden one frame in four.
                if (!GameSettings.answerCorrect || (GameState.state != 13 && GameState.state != 6) || elapsed >= 3000 || player != GameSettings.currentPlayer || (GameState.frameTally & 0x3) > 0)
                {
                    Gfx.drawString(g, 1, String.valueOf(GameSettings.playerScore[player]), x + 1, 16 + dy, -1, 5, -1);
                }
                x += spacing;
            }

            // Four answer bars 14 px apart; the bar sprite starts at y 92 and its answer text 6 px
            // lower.
            int textY = 92;
            int barY = 98;
            for (int player = 0; player < 4; player++)
            {
                if ((GameState.state == 1 || GameState.state == 0 || GameState.state == 23) && GameState.stateFrames > player * 4)
                {
                    if (GameState.state == 1)
                    {
                        GameSettings.barOffsets[player] /= 2;
                    }
                    else if (GameSettings.questionNumber > 0 || GameSettings.currentPlayer > 0)
                    {
                        if (GameSettings.barOffsets[player] == 0)
                        {
                            GameSettings.barOffsets[player] = -1;
                        }
                        else if (GameSettings.barOffsets[player] > -128)
                        {
                            GameSettings.barOffsets[player] <<= 1;
                        }
                    }
                }
                if (GameSettings.showSlots)
                {
                    if (GameSettings.slotActive[player])
                    {
                        int frame;
                        if (player == GameSettings.selectedSlot)
                        {
                            if (GameState.state != 11)
                            {
                                // Outside the answering state the selected answer's style cycles
                                // through hoverTable, and the -1 entry hides the text one frame in
                                // six.
                                slotColor = GameSettings.hoverTable[GameState.frameTally % GameSettings.hoverTable.length];
                            }
                            // Bar frame by state: blinking during the lock, frame 1 for a correct
                            // verdict and the reveal, frame 3 for a wrong verdict, and frame 2 for
                            // the cursor while answering.
                            if (GameState.state == 12)
                            {
                                frame = ((GameState.frameTally & 0x1) == 0) ? 0 : 2;
                            }
                            else if (GameState.state == 13)
                            {
                                if (GameSettings.answerCorrect)
                                {
                                    frame = 1;
                                }
                                else
                                {
                                    frame = 3;
                                }
                            }
                            else if (GameState.state == 5)
                            {
                                frame = 1;
                            }
                            else
                            {
                                frame = 2;
                            }
                        }
                        else
                        {
                            frame = 0;
                            slotColor = 0;
                        }
                        Gfx.drawSprite(55, GameSettings.barOffsets[player], textY, frame, 0);
                        int nameSprite = 30 + player;
                        if (player == GameSettings.selectedSlot && GameState.state != 5)
                        {
                            nameSprite += 4;
                        }
                        Gfx.drawSprite(nameSprite, 1 + GameSettings.barOffsets[player], barY, 0, 0);
                        if (slotColor >= 0)
                        {
                            // The text comes from the answer shuffled into this slot: base +
                            // slotAnswers[slot] + 1, because the question itself is at base.
                            Gfx.drawString(g, 1, GameState.questionBanks[GameSettings.currentSection][GameSettings.questionBase + GameSettings.slotAnswers[player] + 1], 64 + GameSettings.barOffsets[player], barY, -1, 0x11 | slotColor, -1);
                        }
                    }
                    else
                    {
                        Gfx.drawSprite(55, GameSettings.barOffsets[player], textY, 0, 0);
                    }
                }
                else
                {
                    Gfx.drawSprite(55, GameSettings.barOffsets[player], textY, 0, 0);
                }
                textY += 14;
                barY += 14;
            }
            QuizScreen.paintStripes(g, GameSettings.layoutOffset, GameSettings.layoutMiddle);
            Gfx.drawSprite(7, 0, GameSettings.layoutOffset - 4, 0, 0);
            Gfx.drawSprite(7, 0, GameSettings.layoutOffset + GameSettings.layoutMiddle, 0, 0);
            if (Gfx.textLines[0] != null)
            {
                short textColor;
                // Question text style: state 0 cycles hoverTable; other states hide it on their
                // first frame and use style 256 on the second frame or while a state switch is
                // pending. After that, states 1, 11 and 2 use style 512 and all others use style
                // 0. A negative style skips drawing.
                if (GameState.state == 0)
                {
                    textColor = GameSettings.hoverTable[GameState.frameTally % GameSettings.hoverTable.length];
                }
                else if (GameState.stateFrames <= 1 && GameState.state != 11)
                {
                    textColor = -1;
                }
                else if ((GameState.stateFrames == 2 && GameState.state != 11) || (GameState.state != GameState.requestedState && GameState.state != 1))
                {
                    textColor = 256;
                }
                else if (GameState.state == 1 || GameState.state == 11 || GameState.state == 2)
                {
                    textColor = 512;
                }
                else
                {
                    textColor = 0;
                }
                if (textColor >= 0)
                {
                    Gfx.drawTextBlock(g, GameSettings.messageArgs, GameSettings.messageTexts, null, 64, GameSettings.messageY, 124, 1, -1, 8, 5 | textColor, false);
                }
            }
            // The verdict blinks, shown on four frames out of six once frameTally is past 4.
            if (GameState.state == 13 && GameState.frameTally > 4 && GameState.frameTally % 6 > 1)
            {
                Gfx.drawString(g, 2, GameState.languageStrings[GameSettings.answerCorrect ? 2 : 3], GameSettings.messageX, GameSettings.layoutEnd, 2, 4, -1);
            }
            if (GameSettings.showTimer)
            {
                // The timer is passed the remaining milliseconds, not the elapsed time, so the bar
                // shrinks as time runs out.
                paintTimer(g, String.valueOf(GameSettings.timerPercent), (int)(GameSettings.timeLimits[GameSettings.currentSection] - GameSettings.elapsedTime), GameSettings.timeLimits[GameSettings.currentSection], GameSettings.lowTime);
            }
            if (GameState.state == 11)
            {
                GameState.leftSoftKey = 42;
                GameState.rightSoftKey = 46;
            }
            else
            {
                GameState.leftSoftKey = -1;
                GameState.rightSoftKey = 46;
            }
        }
        if (GameSettings.currentScreen == 0)
        {
            // While pausing is not allowed, the right soft key is hidden by passing -1.
            GameState.drawButtons(GameState.leftSoftKey, GameSettings.menuEnabled ? GameState.rightSoftKey : -1);
        }
        else
        {
            GameState.drawButtons(42, 43);
        }
    }

    /** Two animated separator lines at y1 and y2. */
    public static void paintRules(final Graphics g, final int y1, final int y2)
    {
        // Two 1-px gradient lines whose phases run in opposite directions, frameTally % 18 against
        // 17 minus it, so the light moves one way on the top line and the other way on the bottom
        // one.
        Gfx.fillGradientPingPong(g, 0, y1, 128, 1, 255, 255, 255, 64, 0, 0, 10, GameState.frameTally % 18);
        Gfx.fillGradientPingPong(g, 0, y2, 128, 1, 255, 255, 255, 64, 0, 0, 10, 17 - GameState.frameTally % 18);
    }

    /** Dark red gradient panel with light top and bottom borders. */
    private static void paintPanel(final Graphics g, final int x, final int y, final int w, final int h)
    {
        // A vertical gradient fill, with 1-px horizontal gradient lines at y and y + h, so the
        // bottom border sits just below the fill.
        Gfx.fillGradientVertical(g, x, y, w, h, 96, 0, 0, 192, 32, 40, 9);
        Gfx.fillGradientHorizontal(g, x, y, w, 1, 255, 255, 255, 136, 80, 80, 8);
        Gfx.fillGradientHorizontal(g, x, y + h, w, 1, 255, 255, 255, 136, 80, 80, 8);
    }

    /** Scrolling tile pattern (sprite 8 or 9) over a red or blue gradient background. */
    public static void paintTiles(final Graphics g, final int x, final int y, final int w, final int h, final boolean blue)
    {
        // Two gradient halves mirrored about the middle, with an odd height giving the extra row
        // to the lower half. Over them, a lattice of sprites 90 px apart across and 20 px down
        // scrolls with frameTally. The loops begin one sprite-59 size up and to the left and run
        // past the far edge, so the clipped box is always fully covered. The clip is restored to
        // the full 128x160 screen.
        if (blue)
        {
            Gfx.fillGradientVertical(g, 0, y, 128, h >> 1, 0, 0, 192, 0, 0, 80, 16);
            Gfx.fillGradientVertical(g, 0, y + (h >> 1), 128, h - (h >> 1), 0, 0, 80, 0, 0, 192, 16);
        }
        else
        {
            Gfx.fillGradientVertical(g, 0, y, 128, h >> 1, 96, 0, 0, 32, 0, 0, 16);
            Gfx.fillGradientVertical(g, 0, y + (h >> 1), 128, h - (h >> 1), 32, 0, 0, 96, 0, 0, 16);
        }
        int tileY = y + GameState.frameTally % 20;
        int tileX = x + GameState.frameTally % 90;
        g.setClip(x, y, w, h);
        while (tileY < y + h + GameSettings.headerHeight)
        {
            for (int tileCol = tileX; tileCol < x + w + GameSettings.headerWidth; tileCol += 90)
            {
                Gfx.drawSprite(blue ? 9 : 8, tileCol - GameSettings.headerWidth, tileY - GameSettings.headerHeight, 0, 0);
            }
            tileY += 20;
        }
        g.setClip(0, 0, 128, 160);
    }

    /** Paint 3D cumulative bar chart: each section adds a segment with two shaded sides and a cap on top. */
    private static void paintBars(final Graphics g)
    {
        // Each bar stacks one segment per chart step up to chartSection. The first step uses its
        // own value, later steps use the difference from the step before, and the current step
        // uses the animated gain since startScores. Each segment is scaled by chartScale/chartMax:
        // with chartScale 60, a 1500-point gain over chartMax 4500 is 20 px. The leader's colours
        // pulse toward white.
        int segY = 0;
        QuizScreen.paintBackdrop(g);
        Gfx.drawSprite(59, 5, 7, 0, 0);
        g.setColor(0);
        g.fillRect(0, GameSettings.bannerY, 128, Gfx.fontLineHeight[0]);
        Gfx.drawString(g, 0, GameState.languageStrings[60], 64, GameSettings.bannerY, 0, 5, -1);
        Gfx.fillGradientPingPong(g, 0, GameSettings.bannerY, 128, 1, 255, 255, 255, 0, 0, 96, 10, GameState.frameTally % 18);
        Gfx.fillGradientPingPong(g, 0, GameSettings.bannerY + Gfx.fontLineHeight[0] - 1, 128, 1, 255, 255, 255, 0, 0, 96, 10, 17 - GameState.frameTally % 18);
        int phase;
        // Produces the triangle wave 0, 1, 2, 3, 2, 1 over six frames; shade is then 0, 85, 170 or
        // 255 as the blend amount toward white.
        if ((phase = GameState.frameTally % 6) >= 4)
        {
            phase = 3 - (phase - 4 + 1);
        }
        final int shade = phase * 255 / 3;
        // Bars are centred in equal slots: four players give 32-px slots with the first bar at x
        // 16.
        int barX = 128 / GameSettings.playerCount >> 1;
        final int slotW = 128 / GameSettings.playerCount;
        for (int player = 0; player < GameSettings.playerCount; player++)
        {
            int baseY = GameSettings.chartBaseY;
            int step;
            for (step = 0; step <= GameSettings.chartSection; step++)
            {
                if (step == GameSettings.chartSection)
                {
                    // The current step is measured from startScores, not from chartValues, because
                    // chartValues already holds the final score while displayScores is still
                    // counting up.
                    segY = baseY - (GameSettings.displayScores[player] - GameSettings.startScores[player]) * GameSettings.chartScale / GameSettings.chartMax;
                }
                else if (step == 0)
                {
                    segY = baseY - GameSettings.chartValues[player][0] * GameSettings.chartScale / GameSettings.chartMax;
                }
                else
                {
                    segY = baseY - (GameSettings.chartValues[player][step] - GameSettings.chartValues[player][step - 1]) * GameSettings.chartScale / GameSettings.chartMax;
                }
                final int h = baseY - segY;
                if (player == GameSettings.leaderIndex)
                {
                    g.setColor(Gfx.blendColor(GameSettings.rightBarColors[step], 16777215, shade));
                }
                else
                {
                    g.setColor(GameSettings.rightBarColors[step]);
                }
                g.fillRect(barX, baseY - h, 11, h);
                // Under each 11-px face, rows 9, 7, 5, 3 and 1 px wide form a wedge that points
                // away from the bar centre, giving the segment its 3D base.
                int tY = baseY;
                int tW = 9;
                while (tW > 0)
                {
                    g.fillRect(barX, tY, tW, 1);
                    tW -= 2;
                    ++tY;
                }
                if (player == GameSettings.leaderIndex)
                {
                    g.setColor(Gfx.blendColor(GameSettings.leftBarColors[step], 16777215, shade));
                }
                else
                {
                    g.setColor(GameSettings.leftBarColors[step]);
                }
                g.fillRect(barX - 11, baseY - h, 11, h);
                int lY = baseY;
                int lW = 9;
                while (lW > 0)
                {
                    g.fillRect(barX - lW, lY, lW, 1);
                    lW -= 2;
                    ++lY;
                }
                // The next segment starts at this one's top, so the segments stack into one bar.
                baseY = segY;
            }
            if (player == GameSettings.leaderIndex)
            {
                g.setColor(Gfx.blendColor(GameSettings.topBarColors[step], 16777215, shade));
            }
            else
            {
                g.setColor(GameSettings.topBarColors[step]);
            }
            final int top = segY;
            // A cap of rows 22, 18, ..., 2 running down from the top, with rows 18, 14, ..., 2
            // running up from one pixel above it, forming a diamond coloured by the step after the
            // last segment.
            int capW = 22;
            int capY = top;
            while (capW > 0)
            {
                g.fillRect(barX - (capW >> 1), capY, capW, 1);
                capW -= 4;
                ++capY;
            }
            int capYc = top - 1;
            int capHc = 18;
            while (capHc > 0)
            {
                g.fillRect(barX - (capHc >> 1), capYc, capHc, 1);
                capHc -= 4;
                --capYc;
            }
            // The icon is centred on the bar top, the name sits 15 px plus a line above it, and
            // the displayed score is drawn under the baseline.
            final short iconH = Gfx.frameData[GameSettings.playerIconIds[player]][4];
            Gfx.drawSprite(GameSettings.playerIconIds[player], barX, segY - (iconH >> 1) + 3, 0, 0);
            Gfx.drawString(g, 1, GameSettings.playerNames[player], barX, segY - 15 - Gfx.fontLineHeight[1], -1, 5, -1);
            Gfx.drawString(g, 1, String.valueOf(GameSettings.displayScores[player]), barX, GameSettings.chartBaseY + 6, -1, 5, -1);
            barX += slotW;
        }
    }

    /** Capstone grid: draw 5x4 memory-matching cards with matched-card flash and timer. */
    private static void paintGrid(final Graphics g)
    {
        // Draws the 4x5 cards 23 px apart from x 7 and gridTop. Each cell gets a colour fill whose
        // width follows the flip, a sprite once fully turned, a border, and the cursor outline
        // outside the win state. The timer and, in states 46 and 47, the ticker are drawn last.
        QuizScreen.paintBackdrop(g);
        Gfx.drawSprite(59, 5, 7, 0, 0);
        int rowY = GameSettings.gridTop;

        for (int row = 0; row < 4; row++)
        {
            int colX = 7;
            for (int col = 0; col < 5; col++)
            {
                /* Determine per-cell fill color, card sprite to draw, and animated flip width. */
                int cellH = 17;
                int spriteId = -1; // -1 = no card
                int cellColor = 9892;

                switch (GameSettings.cardStates[row][col])
                {
                    case 0: /* Face down */
                        cellColor = 9892;
                        // The first pick's card back is hidden on two frames out of four.
                        if (GameSettings.firstPickRow == row && GameSettings.firstPickCol == col
                                && (GameState.frameTally & 0x3) > 1)
                        {
                            spriteId = -1;
                        }
                        else
                        {
                            spriteId = 61; // card back sprite
                        }
                        break;
                    case 1: /* Face-up (waiting to turn back) */
                        cellColor = 15372288;
                        spriteId = 62 + GameSettings.cardIds[row][col];
                        break;
                    case 2: /* Turning face up */
                    {
                        if (GameSettings.cardPos[row][col] <= -1024)
                        {
                            cellColor = 15372288;
                            cellH = 17;
                            spriteId = 62 + GameSettings.cardIds[row][col];
                            break;
                        }
                        if (GameSettings.cardPos[row][col] > 0)
                        {
                            cellColor = Gfx.blendColor(1052688, 9892,
                                GameSettings.cardPos[row][col] * 255 / 1024);
                        }
                        else
                        {
                            cellColor = Gfx.blendColor(1052688, 15372288,
                                (1024 + GameSettings.cardPos[row][col]) * 255 / 1024);
                        }
                        // Fill width follows the flip progress, rounded down to even: a cardPos of
                        // 512 gives 512*17/1024 = 8.
                        cellH = Math.abs(GameSettings.cardPos[row][col]) * 17 / 1024 >> 1 << 1;
                        spriteId = -1;
                        break;
                    }
                    case 3: /* Turning face down */
                    {
                        if (GameSettings.cardPos[row][col] >= 1024)
                        {
                            cellColor = 9892;
                            cellH = 17;
                            spriteId = 61;
                            break;
                        }
                        if (GameSettings.cardPos[row][col] < 0)
                        {
                            cellColor = Gfx.blendColor(4210752, 15372288,
                                -GameSettings.cardPos[row][col] * 255 / 1024);
                        }
                        else
                        {
                            cellColor = Gfx.blendColor(4210752, 9892,
                                (1024 - GameSettings.cardPos[row][col]) * 255 / 1024);
                        }
                        cellH = Math.abs(GameSettings.cardPos[row][col]) * 17 / 1024 >> 1 << 1;
                        spriteId = -1;
                        break;
                    }
                    case 4: /* Matched pair (flashing) */
                        cellColor = 15372288;
                        if ((GameSettings.cardTimers[row][col] & 0x1) == 1)
                        {
                            spriteId = -1;
                        }
                        else
                        {
                            spriteId = 62 + GameSettings.cardIds[row][col];
                        }
                        break;
                    default:
                        break;
                }

                g.setColor(cellColor);
                // The fill is centred on the cell's middle, x + 10, so the card appears to narrow
                // and widen as it turns.
                g.fillRect(colX + 10 - (cellH >> 1), rowY + 2, cellH, 17);

                g.setColor(9928959);
                int k;
                for (k = 0; k < 1; ++k)
                {
                    g.drawRect(colX + k, rowY + k, 20 - k * 2, 20 - k * 2);
                }
                g.setColor(0);
                g.drawRect(colX + k, rowY + k, 20 - k * 2, 20 - k * 2);

                if (GameState.state == 46)
                {
                    // On the win screen, cells on the same diagonal (equal row plus column) show
                    // their faces together for two frames out of four, so the faces shimmer
                    // diagonally across the grid.
                    if (spriteId >= 0 && (3 - GameState.frameTally + col + row & 0x3) <= 1)
                    {
                        Gfx.drawSprite(spriteId, colX + 10, rowY + 10, 0, 0);
                    }
                }
                else
                {
                    if (spriteId != -1)
                    {
                        Gfx.drawSprite(spriteId, colX + 10, rowY + 10, 0, 0);
                    }
                    if (GameSettings.cursorRow == row && GameSettings.cursorCol == col)
                    {
                        // The cursor's top, right, bottom and left sides take consecutive
                        // borderColors entries, with the starting entry stepping every frame, so
                        // the colours run around the outline.
                        final int c0 = 3 - (GameState.frameTally & 0x3);
                        g.setColor(GameSettings.borderColors[c0]);
                        g.fillRect(colX, rowY, 20, 1);
                        final int c1 = c0 + 1 & 0x3;
                        g.setColor(GameSettings.borderColors[c1]);
                        g.fillRect(colX + 20, rowY, 1, 20);
                        final int c2 = c1 + 1 & 0x3;
                        g.setColor(GameSettings.borderColors[c2]);
                        g.fillRect(colX + 1, rowY + 20, 20, 1);
                        g.setColor(GameSettings.borderColors[c2 + 1 & 0x3]);
                        g.fillRect(colX, rowY + 1, 1, 20);
                    }
                }
                colX += 23;
            }
            rowY += 23;
        }
        // On the win screen the bonus figure blinks off every fourth frame.
        if (GameState.state == 46 && (GameState.frameTally & 0x3) == 0)
        {
            paintTimer(g, "", (int)(GameSettings.roundTimeLimits[GameSettings.currentSection] - GameSettings.gameElapsed), GameSettings.roundTimeLimits[GameSettings.currentSection], GameSettings.lowTime);
        }
        else
        {
            paintTimer(g, String.valueOf(GameSettings.bonusPoints), (int)(GameSettings.roundTimeLimits[GameSettings.currentSection] - GameSettings.gameElapsed), GameSettings.roundTimeLimits[GameSettings.currentSection], GameSettings.lowTime);
        }
        if (GameState.state == 46 || GameState.state == 47)
        {
            QuizScreen.paintTicker(g);
            Gfx.drawSprite(7, 0, (160 - GameSettings.titleHeight) / 2 - 4, 0, 0);
            Gfx.drawSprite(7, 0, (160 - GameSettings.titleHeight) / 2 + GameSettings.titleHeight, 0, 0);
        }
    }

    /** Timer display: label text and a bar clipped to the remaining time. */
    private static void paintTimer(final Graphics g, final String text, final int remaining, final int limit, final boolean lowTime)
    {
        // The bar is the remaining share of 42 px rounded down to even: 5000 of 20000 ms gives 10
        // px. When time is low, the bar is hidden on even frames, but only in the answering state
        // and grid states 40..45.
        final int barW = 42 * remaining / limit / 2 * 2;
        Gfx.drawSprite(54, 22, 147, 0, 0);
        Gfx.drawString(g, 1, text, 41, 153, -1, 17, -1);
        if (!lowTime || (GameState.frameTally & 0x1) != 0 || (GameState.state != 11 && (GameState.state < 40 || GameState.state >= 46)))
        {
            g.setClip(60, 0, barW, 160);
            Gfx.drawSprite(53, 60, 150, 0, 0);
            g.setClip(0, 0, 128, 160);
        }
    }

    /** Animated tiled background of sprites 72 onward. */
    private static void paintBackground(final Graphics g)
    {
        // Fills a solid colour and tiles a 30-px grid of sprites 72..80 that drifts diagonally
        // with frameTally % 30. The starting sprite changes every 30 frames; each row moves xOff
        // on by 6 mod 9 and each column moves p on by 2 mod 3, so neighbouring tiles differ.
        g.setColor(128);
        g.fillRect(0, 0, 128, 160);
        final int y = GameState.frameTally % 30;
        int xOff = GameState.frameTally % 90 / 30 * 3;
        final int startY = GameState.frameTally % 30;
        final int pat = GameState.frameTally % 90 / 30;
        for (int y2 = y; y2 < 179; y2 += 30, xOff = (xOff + 6) % 9)
        {
            for (int p = pat, x = startY; x < 154; x += 30, p = (p + 2) % 3)
            {
                Gfx.drawSprite(72 + xOff + p, x - 13, y2 - 9, 0, 0);
            }
        }
    }

    /*================================================================
     *  PAINT METHODS
     *===============================================================*/

    /** Update the scene's animation counters and draw sprite 18. */
    private static void updateScene()
    {
        // Recomputes sprite 18's position and advances its animation counters on every call.
        // bubbleTimerA sits at 0 until nextRandom(10) returns 0, then counts down from 2.
        // bubbleTimerB cycles 2, 1, 0 while captionTimer runs and is held at 0 otherwise.
        // captionTimer loses one per call, so a banner's talking lasts as many painted frames as
        // setBanner set.
        GameSettings.sceneOffsetY = 110 - GameSettings.sceneHeight;
        GameSettings.sceneOffsetX = 128 - GameSettings.sceneWidth;
        if (GameSettings.bubbleTimerA <= 0)
        {
            if (KeyInput.nextRandom(10) == 0)
            {
                GameSettings.bubbleTimerA = 2;
            }
        }
        else
        {
            --GameSettings.bubbleTimerA;
        }
        if (GameSettings.captionTimer > 0)
        {
            if (GameSettings.bubbleTimerB <= 0)
            {
                GameSettings.bubbleTimerB = 2;
            }
            else
            {
                --GameSettings.bubbleTimerB;
            }
        }
        else
        {
            GameSettings.bubbleTimerB = 0;
        }
        if (GameSettings.captionTimer > 0)
        {
            --GameSettings.captionTimer;
        }
        Gfx.drawSprite(18, GameSettings.sceneOffsetX + GameSettings.scrollOffset, GameSettings.sceneOffsetY, 0, 0);
    }

    /** Paints horizontal light streaks moving across the screen. */
    private static void paintBubbles(final Graphics g, final int minY, final int maxY)
    {
        // Four groups of 3..6 streaks. Group i is faster, at 6 + 3i plus up to 2 px per frame, and
        // longer: an 8-px head plus i tails of 8 + 4i px spaced 5 px apart, each tail a brighter
        // blue. A streak moves right until it is 128 px past its lag, then restarts at 0 with a
        // new y from minY plus nextRandom(maxY) and a new speed.
        for (int i = 0; i < GameSettings.bubbleCounts.length; i++)
        {
            for (int j = 0; j < GameSettings.bubbleCounts[i]; j++)
            {
                final int startX = 8 + i * 4;
                GameSettings.bubblePos[i][j] += GameSettings.bubbleSpeed[i][j];
                if (GameSettings.bubblePos[i][j] - startX >= 128)
                {
                    GameSettings.bubblePos[i][j] = 0;
                }
                // Freshly allocated positions are 0 with speed 0, so the first call seeds every
                // streak through this check.
                if (GameSettings.bubblePos[i][j] == 0)
                {
                    GameSettings.bubbleY[i][j] = minY + KeyInput.nextRandom(maxY);
                    GameSettings.bubbleSpeed[i][j] = 6 + 3 * i + KeyInput.nextRandom(3);
                }
                int bx = GameSettings.bubblePos[i][j] - startX;
                g.setColor(64, 64, 255);
                g.fillRect(bx, GameSettings.bubbleY[i][j], 8, 1);
                bx += 8;
                for (int k = 0; k < i; k++)
                {
                    g.setColor(64 + k * 64, 64 + k * 64, 255);
                    g.fillRect(bx, GameSettings.bubbleY[i][j], startX, 1);
                    bx += 5;
                }
            }
        }
    }
}
