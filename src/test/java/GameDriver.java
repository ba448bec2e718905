import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Runs BallMIDlet in MicroEmulator's headless host inside the test's JVM (each test class gets a
 * JVM of its own) and drives it as a user would, with key presses on the canvas. Waits poll the
 * game's own state with a timeout.
 */
final class GameDriver {
    /**
     * These are the negative key codes the canvas receives for arrows, fire and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;

    static void start() throws Exception {
        // The system class loader makes the game run on the same classes as the test, so its
        // static fields read by reflection are the ones in use. 240×320 is the frame size the
        // pixel checks assume.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "BallMIDlet"});
        waitFor("the game canvas", () -> BallMIDlet.display != null && BallMIDlet.display.getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) BallMIDlet.display.getCurrent();
    }

    /** From start to the main menu, music off. */
    static void toMenu() throws Exception {
        toMenu(false);
    }

    static void toMenu(boolean music) throws Exception {
        start();
        waitFor("the cover", () -> state() == 4);
        press(FIRE);
        waitFor("the music question", () -> state() == 3);
        // The left soft key answers yes to music and the right soft key answers no.
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the main menu", () -> state() == 5);
    }

    /** Records the required activation messages as sent, by the test's own call. */
    static void pay() throws Exception {
        Object slot = get(canvas, "saveSlot");
        // Every call counts one message, so with a required count of 2 this loop runs twice.
        while (!(Boolean) call(slot, "recordSent")) {
        }
    }

    /** Moves the menu cursor to the entry and fires it. */
    static void menu(int entry) throws Exception {
        // The cursor is static, and each press is expected to move it by one entry.
        while (GameCanvas.cursor < entry) {
            press(DOWN);
        }
        while (GameCanvas.cursor > entry) {
            press(UP);
        }
        press(FIRE);
    }

    /** From the menu, a match against the first character: mode 0 pool, mode 1 shuffle. */
    static void characterMatch(int mode) throws Exception {
        menu(1);
        waitFor("the portraits", () -> state() == 6);
        // The first fire opens the character's info page and the second goes on to the mode
        // choice.
        press(FIRE);
        press(FIRE);
        waitFor("the mode choice", () -> state() == 8);
        if (mode == 1) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the match", () -> state() == 10 && cue().state2 == 11);
    }

    /** Waits for the message panel to slide out, then closes it with fire. */
    static void closeMessage() throws Exception {
        // Fire is pressed only once the panel has fully slid out: at least 140 and equal to its
        // height.
        waitFor("the message panel", () -> cue().state2 == 11 && (int) (Integer) get(cue(), "panelOffset") >= 140
                && get(cue(), "panelOffset").equals(get(cue(), "panelHeight")));
        press(FIRE);
        waitFor("the panel to close", () -> cue().state2 != 11);
    }

    /** Spins the coin and takes its result: the player's or the computer's turn follows. */
    static void coinToss() throws Exception {
        waitFor("the coin toss", () -> cue().state2 == 12);
        press(FIRE);
        // The second fire takes the result only after the coin has stopped spinning.
        waitFor("the coin to settle", () -> (Byte) get(cue(), "coinSpin") == 0);
        press(FIRE);
        waitFor("the toss result", () -> cue().state2 != 12);
    }

    /**
     * Takes the player's turn from ball in hand (state 9) or aiming (state 7): places the piece,
     * aims straight ahead and shoots once the meter has risen. Returns the direction the shooting
     * piece was given (x and y parts) and the drawn aiming line (x and y parts).
     */
    static int[] shoot(int piece) throws Exception {
        if (cue().state2 == 9) {
            press(FIRE);
            waitFor("aiming", () -> cue().state2 == 7);
        }
        press(FIRE);
        press(FIRE);
        waitFor("the meter", () -> (Integer) get(cue(), "power") > 20);
        // Fire is held without a release so that the direction can be read the moment the shot
        // begins, before collisions or friction change it.
        canvas.keyPressed(FIRE);
        waitFor("the shot", () -> cue().state2 == 8);
        Sprite[] pieces = (Sprite[]) get(cue(), "pieces");
        // The pairs are ordered so that the first two dotted with the last two measure agreement
        // with the drawn line. Straight along the line gives about 4096 × 4096.
        int[] shot = {pieces[piece].dirY, pieces[piece].dirX, -(Integer) get(cue(), "aimCos"), (Integer) get(cue(), "aimSin")};
        canvas.keyReleased(FIRE);
        return shot;
    }

    /** Waits until every ball has stopped and the next turn or message has begun. */
    static void settle() throws Exception {
        waitFor("the balls to stop", () -> cue().state2 != 8);
    }

    static CueController cue() {
        return CueController.instance;
    }

    static byte state() throws Exception {
        return (Byte) get(GameCanvas.class, "state");
    }

    /** Holds the key for two frames, then lets it go and waits one more frame. */
    static void press(int key) throws Exception {
        // The key is held for two frames so the per-frame input sees it. The extra frame after
        // release lets the next press arrive as a new one.
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each wait ends when the counter changes, which is one frame.
            final int before = (Integer) get(GameCanvas.class, "frameCounter");
            waitFor("a frame", () -> (Integer) get(GameCanvas.class, "frameCounter") != before);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The timeout is 60 seconds, polled every 5 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Reads a field by name, static when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // Only methods declared on the class itself are searched, not inherited ones. The
            // first method matching both name and argument count is used.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class, not those of a superclass.
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
