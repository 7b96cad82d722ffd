import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that records key presses in keyState for the game loop to poll.
 */
public final class KeyInput extends FullCanvas {

    // Instance of Canvas class for access in other classes
    public static KeyInput instance = null;

    // Random variable used for random numbers in game
    public static Random random = new Random(0L);

    // Pressed-key bits: 0 up, 1 down, 2 left, 3 right, 4 fire,
    // 5 left soft key, 6 right soft key, 7 #, 8 *, 9-12 keys 1-4
    public static int keyState;

    public KeyInput() {
        KeyInput.instance = this;
        setFullScreenMode(true);

    }

    // Returns a random integer up to the given size.
    public static int nextRandom(int i) {
        // Result lies in 0 to i-1; i must be non-zero.
        return Math.abs(KeyInput.random.nextInt() % i);
    }

    @Override
    public final void paint(Graphics g) {
        try {
            Gfx.setGraphics(g);

            try {
                GameState.paint(g);
            } catch (Exception ex) {
            }

            // Fill outside the game space
            g.setClip(0, 0, 148, 180);
            g.setColor(0);
            g.fillRect(0, 160, 148, 20);
            g.fillRect(128, 0, 20, 165);
        } catch (Exception ex) {
        }
    }

    public static void resetKeys() {
        KeyInput.keyState = 0;
    }

    @Override
    public final void keyPressed(int key) {
        int gameAction = 0;
        try {
            // getGameAction may throw for some key codes; gameAction then stays 0.
            gameAction = getGameAction(key);
        } catch (Exception e) {
        }
        // -6 and -7 are the soft keys; 35, 42 and 49-52 are #, * and 1-4.
        if (key == -6) {
            KeyInput.keyState |= 32;
        } else if (key == -7) {
            KeyInput.keyState |= 64;
        } else if (key == 35) {
            KeyInput.keyState |= 128;
        } else if (key == 42) {
            KeyInput.keyState |= 256;
        } else if (key == 49) {
            KeyInput.keyState |= 512;
        } else if (key == 50) {
            KeyInput.keyState |= 1024;
        } else if (key == 51) {
            KeyInput.keyState |= 2048;
        } else if (key == 52) {
            KeyInput.keyState |= 4096;
        } else if (key <= 48 && (key <= 52 || key >= 57)) {
            if (gameAction == Canvas.UP) {
                KeyInput.keyState |= 1;
            } else if (gameAction == Canvas.DOWN) {
                KeyInput.keyState |= 2;
            } else if (gameAction == Canvas.LEFT) {
                KeyInput.keyState |= 4;
            } else if (gameAction == Canvas.RIGHT) {
                KeyInput.keyState |= 8;
            } else if (gameAction == Canvas.FIRE) {
                KeyInput.keyState |= 16;
            }
        }
        // Any key press, mapped or not, can skip the intro.
        GameState.advanceIntro();
    }

    @Override
    public final void keyReleased(int key) {
        int gameAction = 0;
        try {
            // As on a press, a code getGameAction throws for leaves gameAction at 0.
            gameAction = getGameAction(key);
        } catch (Exception e) {
        }
        if (key == -6) {
            KeyInput.keyState &= ~32;
        } else if (key == -7) {
            KeyInput.keyState &= ~64;
        } else if (key == 35) {
            KeyInput.keyState &= ~128;
        } else if (key == 42) {
            KeyInput.keyState &= ~256;
        } else if (key == 49) {
            KeyInput.keyState &= ~512;
        } else if (key == 50) {
            KeyInput.keyState &= ~1024;
        } else if (key == 51) {
            KeyInput.keyState &= ~2048;
        } else if (key == 52) {
            KeyInput.keyState &= ~4096;
        } else if (key > 48) {
            // Other digits set no bit when pressed, so their release clears none.
        } else if (gameAction == Canvas.UP) {
            KeyInput.keyState &= ~1;
        } else if (gameAction == Canvas.DOWN) {
            KeyInput.keyState &= ~2;
        } else if (gameAction == Canvas.LEFT) {
            KeyInput.keyState &= ~4;
        } else if (gameAction == Canvas.RIGHT) {
            KeyInput.keyState &= ~8;
        } else if (gameAction == Canvas.FIRE) {
            KeyInput.keyState &= ~16;
        }
    }

    public static boolean consumeKey(byte keyId, boolean clear) {
        boolean pressed;
        // With clear set, a pressed key is cleared so each press is handled once; holding the key
        // does not repeat it.
        if ((pressed = (KeyInput.keyState & 1 << keyId) != 0) && clear) {
            KeyInput.keyState ^= 1 << keyId;
        }
        return pressed;
    }

    @Override
    public final void hideNotify() {
        // Stops the loop while the canvas is hidden; showNotify only resumes the loop.
        GameState.pauseGame();
    }

    @Override
    public final void showNotify() {
        GameState.resume();
    }

}
