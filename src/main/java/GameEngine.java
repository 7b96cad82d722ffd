import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main loop and state machine, shared through static fields. States 52 and above are menu screens;
 * lower states are level screens.
 */
public final class GameEngine implements Runnable {

    public static int state, requestedState, previousState, stateTime, stateFrames;

    public static boolean needsInit = false;

    public static boolean initializing = true;
    
    public static int ticks;

    public static int fps = 30;

    /**
     * At 30 fps this is 33 ms. run() switches to 15 fps, which gives 66 ms.
     */
    public static int frameInterval = 1000 / fps;

    public static Display display;

    public static boolean watchdogEnabled = false;

    public static boolean paused = false;

    public static boolean started = false;

    public static boolean finished = false;

    public GameEngine () {
        // The canvas is built here, so GameCanvas.instance exists before startGame hands it to the
        // display.
        System.gc ();
        paused = false;
        frameCount = 0;
        started = false;

        // On recupere les parametres (URL) du MIDlet dans le fichier JAD
        infoUrl = SkySportsQuiz.instance.getAppProperty ("MIDlet-Info-URL");

        System.gc ();

        // On instancie le GameCanvas
        new GameCanvas ();
    }
    
    /**
     * Called by every startApp. The first call shows the canvas; later calls, after a pause, only
     * clear the paused flag.
     */
    public static void startGame () {
        System.gc ();

        // Lancement par la classe principale
        if (started == false) {
            started = true;

            // On recupere l'instance de display du MIDlet
            display = Display.getDisplay (SkySportsQuiz.instance);
            display.setCurrent (GameCanvas.instance);
            System.gc ();
        }

        // Le jeu a deja ete lance, on le met en route
        else {
            resumeGame ();
        }
    }

    public static void quit () {
        try {
            // On detruit le MIDlet
            SkySportsQuiz.instance.destroyApp (true);
            SkySportsQuiz.instance.notifyDestroyed ();
            
            // On detruit l'instance du moteur de jeu
            SkySportsQuiz.engine = null;
        }
        catch (Exception e) {
        }
    }

    /**
     * A value of 0 throws ArithmeticException, and values above 1000 give an interval of 0.
     */
    public static void setFps (int fps) {
        GameEngine.fps = fps;
        frameInterval = 1000 / fps;
    }
    
    public static int frameCount;

    /**********************************************************************************************/



    // Var constants.
    public static final int[] arraySizes = { 68, 41, 53, 500, 500, 500, 500, 500 };
    /**
     * This array and arraySizes are parallel by index: entries 0 to 2 are the language tables, and
     * 3 to 7 are the page tables.
     */
    public static String[] resourcePaths = { "/lng", "/lng", "/lng", "/q1", "/q2", "/q3", "/q4", "/q5" };

    // Language Data Arrays.
    public static String[] texts;
    public static String[] hints;
    public static String[] labels; 

    // Page Data Arrays.
    public static String[][] pageTexts = new String[5][];

    public static int pendingIndex = -1, selectedIndex = -1;	

    public static final int[][] alphaLevels = new int[2][4];
    public static int counter;

    static {
        texts = new String[arraySizes[0]];
        hints = new String[arraySizes[1]];
        labels = new String[arraySizes[2]];   

        for(int i = 0; i < 2; i++)
            for(int j = 0; j < 4; j++)
                alphaLevels[i][j] = 256;

    }


    /**
     * Engine thread body. It loads resources, starts state 53, then runs frames until finished is
     * set.
     */
    public final void run ()
    {
        // Collect garbage.
        System.gc();

        // Instantiate page data arrays.
        pageTexts[0] = new String[arraySizes[3]];
        pageTexts[1] = new String[arraySizes[4]];
        pageTexts[2] = new String[arraySizes[5]];
        pageTexts[3] = new String[arraySizes[6]];
        pageTexts[4] = new String[arraySizes[7]];

        // More garbage.
        System.gc();

        LoadingScreen.begin();

        LoadingScreen.loadAssets();

        LoadingScreen.loadLabels();


        // Initialize timer for frame ticks, and for keeping framerate constant.
        ticks = 1;
        // The frame clock starts here, after the assets load, so load time is not counted as
        // elapsed frames.
        lastTick = System.currentTimeMillis();

        // Set target frame rate & related stuff.
        GameEngine.setFps(15);

        // Load the three language string tables.
        ResourceLoader.loadStrings(0, texts, null);

        ResourceLoader.loadStrings(1, hints, null);

        ResourceLoader.loadStrings(2, labels, null);

        // Append current version to version text.
        labels[3] = new StringBuffer().append(labels[3]).append(SkySportsQuiz.instance.getAppProperty("MIDlet-Version")).toString();

        // Initialize starting state.
        setState(53);		

        // Loop until the game is finished.
        for (;; )
        {
            // Check if game is ready to quit.
            if (finished)
            {
                break;
            }

            // Update and repaint canvas.
            if (!paused)
            {
                try
                {
                    // Exceptions from one frame's update are dropped, so the loop keeps running.
                    updateState();
                }
                catch (Exception e)
                {
                }

                // Update frame count and repaint screen.
                frameCount++;
                GameCanvas.instance.repaint();

                // Immediately process screen repaints.
                GameCanvas.instance.serviceRepaints();
            }

            // A frame that took more than 1.5 seconds pauses the game when the watchdog is enabled.
            now = System.currentTimeMillis();
            if ((now - lastTick) > 1500)
            {
                if (GameEngine.watchdogEnabled)
                {
                    ticks = 1;
                    GameEngine.pauseGame();
                }
            }

            // Delay until it's time to update the next frame.
            ticks = (int) ((now - lastTick) / frameInterval);
            if (ticks <= 0)
            {
                ticks = 1;
                while (System.currentTimeMillis() - lastTick < frameInterval)
                {
                    Thread.yield();
                }
            }

            // Allow this thread to sleep between animation frames.
            try
            {
                Thread.sleep(5L);
            }
            catch (InterruptedException ex)
            {
            }

            // Update last recorded time after processing a game frame.
            lastTick += ticks * frameInterval;
        }

        // Exit the application.
        quit();

        // Release the engine instance.
        SkySportsQuiz.engine = null;
    }

    public static void pauseGame ()
    {
        paused = true;
        long ct = System.currentTimeMillis();

        while (PlayerStates.mediaBusy && System.currentTimeMillis() - ct < 1500)
        {
            try
            {
                Thread.sleep(150);
            }
            catch (Exception e)
            {
            }
        }

        // If a level is loaded and in phase 0, switch it to phase 1.
        if ((LevelScreen.loaded) && (LevelScreen.phase == 0))
        {
            LevelScreen.setPhase(1);

            // In state 11, record the exit time once.
            if (state == 11)
            {
                if (LevelScreen.exitTime == -1)
                {
                    LevelScreen.exitTime = System.currentTimeMillis();
                }
            }

            // In states 42 to 49, record the pause time once.
            else if ((state >= 42) && (state < 50))
            {
                if (LevelScreen.pauseTime == -1)
                {
                    LevelScreen.pauseTime = System.currentTimeMillis();
                }
            }
        }
    }

    public static void resumeGame ()
    {
        paused = false;
    }

    /**
     * The change is deferred to the next updateState, on the engine thread. needsInit forces a
     * re-init even when the same state is requested again.
     */
    public static void setState (int newState)
    {
        requestedState = newState;
        needsInit = true;
    }

    /**
     * The fade flags are reset first, so a fade-in from the previous state does not carry over.
     * Exceptions are swallowed so that initializing is always cleared.
     */
    private static void initState (int state)
    {
        fadeStep = 0;
        fadingIn = false;
        fadeDone = false;

        try
        {
            System.gc();

            new StringBuffer().append("** Initializing State ").append(state).toString();

            initializing = true;

            previousState = GameEngine.state;
            requestedState = GameEngine.state = state;

            stateFrames = 0;
            stateTime = 0;
            needsInit = false;

            // Collect garbage.
            System.gc();

            if (GameEngine.state >= 52)
            {
                // Initialize menu / general screen.
                MenuScreen.init();
            }
            else
            {
                LevelScreen.init();
            }

            new StringBuffer().append("** State ").append(state).append(" initialized").toString();
        }
        catch (Exception e)
        {
        }

        // Reset initializing flag.
        initializing = false;

        // Clear all button presses.
        GameCanvas.clearKeys();
    }

    private static void updateState () {
        // Check if initialization is required.
        if (needsInit || GameEngine.state != requestedState)
        {
            // Initialize requested state.
            initState(requestedState);

            // Update last tick time, in order to compensate for time spent initializing (loading...) the new state.
            lastTick = System.currentTimeMillis();
        }

        if (GameEngine.state >= 52)
            MenuScreen.update();
        else
            LevelScreen.update();

        // stateTime counts elapsed ticks, including skipped frames. stateFrames counts update
        // calls.
        stateTime += ticks;
        stateFrames++;
    }    

    /**********************************************************************************************/




    public static void pulseKeys(int key0, int key1)
    {
        // Key animations are started only when no fade is running or finished.
        if((!fadingOut) && (!fadingIn) && (!fadeDone))
        {
            if(key0 != -1)
                LoadingScreen.animate(key0, 2, 126, 0, 0);

            if(key1 != -1)
                LoadingScreen.animate(key1, 126, 126, 0, 0);
        }
    }

    public static void paintGame(Graphics g)
    {
        // Nothing is drawn while the resource loader is active.
        if (ResourceLoader.active)
            return;

        if (LoadingScreen.loading)
        {
            // The current fill of the progress bar level, given as a number of pixel blocks.
            int fillLevel = LoadingScreen.progress * 20 / LoadingScreen.total;

            if (state == 53)
            {
                // Fill-in the background.
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            }

            // Draw outer frame, in white.
            g.setColor(0xFFFFFF);
            g.drawRect(32, 123, 62, 4);

            // Draw background of progress-bar, in black.
            g.setColor(0x000000);
            g.fillRect(33, 124, 61, 3);

            // Default color of the progress bar.
            g.setColor(0xFF0000);

            // Draw progress bar according to current fill-level.
            for (int i = 0, xBlock = 34; i < fillLevel; i++, xBlock += 3)
            {
                // The first seven blocks are blue and the rest red. The leading block is drawn
                // lighter.
                if (i <= 6)
                {
                    if (i == (fillLevel - 1))
                        g.setColor(0xF0F0FF);
                    else
                        g.setColor(0x4040FF);
                }
                else if (i == (fillLevel - 1))
                {
                    g.setColor(0xFFA0A0);
                }
                else
                {
                    g.setColor(0xFF0000);
                }

                // Draw pixel-box in its corresponding color.
                g.fillRect(xBlock, 125, 2, 1);
            }

            return;
        }
        else if (initializing)
        {
            // Skip rendering until state has finished initializing.
            return;
        }

        if (state >= 52)
        {
            // Paint menu screens.
            MenuScreen.paint(g);
        }
        else
        {
            // Paint gameplay screens.
            LevelScreen.paint(g);
        }

        // Fade-out current screen.
        if (fadingOut)
        {
            // Eight 16 px columns cover the 128 px width. Columns past fadeStep stay fully black.
            // Earlier ones narrow by fade*16>>8 pixels, centred: 200→12, 150→9, 100→6, 50→3. A
            // column is gone four steps after fadeStep reaches it.
            for (int i = 0, x = 0; i < 8; i++, x += 16)
            {

                if (i + 4 <= fadeStep)
                {
                    continue;
                }
                int fade;

                if (i > fadeStep)
                {
                    fade = 255;
                }
                else
                {
                    fade = 50 * (4 - (fadeStep - i));
                }

                if (fade == 255)
                {
                    g.setColor(0x000000);
                    g.fillRect(x, 0, GAPW, GameCanvas.HEIGHT);
                }
                else if (fade > 0)
                {
                    fade = (fade * GAPW) >> 8;
                    g.setColor(0x000000);
                    g.fillRect(x + ((GAPW - fade) >> 1), 0, fade, GameCanvas.HEIGHT);
                }
            }

            // Check for end of animation.
            if (++fadeStep >= FADE_COUNT)
            {
                fadingOut = false;
                fadeStep = 0;
            }

            return;
        }

        // Fade-in next screen.
        if (fadingIn)
        {
            // This mirrors the fade-out. Column i starts growing once fadeStep passes it and is
            // fully black when fadeStep exceeds i + 4.
            for (int i = 0, x = 0; i < 8; i++, x += 16)
            {

                if (i >= fadeStep)
                {
                    continue;
                }
                int fade;

                if (fadeStep > i + 4)
                {
                    fade = 255;
                }
                else
                {
                    fade = 50 * (fadeStep - i);
                }

                if (fade == 255)
                {
                    g.setColor(0x000000);
                    g.fillRect(x, 0, GAPW, GameCanvas.HEIGHT);
                }
                else if (fade > 0)
                {
                    fade = (fade * GAPW) >> 8;
                    g.setColor(0x000000);
                    g.fillRect(x + ((GAPW - fade) >> 1), 0, fade, GameCanvas.HEIGHT);
                }
            }

            // Check for end of animation.
            if (++fadeStep > FADE_COUNT)
            {
                fadeDone = true;
            }
        }
    }

    public static void checkResults ()
    {
        // This runs on each key press. It leaves state 52 for 64 only after at least one second of
        // frames, fps of them, so an early press is ignored.
        if ((state == 52) && (stateFrames >= fps * 1))
        {
            setState(64);
        }
    }

    public static long now;

    public static long lastTick;

    public static final int FADE_COUNT = 12;

    public static boolean fadingOut;

    public static boolean fadingIn;

    public static boolean fadeDone;

    public static int fadeStep;

    private static final int GAPW = 16;
    
    public static String infoUrl = null;
}
