import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a phone. It starts the MIDlet in MicroEmulator's headless mode, in a class loader of
 * its own so that each phone begins with fresh static state, presses keys on the game's canvas as a
 * player does, and reads the game's static fields by "Class.field" paths.
 */
final class Phone implements AutoCloseable {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final ClassLoader loader;

    /** A phone with the JAD's properties and an RMS in memory. */
    Phone() throws Exception {
        this("--rms", "memory", "--propertiesjad", "quiz.jad");
    }

    Phone(String... options) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(p).toURI().toURL());
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        List<String> args = new ArrayList<>();
        args.add("--appclassloader");
        args.add("system");
        args.add("SkySportsQuiz");
        for (String o : options) {
            args.add(o);
        }
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, (Object) args.toArray(new String[0]));
    }

    Field field(String path) throws Exception {
        int dot = path.indexOf('.');
        Field f = loader.loadClass(path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    Object get(String path) {
        try {
            return field(path).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int i(String path) {
        return ((Number) get(path)).intValue();
    }

    boolean is(String path) {
        return (Boolean) get(path);
    }

    /** Element k of an array field. */
    Object at(String path, int k) {
        return Array.get(get(path), k);
    }

    void set(String path, Object value) {
        try {
            field(path).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of the game by name. */
    Object call(String cls, String method, Object... args) {
        try {
            for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(cls + "." + method);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object canvas() {
        return get("KeyInput.instance");
    }

    /** Presses and releases a key, holding it long enough for the game loop to see it. */
    void press(int key) throws Exception {
        Object c = canvas();
        c.getClass().getMethod("keyPressed", int.class).invoke(c, key);
        Thread.sleep(150);
        c.getClass().getMethod("keyReleased", int.class).invoke(c, key);
        Thread.sleep(50);
    }

    void hide() throws Exception {
        canvas().getClass().getMethod("hideNotify").invoke(canvas());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ms for check to hold, and fails with what on timeout. */
    void await(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + i("GameState.state") + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the game to enter state s and finish its set-up and fade-in. */
    void awaitState(int s) throws Exception {
        await("state " + s, 20000, () -> i("GameState.state") == s && !is("GameState.loading")
                && !is("GameState.fadeOut") && !is("Gfx.showProgress"));
    }

    /** Starts the phone and answers the start-up prompts up to the main menu (state 60). */
    Phone toMainMenu() throws Exception {
        awaitState(63);
        press(FIRE);
        awaitState(52);
        await("title ready", 5000, () -> i("GameState.stateFrames") >= 16);
        press(FIRE);
        awaitState(60);
        return this;
    }

    @Override
    public void close() {
        set("GameState.exitRequested", true);
    }
}
