import javax.microedition.midlet.MIDlet;

/**
 * Entry point. Only the constructor and startApp drive the game; destroyApp does nothing, and the
 * engine calls it itself on exit.
 */
public class SkySportsQuiz extends MIDlet {
    public static SkySportsQuiz instance;
    public static GameState engine;
    public static Thread gameThread;
    
    public SkySportsQuiz () {
        // Instance de cette class
        instance = this;
        
        // Instantiation du moteur de jeu
        engine = new GameState ();
        gameThread = new Thread (engine);
        
        // The engine thread starts here, before startApp, so loading can begin before the display
        // is shown.
        gameThread.start ();
    }

    public void pauseApp () {
        // On informe le moteur de jeu
        GameState.pauseGame ();
    }

    public void destroyApp (boolean unconditional) {
    }

    public void startApp () {
        // On informe le moteur de jeu
        GameState.showScreen ();
    }
}
