package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessPhone.await;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The in-game menu (save, load, keypad help, about), the exit prompt and the lifecycle, with the
 * bundled game. Each nested class runs in a JVM of its own.
 */
public class MenuTest {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int OK = -5;

    static void keys(HeadlessPhone phone, int... codes) {
        for (int code : codes) {
            phone.tap(code);
        }
    }

    /**
     * Opens the menu and waits until run() has paused. Until then run() may still show a frame,
     * and its flushGraphics waits for the event thread, which a save spinning there would block.
     */
    static void openMenu(HeadlessPhone phone) {
        keys(phone, LEFT_SOFT);
        phone.awaitPaused();
    }

    static void awaitPage(HeadlessPhone phone, int menuState) {
        // menuState is boxed, so it is compared with equals against an Integer. 0x10 to 0x40 are
        // the four tabs, and 0x110 to 0x310 are slots 1 to 3 in the first tab's list.
        await("menuState " + Integer.toHexString(menuState), () -> phone.get("menuState").equals(menuState));
    }

    static String[] labels(HeadlessPhone phone) {
        return (String[]) phone.get("labels");
    }

    /**
     * Makes the game note its registers: the main loop, right after its HALT, calls a routine at
     * 0xC000 which, while the byte at 0xC1FF is 0, stores A, B, C, D, E, H and L at 0xC100 and sets
     * that byte. The routine then does what the call replaced (LD A,0x20; LDH (0x00),A).
     */
    static void noteRegisters(byte[] memory) {
        // The routine is 50 bytes long, 0xC000 to 0xC031, which keeps it below the notes at 0xC100
        // and the flag at 0xC1FF.
        int[] routine = {0xEA, 0xF0, 0xC1, 0xFA, 0xFF, 0xC1, 0xFE, 0x00, 0x20, 0x23, 0xFA, 0xF0, 0xC1,
            0xEA, 0x00, 0xC1, 0x78, 0xEA, 0x01, 0xC1, 0x79, 0xEA, 0x02, 0xC1, 0x7A, 0xEA, 0x03, 0xC1,
            0x7B, 0xEA, 0x04, 0xC1, 0x7C, 0xEA, 0x05, 0xC1, 0x7D, 0xEA, 0x06, 0xC1, 0x3E, 0x01, 0xEA, 0xFF,
            0xC1, 0x3E, 0x20, 0xE0, 0x00, 0xC9};
        for (int i = 0; i < routine.length; i++) {
            memory[0xC000 + i] = (byte) routine[i];
        }
        memory[0xC1FF] = 0;
        int halt = 0x150;
        // This finds HALT followed by LD A,0x20, the main loop's start as MakeRom lays it down,
        // searching from the code's start at 0x150.
        while (!(memory[halt] == 0x76 && memory[halt + 1] == 0x3E && memory[halt + 2] == 0x20)) {
            halt++;
        }
        // LD A,0x20 and the opcode after it are overwritten with a three-byte call to 0xC000. The
        // address goes in first and the opcode last, so the call appears only with its full
        // address.
        memory[halt + 2] = 0x00;
        memory[halt + 3] = (byte) 0xC0;
        memory[halt + 1] = (byte) 0xCD;
    }

    public static class Save {
        @Test
        public void okOnASlotSavesTimeRamAndCpuState() throws Exception {
            HeadlessPhone phone = HeadlessPhone.play();
            openMenu(phone);
            // The first OK opens the save tab's slot list, and the second OK saves slot 1.
            keys(phone, OK, OK);
            await("slot 1 shows the play time", () -> labels(phone)[0].matches("\\d+ : \\d+ : \\d+"));
            // The store is named after the game title and the slot, counting from 0.
            RecordStore store = RecordStore.openRecordStore("MGB GAME0", false);
            // Record 1 holds 3 bytes, record 2 holds the 32 KiB from 0x8000 up, and record 3 holds
            // 32 bytes of CPU state.
            assertEquals(3, store.getRecordSize(1));
            assertEquals(32768, store.getRecordSize(2));
            assertEquals(32, store.getRecordSize(3));
            byte[] ram = store.getRecord(2);
            // The game changes the sprite's Y only while up or down is held, so Y is still 80.
            assertEquals("the sprite's Y", 80, ram[0xFE00 - 0x8000]);
            store.closeRecordStore();
        }
    }

    public static class Load {
        @Test
        public void slotOneComesBackAfterSlotTwoWasSaved() throws RecordStoreException {
            HeadlessPhone phone = HeadlessPhone.play();
            byte[] memory = phone.memory();
            openMenu(phone);
            // The code is patched while run() is paused, so the slot 1 save holds the patched code
            // with the flag at 0.
            noteRegisters(memory);
            keys(phone, OK, OK);
            await("slot 1 saved", () -> !labels(phone)[0].isEmpty());
            byte x = memory[0xFE01];

            // back in the game, move the sprite, then hold A while slot 2 is saved
            keys(phone, LEFT_SOFT);
            phone.awaitPlaying();
            phone.press(RIGHT);
            await("the sprite moves", () -> memory[0xFE01] != x);
            phone.release(RIGHT);
            phone.press(35);
            await("A is held", () -> memory[0x9C04] == 2);
            openMenu(phone);
            keys(phone, OK, DOWN, OK);
            await("slot 2 saved", () -> !labels(phone)[1].isEmpty());
            phone.release(35);
            // slot 1's RAM has 0 there; the routine sets 1 once the game goes on
            memory[0xC1FF] = 2;

            // RIGHT moves to the load tab, and OK opens its list, page 0x1020.
            keys(phone, RIGHT, OK);
            awaitPage(phone, 0x1020);
            // OK on the first entry loads slot 1.
            keys(phone, OK);
            await("the game goes on with its registers noted", () -> memory[0xC1FF] == 1);
            // Slot 1 was saved before the sprite moved, so the load brings its X back.
            assertEquals("the sprite's X", x, memory[0xFE01]);
            byte[] noted = Arrays.copyOfRange(memory, 0xC100, 0xC107);
            assertArrayEquals("A, B, C, D, E, H, L of slot 1", registers("MGB GAME0"), noted);
            // D holds a bit for A in slot 2
            assertFalse(Arrays.equals(registers("MGB GAME1"), noted));
        }

        /** A, B, C, D, E, H and L as saved in record 3. */
        static byte[] registers(String store) throws RecordStoreException {
            RecordStore records = RecordStore.openRecordStore(store, false);
            byte[] cpu = records.getRecord(3);
            records.closeRecordStore();
            // Byte 1 is left out. Bytes 0 and 2 to 7 are A, B, C, D, E, H and L, in the order the
            // routine stores them.
            return new byte[] {cpu[0], cpu[2], cpu[3], cpu[4], cpu[5], cpu[6], cpu[7]};
        }
    }

    public static class EmptySlot {
        @Test
        public void anEmptySlotIsShownAsEmpty() {
            HeadlessPhone phone = HeadlessPhone.play();
            openMenu(phone);
            // This is read before the list is drawn, to show that the list leaves the title bar as
            // it was.
            int titleBar = phone.canvasPixel(120, 27);
            keys(phone, RIGHT, OK);
            awaitPage(phone, 0x1020);
            // no record: the label stays "", which the list draws as "纪 录 N (无)"
            assertArrayEquals(new String[] {"", "", ""}, labels(phone));
            // the list is drawn below the title bar
            await("the list is drawn", () -> phone.canvasPixel(200, 40) == 0);
            assertEquals(titleBar, phone.canvasPixel(120, 27));
        }
    }

    public static class Exit {
        @Test
        public void yesEndsTheMidletAndNoGoesBack() {
            HeadlessPhone phone = HeadlessPhone.play();
            keys(phone, RIGHT_SOFT);
            // Page 1 is the exit prompt as it opens, where OK goes back to the game.
            awaitPage(phone, 1);
            keys(phone, OK);
            await("no goes back to the game", () -> Boolean.TRUE.equals(phone.get("inGame")));
            assertFalse(phone.ended());
            keys(phone, RIGHT_SOFT, LEFT);
            // LEFT moves the prompt to page 0, where OK ends the MIDlet.
            awaitPage(phone, 0);
            phone.press(OK);
            await("yes ends the MIDlet", phone::ended);
        }
    }

    /** Whether the canvas shows the letter at (x, y), as the default font draws it in black on white. */
    static boolean showsLetter(HeadlessPhone phone, String letter, int x, int y) {
        // A 12x16 box holds one letter of the default font. The reference is drawn by the same
        // host, so its pixels match the canvas exactly when the canvas shows that letter.
        Image image = Image.createImage(12, 16);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 12, 16);
        g.setColor(0x000000);
        g.drawString(letter, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] expected = new int[12 * 16];
        image.getRGB(expected, 0, 12, 0, 0, 12, 16);
        for (int i = 0; i < expected.length; i++) {
            // i % 12 is the column and i / 12 the row within the box.
            if ((expected[i] & 0xFFFFFF) != phone.canvasPixel(x + i % 12, y + i / 12)) {
                return false;
            }
        }
        return true;
    }

    public static class HelpAndAbout {
        @Test
        public void okOnTheirTabsDrawsThem() {
            HeadlessPhone phone = HeadlessPhone.play();
            openMenu(phone);
            // Two RIGHTs from the save tab reach the keypad help tab.
            keys(phone, RIGHT, RIGHT, OK);
            // the keypad grid's top edge, in grey
            await("the keypad help is drawn", () -> phone.canvasPixel(100, 78) == 0x7F7F7F);
            // the key handling maps # to A and 9 to B
            await("A beside #", () -> showsLetter(phone, "A", 173, 138));
            await("B beside 9", () -> showsLetter(phone, "B", 173, 118));
            keys(phone, RIGHT, OK);
            // The about screen leaves white where the keypad grid's top edge was.
            await("the about screen is drawn", () -> phone.canvasPixel(100, 78) == 0xFFFFFF);
            boolean text = false;
            for (int x = 5; x < 40; x++) {
                for (int y = 35; y < 50; y++) {
                    text |= phone.canvasPixel(x, y) == 0;
                }
            }
            assertTrue("black text at the top left", text);
        }
    }

    public static class Lifecycle {
        @Test
        public void destroyAppStopsTheEngineAndFreesItsBuffers() throws Exception {
            HeadlessPhone phone = HeadlessPhone.play();
            Object engine = phone.engine();
            assertTrue("destroyApp returns", phone.destroy());
            // After destroyApp, run() has stopped and the buffers are dropped.
            assertEquals(false, HeadlessPhone.read(engine, "running"));
            assertNull(HeadlessPhone.read(engine, "memory"));
            assertNull(HeadlessPhone.read(engine, "screenPixels"));
        }

        // These are nested so that each runs in a JVM of its own: with a second MIDlet in the same
        // process, the hang while held did not show.
        public static class PauseAndStart {
            @Test
            public void pauseAppHoldsTheEngineAndStartAppLetsItPlay() throws Exception {
                HeadlessPhone phone = HeadlessPhone.play();
                MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
                phone.awaitPaused();
                // LY frozen over 50 ms shows that the emulation is held, not just that the menu is
                // open.
                byte ly = phone.memory()[0xFF44];
                Thread.sleep(50);
                assertEquals(ly, phone.memory()[0xFF44]);
                MIDletBridge.getMIDletAccess(phone.midlet).startApp();
                phone.awaitPlaying();
                phone.press(RIGHT);
                // directionKeys 1 is right, the same bit the game reads for right from the d-pad.
                await("the d-pad reaches the game", () -> phone.get("directionKeys").equals(1));
            }
        }

        public static class DestroyWhileHeld {
            @Test
            public void destroyAppReturnsWhileTheMenuIsOpen() throws Exception {
                HeadlessPhone phone = HeadlessPhone.play();
                openMenu(phone);
                Object engine = phone.engine();
                // run() is waiting in its paused loop here, and destroyApp must still return
                // within the 5 s.
                assertTrue("destroyApp returns", phone.destroy());
                assertEquals(false, HeadlessPhone.read(engine, "running"));
            }
        }
    }

    public static class SlotCursor {
        @Test
        public void slotCursorStaysWithinTheThreeSlots() {
            HeadlessPhone phone = HeadlessPhone.play();
            openMenu(phone);
            keys(phone, OK, UP);
            // UP at slot 1 stays at slot 1.
            awaitPage(phone, 0x110);
            keys(phone, DOWN, DOWN, DOWN);
            // Three DOWNs from slot 1 stop at slot 3.
            awaitPage(phone, 0x310);
            keys(phone, UP);
            awaitPage(phone, 0x210);
        }
    }

    public static class Tabs {
        @Test
        public void tabsStayWithinTheFourAndClosingATabClosesItsList() {
            HeadlessPhone phone = HeadlessPhone.play();
            keys(phone, LEFT_SOFT, LEFT);
            // LEFT at the first tab stays there.
            awaitPage(phone, 0x10);
            keys(phone, OK, RIGHT);
            // RIGHT from an open list closes the list and moves to the next tab, so the state
            // shows no slot.
            awaitPage(phone, 0x20);
            keys(phone, RIGHT, RIGHT, RIGHT);
            // Three RIGHTs from the second tab stop at the fourth, 0x40.
            awaitPage(phone, 0x40);
            keys(phone, LEFT);
            awaitPage(phone, 0x30);
        }
    }

    public static class PlayTime {
        @Test
        public void theSavedPlayTimeReadsHoursMinutesSeconds() {
            HeadlessPhone phone = HeadlessPhone.play();
            openMenu(phone);
            // 720125 s is 200 h 2 min 5 s. The hours go past 24, and no field is zero-padded.
            phone.set("baseSeconds", 200L * 3600 + 2 * 60 + 5);
            phone.set("elapsedTime", 0L);
            keys(phone, OK, OK);
            await("slot 1 saved", () -> !labels(phone)[0].isEmpty());
            assertEquals("200 : 2 : 5", labels(phone)[0]);
            // the menu opened again reads the list from the store
            keys(phone, LEFT_SOFT);
            phone.awaitPlaying();
            keys(phone, LEFT_SOFT, RIGHT, OK);
            awaitPage(phone, 0x1020);
            await("slot 1 read", () -> !labels(phone)[0].isEmpty());
            assertEquals("200 : 2 : 5", labels(phone)[0]);
        }
    }

    public static class Records {
        @Test
        public void aMissingRecordIdReadsFalseAndWritesTheNextId() throws Exception {
            HeadlessPhone phone = HeadlessPhone.play();
            Class<?> splash = phone.midlet.getClass().getClassLoader().loadClass("unnamed.SplashCanvas");
            Method read = splash.getMethod("readRecord", String.class, int.class, byte[].class, int.class);
            Method write = splash.getMethod("writeRecord", String.class, int.class, byte[].class, int.class, int.class);
            byte[] data = {7, 8, 9};
            // A missing store or record reads false, not an exception.
            assertEquals(false, read.invoke(null, "rules", 1, new byte[3], 0));
            // Written with id 3 to an empty store, the record lands at the next id, 1, and id 2
            // stays missing.
            write.invoke(null, "rules", 3, data, 0, 3);
            byte[] back = new byte[3];
            assertEquals(true, read.invoke(null, "rules", 1, back, 0));
            assertArrayEquals(data, back);
            assertEquals(false, read.invoke(null, "rules", 2, back, 0));
        }
    }
}
