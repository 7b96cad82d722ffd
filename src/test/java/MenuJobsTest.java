/*
 * Tests the main menu and its screens on an emulated phone: most tests press keys through Phone,
 * wait for numbered game states and read or set the game's static fields by name. Player, MIDlet
 * and the message listener are loaded through the phone's class loader, so reflection and proxies
 * must use that loader to match the game's types. The last test hides the phone to stop the game
 * loop and calls MenuController.handleInput itself, one call per tick, so each key's effect is
 * exact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The main menu and its screens: options, help, about, exit and "more games"; and the menu rules. */
public class MenuJobsTest {

    /** Presses DOWN n times and FIRE, and waits for the screen s. */
    private static void choose(Phone p, int downs, int s) throws Exception {
        // Only the final screen is awaited, not each cursor move.
        for (int k = 0; k < downs; k++) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
        p.awaitState(s);
    }

    /**
     * Player is resolved through the player's own class loader; the tests compare the result with
     * 400, the MMAPI STARTED state.
     */
    private static int state(Object player) throws Exception {
        return (Integer) player.getClass().getClassLoader().loadClass("javax.microedition.media.Player")
                .getMethod("getState").invoke(player);
    }

    /**
     * Reads the MIDlet base class's destroyed field on the running instance, with access checks
     * turned off.
     */
    private static boolean destroyed(Phone p) throws Exception {
        Field f = p.loader.loadClass("javax.microedition.midlet.MIDlet").getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(p.get("SkySportsQuiz.instance"));
    }

    /**
     * The game thread must end first, then the MIDlet be marked destroyed, within 10 s and 5 s.
     */
    private static void awaitExit(Phone p) throws Exception {
        p.await("game loop ended", 10000, () -> !((Thread) p.get("SkySportsQuiz.gameThread")).isAlive());
        p.await("MIDlet destroyed", 5000, () -> destroyed(p));
    }

    @Test
    public void mainMenuRowsLeadToTheirScreensAndBack() throws Exception {
        // {screen, -1 for the right soft key or the number of DOWNs to the screen's Back row}
        int[][] rows = {{67, -1}, {68, -1}, {73, 2}, {61, 1}, {66, -1}, {65, -1}, {62, -1}, {75, -1}};
        try (Phone p = new Phone().toMainMenu()) {
            for (int row = 0; row < rows.length; row++) {
                // One DOWN per row works only because the menu returns with the cursor on the row
                // chosen, which the assertion below checks.
                choose(p, row == 0 ? 0 : 1, rows[row][0]);
                // Screens marked -1 are left with the right soft key; the others by moving down to
                // their Back row and pressing FIRE.
                if (rows[row][1] < 0) {
                    p.press(Phone.SOFT_RIGHT);
                } else {
                    choose(p, rows[row][1], 60);
                }
                p.awaitState(60);
                assertEquals("the menu comes back on the row chosen", row, p.i("MenuController.selected"));
            }
        }
    }

    /** players[0], passing every call on, logging "start <level>" and "stop" with the time. */
    private static Object recordingPlayer(Phone p, Object real, List<String> log, List<Long> times) throws Exception {
        // The level sits in a one-element array so the handlers can update it; a start before any
        // setLevel logs "start -1".
        ClassLoader l = p.loader;
        Class<?> player = l.loadClass("javax.microedition.media.Player");
        Class<?> volume = l.loadClass("javax.microedition.media.control.VolumeControl");
        int[] level = {-1};
        return Proxy.newProxyInstance(l, new Class<?>[] {player}, (o, m, a) -> {
            Object r = invoke(m, real, a);
            // Any non-null control is wrapped as a VolumeControl, which holds because Sound asks
            // only for "VolumeControl" and casts the result.
            if (m.getName().equals("getControl") && r != null) {
                return Proxy.newProxyInstance(l, new Class<?>[] {volume}, (o2, m2, a2) -> {
                    if (m2.getName().equals("setLevel")) {
                        level[0] = (Integer) a2[0];
                    }
                    return invoke(m2, r, a2);
                });
            }
            // Logged after the real call returns, so each time stamp follows the real start or
            // stop.
            if (m.getName().equals("start") || m.getName().equals("stop")) {
                log.add(m.getName().equals("start") ? "start " + level[0] : "stop");
                times.add(System.currentTimeMillis());
            }
            return r;
        });
    }

    /**
     * Rethrows the player's own exception; a checked InvocationTargetException thrown from a proxy
     * handler would reach the caller as UndeclaredThrowableException.
     */
    private static Object invoke(Method m, Object target, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    public void optionsSoundRowSetsTheLevelAndPlaysAPreview() throws Exception {
        try (Phone p = new Phone().toMainMenu()) {
            // MicroEmulator's VolumeControl forgets the level (getLevel() is always 0), so the
            // level is seen through a proxy around the real player that passes every call on.
            Object real = p.at("Sound.players", 0);
            List<String> log = new CopyOnWriteArrayList<>();
            List<Long> times = new CopyOnWriteArrayList<>();
            ((Object[]) p.get("Sound.players"))[0] = recordingPlayer(p, real, log, times);
            choose(p, 3, 61);
            assertEquals("sound row starts at the level 3", 3, ((byte[]) p.get("MenuController.selections"))[0]);

            // LEFT lowers the level from 3 to 2, and Sound.play sets the volume to 2 * 100 / 3,
            // which integer division makes 66.
            p.press(Phone.LEFT);
            p.await("preview at level 2", 5000, () -> log.contains("start 66"));
            assertTrue(p.is("Sound.soundOn"));
            assertEquals(2, p.i("Sound.soundLevel"));
            assertEquals("started", 400, state(real));
            // Two entries mean the start and the stop that Sound.update makes once the preview's
            // limit has passed; the player must also have left STARTED.
            p.await("preview stopped", 5000, () -> log.size() == 2 && state(real) != 400);
            long played = times.get(1) - times.get(0);
            // The window allows for the stop coming on the first tick after the 2000 ms limit.
            assertTrue("preview lasts 2000 ms, not " + played, played >= 1900 && played < 4000);

            p.press(Phone.RIGHT);
            p.await("preview at level 3", 5000, () -> log.contains("start 100"));
            // Turning sound off must end the level 3 preview (the fourth entry) and start nothing;
            // waiting two ticks lets a late start reach the log.
            p.press(Phone.RIGHT);
            p.await("sound off", 5000, () -> log.size() >= 4 && !p.is("Sound.soundOn"));
            int tally = p.i("GameState.frameTally");
            p.await("two more ticks", 5000, () -> p.i("GameState.frameTally") >= tally + 2);
            assertEquals(0, p.i("Sound.soundLevel"));
            assertEquals("off plays nothing", "[start 66, stop, start 100, stop]", log.toString());
            assertNull(p.get("Sound.current"));

            // The pause menu's sound row (row 1), from a new single player game's first screen.
            p.press(Phone.SOFT_RIGHT);
            p.awaitState(60);
            p.press(Phone.UP);
            p.press(Phone.UP);
            p.press(Phone.UP);
            choose(p, 0, 67);
            p.press(Phone.FIRE);
            p.await("name entry", 5000, () -> !p.is("QuizScreen.editing"));
            p.press(Phone.FIRE);
            p.awaitState(30);
            // The pause menu shows as currentScreen 1, not as a state change.
            p.press(Phone.SOFT_RIGHT);
            p.await("pause menu", 5000, () -> p.i("GameSettings.currentScreen") == 1);
            p.press(Phone.DOWN);
            // Sound was left off above, so this LEFT is expected to wrap round to level 3.
            p.press(Phone.LEFT);
            p.await("pause menu sets level 3", 5000, () -> p.is("Sound.soundOn") && p.i("Sound.soundLevel") == 3);
        }
    }

    @Test
    public void helpPagesWrapToFitAndReturnToMenu() throws Exception {
        try (Phone p = new Phone().toMainMenu()) {
            choose(p, 4, 66);
            // Each page lists ids into bannerStrings; the wrapped lines of the page on show are in
            // Gfx.textLines, which ends at its first null.
            short[][] pages = (short[][]) p.get("QuizScreen.rowTexts");
            String[] strings = (String[]) p.get("GameState.bannerStrings");
            int lineHeight = p.i("QuizScreen.lineHeight");
            int top = p.i("QuizScreen.titleBarHeight"); // the title bar's height
            for (int page = 0; page < pages.length; page++) {
                final int n = page;
                p.await("page " + n, 5000, () -> p.i("QuizScreen.rowIndex") == n);
                StringBuilder text = new StringBuilder();
                StringBuilder lines = new StringBuilder();
                int count = 0;
                for (short id : pages[page]) {
                    text.append(strings[id]);
                }
                for (String line : (String[]) p.get("Gfx.textLines")) {
                    if (line == null) {
                        break;
                    }
                    // Each line is measured trimmed, but the untrimmed lines joined must equal the
                    // page text, so wrapping may split text but not drop or add characters.
                    int w = (Integer) p.call("Gfx", "stringWidth", 1, line.trim(), -1);
                    assertTrue("page " + page + " line fits 118: " + w + " [" + line + "]", w <= 118);
                    lines.append(line);
                    count++;
                }
                assertEquals("page " + page + " lines hold its paragraphs", text.toString(), lines.toString());
                int y = p.i("QuizScreen.helpY");
                assertTrue("page " + page + " below the title and above 150: " + y + "+" + count + " lines",
                        y >= top && y + count * lineHeight <= 150);
                p.press(page == 1 ? Phone.SOFT_LEFT : Phone.FIRE); // either turns the page
            }
            p.awaitState(60);
            // The menu is back on the help row, so FIRE with no DOWN reopens help; the right soft
            // key then leaves it from page 1.
            choose(p, 0, 66);
            p.press(Phone.FIRE);
            p.await("page 1", 5000, () -> p.i("QuizScreen.rowIndex") == 1);
            p.press(Phone.SOFT_RIGHT);
            p.awaitState(60);
        }
    }

    @Test
    public void aboutPagesShowTheVersionAndReturnToMenu() throws Exception {
        try (Phone p = new Phone().toMainMenu()) {
            choose(p, 5, 65);
            short[][] pages = (short[][]) p.get("QuizScreen.pageRows");
            List<String> shown = new ArrayList<>();
            // Strings from every page are gathered, so the version line may sit on any page; FIRE
            // past the last page returns to the menu.
            for (int page = 0; page < pages.length; page++) {
                final int n = page;
                p.await("page " + n, 5000, () -> p.i("QuizScreen.pageIndex") == n);
                for (short id : pages[page]) {
                    shown.add((String) p.at("GameState.bannerStrings", id));
                }
                p.press(Phone.FIRE);
            }
            assertTrue("version line in " + shown, shown.contains("Version 1.0.0"));
            p.awaitState(60);
        }
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        try (Phone p = new Phone().toMainMenu()) {
            choose(p, 6, 62);
            choose(p, 0, 60); // "No"
            // The menu keeps the Exit row, so the dialog reopens with no DOWN.
            choose(p, 0, 62);
            p.press(Phone.DOWN);
            p.press(Phone.FIRE); // "Yes"
            awaitExit(p);
            assertTrue(p.is("GameState.exitRequested"));
        }
    }

    @Test
    public void moreGamesOpensTheInfoUrlAndExits() throws Exception {
        try (Phone p = new Phone("--rms", "memory").toMainMenu()) {
            // With these arguments the menu has seven rows, one fewer than the eight the first
            // test walks.
            assertEquals("no MIDlet-Info-URL, no \"More games\"", 7, p.i("MenuController.itemCount"));
        }
        try (Phone p = new Phone().toMainMenu()) {
            List<String> messages = new CopyOnWriteArrayList<>();
            // The third argument of showMessage holds the message text; every listener call
            // returns null.
            Class<?> listener = p.loader.loadClass("org.microemu.app.ui.MessageListener");
            Object l = Proxy.newProxyInstance(p.loader, new Class<?>[] {listener}, (o, m, a) -> {
                if (m.getName().equals("showMessage")) {
                    messages.add(String.valueOf(a[2]));
                }
                return null;
            });
            p.loader.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, l);
            p.press(Phone.UP); // wraps from the first row to the last, "More games"
            choose(p, 0, 75);
            p.press(Phone.DOWN);
            p.press(Phone.FIRE); // "Yes"
            p.await("MIDlet destroyed", 5000, () -> destroyed(p));
            p.await("platformRequest", 5000, () -> !messages.isEmpty());
            assertEquals("one request", "[MIDlet requests that the device handle the following URL: http://localhost/]",
                    messages.toString());
        }
    }

    // ---- MenuController rules, driven directly with the game loop suspended ----

    private static byte step(Phone p, int keyBit) {
        // Sets one key bit, or none for -1, and runs a single handleInput, as one game tick would.
        p.set("KeyInput.keyState", keyBit < 0 ? 0 : 1 << keyBit);
        p.call("MenuController", "handleInput");
        return (Byte) p.get("MenuController.selected");
    }

    private static byte option(Phone p, int row) {
        return ((byte[]) p.get("MenuController.selections"))[row];
    }

    @Test
    public void menuSkipsDisabledRowsWrapsAndStepsOptions() throws Exception {
        final int up = 0, down = 1, left = 2, right = 3, fire = 4;
        try (Phone p = new Phone()) {
            p.awaitState(63);
            p.hide(); // stops the game loop, so only this test drives MenuController
            int tally;
            // Waits until frameTally holds still over 100 ms, so no tick still under way can touch
            // MenuController.
            do {
                tally = p.i("GameState.frameTally");
                Thread.sleep(100);
            } while (tally != p.i("GameState.frameTally"));
            byte[][] rows = {{0}, {11, 12, 13, 14}, {1}, {2}};
            // Rows 0, 2 and 3 have one option each; row 1 has four (11 to 14).
            p.call("MenuController", "init", rows, (short) 64, (short) 70, 0, 4, 5, 3, 0, 1, 0, 0, 2, 0);
            p.set("MenuController.enabledMask", ~(1 << 2));
            // From row 0: down to 1, down past disabled row 2 to 3, down wrapping to 0, up
            // wrapping to 3, up past 2 to 1.
            assertEquals(1, step(p, down));
            assertEquals("skips disabled row 2", 3, step(p, down));
            assertEquals("wraps down", 0, step(p, down));
            assertEquals("wraps up", 3, step(p, up));
            assertEquals("skips disabled row 2", 1, step(p, up));

            step(p, right);
            assertEquals(1, option(p, 1));
            assertTrue(p.is("MenuController.changed"));
            step(p, -1);
            assertFalse("changed lasts one tick", p.is("MenuController.changed"));
            // Left twice goes 1, 0, then wraps to 3; right from 3 wraps back to 0.
            step(p, left);
            step(p, left);
            assertEquals("left wraps to the last option", 3, option(p, 1));
            step(p, right);
            assertEquals("right wraps to the first option", 0, option(p, 1));

            // With wrap set, fire steps the option as right does instead of finishing.
            p.set("MenuController.wrap", true);
            step(p, fire);
            assertEquals("fire cycles with wrap", 1, option(p, 1));
            assertFalse(p.is("MenuController.finished"));
            step(p, down);
            step(p, right);
            assertFalse("a one-option row has nothing to step", p.is("MenuController.changed"));
            step(p, fire);
            assertTrue("fire on a one-option row finishes", p.is("MenuController.finished"));
            assertEquals(3, p.i("MenuController.selected"));

            // After a fresh init with wrap cleared, fire must end the menu with row 1's option at
            // 0.
            p.call("MenuController", "init", rows, (short) 64, (short) 70, 1, 4, 5, 3, 0, 1, 0, 0, 2, 0);
            p.set("MenuController.wrap", false);
            step(p, fire);
            assertTrue("fire on an option row finishes without wrap", p.is("MenuController.finished"));
            assertEquals(0, option(p, 1));
        }
    }
}
