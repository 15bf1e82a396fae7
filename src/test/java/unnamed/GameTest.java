package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessPhone.await;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.microedition.lcdui.Display;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Launch, loading, play and input with the bundled game, and the rules they rest on. Each nested
 * class runs in a JVM of its own, with one MicroEmulator and one MIDlet.
 */
public class GameTest {

    /**
     * Shades 0 to 3 as the bundled game shows them, since its BGP 0xE4 maps each shade to itself:
     * white, light, dark, black.
     */
    static final int WHITE = 0xFFFFFF;
    static final int LIGHT = 0xAAAAAA;
    static final int DARK = 0x555555;
    static final int BLACK = 0x000000;

    /** Waits until the 160x144 point (x, y), as scaled to 240x216, shows the color. */
    static void awaitPixel(HeadlessPhone phone, int x, int y, int color) {
        // The scale is 1.5, so a coordinate n lands at n + ceil(n / 2). For (76, 64) that is row
        // 96 and column 114, so the index is 96 * 240 + 114 = 23154.
        int index = (y + (y + 1) / 2) * 240 + x + (x + 1) / 2;
        try {
            // The alpha byte is masked off before the color is compared.
            await(String.format("(%d, %d) is %06x", x, y, color), () -> (phone.screen()[index] & 0xFFFFFF) == color);
        } catch (AssertionError e) {
            // The failure is rethrown with the color seen at the timeout, which tells a wrong
            // color apart from a slow frame.
            throw new AssertionError(e.getMessage() + String.format(", not %06x", phone.screen()[index] & 0xFFFFFF));
        }
    }

    public static class Launch {
        @Test
        public void launchShowsTheSplashThenTheEngine() {
            HeadlessPhone phone = new HeadlessPhone(HeadlessPhone.CLASSES);
            Display display = Display.getDisplay(phone.midlet);
            await("the splash is shown", () -> display.getCurrent() != null
                    && display.getCurrent().getClass().getName().equals("unnamed.SplashCanvas"));
            // The engine does not exist yet while the splash shows.
            assertNull(phone.engine());
            phone.awaitEngine();
        await("the engine is shown", () -> display.getCurrent() == phone.engine());
        }
    }

    public static class Loading {
        @Test
        public void loadingUnpacksTheGameIntoMemory() {
            HeadlessPhone phone = HeadlessPhone.play();
            byte[] memory = phone.memory();
            // The ROM is mapped from address 0. The title is at 0x134, and the entry point at
            // 0x100 holds NOP; JP 0x0150, as MakeRom lays them down.
            assertEquals("MGB GAME", new String(memory, 0x134, 8));
            assertArrayEquals(new byte[] {0x00, (byte) 0xC3, 0x50, 0x01}, Arrays.copyOfRange(memory, 0x100, 0x104));
            assertEquals("MGB GAME", phone.get("gameTitle"));
            // This is the unpacked size, not the 22339 bytes of t1 and r.
            assertEquals(32768, ((byte[]) phone.get("rom")).length);
        }
    }

    public static class Play {
        @Test
        public void playDrawsThePatternAndTheSprite() {
            HeadlessPhone phone = HeadlessPhone.play();
            // Map entry 0 is tile 4 (white), the entries right of it and below it are tile 5
            // (light), and the diagonal one is white again.
            awaitPixel(phone, 0, 0, WHITE);
            awaitPixel(phone, 8, 0, LIGHT);
            awaitPixel(phone, 0, 8, LIGHT);
            awaitPixel(phone, 8, 8, WHITE);
            // the sprite at (76, 64): a black edge round a dark inside
            awaitPixel(phone, 76, 64, BLACK);
            awaitPixel(phone, 79, 67, DARK);
            // the window's button tiles, released: white inside
            awaitPixel(phone, 99, 139, WHITE);
        }
    }

    public static class NopTiming {
        @Test
        public void nopTakesACycle() {
            HeadlessPhone phone = HeadlessPhone.play();
            byte[] memory = phone.memory();
            // The vblank handler, entered on line 144, runs 600 NOPs, then stores LY at 0xC800.
            int at = 0xC000;
            for (int i = 0; i < 600; i++) {
                memory[at++] = 0x00;
            }
            byte[] tail = {(byte) 0xF0, 0x44, (byte) 0xEA, 0x00, (byte) 0xC8, (byte) 0xD9};
            System.arraycopy(tail, 0, memory, at, tail.length);
            memory[0x41] = 0x00;
            memory[0x42] = (byte) 0xC0;
            // Vector 0x40 becomes a jump to 0xC000. The opcode goes in last, so the jump appears
            // only once its full address is there.
            memory[0x40] = (byte) 0xC3;
            // The stored LY is at least 144, so any nonzero byte means the handler has run.
            await("the handler has run", () -> memory[0xC800] != 0);
            // At 114 cycles a line, 600 NOPs take about 5.3 lines, which brings LY from 144 to
            // 149; the bound of 148 leaves a line of slack.
            assertTrue("LY after the NOPs: " + (memory[0xC800] & 0xFF), (memory[0xC800] & 0xFF) >= 148);
        }
    }

    public static class Input {
        @Test
        public void keysMoveTheSpriteAndLightTheirButtons() throws InterruptedException {
            HeadlessPhone phone = HeadlessPhone.play();
            byte[] memory = phone.memory();
            phone.press(-4);
            int x = memory[0xFE01];
            await("the sprite moves right", () -> memory[0xFE01] != x);
            phone.release(-4);
            byte stopped = memory[0xFE01];
            // Window tile 0 back at 1 means a frame has read the released d-pad. The sleep then
            // gives later frames the time to move the sprite if the key were still seen.
            await("the frame after the release", () -> memory[0x9C00] == 1);
            Thread.sleep(50);
            assertEquals(stopped, memory[0xFE01]);

            // key codes, and the window tile that each lights: right, left, up, down, A, B, select, start
            int[][] keys = {{-4, 0}, {53, 0}, {54, 0}, {-3, 1}, {52, 1}, {-1, 2}, {49, 2}, {50, 2},
                {-2, 3}, {56, 3}, {35, 4}, {57, 5}, {55, 6}, {-5, 7}, {42, 7}};
            // The digit codes are the MIDP ASCII key codes, 48 + n for each number key, with 42
            // for star and 35 for pound. Each d-pad direction and button has more than one key.
            for (int[] key : keys) {
                // This clears the joypad request bit (IF bit 4), so the wait below sees this
                // press's request and not an earlier one.
                memory[0xFF0F] &= ~0x10;
                phone.press(key[0]);
                await("joypad interrupt for " + key[0], () -> (memory[0xFF0F] & 0x10) != 0);
                await("key " + key[0] + " lights tile " + key[1], () -> {
                    for (int i = 0; i < 8; i++) {
                        // Only the pressed key's tile may read held (2); all the other tiles must
                        // read released (1).
                        if (memory[0x9C00 + i] != (i == key[1] ? 2 : 1)) {
                            return false;
                        }
                    }
                    return true;
                });
                phone.release(key[0]);
                await("key " + key[0] + " released", () -> memory[0x9C00 + key[1]] == 1);
            }
        }
    }

    /** Runs the MIDlet from a copy of its classes and resources, with /t1 changed. */
    static HeadlessPhone withT1(TemporaryFolder folder, UnaryOperator<byte[]> change) throws IOException {
        // A fresh folder each time keeps the change out of target/classes and out of other tests.
        Path copy = folder.newFolder().toPath();
        Path classes = new File(HeadlessPhone.CLASSES).toPath();
        try (Stream<Path> files = Files.walk(classes)) {
            // Files.walk lists each directory before its contents, so every directory exists
            // before files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                // The first path is the root itself, which resolves to copy; newFolder() has made
                // that already, hence REPLACE_EXISTING.
                Files.copy(p, copy.resolve(classes.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path t1 = copy.resolve("t1");
        Files.write(t1, change.apply(Files.readAllBytes(t1)));
        return new HeadlessPhone(copy.toString());
    }

    public static class ShortResource {
        @Rule
        public TemporaryFolder folder = new TemporaryFolder();

        @Test
        public void aResourceOfAnotherLengthEndsTheMidlet() throws IOException {
            // This leaves t1 one byte short of its expected 13067.
            HeadlessPhone phone = withT1(folder, bytes -> Arrays.copyOf(bytes, bytes.length - 1));
            phone.awaitEngine();
            await("the MIDlet ends", phone::ended);
            assertNull(phone.get("rom"));
        }
    }

    public static class EmptyRun {
        @Rule
        public TemporaryFolder folder = new TemporaryFolder();

        @Test
        public void aRunOfLengthZeroEndsTheMidlet() throws IOException {
            // the first run's length, after the 33 header bytes and its start
            HeadlessPhone phone = withT1(folder, bytes -> {
                Arrays.fill(bytes, 37, 41, (byte) 0);
                return bytes;
            });
            phone.awaitEngine();
            await("the MIDlet ends", phone::ended);
            assertNull(phone.memory());
        }
    }

    public static class WindowRules {
        @Test
        public void windowRules() {
            HeadlessPhone phone = HeadlessPhone.play();
            byte[] memory = phone.memory();
            // WX 7 puts the window at column 0: the first button tile's dark top edge
            memory[0xFF4B] = 7;
            awaitPixel(phone, 0, 136, DARK);
            awaitPixel(phone, 3, 137, WHITE);
            // WX 3 crops the window's first 4 columns: its column 7 lands on column 3
            memory[0xFF4B] = 3;
            awaitPixel(phone, 0, 137, WHITE);
            awaitPixel(phone, 3, 137, DARK);
            // LCDC bit 5 off: no window, the background shows
            memory[0xFF40] &= ~0x20;
            // Map row 17, column 0 is entry 0x220: the row is odd and the column even, so it shows
            // the light tile.
            awaitPixel(phone, 0, 136, LIGHT);
        }
    }

    public static class SpriteRules {
        @Test
        public void spriteRules() {
            HeadlessPhone phone = HeadlessPhone.play();
            byte[] memory = phone.memory();
            // behind the background: hidden over the light tile, shown over the white one
            memory[0xFE03] = (byte) 0x80;
            awaitPixel(phone, 77, 64, LIGHT);
            awaitPixel(phone, 81, 64, BLACK);
            memory[0xFE03] = 0;
            // 8x16: tile 2 (black) on top, tile 3 below
            memory[0xFF40] |= 0x04;
            awaitPixel(phone, 79, 67, BLACK);
            awaitPixel(phone, 79, 75, DARK);
            // X 0 is off screen
            memory[0xFE01] = 0;
            // (79, 75) is map entry 0x129, a white square, where the tall sprite showed dark.
            awaitPixel(phone, 77, 64, LIGHT);
            awaitPixel(phone, 79, 75, WHITE);
        }
    }

    public static class TimerAndInterrupts {
        @Test
        public void timerAndInterrupts() {
            HeadlessPhone phone = HeadlessPhone.play();
            byte[] memory = phone.memory();
            // TIMA counts from TMA 0xF0 every 4 cycles and sets IF bit 2 on each overflow.
            memory[0xFF06] = (byte) 0xF0;
            // TAC bit 2 starts the timer, and clock select 1 is the rate of one count every 4
            // cycles.
            memory[0xFF07] = 0x05;
            // After an overflow TIMA restarts from TMA, so it reads 0xF0 or more once IF bit 2 is
            // set.
            await("TIMA overflows", () -> (memory[0xFF0F] & 0x04) != 0 && (memory[0xFF05] & 0xFF) >= 0xF0);
            byte div = memory[0xFF04];
            await("DIV counts", () -> memory[0xFF04] != div);
            // With IE bit 2 the timer interrupt runs the handler at 0x50, which counts in 0xC900.
            byte[] handler = {(byte) 0xF5, (byte) 0xFA, 0x00, (byte) 0xC9, 0x3C, (byte) 0xEA, 0x00, (byte) 0xC9,
                (byte) 0xF1, (byte) 0xD9};
            System.arraycopy(handler, 0, memory, 0x50, handler.length);
            // The OR keeps IE bit 0, so the vblank interrupt that drives the game stays on.
            memory[0xFFFF] |= 0x04;
            // A count above 3 shows the handler ran and returned several times, not just once.
            await("the timer handler runs", () -> (memory[0xC900] & 0xFF) > 3);
            // the vblank interrupt still runs the game: a held key lights its tile
            phone.press(35);
            // Key 35 is A, whose window tile is tile 4.
            await("the game still runs", () -> memory[0x9C04] == 2);
        }
    }
}
