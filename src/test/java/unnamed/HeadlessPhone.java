package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimer;

/**
 * Test helper: the real MainMidlet in MicroEmulator's headless mode, in this process, on a 240x320
 * device, with the jar's resources and attributes and the RecordStore in memory. The MIDlet's
 * classes come from MicroEmulator's own class loader, so their state is read by reflection.
 */
class HeadlessPhone {

    /**
     * The built classes and resources; the MIDlet is loaded from here unless a copy is given.
     */
    static final String CLASSES = "target/classes";
    static final String JAD = "src/main/jad/MGB.jad";

    final MIDlet midlet;

    HeadlessPhone(String appClassPath) {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", appClassPath,
                "--propertiesjad", JAD, "app.midlet.MainMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits until the engine runs the game and the game has set itself up. */
    static HeadlessPhone play() {
        HeadlessPhone phone = new HeadlessPhone(CLASSES);
        phone.awaitEngine();
        await("the engine runs", () -> Boolean.TRUE.equals(phone.get("running")));
        // the game's last step before its main loop enables the vblank interrupt
        await("the game is set up", () -> phone.memory()[0xFFFF] == 1);
        return phone;
    }

    /**
     * Waits until the splash's timer has started the engine. The host runs a MIDlet's Timer on a
     * thread that can miss a task scheduled right after the Timer was made (it waits without
     * looking again), so its timers are woken while we wait.
     */
    void awaitEngine() {
        await("the splash starts the engine", () -> {
            try {
                // The host's maps are copied first, because its threads may change them while we
                // look. A change during the copy throws, and the catch below handles it.
                for (Object timers : new ArrayList<>(((Map<?, ?>) read(MIDletTimer.class, null, "midlets")).values())) {
                    for (Object timer : new ArrayList<>(((Map<?, ?>) timers).keySet())) {
                        Object tasks = read(MIDletTimer.class, timer, "tasks");
                        // notifyAll needs the monitor of the object that is waited on.
                        synchronized (tasks) {
                            tasks.notifyAll();
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                // the host changed its timers meanwhile: wake them on the next look
            }
            // The timers are woken again on every 5 ms poll until the engine exists.
            return engine() != null;
        });
    }

    Object engine() {
        return read(midlet, "engine");
    }

    /** A field of the engine, static or not. */
    Object get(String name) {
        return read(engine(), name);
    }

    void set(String name, Object value) {
        try {
            field(engine().getClass(), name).set(engine(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    byte[] memory() {
        return (byte[]) get("memory");
    }

    int[] screen() {
        return (int[]) get("screenPixels");
    }

    /** A key as the host hands it to the current canvas. */
    void press(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Waits until run() waits in its paused loop: it answers the save handshake only there. */
    void awaitPaused() {
        await("the menu is open", () -> Boolean.FALSE.equals(get("inGame")));
        set("saved", false);
        await("run() is paused", () -> Boolean.TRUE.equals(get("saved")));
    }

    /** Waits until run() plays again, past its wait for the keys to be released. */
    void awaitPlaying() {
        await("back in the game", () -> Boolean.TRUE.equals(get("inGame")));
        // LY moving means the emulated CPU is running frames again.
        byte ly = memory()[0xFF44];
        await("run() plays", () -> memory()[0xFF44] != ly);
    }

    /** A pixel of the canvas as drawn through getGraphics(). */
    int canvasPixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) read(GameCanvas.class, engine(), "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, as in the color comparisons.
        return rgb[0] & 0xFFFFFF;
    }

    /** The MIDlet has ended: the host has gone back to its launcher. */
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The host's destroyApp, on a thread of its own; true when it has returned within 5 s. */
    boolean destroy() throws InterruptedException {
        // A thread of its own keeps a destroyApp that never returns from hanging the test, and
        // join bounds the wait at 5 s.
        Thread destroyer = new Thread(() -> {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        destroyer.start();
        destroyer.join(5000);
        return !destroyer.isAlive();
    }

    static Object read(Object target, String name) {
        // getDeclaredField sees only the target's own class, not the fields it inherits.
        return read(target.getClass(), target, name);
    }

    static Object read(Class<?> type, Object target, String name) {
        try {
            // For a static field the target is ignored, so null serves.
            return field(type, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            // This lets private fields be read and written.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // The deadline is five seconds from now. The condition is polled every 5 ms, and it is
        // checked before each test of the deadline.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
