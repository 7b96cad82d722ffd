/*
 * Checks RecordStorage against one running Phone that every test shares: its save, load and
 * version check of record "SQ", and its string-table loader. Fields are set and read by path
 * through the phone. The record store is reached by reflection on the RMS class the phone loads,
 * so the test and the game see the same store. A round trip is proven by filling fields with one
 * set of values, saving, overwriting them with a second set, loading, and comparing string dumps
 * of the fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules under the saved game and the texts: RecordStorage's record "SQ" (save, load and version
 * check) and its string-table loader. The phone idles at the sound prompt, where the game touches
 * none of these fields, so the tests set and read them directly.
 */
public class StorageRulesTest {

    /**
     * One phone serves the whole class, so each test must tolerate whatever fields and store
     * earlier tests left behind.
     */
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = new Phone();
        // No test runs until this returns, so the game is idle before any field is written.
        p.awaitState(63);
    }

    @AfterClass
    public static void stop() {
        p.close();
    }

    /** Sets every field the record holds to values made from k (1 or 2: all different). */
    static void fill(int k) {
        // Row 0 is null because k is only 1 or 2; each name row holds four entries, one per player
        // slot j.
        String[][] names = {null, {"A", "BC", "DEF", "GH12"}, {"Z", "Y9", "XW", "V"}};
        // For k = 1 this gives section 2, all three flags true, 3 players and 1 human; k = 2 flips
        // every flag and changes every count.
        p.set("GameSettings.currentSection", (byte) (k + 1));
        p.set("GameSettings.finalRound", k == 1);
        p.set("QuizScreen.hasSave", k == 1);
        p.set("QuizScreen.savedMultiplayer", k == 1);
        p.set("GameSettings.playerCount", 2 + k);
        p.set("GameSettings.humanCount", k);
        for (int j = 0; j < 4; j++) {
            // For k = 1, slot 0 gets icon 63 and score 100000; for k = 2 it gets icon 64 and score
            // 200000, so no slot matches between the two fills.
            ints("GameSettings.playerIconIds")[j] = 62 + (j + k) % 10;
            ints("GameSettings.playerScore")[j] = k * 100000 + j * 257;
            ((byte[]) p.get("GameSettings.aiSkill"))[j] = (byte) (j - k);
            ((String[]) p.get("GameSettings.defaultNames"))[j] = names[k][j];
            ((byte[]) p.get("GameSettings.aiNameIndex"))[j] = (byte) ((j + k) % 3);
            // Each chart row is filled to its own length, so the test follows whatever size the
            // game allocated.
            int[] chart = ((int[][]) p.get("GameSettings.chartValues"))[j];
            for (int c = 0; c < chart.length; c++) {
                chart[c] = k * 1000 + j * 10 + c;
            }
        }
        for (int t = 0; t < 5; t++) {
            int[] bits = ((int[][]) p.get("GameSettings.pickedBits"))[t];
            for (int w = 0; w < bits.length; w++) {
                // For k = 1 and t = 0, word w holds 0x01010101 + w; k = 2 doubles the base and
                // keeps the two fills apart.
                bits[w] = k * 0x01010101 * (t + 1) + w;
            }
            ints("GameSettings.pickedCount")[t] = k * 10 + t;
        }
        for (int m = 0; m < 2; m++) {
            // Names rotate by m, so the two tables hold the same four names in different orders.
            for (int n = 0; n < 4; n++) {
                // Table names come back padded to their four stored characters.
                ((String[][]) p.get("QuizScreen.highScoreNames"))[m][n] = String.format("%-4s", names[k][(n + m) % 4]);
                ((int[][]) p.get("QuizScreen.highScores"))[m][n] = k * 5000 + m * 100 + n;
                ((int[][]) p.get("QuizScreen.highScoreIcons"))[m][n] = (k + m + n) % 10;
            }
        }
    }

    static int[] ints(String path) {
        return (int[]) p.get(path);
    }

    /** Every field the record holds (the table names last). */
    static final String[] FIELDS = {"GameSettings.currentSection", "GameSettings.finalRound", "QuizScreen.hasSave",
        "QuizScreen.savedMultiplayer", "GameSettings.playerCount", "GameSettings.humanCount", "GameSettings.playerIconIds",
        "GameSettings.playerScore", "GameSettings.aiSkill", "GameSettings.defaultNames", "GameSettings.pickedBits",
        "GameSettings.pickedCount", "QuizScreen.highScores", "QuizScreen.highScoreIcons", "GameSettings.aiNameIndex",
        "GameSettings.chartValues", "QuizScreen.highScoreNames"};

    static String[] saved() {
        // Each value is wrapped in a one-element array so that deepToString prints nested arrays
        // by content; equal values then give equal strings.
        return Arrays.stream(FIELDS).map(f -> Arrays.deepToString(new Object[] {p.get(f)})).toArray(String[]::new);
    }

    // The record store, reached through the phone's own class loader.

    static Object rms(Object target, String method, Object... args) throws Exception {
        // A Class target means a static call invoked with no receiver; otherwise the object's own
        // class supplies the method.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getMethods()) {
            // Matching uses the name and argument count only, not the types, and the first public
            // method found is taken.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object open(boolean create) throws Exception {
        // Loading through the phone's class loader makes the store named SQ the one the game's
        // code uses; with create false, a missing store fails on open.
        return rms(p.loader.loadClass("javax.microedition.rms.RecordStore"), "openRecordStore", "SQ", create);
    }

    /** Closes the store (the game may have left it open) and deletes it. */
    static void deleteStore() throws Exception {
        // Opening with create true makes sure there is a store to delete, and the close pairs with
        // that open.
        rms(open(true), "closeRecordStore");
        rms(p.loader.loadClass("javax.microedition.rms.RecordStore"), "deleteRecordStore", "SQ");
    }

    static void writeOnly(byte[] record) throws Exception {
        deleteStore();
        Object s = open(true);
        // The given bytes become the store's only record, and so also its last.
        rms(s, "addRecord", record, 0, record.length);
        rms(s, "closeRecordStore");
    }

    static int recordCount() throws Exception {
        Object s = open(false);
        int n = (Integer) rms(s, "getNumRecords");
        rms(s, "closeRecordStore");
        return n;
    }

    /** The record loadRecord reads: the last in the store. */
    static byte[] lastRecord() throws Exception {
        Object s = open(false);
        // Passes the record count as the record id, which names the last record when ids run from
        // 1 without gaps.
        byte[] r = (byte[]) rms(s, "getRecord", rms(s, "getNumRecords"));
        rms(s, "closeRecordStore");
        return r;
    }

    @Test
    public void saveThenLoadRestoresEverySavedField() throws Exception {
        // fill(1) and then fill(2) make every field differ, so any field that load skips shows up
        // as a mismatch.
        fill(1);
        p.call("RecordStorage", "saveSettings");
        String[] before = saved();
        fill(2);
        p.call("RecordStorage", "loadSettings");
        String[] after = saved();
        for (int f = 0; f < FIELDS.length; f++) {
            assertEquals(FIELDS[f], before[f], after[f]);
        }
    }

    @Test
    public void recordOfAnotherVersionOrNoRecordLeavesTheFields() throws Exception {
        fill(1);
        p.call("RecordStorage", "saveSettings");
        byte[] record = lastRecord();
        // The record begins with the version as five ISO-8859-1 bytes, which the next block
        // alters.
        assertEquals("the record starts with MIDlet-Version", "1.0.0",
                new String(record, 0, 5, StandardCharsets.ISO_8859_1));
        fill(2);
        String[] current = saved();

        byte[] older = record.clone();
        // Changing the first character to 0 makes the version 0.0.0 and keeps the rest of the
        // record unchanged.
        older[0] = '0';
        writeOnly(older);
        p.call("RecordStorage", "loadSettings");
        // The fields still hold the fill(2) values, so a version mismatch must leave every field
        // unassigned.
        assertArrayEquals("a record written by version 0.0.0 is not read", current, saved());

        deleteStore();
        // With no store at all, loadSettings must neither throw nor change any field.
        p.call("RecordStorage", "loadSettings");
        assertArrayEquals("no record: nothing changes", current, saved());

        writeOnly(record);
        p.call("RecordStorage", "loadSettings");
        // The fill(1) scores were k * 100000 + j * 257, giving 100000, 100257, 100514 and 100771,
        // so the unaltered bytes were read.
        assertArrayEquals("the same bytes under this version are read", new int[] {100000, 100257, 100514, 100771},
                ints("GameSettings.playerScore"));
    }

    /** loadRecord reads only the last record, so older ones are dead weight in the phone's RMS. */
    @Test
    public void eachSaveReplacesTheRecord() throws Exception {
        // Starting from an empty store makes the count reflect only these three saves.
        deleteStore();
        p.call("RecordStorage", "saveSettings");
        p.call("RecordStorage", "saveSettings");
        p.call("RecordStorage", "saveSettings");
        assertEquals("the store holds only the last save", 1, recordCount());
    }

    static List<String> lines(String file) throws Exception {
        // Lines starting with # are dropped, so index j of the list matches string j of the table.
        return Files.readAllLines(Paths.get("src/main/data", file), StandardCharsets.UTF_8).stream()
                .filter(s -> !s.startsWith("#")).collect(Collectors.toList());
    }

    @Test
    public void filteredLoadBuildsOnlyTheListedStrings() throws Exception {
        List<String> q3 = lines("q3.txt");
        // Prefilled with "old" so that each skipped index shows the loader set it to null rather
        // than leaving it.
        String[] bank = new String[500];
        Arrays.fill(bank, "old");
        // Kept sorted, as binarySearch below needs; 499 is the table's last index.
        short[] wanted = {7, 8, 250, 499};
        // Table 5 is q3.txt in the file order of the unfiltered test, hence 3 + 2.
        p.call("RecordStorage", "loadStrings", 3 + 2, bank, wanted);
        for (int j = 0; j < bank.length; j++) {
            if (Arrays.binarySearch(wanted, (short) j) >= 0) {
                assertEquals("string " + j, q3.get(j), bank[j]);
            } else {
                assertNull("string " + j + " is skipped", bank[j]);
            }
        }
    }

    @Test
    public void unfilteredLoadBuildsEveryStringOfEachTable() throws Exception {
        String[] files = {"lng0.txt", "lng1.txt", "lng2.txt", "q1.txt", "q2.txt", "q3.txt", "q4.txt", "q5.txt"};
        int[] counts = (int[]) p.get("GameState.entryCounts");
        // Pins the table sizes: three language tables, then five tables of 500.
        assertArrayEquals(new int[] {68, 41, 53, 500, 500, 500, 500, 500}, counts);
        for (int t = 0; t < files.length; t++) {
            List<String> expected = lines(files[t]);
            assertEquals(files[t] + " holds as many strings as its table", counts[t], expected.size());
            String[] table = new String[counts[t]];
            // A null filter loads every string of table t.
            p.call("RecordStorage", "loadStrings", t, table, null);
            assertEquals("table " + t, expected, Arrays.asList(table));
        }
    }
}
