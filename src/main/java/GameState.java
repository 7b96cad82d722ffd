/*
 * Runs the main loop on its own thread and drives a numbered state machine, passing each state to
 * QuizScreen or GameSettings by the 52 threshold. run() sizes the string tables, loads graphics,
 * sound and text, requests state 53, then loops until exitRequested: updateState applies any
 * pending switch through initState before ticking the active handler, and the forced repaint lands
 * in paint, which draws a progress bar, the active screen or a column fade. Timing turns elapsed
 * wall-clock time into ticksPerFrame at the current frameDelay. All state is static and shared
 * with the key canvas, whose hide and show callbacks call pauseGame and resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Owns the main loop thread and the state machine; states 52 and above belong to QuizScreen, the
 * rest to GameSettings.
 */
public final class GameState implements Runnable {

    // Game State Ids
    public static int state;

    // Game Frames
    public static int elapsedTicks;
    public static boolean stateChangePending;
    /**
     * True from class load until the first initState finishes, and again while each state is
     * entered; paint skips the screen while it is set.
     */
    public static boolean loading = true;
    public static int frameTally;
    /**
     * Number of whole frameDelay periods since lastFrameTime, at least 1, added to elapsedTicks
     * each update so elapsed time keeps pace with the clock when frames run late.
     */
    public static int ticksPerFrame;

    // Game Frame Rate
    public static int fps = 30;

    public static Display display;
    /**
     * Only while this is true does a gap of more than 1.5 s between frames call pauseGame; it
     * starts false.
     */
    public static boolean watchdogArmed = false;

    public static boolean suspended;
    public static boolean appStarted;

    /**
     * The first three counts size languageStrings, menuStrings and bannerStrings in the static
     * block; the last five size the five question banks in run().
     */
    public static final int[] entryCounts = {68, 41, 53, 500, 500, 500, 500, 500};
    public static String[] resourcePaths = {"/lng", "/lng", "/lng", "/q1", "/q2", "/q3", "/q4", "/q5"};

    // Language packs
    public static String[] languageStrings;
    public static String[] menuStrings;
    public static String[] bannerStrings;
    public static String[][] questionBanks = new String[5][];
    public static final int[][] scaleFactors = new int[2][4];
    public static int pageIndex;
    public static boolean fadeOut;
    public static boolean fadeIn;
    public static boolean fadeDone;
    public static int fadeStep;

    static {
        languageStrings = new String[entryCounts[0]];
        menuStrings = new String[entryCounts[1]];
        bannerStrings = new String[entryCounts[2]];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                scaleFactors[i][j] = 256;
            }
        }
    }

    /**
     * Reads the MIDlet-Info-URL property into infoUrl, which runs after the field's null
     * initialiser, and creates the KeyInput canvas, which stores itself in KeyInput.instance for
     * showScreen and the loop to use.
     */
    public GameState() {
        System.gc();
        suspended = false;
        frameTally = 0;
        appStarted = false;
        infoUrl = SkySportsQuiz.instance.getAppProperty("MIDlet-Info-URL");
        System.gc();
        new KeyInput();
    }

    /**
     * The first call shows the key canvas on the MIDlet's Display; every later call only clears
     * suspended.
     */
    public static void showScreen() {
        System.gc();
        if (!appStarted) {
            appStarted = true;
            display = Display.getDisplay(SkySportsQuiz.instance);
            display.setCurrent(KeyInput.instance);
            System.gc();
        } else {
            resume();
        }
    }

    /**
     * Any exception ends this sequence without being reported, skipping the steps after it.
     */
    public static void quit() {
        try {
            Sound.stop();
            SkySportsQuiz.instance.destroyApp(true);
            SkySportsQuiz.instance.notifyDestroyed();
            SkySportsQuiz.engine = null;
        } catch (Exception e) {
        }
    }

    /**
     * Integer division: 15 fps gives 66 ms per frame and 30 gives 33; an argument of 0 throws
     * ArithmeticException.
     */
    public static void setFps(int argFps) {
        fps = argFps;
        frameDelay = 1000 / fps;
    }

    public static int frameDelay = 1000 / fps;
    public static int previousState;
    public static int stateFrames;
    public static int requestedState;
    public static long frameStartTime;

    /**
     * Moves forward in whole frameDelay steps rather than to the current time, so leftover
     * milliseconds carry into the next frame's count.
     */
    public static long lastFrameTime;
    public static String infoUrl = null;
    public static boolean exitRequested = false;
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;

    @Override
    public final void run() {
        System.gc();

        // Allocate memory for text fields
        questionBanks[0] = new String[entryCounts[3]];
        questionBanks[1] = new String[entryCounts[4]];
        questionBanks[2] = new String[entryCounts[5]];
        questionBanks[3] = new String[entryCounts[6]];
        questionBanks[4] = new String[entryCounts[7]];
        System.gc();

        // Initialize resources
        Gfx.loadTables();
        Gfx.updateFrames();


        // Initialize necessary variables
        ticksPerFrame = 1;
        lastFrameTime = System.currentTimeMillis();
        // Lowers the default 30 fps to 15, so the loop runs on 66 ms frames.
        setFps(15);

        Sound.init();
        RecordStorage.loadStrings(0, languageStrings, null);
        RecordStorage.loadStrings(1, menuStrings, null);
        RecordStorage.loadStrings(2, bannerStrings, null);
        // Appends the MIDlet-Version property to banner entry 3, so the banner table must be read
        // before this line.
        bannerStrings[3] = new StringBuffer().append(bannerStrings[3]).append(SkySportsQuiz.instance.getAppProperty("MIDlet-Version")).toString();

        // Only records the request; state 53 is entered on the first updateState call inside the
        // loop.
        GameState.switchState(53);

        // Main game loop
        while (!exitRequested) {
            // Perform game tick
            if (!suspended) {
                try {
                    // An exception from a tick is swallowed, so the loop carries on and the frame
                    // is still counted and repainted.
                    GameState.updateState();
                } catch (Exception ex) {
                }
                GameState.frameTally++;
                KeyInput.instance.repaint();
                // serviceRepaints waits for the pending paint, so each tick is drawn before the
                // frame time is measured.
                KeyInput.instance.serviceRepaints();
            }

            // Determine frame rate
            frameStartTime = System.currentTimeMillis();
            if (frameStartTime - lastFrameTime > 1500L && GameState.watchdogArmed) {
                GameState.ticksPerFrame = 1;
                GameState.pauseGame();
            }
            // At 66 ms frames a 150 ms gap gives 2 ticks; a 40 ms gap gives 0, which is raised to
            // 1 and the loop yields until 66 ms have passed since lastFrameTime.
            GameState.ticksPerFrame = (int) ((frameStartTime - lastFrameTime) / frameDelay);
            if (GameState.ticksPerFrame <= 0) {
                GameState.ticksPerFrame = 1;
                while (System.currentTimeMillis() - lastFrameTime < frameDelay) {
                    Thread.yield();
                }
            }

            // Sleep throttle
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
            }
            // With a 150 ms gap at 66 ms frames this moves lastFrameTime by 132 ms, and the other
            // 18 ms count toward the next frame.
            lastFrameTime += GameState.ticksPerFrame * frameDelay;
        }

        // Quit the application
        GameState.quit();
        SkySportsQuiz.engine = null;  // Leave for GC
    }

    // Suspends the game loop, waiting up to 1.5 seconds while the sound is busy.
    public static void pauseGame() {
        suspended = true;
        long timeStamp = System.currentTimeMillis();
        while (Sound.mediaBusy && System.currentTimeMillis() - timeStamp < 1500L) {
            try {
                Thread.sleep(150L);
            } catch (Exception ex) {
            }
        }
        Sound.stop();
        // Only when the settings menu is enabled and on screen 0 does a pause move it to screen 1;
        // state 11 then stamps questionPauseStart and states 42 to 49 stamp pauseStart, and a
        // stamp other than -1 is kept so repeated pauses do not reset it.
        if (GameSettings.menuEnabled && GameSettings.currentScreen == 0) {
            GameSettings.setScreen(1);
            if (state == 11) {
                if (GameSettings.questionPauseStart == -1L) {
                    GameSettings.questionPauseStart = System.currentTimeMillis();
                }
            } else if (state >= 42 && state < 50 && GameSettings.pauseStart == -1L) {
                GameSettings.pauseStart = System.currentTimeMillis();
            }
        }
    }

    public static void resume() {
        suspended = false;
    }

    // Switch Game State
    public static void switchState(int newState) {
        // Only records the request, so a state always changes at the start of the next update
        // rather than in the middle of a tick.
        GameState.requestedState = newState;
        GameState.stateChangePending = true;
    }

    /**
     * Keeps the old state in previousState, zeroes the per-state counters and fade flags, then
     * calls the entry method picked by the same 52 threshold as updateState. loading is cleared
     * and keys reset even when entry throws, so a key held across the switch does not carry into
     * the new state.
     */
    private static void initState(int newState) {
        GameState.fadeStep = 0;
        GameState.fadeIn = false;
        GameState.fadeDone = false;
        try {
            System.gc();
            GameState.loading = true;

            GameState.previousState = GameState.state;
            GameState.requestedState = newState;
            GameState.state = newState;
            GameState.stateFrames = 0;
            GameState.elapsedTicks = 0;
            GameState.stateChangePending = false;

            System.gc();
            if (newState >= 52) {
                QuizScreen.enterState();
            } else {
                GameSettings.enterState();
            }
        } catch (Exception ex) {
        }
        // Return to execution
        GameState.loading = false;
        KeyInput.resetKeys();
    }

    private static void updateState() {
        // A direct write to requestedState also triggers a switch, because a mismatch with state
        // is enough; lastFrameTime is then reset so loading time is not counted as ticks.
        if (stateChangePending || state != requestedState) {
            initState(requestedState);
            lastFrameTime = System.currentTimeMillis();
        }
        if (state >= 52) {
            QuizScreen.tick();
        } else {
            GameSettings.tick();
        }
        Sound.update();
        // elapsedTicks grows by the clock-based count while stateFrames counts updates one by one;
        // both restart at 0 on each switch.
        elapsedTicks += ticksPerFrame;
        stateFrames++;
    }

    /**
     * Icons sit at the bottom corners of the 128 by 160 area; -1 skips one, and none is drawn
     * while fadeOut, fadeIn or fadeDone is set.
     */
    public static void drawButtons(int leftIcon, int rightIcon) {
        if ((!fadeOut) && (!fadeIn) && (!fadeDone)) {
            if (leftIcon != -1) {
                Gfx.drawSprite(leftIcon, 2, 158, 0, 0);
            }
            if (rightIcon != -1) {
                Gfx.drawSprite(rightIcon, 126, 158, 0, 0);
            }
        }
    }

    // Responsible for rendering the currently active screen layers.
    public static void paint(Graphics g) {
        if (RecordStorage.busy) {
            return;
        }
        if (Gfx.showProgress) {
            // percent is a count of 0 to 20 bar segments: progressIndex 5 of progressTotal 10
            // gives 10 segments, each 2 pixels wide at a 3 pixel pitch.
            int percent = (Gfx.progressIndex * 20) / Gfx.progressTotal;
            if (GameState.state == 53) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
            }
            g.setColor(0xFFFFFF);
            g.drawRect(32, 155, 62, 4);
            g.setColor(0);
            g.fillRect(33, 156, 61, 3);
            g.setColor(0xFF0000);
            for (int i = 0; i < percent; i++) {
                // Segments 0 to 6 are blue and later ones red, and the last segment drawn gets a
                // light tint as the bar's leading edge.
                if (i > 6) {
                    if (i == percent - 1) {
                        g.setColor(0xFFA0A0);
                    } else {
                        g.setColor(0xFF0000);
                    }
                } else if (i == percent - 1) {
                    g.setColor(0xF0F0FF);
                } else {
                    g.setColor(0x4040FF);
                }
                g.fillRect(34 + (i * 3), 157, 2, 1);
            }
            return;
        }
        if (loading) {
            return;  // Don't flicker the screen during loading
        }
        // Paint the screen
        if (GameState.state >= 52) {
            QuizScreen.paintScreen(g);
        } else {
            GameSettings.paint(g);
        }
        // Draw the fade elements
        if (fadeOut) {
            // The screen is split into eight 16 pixel columns; at fadeStep 2 columns 3 to 7 are
            // solid black and columns 2, 1 and 0 get levels 200, 150 and 100, and a column is
            // skipped once fadeStep reaches its index plus 4.
            int x2 = 0;
            for (int i2 = 0; i2 < 8; i2++) {
                if (i2 + 4 > fadeStep) {
                    int ab;
                    if (i2 > fadeStep) {
                        ab = 255;
                    } else {
                        ab = 50 * (4 - (fadeStep - i2));
                    }
                    if (ab == 255) {
                        g.setColor(0);
                        g.fillRect(x2, 0, 16, 160);
                    } else if (ab > 0) {
                        Gfx.fillRectColor(g, x2, 0, 16, 160, 0, ab);
                    }
                }
                x2 += 16;
            }
            // Steps with each paint, not each tick; after 12 paints fadeOut ends and fadeStep
            // returns to 0.
            fadeStep++;
            if (fadeStep >= 12) {
                fadeOut = false;
                fadeStep = 0;
            }
            return;
        }
        if (fadeIn) {
            // Column i stays untouched until fadeStep passes i, then rises 50 per step and turns
            // solid black once fadeStep exceeds i + 4; at fadeStep 3 columns 0, 1 and 2 get 150,
            // 100 and 50.
            int x2 = 0;
            for (int i2 = 0; i2 < 8; i2++) {
                if (i2 < fadeStep) {
                    int ab;
                    if (fadeStep > i2 + 4) {
                        ab = 255;
                    } else {
                        ab = 50 * (fadeStep - i2);
                    }
                    if (ab == 255) {
                        g.setColor(0);
                        g.fillRect(x2, 0, 16, 160);
                    } else if (ab > 0) {
                        Gfx.fillRectColor(g, x2, 0, 16, 160, 0, ab);
                    }
                }
                x2 += 16;
            }
            fadeStep++;
            // fadeIn is left set, so from fadeStep 12 every column is drawn solid black on each
            // paint.
            if (fadeStep > 12) {
                fadeDone = true;
            }
        }
    }

    /**
     * Called on each key press; in state 52, once fps updates have passed since entry, a key
     * requests state 64.
     */
    public static void advanceIntro() {
        if (GameState.state == 52 && GameState.stateFrames >= GameState.fps * 1) {
            GameState.switchState(64);
        }
    }

}
