/*
 * Plays a single player game through Phone with key presses, checking the name entry, the six
 * intro pages, ten questions of the first section with their scores, streak bonus and sounds, the
 * section chart and the step on to the memory round, then pause, resume, quit, and the suspend
 * caused by hiding the canvas. Timed displays are not waited out in real time: waitOut moves
 * GameSettings.stateStartTime back and slideBars sets the bar offsets, so the game's own timing
 * checks see the time as passed. Sounds are checked by identity between Sound.current and an entry
 * of Sound.players, and by the MMAPI Player state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A single-player game as a player plays it: name entry, intro, a whole section, pause and sound. */
public class SinglePlayerTest {

    static final int STARTED = 400; // javax.microedition.media.Player.STARTED

    /** Starts a phone and answers the start-up prompts, choosing sound on or off, to the main menu. */
    static Phone start(boolean sound) throws Exception {
        // Unlike Phone.toMainMenu, this lets the first prompt (63) be answered with sound off,
        // DOWN moving to its second row before FIRE.
        Phone p = new Phone();
        p.awaitState(63);
        if (!sound) {
            p.press(Phone.DOWN); // the "Sound: off" row
        }
        p.press(Phone.FIRE);
        p.awaitState(52);
        // Waits for 16 frames of the title (52) before FIRE, as Phone.toMainMenu does.
        p.await("title ready", 5000, () -> p.i("GameState.stateFrames") >= 16);
        p.press(Phone.FIRE);
        p.awaitState(60);
        return p;
    }

    /** From the main menu: single player, default icon and name, the six intro pages, to the section banner. */
    static void toSectionBanner(Phone p) throws Exception {
        // FIRE on row 0 starts single player, FIRE keeps the icon, and once editing ends FIRE
        // keeps the name; six FIREs then page through the intro (30) to the banner (20).
        p.press(Phone.FIRE);
        p.awaitState(67);
        p.press(Phone.FIRE);
        p.await("name entry", 5000, () -> !p.is("QuizScreen.editing"));
        p.press(Phone.FIRE);
        p.awaitState(30);
        for (int page = 0; page < 6; page++) {
            p.press(Phone.FIRE);
        }
        p.awaitState(20);
    }

    static int n(Phone p, String array, int k) {
        return ((Number) p.at(array, k)).intValue();
    }

    static boolean plays(Phone p, int id) {
        // True only when the current sound is the very object stored for id; a null current sound
        // never counts.
        return p.get("Sound.current") != null && p.get("Sound.current") == p.at("Sound.players", id);
    }

    static int playerState(Phone p, int id) throws Exception {
        Object player = p.at("Sound.players", id);
        // The Player interface is loaded through the phone's own loader, since the game's players
        // belong to that loader; a missing player gives 0.
        return player == null ? 0 : (Integer) p.loader.loadClass("javax.microedition.media.Player")
                .getMethod("getState").invoke(player);
    }

    /** Stands in for the player waiting out a timed display (1.6 s lock, 3 s verdict...): the clock moves on. */
    static void waitOut(Phone p, long ms) {
        // Moving the start time back by ms makes the game see ms more elapsed, so for example 1600
        // ends the 1.6 s lock display at once.
        p.set("GameSettings.stateStartTime", (Long) p.get("GameSettings.stateStartTime") - ms);
    }

    /** Stands in for waiting while the answer bars slide out (-128) or in (0). */
    static void slideBars(Phone p, int x) {
        int[] bars = (int[]) p.get("GameSettings.barOffsets");
        // Fills all four offsets, so a wait on offset 3 for -128 passes at once.
        Arrays.fill(bars, x);
    }

    /**
     * Plays question q from its intro to the verdict, answering right or wrong, with keys 1-4 or
     * with up/down and fire, and returns the points the verdict added to the score.
     */
    static int answer(Phone p, List<String> q1, int q, boolean right, int score) throws Exception {
        p.awaitState(0);
        assertEquals(q, p.i("GameSettings.questionNumber"));
        // From question 2 on the bars are set directly, out first and then, once the question
        // state 1 is reached, back in, so the test does not wait out the slides.
        if (q >= 2) {
            slideBars(p, -128); // after two questions with the full slide
        }
        p.await("answer bars out", 5000, () -> n(p, "GameSettings.barOffsets", 3) <= -128);
        p.press(Phone.FIRE);
        if (q >= 2) {
            p.await("question", 5000, () -> p.i("GameState.state") == 1);
            slideBars(p, 0);
        }
        p.awaitState(11);
        // Row 0 of questionOrder is this player's order; the low byte is the question index in
        // bank 0, five strings each, and bits 9 and up must be 0 for a football question, so an
        // entry of 7 gives base 35.
        short picked = ((short[][]) p.get("GameSettings.questionOrder"))[0][q];
        int base = (picked & 0xFF) * 5;
        assertEquals("a football question", 0, picked >> 9);
        assertEquals(base, p.i("GameSettings.questionBase"));
        String[] bank = (String[]) p.at("GameState.questionBanks", 0);
        for (int k = 0; k < 5; k++) {
            assertFalse("question text present", bank[base + k] == null || bank[base + k].isEmpty());
            // q1.txt has one line ahead of the questions, so bank index i matches file line i + 1.
            assertEquals("bank 0 is /q1", q1.get(1 + base + k), bank[base + k]);
        }
        assertEquals(bank[base], p.at("GameSettings.messageTexts", 0));
        byte[] order = (byte[]) p.get("GameSettings.slotAnswers");
        int rightSlot = 0;
        // The slot whose answer code is 0 holds the right answer; a wrong answer takes the next
        // slot, wrapping from 3 to 0.
        while (order[rightSlot] != 0) {
            rightSlot++;
        }
        int slot = right ? rightSlot : (rightSlot + 1) % 4;
        if (q == 4) {
            // With half of the 20 s gone, the time left must fall between 45 and 50 percent
            // instead of above 80.
            waitOut(p, 10000); // this time the player takes half of the 20 s
            Thread.sleep(200);
        }
        // Even questions use keys 1-4 (49 + slot); questions 1, 5 and 9 press DOWN slot times and
        // 3 and 7 press UP (4 - slot) % 4 times from slot 0, so slot 1 takes three UP presses
        // round the wrap.
        if (q % 2 == 0) {
            p.press(49 + slot); // keys 1-4
        } else {
            int key = q % 4 == 1 ? Phone.DOWN : Phone.UP;
            for (int k = 0; k < (key == Phone.DOWN ? slot : (4 - slot) % 4); k++) {
                p.press(key);
            }
            p.press(Phone.FIRE);
        }
        p.awaitState(12);
        assertEquals(slot, p.i("GameSettings.selectedSlot"));
        assertTrue("sound 2 when the answer is locked", plays(p, 2));
        // timerPercent at the lock is the time left in percent, and a right answer adds exactly
        // that to the score.
        int timeLeft = p.i("GameSettings.timerPercent");
        assertTrue("time left " + timeLeft, q == 4 ? timeLeft >= 45 && timeLeft <= 50 : timeLeft > 80);
        // 1.6 s of lock display passes before the verdict (13); 3 s more end it, and a wrong
        // answer then goes through the reveal (5) of the right slot for another 3 s.
        waitOut(p, 1600);
        p.awaitState(13);
        assertEquals(right, p.is("GameSettings.answerCorrect"));
        assertTrue("sound 3 right, 4 wrong", plays(p, right ? 3 : 4));
        int points = right ? timeLeft : 0;
        assertEquals("question " + q + ": the time left is the score", score + points, n(p, "GameSettings.playerScore", 0));
        waitOut(p, 3000);
        if (!right) {
            p.awaitState(5);
            assertEquals("the reveal shows the right answer", rightSlot, p.i("GameSettings.selectedSlot"));
            waitOut(p, 3000);
        }
        return points;
    }

    @Test
    public void playsTheFirstSectionWithSoundAndGoesOnToTheMemoryRound() throws Exception {
        // Read from the source data, so the texts in bank 0 can be compared with the file.
        List<String> q1 = Files.readAllLines(Paths.get("src/main/data/q1.txt"));
        try (Phone p = start(true)) {
            p.press(Phone.FIRE); // single player
            p.awaitState(67);
            // RIGHT selects icon 63, which is still set after the name entry.
            p.press(Phone.RIGHT); // next icon
            assertEquals(63, n(p, "GameSettings.playerIconIds", 0));
            p.press(Phone.FIRE);
            p.await("name entry", 5000, () -> !p.is("QuizScreen.editing"));
            // The fourth letter of the default name is a space; UP changes it, so the name must
            // match YOU followed by a capital letter.
            for (int k = 0; k < 3; k++) {
                p.press(Phone.RIGHT); // to the fourth letter, a space in "YOU "
            }
            p.press(Phone.UP);
            p.press(Phone.FIRE);
            p.awaitState(30);
            String name = (String) p.at("GameSettings.playerNames", 0);
            assertTrue(name, name.matches("YOU[A-Z]"));
            assertEquals(63, n(p, "GameSettings.playerIconIds", 0));
            assertTrue("sound 8 under the intro pages", plays(p, 8));
            // Five FIREs leave the intro on its sixth page; the sixth FIRE leads to the section
            // title (21), where sound 1 plays, and then to the banner (20).
            for (int page = 0; page < 5; page++) {
                p.press(Phone.FIRE);
            }
            assertEquals("six intro pages", 30, p.i("GameState.state"));
            p.press(Phone.FIRE);
            p.await("section title", 5000, () -> p.i("GameState.state") == 21 && !p.is("GameState.loading"));
            assertEquals(0, p.i("GameSettings.currentSection"));
            assertTrue("sound 1 at the section title", plays(p, 1));
            p.awaitState(20); // once the ticker has run its course
            assertTrue("sound 8 under the banner", plays(p, 8));
            p.press(Phone.FIRE);

            // Right and wrong answers, the streak bonus paid from the second right answer in a row.
            boolean[] right = {true, true, true, false, true, true, true, true, false, true};
            int score = 0, streak = 0;
            for (int q = 0; q < 10; q++) {
                score += answer(p, q1, q, right[q], score);
                // The streak counts right answers in a row, capped at 3; the bonus (state 6) is
                // paid from the second one on, so questions 0 to 2 right give 0, 50 and 100, and
                // each later one in the run 150.
                if (!right[q]) {
                    streak = 0;
                } else if (streak == 0) {
                    streak = 1;
                } else {
                    p.awaitState(6);
                    score += new int[] {0, 50, 100, 150}[streak];
                    assertEquals("streak bonus", score, n(p, "GameSettings.playerScore", 0));
                    streak = Math.min(streak + 1, 3);
                    // 1.5 s of the bonus display passes before the next question.
                    waitOut(p, 1500);
                }
            }
            p.awaitState(24);
            assertTrue("sound 8 under the end banner", plays(p, 8));
            p.press(Phone.FIRE);
            p.awaitState(25);
            // At the chart (25) step 0 of each chart row equals that score, and the AI players in
            // rows 1 to 3 have scored.
            int[] scores = (int[]) p.get("GameSettings.playerScore");
            assertEquals(score, scores[0]);
            assertEquals(0, p.i("GameSettings.chartSection"));
            for (int k = 0; k < 4; k++) {
                assertTrue("the AI opponents scored", k == 0 || scores[k] > 0);
                assertEquals("chart step 0", scores[k], ((int[][]) p.get("GameSettings.chartValues"))[k][0]);
            }
            // FIRE is pressed only after the displayed scores have counted up to the real ones.
            p.await("scores counted up", 10000, () -> Arrays.equals(
                    (int[]) p.get("GameSettings.displayScores"), (int[]) p.get("GameSettings.playerScore")));
            p.press(Phone.FIRE);
            // The first section is followed by the memory round, whose title (21) has finalRound
            // set while the section is still 0.
            p.await("memory round title", 10000, () -> p.i("GameState.state") == 21 && !p.is("GameState.loading"));
            assertTrue("the memory round comes next", p.is("GameSettings.finalRound"));
            assertEquals(0, p.i("GameSettings.currentSection"));
            assertEquals("MEMORY BONUS ROUND", p.get("QuizScreen.tickerText"));
        }
    }

    @Test
    public void pauseOverlayStopsTheClockResumesAndQuitsAndHidingPauses() throws Exception {
        try (Phone p = start(true)) {
            toSectionBanner(p);
            // Hidden under the banner, while sound 8 plays.
            assertEquals(STARTED, playerState(p, 8));
            p.hide();
            assertTrue("hidden: the loop is suspended", p.is("GameState.suspended"));
            assertNull("sound stopped", p.get("Sound.current"));
            assertFalse("sound 8 stopped", playerState(p, 8) == STARTED);
            Thread.sleep(100);
            int frames = p.i("GameState.frameTally");
            Thread.sleep(500);
            assertEquals("the loop is suspended", frames, p.i("GameState.frameTally"));
            // Showing the canvas again opens the pause overlay (screen 1) over the banner instead
            // of going straight on.
            p.canvas().getClass().getMethod("showNotify").invoke(p.canvas());
            p.await("pause overlay", 3000, () -> p.i("GameSettings.currentScreen") == 1);
            assertFalse("shown: the loop runs again", p.is("GameState.suspended"));
            assertEquals("still the banner", 20, p.i("GameState.state"));
            p.press(Phone.FIRE); // Resume
            p.await("back to the banner", 3000, () -> p.i("GameSettings.currentScreen") == 0);
            p.press(Phone.FIRE);
            p.awaitState(0);
            p.press(Phone.FIRE);
            p.awaitState(11);
            Thread.sleep(300);

            // Pausing during the question freezes elapsedTime and timerPercent; after Resume the
            // clock goes on from where it stood, so it is past elapsed but less than a second
            // ahead despite the 1.5 s pause.
            p.press(Phone.SOFT_RIGHT);
            p.await("pause overlay", 3000, () -> p.i("GameSettings.currentScreen") == 1);
            long elapsed = (Long) p.get("GameSettings.elapsedTime");
            int timeLeft = p.i("GameSettings.timerPercent");
            Thread.sleep(1500); // the clock must not run while paused
            assertEquals(elapsed, (long) (Long) p.get("GameSettings.elapsedTime"));
            assertEquals(timeLeft, p.i("GameSettings.timerPercent"));
            p.press(Phone.FIRE); // Resume
            p.await("question again", 3000, () -> p.i("GameSettings.currentScreen") == 0);
            p.await("clock ticks", 3000, () -> (Long) p.get("GameSettings.elapsedTime") != elapsed);
            long after = (Long) p.get("GameSettings.elapsedTime");
            assertTrue("the paused time is not counted: " + elapsed + " -> " + after, after > elapsed && after < elapsed + 1000);
            assertEquals("still the question", 11, p.i("GameState.state"));
            // Key code 49 locks slot 0.
            p.press(49); // key 1 locks an answer
            p.awaitState(12);
            waitOut(p, 1600);
            p.awaitState(13);
            p.press(Phone.SOFT_RIGHT); // a pause over the verdict
            p.await("pause overlay", 3000, () -> p.i("GameSettings.currentScreen") == 1);
            p.press(Phone.FIRE); // Resume
            p.await("verdict again", 3000, () -> p.i("GameSettings.currentScreen") == 0);
            Thread.sleep(300);
            assertEquals("the verdict still shows", 13, p.i("GameState.state"));

            p.press(Phone.SOFT_RIGHT);
            p.await("pause overlay", 3000, () -> p.i("GameSettings.currentScreen") == 1);
            // Two DOWNs reach Quit, row 2 of the pause menu, and one DOWN on the confirmation
            // reaches Yes; the main menu is reached by way of state 64.
            p.press(Phone.DOWN);
            p.press(Phone.DOWN);
            p.press(Phone.FIRE); // Quit to menu
            p.await("quit confirmation", 3000, () -> p.i("GameSettings.currentScreen") == 2);
            p.press(Phone.DOWN);
            p.press(Phone.FIRE); // Yes
            p.awaitState(60);
            assertEquals("by state 64", 64, p.i("GameState.previousState"));
        }
    }
}
