import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

// FullCanvas object : it always paints the full screen.
public final class GameCanvas extends FullCanvas {
  
  	public static GameCanvas instance = null;
  
    /**
     * With a fixed seed, the sequence is the same on every run.
     */
    public static Random random = new Random (0L);
  
  	/**********************************************************************************************/
  	
	public static int nextRandom(int number) {
		// The remainder lies strictly between -number and number, so the result is in 0 to number
		// - 1. A number of 0 throws ArithmeticException.
		return Math.abs(random.nextInt() % number);
	}
  	
  	/**********************************************************************************************/
  
	// Valeurs des touches
	public static int keyState;
  	
	// Taille de l'ecran
	public static final int WIDTH  = 128;
	public static final int HEIGHT = 128;	
	
	public GameCanvas () {
		instance = this;
		setFullScreenMode (true);
	}
	
	public static void clearKeys () {
      	keyState = 0;
	}
	
	/**
	 * Each key sets one bit of keyState: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 soft
	 * keys, 128 '#', 256 '*', and 512 to 4096 digits 1 to 4.
	 */
	public final void keyPressed (int key) {
      	// Recuperation de l'action de jeu associee a la touche
		int gameAction = 0;
      
      	// getGameAction throws for codes the device does not map. The action then stays 0 and
      	// matches no direction.
      	try {
          	gameAction = getGameAction (key);
    	}
      	catch (Exception e) {
      	}
      
      	// Gauche programmable
		if (key == -6) {
          	keyState |= 32;
      	}
      
      	// Droite programmable
		else if (key == -7) {
          	keyState |= 64;
      	}
      
      	// Les touches speciales : touche diese
		else if (key == 35) {
          	keyState |= 128;
      	}
      
      	// Les touches speciales : touche etoile
		else if (key == 42) {
          	keyState |= 256;
      	}
      
      	// Les touches speciales : touche 1
		else if (key == 49) {
          	keyState |= 512;
      	}
      
      	// Les touches speciales : touche 2
		else if (key == 50) {
          	keyState |= 1024;
      	}
      
      	// Les touches speciales : touche 3
		else if (key == 51) {
          	keyState |= 2048;
      	}
      
      	// Les touches speciales : touche 4
		else if (key == 52) {
          	keyState |= 4096;
      	}
      
      	// Les touches ne correspondant a rien => pas de traitement
        else if (key > 48) {
          	
      	}    
      
      	// Traitement des touches directionnelles 
		// Haut
		else if (gameAction == UP) {
          	keyState |= 1;
      	}	
      	
		// Bas
		else if (gameAction == DOWN) {
          	keyState |= 2;
      	}	
		
      	// Gauche
		else if (gameAction == LEFT) {
          	keyState |= 4;
      	}	
		
      	// Droite
		else if (gameAction == RIGHT) {
          	keyState |= 8;
      	}	
		
      	// Central (Tirer)
		else if (gameAction == FIRE) {
          	keyState |= 16;
      	}	

      	// On verifie si l'etat courant doit passer a l'ecran suivant
      	GameEngine.checkResults ();
    }
    
	public final void keyReleased (int key) {
		int gameAction = 0;
      
      	// As on a press, a code the device does not map leaves the action at 0.
      	try {
          	gameAction = getGameAction (key);
    	}
      	catch (Exception e) {
      	}
      
      	// Gauche programmable
      	if (key == -6) {
          	keyState &= ~32;  
        }
      
      	// Droite programmable
      	else if (key == -7) {
          	keyState &= ~64;  
        }
      
      	// Les touches speciales : touche diese
		else if (key == 35) {
          	keyState &= ~128;
      	}
      
      	// Les touches speciales : touche etoile
		else if (key == 42) {
          	keyState &= ~256;
      	}
      
      	// Les touches speciales : touche 1
		else if (key == 49) {
          	keyState &= ~512;
      	}
      
      	// Les touches speciales : touche 2
		else if (key == 50) {
          	keyState &= ~1024;
      	}
      
      	// Les touches speciales : touche 3
		else if (key == 51) {
          	keyState &= ~2048;
      	}
      
      	// Les touches speciales : touche 4
		else if (key == 52) {
          	keyState &= ~4096;
      	}
      
      	// Les touches ne correspondant a rien => pas de traitement, comme a l'appui
        else if (key > 48) {
          	
      	}    
      
      	// Haut
		else if (gameAction == UP) {
          	keyState &= ~1;  
        }
      
      	// Bas
      	else if (gameAction == DOWN) {
          	keyState &= ~2;  
        }
      
      	// Gauche
      	else if (gameAction == LEFT) {
          	keyState &= ~4;  
        }
      
      	// Droite
      	else if (gameAction == RIGHT) {
          	keyState &= ~8;  
        }
      
      	// Central (tirer)
      	else if (gameAction == FIRE) {
          	keyState &= ~16;  
        }
    }

	// Indique si le bit de touche est actif, et l'efface si demande
	public static boolean checkKey (byte bit, boolean clear) {
		boolean pressed;
		// The bit is cleared only when it is set, so the XOR always turns it off and never on.
		if ((pressed = (keyState & 1 << bit) != 0) && clear) {
			keyState ^= 1 << bit;
		}
		return pressed;
	}

    public final void paint (Graphics g) {
      	// Code pour etre securise au cas ou une exception se produit 
      	// pendant le rafraichissement
      	try {	            
            LoadingScreen.paint (g);
          	
          	// Engine painting has its own try, so the border stripes are still drawn if it throws.
          	try {
                GameEngine.paintGame (g);
            } catch (Exception e) {}

          	// Set clipping to remove paint stripes.
          	g.setClip (0, 0, GameCanvas.WIDTH + 20, GameCanvas.HEIGHT + 20);

          	// Draw bottom paint stripe.
          	g.setColor(0x000000);
          	g.fillRect(0, GameCanvas.HEIGHT, GameCanvas.WIDTH + 20, 20);

          	// Draw right paint stripe.
          	g.fillRect(GameCanvas.HEIGHT, 0, 20, GameCanvas.WIDTH + 5);
        } catch (Exception e) {
      }
    }  

	/**
	 * Losing the screen pauses the engine. Regaining it resumes the engine without going through
	 * startApp.
	 */
	public final void hideNotify () {
		GameEngine.pauseGame ();
	}

	public final void showNotify () {
		GameEngine.resumeGame ();
	}

  	/**********************************************************************************************/

}
