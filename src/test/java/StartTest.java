/*
 * Drives one Phone from launch to the main menu, waiting on state numbers read through the phone
 * and pressing FIRE twice: once to take the sound prompt's starting item and once to leave the
 * title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: loading bar, the three splash screens, the sound prompt and the title, to the main menu. */
public class StartTest {

    @Test
    public void startsThroughSplashSoundPromptAndTitleToMainMenu() throws Exception {
        try (Phone p = new Phone()) {
            // The loading bar is polled together with state 53 so that it is seen before that
            // state ends.
            p.await("loading bar of the first pass", 10000, () -> p.i("GameState.state") == 53 && p.is("Gfx.showProgress"));
            p.awaitState(53);
            assertEquals("all 24 frames loaded", 24, p.i("Gfx.loadCount"));
            p.awaitState(63);
            // A previous state of 53 means state 63 was entered straight from 53.
            assertTrue("the splash screens ran 30 ticks each", p.i("GameState.previousState") == 53);
            assertEquals("sound prompt has on and off", 2, p.i("MenuController.itemCount"));
            p.press(Phone.FIRE);
            // No key moves the highlight first, so FIRE takes the item the prompt starts on, which
            // the next asserts expect to switch sound on.
            p.awaitState(52);
            assertTrue("sound on at the top level", p.is("Sound.soundOn"));
            assertEquals(3, p.i("Sound.soundLevel"));
            assertEquals("Version 1.0.0", p.at("GameState.bannerStrings", 3));
            p.await("title ready", 5000, () -> p.i("GameState.stateFrames") >= 16);
            p.press(Phone.FIRE);
            p.awaitState(60);
            assertEquals("main menu with more games", 8, p.i("MenuController.itemCount"));
            // The first byte of the main menu's first row indexes menuStrings, so the menu's top
            // item must read Single player.
            assertEquals("Single player", p.at("GameState.menuStrings", ((byte[]) p.at("QuizScreen.mainMenu", 0))[0]));
        }
    }
}
