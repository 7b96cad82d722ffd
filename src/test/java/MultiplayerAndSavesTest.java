/*
 * Drives the quiz MIDlet through Phone as a player would, pressing keys and reading or setting the
 * game's static fields. It checks two-player setup and turns, resuming a saved single player game,
 * the high-score tables with a new entry, and scores and a save that outlive a restart of the
 * phone. Each helper follows one pattern: act with key presses, then block in Phone.await or
 * awaitState until the game's state fields show the expected screen, so the next step runs only
 * once the game has settled. Tests that jump ahead write sections and scores into static fields
 * before paging on, and the game then continues from those values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/** Multiplayer turns, the saved game and its prompts, the high-score tables, and a restart. */
public class MultiplayerAndSavesTest {

    /**
     * Compared with QuizScreen.titleLines[0] on the save prompts: in the tests below, state 71
     * shows MULTI_SAVE, 69 shows SINGLE_SAVE and 70 shows SINGLE_SAVE_REPLACE.
     */
    static final String MULTI_SAVE = "You have a saved multiplayer game. Continue it or start a new game?";
    static final String SINGLE_SAVE = "You have a saved single player game. Continue it or start a new game?";
    static final String SINGLE_SAVE_REPLACE =
            "You have a saved single player game. Start a new game? It will replace the saved one.";

    static int state(Phone p) {
        return p.i("GameState.state");
    }

    /** Moves the cursor of the menu on screen to row and picks it. */
    static void pick(Phone p, int row) throws Exception {
        // Only DOWN is pressed, one step per press, and the selection is read again after each
        // press.
        while (p.i("MenuController.selected") != row) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
    }

    /** Holds key down until check holds, as a player holds up or down until the letter shows. */
    static void hold(Phone p, int key, Phone.Check check) throws Exception {
        // Calls keyPressed directly instead of Phone.press, so the key stays down while await
        // polls and the game keeps stepping the letter.
        Object c = p.canvas();
        c.getClass().getMethod("keyPressed", int.class).invoke(c, key);
        try {
            p.await("key " + key + " held", 10000, check);
        } finally {
            // Released in finally, so a timed-out wait does not leave the key down for later
            // steps; the sleep lets the game loop see the release.
            c.getClass().getMethod("keyReleased", int.class).invoke(c, key);
            Thread.sleep(100);
        }
    }

    /** Player setup (67): waits until the screen takes keys for the icon or the name of player. */
    static void awaitSetup(Phone p, int player, boolean icon) throws Exception {
        // Ready when the key cursor is on this player, the editing flag matches the wanted field
        // (true for the icon, false for the name), the edit timer has run down to zero and no
        // fade-out runs, so the next key lands on that field.
        p.await("setup of player " + player, 10000, () -> p.i("QuizScreen.keyCursor") == player
                && p.is("QuizScreen.editing") == icon && p.i("QuizScreen.editTimer") == 0
                && !p.is("GameState.fadeOut"));
    }

    /** Player setup (67): steps the letter under the cursor up or down to letter. */
    static void typeLetter(Phone p, char letter) throws Exception {
        // The letter's position in this alphabet is compared with the QuizScreen.letterCodes
        // entries; for example 'Z' gives 25 and '1' gives 27.
        int want = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".indexOf(letter);
        int pos = p.i("QuizScreen.cursorPos");
        int have;
        // Holds UP when the wanted code is higher and DOWN when it is lower, each hold ending as
        // soon as the code changes, then checks again; going from code 0 to 'Z', UP is held over
        // and over until the code reads 25.
        while ((have = ((byte[]) p.get("QuizScreen.letterCodes"))[pos]) != want) {
            // Copied into a final local so the lambda compares against the code from before this
            // hold.
            int from = have;
            hold(p, want > have ? Phone.UP : Phone.DOWN, () -> ((byte[]) p.get("QuizScreen.letterCodes"))[pos] != from);
        }
    }

    /** Pages through a banner (intro 30/31, section 20, section end 24, chart 25, game over 50). */
    static void pageThrough(Phone p, int s) throws Exception {
        p.awaitState(s);
        // FIRE is pressed until the state leaves s or a fade-in starts, that is, until the game
        // has moved on to the next screen.
        while (state(p) == s && !p.is("GameState.fadeIn")) {
            p.press(Phone.FIRE);
        }
    }

    /** Question intro (0): shows the question and answers it right or wrong; returns the question. */
    static String answer(Phone p, boolean right) throws Exception {
        p.awaitState(0);
        // FIRE moves on to the question (state 11) only once offset 3 of the answer bars has
        // reached -128, the bars being out.
        p.await("answer bars out", 10000, () -> ((int[]) p.get("GameSettings.barOffsets"))[3] <= -128);
        p.press(Phone.FIRE);
        p.awaitState(11);
        String question = message(p);
        byte[] answerInSlot = (byte[]) p.get("GameSettings.slotAnswers");
        int slot = 0;
        // Takes the first slot whose answer code is 0 for a right answer, or the first non-zero
        // slot for a wrong one; code 0 marks the right answer.
        while ((answerInSlot[slot] == 0) != right) {
            slot++;
        }
        // '1' + slot gives key codes 49 to 52, so slot 2 presses key '3'.
        p.press('1' + slot); // keys 1-4
        p.awaitState(12);
        return question;
    }

    /** Pause menu -> Quit -> Yes, to the main menu. */
    static void quit(Phone p) throws Exception {
        // SOFT_RIGHT opens the pause menu (screen 1); row 2 there is Quit, and row 1 of the quit
        // prompt (screen 2) is Yes, which leads to the main menu, state 60.
        p.press(Phone.SOFT_RIGHT);
        p.await("pause menu", 5000, () -> p.i("GameSettings.currentScreen") == 1);
        pick(p, 2);
        p.await("quit prompt", 5000, () -> p.i("GameSettings.currentScreen") == 2);
        pick(p, 1);
        p.awaitState(60);
    }

    static String message(Phone p) {
        return (String) p.at("GameSettings.messageTexts", 0);
    }

    static String prompt(Phone p) {
        return (String) p.at("QuizScreen.titleLines", 0);
    }

    @Test
    public void twoPlayersSetUpAndTakeTurns() throws Exception {
        try (Phone p = new Phone().toMainMenu()) {
            // Main menu row 1 leads to state 68, where row 0 sets up two human players in the
            // player setup (67).
            pick(p, 1);
            p.awaitState(68);
            pick(p, 0);
            p.awaitState(67);
            assertEquals("2 players", 2, p.i("GameSettings.humanCount"));

            // Player 0 takes the next icon with RIGHT and changes the first letter to Z, giving
            // ZOU; player 1 takes the previous icon with LEFT and changes the letter LEFT moves
            // onto to '1', giving PYR1.
            awaitSetup(p, 0, true);
            p.press(Phone.RIGHT);
            p.press(Phone.FIRE);
            awaitSetup(p, 0, false);
            typeLetter(p, 'Z');
            p.press(Phone.FIRE);
            awaitSetup(p, 1, true);
            p.press(Phone.LEFT);
            p.press(Phone.FIRE);
            awaitSetup(p, 1, false);
            p.press(Phone.LEFT);
            typeLetter(p, '1');
            p.press(Phone.FIRE);

            pageThrough(p, 31);
            String[] names = Arrays.copyOf((String[]) p.get("GameSettings.playerNames"), 2);
            assertArrayEquals(new String[] {"ZOU", "PYR1"}, names);
            // Icon ids 63 and 62 follow from the RIGHT and LEFT presses on the icon field.
            assertArrayEquals(new int[] {63, 62}, Arrays.copyOf((int[]) p.get("GameSettings.playerIconIds"), 2));
            assertEquals(2, p.i("GameSettings.playerCount"));
            pageThrough(p, 20);

            // Bank 0 holds five strings per question with the question text first, so a question's
            // text sits at index (questionOrder entry & 0xFF) * 5; each player reads its own row
            // of questionOrder.
            String[] bank = (String[]) p.at("GameState.questionBanks", 0);
            short[][] questions = (short[][]) p.get("GameSettings.questionOrder");
            int[] points = new int[2];
            // Each turn answers the current player's first question right and records
            // timerPercent, the time left, which must be that player's score afterwards.
            for (int turn = 0; turn < 2; turn++) {
                p.awaitState(0);
                assertEquals(turn, p.i("GameSettings.currentPlayer"));
                assertEquals(names[turn] + ", question 1", message(p));
                assertEquals("player's own first question", bank[(questions[turn][0] & 0xFF) * 5], answer(p, true));
                points[turn] = p.i("GameSettings.timerPercent");
            }
            // Once both players have had a turn, play returns to player 0 with question 2.
            p.awaitState(0);
            assertEquals(0, p.i("GameSettings.currentPlayer"));
            assertEquals("ZOU, question 2", message(p));
            assertArrayEquals("each right answer scored for its player", points,
                    Arrays.copyOf((int[]) p.get("GameSettings.playerScore"), 2));

            // The game was saved at its section title as a multiplayer game.
            quit(p);
            // Main menu row 1 now shows the multiplayer save prompt (71) instead of the setup, so
            // the save was kept when the game was quit.
            pick(p, 1);
            p.awaitState(71);
            assertEquals(MULTI_SAVE, prompt(p));
        }
    }

    /** Main menu "Single player" without a save: the player setup, kept as it is, then the intro (30). */
    static void startSinglePlayer(Phone p) throws Exception {
        // Row 0 of the main menu starts a single player game; FIRE on the icon and FIRE on the
        // name keep the defaults.
        pick(p, 0);
        p.awaitState(67);
        awaitSetup(p, 0, true);
        p.press(Phone.FIRE);
        awaitSetup(p, 0, false);
        p.press(Phone.FIRE);
        p.awaitState(30);
    }

    @Test
    public void savedSinglePlayerGameResumesAtItsSection() throws Exception {
        try (Phone p = new Phone().toMainMenu()) {
            startSinglePlayer(p);
            // As if two sections had been played (minutes of play), so that the resumed game can be
            // told from a new one: the section before the title and the scores then.
            p.set("GameSettings.currentSection", (byte) 1);
            // Written straight into GameSettings.playerScore before the intro ends; the same four
            // values must come back from the save.
            int[] scores = {2300, 1900, 2500, 1200};
            System.arraycopy(scores, 0, p.get("GameSettings.playerScore"), 0, 4);
            pageThrough(p, 30);
            p.awaitState(21);
            // currentSection goes from 1 to 2 at the section title (21), so the resumed game shows
            // 2 and not the 0 of a new game.
            assertEquals("third section", 2, p.i("GameSettings.currentSection"));
            // Copied, because the same arrays are compared again after the game has been quit and
            // resumed.
            String[] names = ((String[]) p.get("GameSettings.playerNames")).clone();
            byte[] skills = ((byte[]) p.get("GameSettings.aiSkill")).clone();
            p.awaitState(20);
            quit(p);

            // Multiplayer from the main menu with a single player save asks to replace it (70);
            // SOFT_RIGHT backs out to the menu and keeps the save.
            pick(p, 1);
            p.awaitState(70);
            assertEquals("multiplayer offers to replace a single player save", SINGLE_SAVE_REPLACE, prompt(p));
            p.press(Phone.SOFT_RIGHT);
            p.awaitState(60);
            // Single player now asks to continue (69); row 0 continues and plays the intro (30)
            // again before the saved section.
            pick(p, 0);
            p.awaitState(69);
            assertEquals(SINGLE_SAVE, prompt(p));
            pick(p, 0);
            p.awaitState(30);
            pageThrough(p, 30);
            p.awaitState(21);
            assertEquals("same section", 2, p.i("GameSettings.currentSection"));
            assertArrayEquals("scores as saved", scores, (int[]) p.get("GameSettings.playerScore"));
            assertArrayEquals("same player and opponents", names, (String[]) p.get("GameSettings.playerNames"));
            assertArrayEquals("same opponent skills", skills, (byte[]) p.get("GameSettings.aiSkill"));
        }
    }

    @Test
    public void highScoreTablesAndANewEntry() throws Exception {
        try (Phone p = new Phone().toMainMenu()) {
            // Main menu row 2 opens the high-score menu (73); its rows 0 and 1 show the single and
            // multiplayer tables (74), and row 2 goes back.
            pick(p, 2);
            p.awaitState(73);
            pick(p, 0);
            p.awaitState(74);
            assertFalse("single player table", p.is("QuizScreen.multiplayerScores"));
            p.press(Phone.SOFT_RIGHT);
            p.awaitState(73);
            pick(p, 1);
            p.awaitState(74);
            assertTrue("multiplayer table", p.is("QuizScreen.multiplayerScores"));
            p.press(Phone.SOFT_RIGHT);
            p.awaitState(73);
            pick(p, 2);
            p.awaitState(60);

            startSinglePlayer(p);
            // Straight to the last question of the last section (49 questions and two memory rounds
            // of play): the section before it, the scores then, and a table earlier games left.
            p.set("GameSettings.currentSection", (byte) 3);
            System.arraycopy(new int[] {4000, 2000, 2000, 2000}, 0, p.get("GameSettings.playerScore"), 0, 4);
            // Row 0 of QuizScreen.highScores is the single player table, filled in place with
            // System.arraycopy.
            System.arraycopy(new int[] {9000, 7000, 3000, 1000}, 0, p.at("QuizScreen.highScores", 0), 0, 4);
            System.arraycopy(new String[] {"ANN", "BOB", "CY", "DI"}, 0, p.at("QuizScreen.highScoreNames", 0), 0, 4);
            System.arraycopy(new int[] {1, 2, 3, 4}, 0, p.at("QuizScreen.highScoreIcons", 0), 0, 4);
            pageThrough(p, 30);
            p.awaitState(20);
            // Questions count from 0 to 9, so after the banner the next answer is the last of the
            // section.
            p.set("GameSettings.questionNumber", (short) 9);
            pageThrough(p, 20);
            answer(p, true);
            pageThrough(p, 24);
            pageThrough(p, 25);
            p.awaitState(50);
            // The score starts at 4000 plus the points of one right answer, so it lies between
            // 3000 and 7000 and takes rank 2, third place; CY moves down, DI drops off, and the
            // new row carries the name YOU and icon 0.
            int score = ((int[]) p.get("GameSettings.playerScore"))[0];
            assertEquals("you won", 0, p.i("GameSettings.winnerIndex"));
            assertEquals("third place", 2, p.i("GameSettings.highScoreRank"));
            int[] table = {9000, 7000, score, 3000};
            assertArrayEquals(table, (int[]) p.at("QuizScreen.highScores", 0));
            assertArrayEquals(new String[] {"ANN", "BOB", "YOU", "CY"}, (String[]) p.at("QuizScreen.highScoreNames", 0));
            assertArrayEquals("icons", new int[] {1, 2, 0, 3}, (int[]) p.at("QuizScreen.highScoreIcons", 0));
            pageThrough(p, 50);
            // State 51 slides in a band for the new high score; FIRE is pressed only when the
            // slide has ended, with offset 0 and size equal to maxScrollStep.
            p.awaitState(51);
            p.await("new high score band", 10000, () -> p.i("GameSettings.slideOffset") == 0
                    && p.i("GameSettings.slideSize") == p.i("GameSettings.maxScrollStep"));
            p.press(Phone.FIRE);
            p.awaitState(74);
            assertFalse("single player table", p.is("QuizScreen.multiplayerScores"));
            assertEquals("new row marked", 2, p.i("GameSettings.highScoreRank"));
            assertArrayEquals(table, (int[]) p.at("QuizScreen.highScores", 0));
            // SOFT_LEFT leaves the table for the main menu, where no save is left from the
            // finished game.
            p.press(Phone.SOFT_LEFT);
            p.awaitState(60);
            assertFalse("a finished game cannot be continued", p.is("QuizScreen.hasSave"));
        }
    }

    @Test
    public void scoresAndSavedGameOutliveARestart() throws Exception {
        // A file record store lives in <user.home>/.microemulator/suite-<name> (Config.getConfigPath,
        // FileRecordStoreManager.getSuiteFolder); each phone reads user.home when it first needs it.
        Path home = Files.createTempDirectory("phone-home");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Both phones use the file RMS, so the second phone reads what the first one wrote.
        String[] file = {"--rms", "file", "--propertiesjad", "quiz.jad"};
        try {
            Phone p = new Phone(file).toMainMenu();
            try {
                pick(p, 0);
                p.awaitState(67);
                awaitSetup(p, 0, true);
                p.press(Phone.FIRE);
                awaitSetup(p, 0, false);
                typeLetter(p, 'Z');
                p.press(Phone.FIRE);
                p.awaitState(30);
                // The single player table as earlier games on this phone left it (whole games of play).
                System.arraycopy(new int[] {5000, 4000, 3000, 2000}, 0, p.at("QuizScreen.highScores", 0), 0, 4);
                System.arraycopy(new String[] {"ANN", "BOB", "CY", "DI"}, 0, p.at("QuizScreen.highScoreNames", 0), 0, 4);
                pageThrough(p, 30);
                p.awaitState(20);
            } finally {
                // close only sets GameState.exitRequested; the wait below makes sure the first
                // MIDlet has ended, its engine being null, before the second phone starts.
                p.close(); // switched off in the middle of the game
            }
            p.await("first run over", 10000, () -> p.get("SkySportsQuiz.engine") == null);

            // A second phone gets its own class loader and so fresh static state, so the scores
            // and save it shows come from the record store.
            try (Phone q = new Phone(file).toMainMenu()) {
                pick(q, 2);
                q.awaitState(73);
                pick(q, 0);
                q.awaitState(74);
                assertArrayEquals(new int[] {5000, 4000, 3000, 2000}, (int[]) q.at("QuizScreen.highScores", 0));
                // loadSettings pads the names of the table to their four stored characters.
                assertArrayEquals(new String[] {"ANN ", "BOB ", "CY  ", "DI  "}, (String[]) q.at("QuizScreen.highScoreNames", 0));
                q.press(Phone.SOFT_RIGHT);
                q.awaitState(73);
                pick(q, 2);
                q.awaitState(60);
                pick(q, 0);
                q.awaitState(69);
                assertEquals(SINGLE_SAVE, prompt(q));
                pick(q, 0);
                q.awaitState(30);
                // The continued game keeps ZOU, the name typed in the first run.
                assertEquals("ZOU", q.at("GameSettings.playerNames", 0));
            }
        } finally {
            System.setProperty("user.home", userHome);
            try (java.util.stream.Stream<Path> files = Files.walk(home)) {
                // Reverse order deletes the deepest paths first, so each folder is empty by the
                // time it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
