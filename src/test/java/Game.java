import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, through the emulator's MIDlet
 * class loader as the start command does, and reaches the running GameScreen by reflection.
 */
final class Game {
    static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8;
    static final int SOFT1 = -6, SOFT2 = -7;

    static Object midlet;
    static Object screen;
    static int[] state;

    static synchronized void start() throws Exception {
        if (screen != null) {
            return;
        }
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--appclasspath", "target/classes", "Salamander"}));
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 60000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("Salamander")
                || get(midlet, "canvas") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        screen = get(midlet, "canvas");
        state = (int[]) get(screen, "gameState");
    }

    /** Starts the game and waits for the main menu. */
    static void menu() throws Exception {
        start();
        waitFor("the main menu", () -> state[4] == 4, 200);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object getStatic(String name) throws Exception {
        return field(screen.getClass(), name).get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a GameScreen method; Short and Boolean arguments pick the short and boolean parameters. */
    static Object call(String name, Object... args) throws Exception {
        search:
        for (Method m : screen.getClass().getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != args.length) {
                continue;
            }
            for (int i = 0; i < args.length; i++) {
                Class<?> want = args[i] instanceof Integer ? int.class : args[i] instanceof Short ? short.class
                        : args[i] instanceof Boolean ? boolean.class : null;
                if (want != null ? types[i] != want : !types[i].isInstance(args[i])) {
                    continue search;
                }
            }
            m.setAccessible(true);
            return m.invoke(screen, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** The key code of a Canvas game action on this phone. */
    static int key(int action) throws Exception {
        return (Integer) screen.getClass().getMethod("getKeyCode", int.class).invoke(screen, action);
    }

    /** Waits for n frames of paint. */
    static void frames(int n) throws Exception {
        int start = state[5];
        waitFor(n + " frames", () -> state[5] - start >= n, n + 100);
    }

    /** Holds a key for two frames, as a player's press does. */
    static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        frames(2);
        call("keyReleased", keyCode);
        frames(1);
    }

    /** The first script entry from the current one on that equals word. */
    static int scriptEntry(int word) throws Exception {
        short[] ids = (short[]) get(screen, "blockIds");
        for (int i = state[45]; i < 480; i++) {
            if (ids[4500 + i] == word) {
                return i;
            }
        }
        throw new AssertionError("no script entry " + word);
    }

    static void waitFor(String what, Check check, int maxFrames) throws Exception {
        long end = System.currentTimeMillis() + 100L * maxFrames + 5000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in scene " + state[4] + ", ship " + state[768]);
            }
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
