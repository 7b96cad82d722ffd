import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the single-player game rests on: AI scoring and the chart, the memory round, question
 * picking, pausing a timed display, and sound errors.
 */
public class GameRulesTest {

    /**
     * For the rule tests: a phone with its tables loaded and its loop suspended, so that the test
     * alone calls the game's code. Each test sets the fields its rule starts from.
     */
    static Phone p;

    @BeforeClass
    public static void loadAndSuspend() throws Exception {
        p = new Phone();
        p.awaitState(63);
        p.hide();
        Thread.sleep(200); // lets a tick already under way finish
    }

    @AfterClass
    public static void close() {
        p.close();
    }

    static int[] ints(String path) {
        return (int[]) p.get(path);
    }

    /** Runs the chart's set-up (state 25) for the given scores and returns them after it. */
    static int[] chart(int section, boolean finalRound, int... scores) {
        p.set("GameSettings.currentSection", (byte) section);
        p.set("GameSettings.finalRound", finalRound);
        System.arraycopy(scores, 0, ints("GameSettings.playerScore"), 0, 4);
        System.arraycopy(scores, 0, ints("GameSettings.startScores"), 0, 4);
        p.set("GameState.state", 25);
        p.call("GameSettings", "enterState");
        return ints("GameSettings.playerScore").clone();
    }

    /** Asserts that over 100 charts each opponent's gain lies in its skill's range [lo, hi]. */
    static void aiGains(int human, int ai, int[][] rangeBySkill) {
        byte[] skill = (byte[]) p.get("GameSettings.aiSkill");
        for (int run = 0; run < 100; run++) {
            int[] after = chart(0, false, human, ai, ai, ai);
            assertEquals("the human gets nothing here", human, after[0]);
            for (int k = 1; k < 4; k++) {
                int gain = after[k] - ai;
                int[] range = rangeBySkill[skill[k]];
                assertTrue("skill " + skill[k] + " gain " + gain, gain >= range[0] && gain <= range[1]);
            }
        }
    }

    @Test
    public void aiOpponentsScoreBySkillAndTheChartStepsAndScaleFollow() throws Exception {
        p.set("GameSettings.multiplayer", false);
        p.set("QuizScreen.resuming", false);
        p.call("GameSettings", "resetGame");
        byte[] skill = (byte[]) p.get("GameSettings.aiSkill");
        assertEquals(-1, skill[0]);
        assertEquals("one opponent of each skill", new HashSet<>(Arrays.asList((byte) 0, (byte) 1, (byte) 2)),
                new HashSet<>(Arrays.asList(skill[1], skill[2], skill[3])));
        assertEquals(4, p.i("GameSettings.playerCount"));

        // Trailing by 300: the expert adds 750-1299, the average one overtakes, the novice stays behind.
        aiGains(300, 0, new int[][] {{133, 198}, {400, 599}, {750, 1299}});
        // Ahead of the human: fixed ranges.
        aiGains(0, 100, new int[][] {{600, 999}, {600, 1049}, {750, 1299}});
        // Far behind: both gaps are capped at 1500, a gain of 1000-1499.
        aiGains(5000, 0, new int[][] {{1000, 1499}, {1000, 1499}, {750, 1299}});

        // A game's charts: two steps per section, the memory round on the odd one; the steps
        // passed over (3 and 7) carry the score before them.
        for (int[] row : (int[][]) p.get("GameSettings.chartValues")) {
            Arrays.fill(row, 0);
        }
        int[][] steps = {{0, 0, 0}, {0, 1, 1}, {1, 0, 2}, {2, 0, 4}, {2, 1, 5}, {3, 0, 6}, {4, 0, 8}};
        for (int i = 0; i < steps.length; i++) {
            int[] s = steps[i];
            int before = 2000 * i; // more than an opponent gains in a section
            int[] after = chart(s[0], s[1] == 1, before, before, before, before);
            assertEquals("section " + s[0] + " final " + s[1], s[2], p.i("GameSettings.chartSection"));
            for (int k = 0; k < 4; k++) {
                int[] row = ((int[][]) p.get("GameSettings.chartValues"))[k];
                assertEquals(after[k], row[s[2]]);
                for (int step = 1; step <= s[2]; step++) {
                    assertTrue("chart row never falls", row[step] >= row[step - 1]);
                }
            }
        }
        for (int[] row : (int[][]) p.get("GameSettings.chartValues")) {
            assertEquals(row[2], row[3]);
            assertEquals(row[6], row[7]);
        }
        // The scale is 4500 points until a score passes it; the winner has the highest score.
        int[] after = chart(1, false, 1000, 0, 0, 0);
        int best = Arrays.stream(after).max().getAsInt();
        assertEquals(Math.max(4500, best), p.i("GameSettings.chartMax"));
        assertEquals(best, after[p.i("GameSettings.winnerIndex")]);
        after = chart(1, false, 9000, 0, 0, 0);
        assertEquals(9000, p.i("GameSettings.chartMax"));
        assertEquals(0, p.i("GameSettings.winnerIndex"));
        assertTrue("the count-up starts at the section's start", Arrays.equals(new int[] {9000, 0, 0, 0},
                ints("GameSettings.displayScores")));

        // Multiplayer: no AI points, one chart step per section.
        p.set("GameSettings.multiplayer", true);
        p.set("GameSettings.playerCount", 2);
        after = chart(3, false, 500, 400, 0, 0);
        assertEquals(3, p.i("GameSettings.chartSection"));
        assertTrue(Arrays.equals(new int[] {500, 400, 0, 0}, after));
    }

    @Test
    public void aNewGameStartsWithAnEmptyChart() throws Exception {
        // As left by an earlier game (or loaded with a saved one at the main menu); a step left
        // over would stack into a later game's bars.
        for (int[] row : (int[][]) p.get("GameSettings.chartValues")) {
            Arrays.fill(row, 3000);
        }
        p.set("GameSettings.multiplayer", false);
        p.set("QuizScreen.resuming", false);
        p.call("GameSettings", "resetGame");
        for (int[] row : (int[][]) p.get("GameSettings.chartValues")) {
            assertEquals("chart steps 0-9", "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(row));
        }
    }

    @Test
    public void mediaErrorsDoNotEscapeTheSoundCalls() throws Exception {
        Class<?> playerClass = p.loader.loadClass("javax.microedition.media.Player");
        Object failing = java.lang.reflect.Proxy.newProxyInstance(p.loader, new Class<?>[] {playerClass}, (proxy, m, args) -> {
            throw new IllegalStateException("no sound device");
        });
        Object[] players = (Object[]) p.get("Sound.players");
        Object working = players[1];
        players[1] = failing;
        p.set("Sound.soundOn", true);
        p.set("Sound.soundLevel", 3);
        p.call("Sound", "play", (byte) 1, false, 2000);
        assertFalse("not left busy", p.is("Sound.mediaBusy"));
        p.call("Sound", "stop");
        assertNull(p.get("Sound.current"));
        assertFalse(p.is("Sound.mediaBusy"));
        players[1] = working;
    }

    static byte card(Phone phone, String table, int r, int c) {
        return ((byte[][]) phone.get("GameSettings." + table))[r][c];
    }

    /** Moves the grid cursor with the arrow keys (the shorter way round) to row r, column c and turns the card there. */
    static void turn(Phone phone, int r, int c) throws Exception {
        while (phone.i("GameSettings.cursorCol") != c) {
            int col = phone.i("GameSettings.cursorCol");
            phone.press((c - col + 5) % 5 <= 2 ? Phone.RIGHT : Phone.LEFT);
            phone.await("cursor moved", 3000, () -> phone.i("GameSettings.cursorCol") != col);
        }
        while (phone.i("GameSettings.cursorRow") != r) {
            int row = phone.i("GameSettings.cursorRow");
            phone.press((r - row + 4) % 4 <= 2 ? Phone.DOWN : Phone.UP);
            phone.await("cursor moved", 3000, () -> phone.i("GameSettings.cursorRow") != row);
        }
        phone.press(Phone.FIRE);
        phone.await("card turning", 3000, () -> card(phone, "cardStates", r, c) != 0);
    }

    /** The pair whose nearer card is closest to the cursor, that card put first; matched pairs are null. */
    static int nearestPair(Phone phone, int[][] first, int[][] second) {
        int best = -1, bestDistance = 99;
        for (int id = 0; id < 10; id++) {
            for (int side = 0; first[id] != null && side < 2; side++) {
                int[] card = side == 0 ? first[id] : second[id];
                int dr = Math.abs(card[0] - phone.i("GameSettings.cursorRow")), dc = Math.abs(card[1] - phone.i("GameSettings.cursorCol"));
                int distance = Math.min(dr, 4 - dr) + Math.min(dc, 5 - dc);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = id;
                    if (side == 1) {
                        second[id] = first[id];
                        first[id] = card;
                    }
                }
            }
        }
        return best;
    }

    static void noSound(Phone phone) throws Exception {
        assertNull("sound is off", phone.get("Sound.current"));
        for (int id = 0; id < 10; id++) {
            assertFalse("player " + id + " started", SinglePlayerTest.playerState(phone, id) == SinglePlayerTest.STARTED);
        }
    }

    @Test
    public void memoryRoundMatchesPairsEndsWithTheTimeBonusOrTimesOutWithout() throws Exception {
        try (Phone phone = SinglePlayerTest.start(false)) {
            phone.press(Phone.FIRE); // single player, default icon and name
            phone.awaitState(67);
            phone.press(Phone.FIRE);
            phone.await("name entry", 5000, () -> !phone.is("QuizScreen.editing"));
            phone.press(Phone.FIRE);
            phone.awaitState(30);
            noSound(phone);
            // The memory round comes after section 0 (SinglePlayerTest plays up to it): start it
            // here straight from the intro, as its banner does after section 0's chart.
            phone.set("GameSettings.currentSection", (byte) 0);
            phone.set("GameSettings.finalRound", true);
            phone.call("GameState", "switchState", 40);
            phone.awaitState(40);
            byte[][] ids = (byte[][]) phone.get("GameSettings.cardIds");
            int[][] first = new int[10][], second = new int[10][];
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 5; c++) {
                    int id = ids[r][c];
                    if (first[id] == null) {
                        first[id] = new int[] {r, c};
                    } else {
                        assertNull("two cards a picture", second[id]);
                        second[id] = new int[] {r, c};
                    }
                }
            }
            phone.awaitState(42); // after the 3 s preview
            phone.await("all cards face down", 3000, () -> Arrays.stream((byte[][]) phone.get("GameSettings.cardStates"))
                    .allMatch(row -> Arrays.equals(row, new byte[5])));
            // A mismatch: both cards turn up, then down again.
            int[] a = first[0], b = first[1];
            turn(phone, a[0], a[1]);
            turn(phone, b[0], b[1]);
            phone.await("both face up", 3000, () -> card(phone, "cardStates", a[0], a[1]) == 1 && card(phone, "cardStates", b[0], b[1]) == 1);
            phone.await("both face down", 3000, () -> card(phone, "cardStates", a[0], a[1]) == 0 && card(phone, "cardStates", b[0], b[1]) == 0);
            assertEquals(0, phone.i("GameSettings.matchCount"));
            noSound(phone);
            // All ten pairs; each match keeps both cards up and gives 10 s back.
            int score = SinglePlayerTest.n(phone, "GameSettings.playerScore", 0);
            for (int n = 0; n < 10; n++) {
                int id = nearestPair(phone, first, second);
                long elapsed = (Long) phone.get("GameSettings.gameElapsed"), since = System.currentTimeMillis();
                turn(phone, first[id][0], first[id][1]);
                turn(phone, second[id][0], second[id][1]);
                if (n == 9) {
                    break;
                }
                int matched = n + 1;
                phone.await("pair matched", 3000, () -> phone.i("GameSettings.matchCount") == matched);
                assertEquals(4, card(phone, "cardStates", first[id][0], first[id][1]));
                assertEquals(4, card(phone, "cardStates", second[id][0], second[id][1]));
                first[id] = null;
                phone.await("10 s back", 1000, () -> (Long) phone.get("GameSettings.gameElapsed")
                        <= Math.max(0, elapsed + System.currentTimeMillis() - since - 10000));
            }
            phone.await("round won", 5000, () -> phone.i("GameState.state") == 46 && !phone.is("GameState.loading"));
            assertTrue("all cards stay up", Arrays.stream((byte[][]) phone.get("GameSettings.cardStates"))
                    .allMatch(row -> Arrays.equals(row, new byte[] {4, 4, 4, 4, 4})));
            int bonus = phone.i("GameSettings.bonusPoints");
            assertEquals("the unused share of 1500 points", 1500 - 1500 * (Long) phone.get("GameSettings.gameElapsed") / 55000, bonus);
            assertEquals(score + bonus, SinglePlayerTest.n(phone, "GameSettings.playerScore", 0));
            noSound(phone);

            // Running out of time (the second memory round, after two more sections, here at once).
            phone.call("GameState", "switchState", 40);
            phone.awaitState(42);
            score = SinglePlayerTest.n(phone, "GameSettings.playerScore", 0);
            // Stands in for waiting out the 55 s.
            phone.set("GameSettings.gameStartTime", (Long) phone.get("GameSettings.gameStartTime") - 55000);
            phone.await("time up", 5000, () -> phone.i("GameState.state") == 47 && !phone.is("GameState.loading"));
            assertEquals("no bonus", score, SinglePlayerTest.n(phone, "GameSettings.playerScore", 0));
            noSound(phone);
        }
    }

    @Test
    public void questionsArePickedWithoutRepeatsAndOnlyTheirTextsLoaded() throws Exception {
        p.set("GameSettings.currentSection", (byte) 0);
        p.set("GameSettings.humanCount", 2);
        Set<Integer> picked = new HashSet<>();
        for (int call = 1; call <= 5; call++) {
            p.call("GameSettings", "loadQuestionTexts");
            short[][] order = (short[][]) p.get("GameSettings.questionOrder");
            for (int human = 0; human < 2; human++) {
                for (int q = 0; q < 10; q++) {
                    assertEquals("type of section 0", 0, order[human][q] >> 9);
                    assertTrue("no repeat: " + order[human][q], picked.add(order[human][q] & 0xFF));
                }
            }
            // All 100 used: the type starts over.
            assertEquals(call * 20 % 100, ((int[]) p.get("GameSettings.pickedCount"))[0]);
        }
        assertEquals(100, picked.size());
        assertEquals("[0, 0, 0, 0, 0, 0, 0]", Arrays.toString(((int[][]) p.get("GameSettings.pickedBits"))[0]));

        p.call("GameSettings", "loadQuestionTexts");
        short[] cells = (short[]) p.get("GameSettings.questionSlotCells");
        Set<Integer> wanted = new HashSet<>();
        for (short cell : cells) {
            wanted.add((int) cell);
        }
        String[] bank = (String[]) p.at("GameState.questionBanks", 0);
        for (int k = 0; k < 2 * 10 * 5; k++) {
            assertNotNull("picked string " + cells[k], bank[cells[k]]);
            assertFalse(bank[cells[k]].isEmpty());
        }
        for (int j = 0; j < bank.length; j++) {
            assertTrue("string " + j + " not picked but loaded", bank[j] == null || wanted.contains(j));
        }
    }
}
