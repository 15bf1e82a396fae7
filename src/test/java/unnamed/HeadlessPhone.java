package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the real MainMidlet in MicroEmulator's headless mode, in this process, on a 240x320
 * device, with the jar's resources and attributes and the RecordStore in memory. The MIDlet's
 * classes come from MicroEmulator's own class loader, so their state is read by reflection.
 */
class HeadlessPhone {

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
        await("the engine runs", () -> phone.engine() != null && Boolean.TRUE.equals(phone.get("finished")));
        // the game's last step before its main loop enables the vblank interrupt
        await("the game is set up", () -> phone.memory()[0xFFFF] == 1);
        return phone;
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

    /** The MIDlet has ended: the host has gone back to its launcher. */
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The host's destroyApp, as on leaving; a run() still paused in the menu is let go first. */
    void destroy() throws InterruptedException {
        if (ended()) {
            return;
        }
        if (engine() != null && Boolean.FALSE.equals(get("inGame"))) {
            set("inGame", true);
        }
        Thread destroyer = new Thread(() -> {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        destroyer.start();
        destroyer.join(5000);
    }

    static Object read(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("THREAD " + e.getKey() + " " + java.util.Arrays.toString(e.getValue()).replace(", ", "\n    "));
                }
                System.out.println("CURRENT " + MIDletBridge.getCurrentMIDlet());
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
