/*
 * Runs an emulated 8-bit handheld inside a full-screen canvas. start() unpacks the ROM from JAR
 * resources into rom, copies the first 32768 bytes into the 65536-byte memory array and draws the
 * static frame. run() then fetches and executes opcodes, handles stores to I/O and banking
 * addresses, advances a three-phase scanline clock, dispatches interrupts and renders lines into
 * screenPixels, which it flushes every frameCap frames. The CPU registers exist only as locals of
 * run(), so saveGame and loadGame exchange them through cpuState with the volatile saved and
 * loaded flags, which run() answers while paused. keyPressed and keyReleased set the key bits that
 * joypad writes read, and while paused they drive a menu whose position is packed into menuState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import app.midlet.MainMidlet;

// Game Boy emulator canvas. run() executes the emulated CPU, handles memory-mapped I/O,
// ROM bank switching, timers and interrupts, and draws the frames.
/**
 * MGB模拟器游戏主循环
 */
public class GameLoop extends GameCanvas
implements Runnable
{
    /**
     * Read from resource /b in drawLoadingScreen and drawn centred at y 50, both on the loading
     * screen and by drawMenuBackground; its width is used for the centring.
     */
    private Image logoImage;
    // 0/1：退出确认的是/否；4-7 位：菜单页；8-11 位：存档位；12-15 位：读档位
    private int menuState;
    /**
     * Three save-slot captions shown by drawArchiveList, allocated at the end of start(). The ""
     * literal marks a caption that has not been read yet. The == tests work because string
     * literals are interned, and loadGame returns that same literal for an empty slot, so an empty
     * slot is read again each time the list is drawn.
     */
    private String[] labels;
    /**
     * The emulated 64 KB address space, indexed directly by address. loadRom allocates it and
     * copies ROM bytes 0..32767 into it. CPU reads of 16384..32767 are served from rom through
     * romOffset instead, while stores are decoded by the long write chain in run(). Save records
     * hold only its upper half, 32768..65535.
     */
    private static byte[] memory;
    /**
     * The whole unpacked ROM image, one 16384-byte bank after another, so bank n starts at n *
     * 16384. A CPU read of address a in 16384..32767 uses rom[romOffset + a] with romOffset = (n -
     * 1) * 16384. For bank 3, address 16384 maps to 49152, the first byte of that bank.
     */
    private static byte[] rom;
    /**
     * cpuState must hold at least 21 bytes; the layout is written out in run().
     */
    private static byte[] cpuState;
    private static volatile boolean inGame;
    /**
     * Owner used to read the app property in run() and to call notifyDestroyed when loading fails
     * or the player confirms exit.
     */
    private MainMidlet midlet;
    /**
     * Set by loadRom to the number of ROM resources. run() copies it into banks and ignores any
     * selected bank number that is not below it, and drawLoadingProgress divides by it.
     */
    private static int bankCount;
    /**
     * System time at which play-time counting last restarted; set in start() and again after a
     * load.
     */
    private long startTime;
    /**
     * Milliseconds played since startTime, captured when the left soft key opens the menu;
     * saveGame adds it to baseSeconds.
     */
    private long elapsedTime;
    /**
     * Seconds of play carried over from a loaded slot, zero for a new game; saveGame stores
     * baseSeconds + elapsedTime / 1000.
     */
    private long baseSeconds;
    /**
     * True from start() until run() returns. stop() spins until it turns false, and keyReleased
     * ignores keys while it is false.
     */
    private static volatile boolean running;
    /**
     * Condition of run()'s outer loop and of its paused loop; only stop() clears it.
     */
    private static volatile boolean keepRunning;
    /**
     * Set at the end of start(), after loading and the first frame are drawn. keyPressed returns
     * at once while it is false, so keys pressed during loading are lost.
     */
    private static boolean pressEnabled;
    /**
     * Save handshake flag, normally true. saveGame clears it and spins; the paused loop in run()
     * sees it false, copies the live registers into cpuState and sets it again. It is volatile
     * because key handling and run() are on different threads.
     */
    private static volatile boolean saved;
    /**
     * Load handshake flag, the mirror of saved. loadGame fills cpuState, clears this flag and
     * spins until the paused loop in run() has copied cpuState into the registers and set it back
     * to true.
     */
    private static volatile boolean loaded;
    // Key Bindings
    private static int actionKeys;
    /**
     * Low four bits of the directions: right 1, left 2, up 4, down 8. keyPressed sets them and
     * keyReleased clears one bit at a time.
     */
    private static int directionKeys;
    private Image leftImage;
    private Image rightImage;
    /**
     * Title read from memory 308..323 in drawGameFrame, stopping at the first zero byte. Save
     * records are named by this title followed by the slot number, so two games with the same
     * title share their slots.
     */
    private static String gameTitle;
    /**
     * The four colours of the background palette byte at 65351, rebuilt by decodeTile whenever
     * that byte changes. drawSprite lets a behind-background sprite pixel replace only pixels
     * equal to entry 0.
     */
    private static int[] bgPaletteColors;
    /**
     * spritePaletteColors[0] is built from 65352 and spritePaletteColors[1] from 65353, four
     * entries each.
     */
    private static int[][] spritePaletteColors;
    /**
     * Four grey levels, darkest last: shades[i] = (3 - i) * 85 * 65793, and 65793 is 0x010101, so
     * one level fills red, green and blue alike. i = 0 gives 0xFFFFFF, i = 2 gives 0x555555 and i
     * = 3 gives 0.
     */
    private static int[] shades;
    /**
     * Decoded tiles of 96 ints each: 8 rows of 12 pixels, because each 8-pixel row is widened to
     * 12 by doubling its even pixels. Tile t starts at t * 96, and 384 tiles need 36864 entries.
     */
    private static int[] tilePixels;
    /**
     * The scaled screen, 240 ints per row and 216 rows, written by renderScanline and drawSprite
     * and drawn by run(). The 160 by 144 picture is stretched by 1.5 in both directions.
     */
    private static int[] screenPixels;
    /**
     * The decoded background map row: 8 pixel rows of 252 ints, since 21 tiles of 12 scaled pixels
     * cover 160 pixels plus one extra tile for the fine horizontal scroll. It is rebuilt only when
     * the tile row changes.
     */
    private static int[] bgRowPixels;
    /**
     * Same layout as bgRowPixels, for the window layer, which always starts at map column 0.
     */
    private static int[] windowRowPixels;
    /**
     * Map tile row held in bgRowPixels, or -1 to force a rebuild; run() sets it to -1 after each
     * shown frame.
     */
    private static int bgTileRow;
    /**
     * Map tile row held in windowRowPixels, with -1 meaning none; reset together with bgTileRow.
     */
    private static int windowTileRow;
    /**
     * The palette byte that bgPaletteColors was last built from. It is kept as a sign-extended int
     * so that it compares directly with memory[65351] and with the tilePalette entries.
     */
    private static int bgPalette;
    /**
     * tileDirty holds one flag per 16-byte tile in 32768..38911, which is 384 entries.
     */
    private static boolean[] tileDirty;
    /**
     * Palette byte each tile was last decoded with. decodeTile re-decodes any tile whose entry
     * differs from the current palette, so a palette change reaches tiles lazily, as they are
     * used.
     */
    private static byte[] tilePalette;

    /**
     * Only records the owner and sets flags; the ROM, memory and buffers are built later by
     * start(), which run() calls first. saved and loaded start true so the paused loop does
     * nothing until a save or a load asks for it. cpuState is 32 bytes because that is the length
     * written and read as record 3.
     */
    public GameLoop(MainMidlet midlet)
    {
        // false keeps key events flowing, so keyPressed and keyReleased are called; getKeyStates()
        // is only polled by run() while waiting to resume.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        loaded = true;
        saved = true;
        pressEnabled = false;
        cpuState = new byte[32];
    }

    /**
     * Drops the emulator arrays and all video buffers. run() and the key handlers index these
     * arrays, so this belongs after stop() has returned.
     */
    public void release()
    {
        memory = null;
        rom = null;
        cpuState = null;
        releaseVideoBuffers();
    }

    /**
     * Only sets the flag; run()'s paused loop then waits until every key is released before it
     * executes again.
     */
    public void resume()
    {
        inGame = true;
    }

    public void pause()
    {
        inGame = false;
    }

    public void stop()
    {
        inGame = false;
        keepRunning = false;
        while (running);
    }

    /**
     * Seeds I/O bytes that the renderer reads. 65344 = -111 is 0x91: bit 7 turns the display on in
     * renderScanline, bit 0 enables the background, and bit 4 selects unsigned tile numbers. 65351
     * = -4 is 0xFC, which decodeTile turns into colour 0 white and colours 1 to 3 black. 65352 and
     * 65353 set to -1 differ from run()'s starting lastObp0 and lastObp1 of 0, so both sprite
     * palettes are built at the first shown frame.
     */
    private void initMemory()
    {
        // The joypad byte starts with bits 0..5 set, so no key group is selected and no key reads
        // as held until the program writes it.
        memory[65280] = 63;
        memory[65344] = -111;
        memory[65351] = -4;
        memory[65352] = -1;
        memory[65353] = -1;
    }

    /**
     * Reads four bytes, least significant first: bytes 01 02 00 00 give 513. A top byte of 128 or
     * more wraps the sum negative. Any IOException, including running out of data, makes it return
     * 0, so a truncated header reads as zero counts rather than failing here.
     */
    private int readLittleEndianInt(DataInputStream in)
    {
        try
        {
            return in.readUnsignedByte() + in.readUnsignedByte() * 256 + in.readUnsignedByte() * 65536 + in.readUnsignedByte() * 16777216;
        }
        catch (IOException e)
        {
        }
        return 0;
    }

    private String resourceName(int id)
    {
        // Names cycle through 15 letters starting at 'f', with a suffix from the second round on:
        // 0 gives "f", 14 gives "t", 15 gives "f1", 31 gives "g2".
        int round = id / 15;
        int letter = id % 15;
        return round == 0 ? new StringBuffer().append((char)('f' + letter)).toString() : new StringBuffer().append((char)('f' + letter)).append(round).toString();
    }

    /**
     * Same little-endian layout as readLittleEndianInt, read from rom[offset..offset + 3]; loadRom
     * uses it for the run table, which sits inside rom before unpacking.
     */
    private int readRomInt(int offset)
    {
        return (rom[offset] & 0xFF) + (rom[offset + 1] & 0xFF) * 256 + (rom[offset + 2] & 0xFF) * 65536 + (rom[offset + 3] & 0xFF) * 16777216;
    }

    /**
     * Rebuilds the ROM from the resources listed in MainMidlet.romResourceIds. Their bytes are
     * stacked so they end at the top of rom; the first resource begins with a 33-byte header
     * giving runCount and romSize. The packed data starts with runCount entries of 9 bytes each,
     * followed by literal bytes. The literals are then moved down around the gaps that the runs
     * leave, and the gaps are filled with their bytes.
     */
    private void loadRom()
    {
        byte[] header = new byte[19];
        int position = 33;
        int runCount = 0;
        int packedLength = 0;
        int romSize = 0;
        int[] runStarts = null;
        int[] runLengths = null;
        byte[] runBytes = null;
        try
        {
            // packedLength counts every resource byte, header included; the header's 33 bytes are
            // subtracted again when the data is placed.
            for (int i = 0; i < MainMidlet.romResourceLengths.length; i++)
                packedLength += MainMidlet.romResourceLengths[i];
            for (int i = 0; i < MainMidlet.romResourceIds.length; i++)
            {
                // Each id becomes a resource path through resourceName; for example, id 15 opens
                // /f1.
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceName(MainMidlet.romResourceIds[i])).toString()));
                // Each resource must be exactly its expected length from romResourceLengths, or the
                // application quits before anything is unpacked.
                if (in.available() != MainMidlet.romResourceLengths[i])
                {
                    in.close();
                    this.midlet.notifyDestroyed();
                    return;
                }
                // Only the first resource carries the header, and only it sizes and allocates rom,
                // so the id list must name that resource first.
                if (i == 0)
                {
                    in.readFully(header, 0, 19);
                    in.skipBytes(2);
                    runCount = readLittleEndianInt(in);
                    romSize = readLittleEndianInt(in);
                    // The third int is not used.
                    readLittleEndianInt(in);
                    // The packed bytes are placed so they end exactly at index romSize, the
                    // unpacked size. packedLength is the sum of all resource lengths, and the first
                    // resource's 33 header bytes (19 + 2 + three 4-byte ints) are not stored. For
                    // example, with romSize = 100000 and packedLength = 60033, position = 40000 and
                    // the data fills indices 40000 to 99999.
                    position = romSize - packedLength + 33;
                    rom = new byte[romSize];
                    // bankCount comes from the resource count, not from romSize.
                    bankCount = MainMidlet.romResourceLengths.length;
                    in.readFully(rom, position, MainMidlet.romResourceLengths[0] - 33);
                    position += MainMidlet.romResourceLengths[0] - 33;
                }
                else
                {
                    in.readFully(rom, position, MainMidlet.romResourceLengths[i]);
                    position += MainMidlet.romResourceLengths[i];
                }
                in.close();
                // Progress is redrawn after each resource; the first call passes 0 and draws only
                // the outline of the bar.
                drawLoadingProgress(i);
            }
            // The final call passes bankCount, which fills the bar to its full 185 pixels.
            drawLoadingProgress(bankCount);
            // Table of filled runs: start offset, length and fill byte for each run
            position = romSize - packedLength + 33;
            runStarts = new int[runCount];
            runLengths = new int[runCount];
            runBytes = new byte[runCount];
            // Each entry holds a 4-byte start, a 4-byte length and one fill byte, so after the
            // loop position points at the first literal byte. A zero length is taken as a broken
            // table and quits the application.
            for (int run = 0; run < runCount; run++)
            {
                runStarts[run] = readRomInt(position);
                position += 4;
                runLengths[run] = readRomInt(position);
                if (runLengths[run] == 0)
                {
                    this.midlet.notifyDestroyed();
                    return;
                }
                position += 4;
                runBytes[run] = rom[position++];
            }
            // Move the packed data into place, leaving gaps for the runs
            int target = 0;
            // Bytes are copied forward within the same array, which relies on the read position
            // staying ahead of the write position target.
            for (int run = 0; run < runCount; run++)
            {
                // Starts must rise and runs must not overlap, since target only moves forward.
                // Example with romSize 100 and one run at 10 of length 20: literals fill 0..9,
                // target jumps to 30, and the loop after this one fills 30..99, so 80 literal
                // bytes are consumed.
                while (target < runStarts[run])
                    rom[target++] = rom[position++];
                target += runLengths[run];
            }
            while (target < romSize)
                rom[target++] = rom[position++];
            // Fill the gaps with their run bytes
            for (int run = 0; run < runCount; run++)
            {
                // The gaps can overlap packed bytes that are still unread, so they are filled only
                // after every literal has been moved.
                int fill = runStarts[run];
                for (int n = 0; n < runLengths[run]; n++)
                    rom[fill++] = runBytes[run];
            }
        }
        catch (Exception e)
        {
            this.midlet.notifyDestroyed();
            return;
        }
        header = null;
        runStarts = null;
        runLengths = null;
        runBytes = null;
        memory = new byte[65536];
        // memory receives bank 0 and bank 1. CPU reads of 16384..32767 still go through rom and
        // romOffset, so the bank copy here matters only where memory is read directly.
        System.arraycopy(rom, 0, memory, 0, 32768);
    }

    /**
     * Writes one save slot under the name gameTitle + slot: the play time as record 1, the upper
     * 32 KB of memory as record 2 and the 32-byte cpuState as record 3. It depends on run()
     * sitting in its paused loop to answer the saved handshake. The time parts take one byte each:
     * 3725 seconds is stored as 5, 2 and 1 and returned as "1 : 2 : 5".
     */
    private String saveGame(int slot)
    {
        byte[] time = new byte[3];
        long seconds = this.baseSeconds + this.elapsedTime / 1000L;
        time[0] = (byte)(seconds % 60L);
        time[1] = (byte)(seconds / 60L % 60L);
        // Hours are masked with 0xFF when read back, so up to 255 hours survive; minutes and
        // seconds stay below 60.
        time[2] = (byte)(seconds / 3600L);
        SplashCanvas.writeRecord(new StringBuffer().append(gameTitle).append(slot).toString(), 1, time, 0, 3);
        // The registers live only as locals of run(), so the paused loop must refresh cpuState
        // before record 3 is written.
        saved = false;
        while (!saved);
        SplashCanvas.writeRecord(new StringBuffer().append(gameTitle).append(slot).toString(), 2, memory, 32768, 32768);
        SplashCanvas.writeRecord(new StringBuffer().append(gameTitle).append(slot).toString(), 3, cpuState, 0, 32);
        return new StringBuffer().append(time[2] & 0xFF).append(" : ").append(time[1]).append(" : ").append(time[0]).toString();
    }

    /**
     * Order matters for a full load. cpuState is read first, then the loaded handshake lets the
     * paused run() copy it into its registers, and only then is the upper half of memory replaced.
     * The null returned after a full load is ignored by keyPressed.
     */
    private String loadGame(int slot, boolean labelOnly)
    {
        byte[] time = new byte[3];
        // A missing record 1 means an empty slot, reported as "". With labelOnly set, only the
        // time text is returned and nothing is loaded.
        if (!SplashCanvas.readRecord(new StringBuffer().append(gameTitle).append(slot).toString(), 1, time, 0))
            return "";
        if (labelOnly)
            return new StringBuffer().append(time[2] & 0xFF).append(" : ").append(time[1]).append(" : ").append(time[0]).toString();
        SplashCanvas.readRecord(new StringBuffer().append(gameTitle).append(slot).toString(), 3, cpuState, 0);
        loaded = false;
        while (!loaded);
        SplashCanvas.readRecord(new StringBuffer().append(gameTitle).append(slot).toString(), 2, memory, 32768);
        // The whole tile area was replaced without passing through the write chain, so every tile
        // must be decoded again.
        for (int i = 0; i < 384; i++)
            tileDirty[i] = true;
        // Play time resumes from the saved value; for example, 1 h 2 min 5 s gives 3725 seconds.
        this.baseSeconds = ((time[2] & 0xFF) * 3600 + time[1] * 60 + time[0]);
        // elapsedTime is not reset here; it is recomputed from this startTime the next time the
        // menu opens.
        this.startTime = System.currentTimeMillis();
        return null;
    }

    /**
     * Called at the top of run(). The order is needed: the images must exist before drawGameFrame
     * draws them, memory exists only after loadRom, initMemory writes into that array, and
     * drawGameFrame reads the title from it. pressEnabled and the run flags are set only after the
     * first frame is drawn.
     */
    private void start()
    {
        drawLoadingScreen();
        loadRom();
        initVideoBuffers();
        initMemory();
        drawGameFrame();
        pressEnabled = true;
        running = true;
        keepRunning = true;
        inGame = true;
        this.startTime = System.currentTimeMillis();
        this.labels = new String[3];
    }


	/**
	 * Thread body. It waits while inGame is false, saving or restoring CPU state, then runs
	 * instructions and scanline timing until a pause at vblank, and repeats while keepRunning is
	 * true. running is cleared on exit.
	 */
	public void run() {
		Graphics graphics = getGraphics();
		// All loading happens on this thread before any instruction runs.
		start();
		// Frames to skip between screen updates
		int frameCap = Integer.parseInt(midlet.getAppProperty("A"));
		// pcIndex is the position of the next opcode in code, which is either memory or rom; pc is
		// the emulated address. They move together, and every jump, call, return and interrupt
		// recomputes both, switching code to rom with pcIndex = pc + romOffset for targets in
		// 16384..32767.
		int pcIndex = 256;
		byte[] code = memory;
		// Timer input clock shifts, indexed by the TAC speed bits
		int[] timerShifts = {8, 2, 4, 6};
		// 0 never equals the -1 that initMemory writes to 65352 and 65353, so the first shown
		// frame builds both sprite palettes.
		byte lastObp1 = 0;
		byte lastObp0 = 0;
		// Banking
		int romMode = 1;
		// Local copy of bankCount; a bank number that is not below it leaves romOffset unchanged.
		int banks = bankCount;
		// Joypad
		actionKeys = 0;
		directionKeys = 0;
		// Timing
		int divCycles = 0;
		int timerCycles = 0;
		int bankNumber = 0;
		int romOffset = 0;
		int cycles = 0;
		int line = 0;
		int cycleLimit = 21;
		// frameSkip counts frames since the last shown one. Rendering needs it to be 0, so
		// starting at 1 means the first frame is never rendered.
		int frameSkip = 1;
		// Interrupts
		int halted = 0;
		int ime = 0;
		int vblank = 0;
		// CPU registers and flags
		int flagZ = 1;
		int flagN = 0;
		int flagC = 0;
		int regA = 1;
		int regC = 19;
		int regB = 0;
		int regE = 216;
		int regD = 0;
		int regL = 77;
		int regH = 1;
		int sp = 65534;
		int pc = 256;
		// The outer loop is re-entered after each pause. Clearing keepRunning also ends the paused
		// loop; the inner loop then breaks at the next vblank, because inGame is clear, and the
		// outer loop ends.
		while (keepRunning) {
			while (!inGame && keepRunning) {
				// This block runs while paused. Each time saved is cleared, the CPU state is
				// written once into cpuState. If saved and loaded are both clear, the save runs
				// first and the load then reads back the same bytes.
				if (!saved) {
					// Store the CPU state
					cpuState[0] = (byte) regA;
					// Z, N and C sit at the same bit positions that PUSH AF uses; ime, halted and
					// vblank take bits 3, 2 and 1.
					cpuState[1] = (byte) ((flagZ != 0 ? 128 : 0) + (flagN != 0 ? 64 : 0) + (flagC != 0 ? 16 : 0)
							+ (ime != 0 ? 8 : 0) + (halted != 0 ? 4 : 0) + (vblank != 0 ? 2 : 0));
					cpuState[2] = (byte) regB;
					cpuState[3] = (byte) regC;
					cpuState[4] = (byte) regD;
					cpuState[5] = (byte) regE;
					cpuState[6] = (byte) regH;
					cpuState[7] = (byte) regL;
					// pc and sp are stored little-endian in two bytes each, and romOffset in three
					// (bytes 14, 15 and 20), since banks from 5 on lie at 65536 or more. cycles,
					// frameSkip, the timer and line counters and bankNumber keep only their low 8
					// bits.
					cpuState[8] = (byte) (pc & 0xff);
					cpuState[9] = (byte) (pc >>> 8);
					cpuState[10] = (byte) (sp & 0xff);
					cpuState[11] = (byte) (sp >>> 8);
					cpuState[12] = (byte) (cycles & 0xff);
					cpuState[13] = (byte) frameSkip;
					cpuState[14] = (byte) (romOffset & 0xff);
					cpuState[15] = (byte) (romOffset >>> 8);
					cpuState[16] = (byte) timerCycles;
					cpuState[17] = (byte) divCycles;
					cpuState[18] = (byte) line;
					cpuState[19] = (byte) bankNumber;
					cpuState[20] = (byte) (romOffset >>> 16);
					saved = true;
				}
				if (!loaded) {
					// Restore the CPU state
					regA = cpuState[0] & 0xff;
					// Registers are restored by masking each byte back to 0..255, the inverse of
					// the (byte) casts in the save block.
					byte flags = cpuState[1];
					// A negative flags byte means bit 7 is set, which is Z.
					flagZ = flags < 0 ? 1 : 0;
					flagN = (flags & 0x40) > 0 ? 1 : 0;
					flagC = (flags & 0x10) > 0 ? 1 : 0;
					ime = (flags & 8) > 0 ? 1 : 0;
					halted = (flags & 4) > 0 ? 1 : 0;
					vblank = (flags & 2) > 0 ? 1 : 0;
					regB = cpuState[2] & 0xff;
					regC = cpuState[3] & 0xff;
					regD = cpuState[4] & 0xff;
					regE = cpuState[5] & 0xff;
					regH = cpuState[6] & 0xff;
					regL = cpuState[7] & 0xff;
					pc = (cpuState[8] & 0xff) + ((cpuState[9] & 0xff) << 8);
					sp = (cpuState[10] & 0xff) + ((cpuState[11] & 0xff) << 8);
					cycles = cpuState[12] & 0xff;
					frameSkip = cpuState[13] & 0xff;
					romOffset = (cpuState[14] & 0xff) + ((cpuState[15] & 0xff) << 8) + ((cpuState[20] & 0xff) << 16);
					timerCycles = cpuState[16] & 0xff;
					divCycles = cpuState[17] & 0xff;
					line = cpuState[18] & 0xff;
					bankNumber = cpuState[19] & 0xff;
					// As for any jump, pc decides which array code points at.
					if (pc >= 16384 && pc < 32768) {
						code = rom;
						pcIndex = pc + romOffset;
					} else {
						code = memory;
						pcIndex = pc;
					}
					loaded = true;
				}
			}
			// Wait for all keys to be released
			while (getKeyStates() != 0) {}
			while (true) {
				// pc advances together with pcIndex as the opcode is fetched, so operand reads use
				// pcIndex and pc already points past the opcode.
				pc++;
				// Opcodes are signed bytes. Values 0..127 go to the first switch, and 0x80..0xFF
				// arrive as -128..-1 in the second.
				byte opcode = code[pcIndex++];
				if (opcode >= 0) {
					switch (opcode) {
						// Each case adds its cost to cycles; the timing block after the switch
						// compares the total with cycleLimit.
						case 0:
							cycles++;
							break;
						// 16-bit immediates are little-endian: the first operand byte goes to C
						// and the second to B. Operands are read from code at pcIndex, so they
						// come from the same array as the opcode.
						case 1:
							regC = code[pcIndex] & 0xff;
							regB = code[pcIndex + 1] & 0xff;
							pcIndex += 2;
							pc += 2;
							cycles += 3;
							break;
						case 2:
							{
								int address = regC + (regB << 8);
								// Every store to memory goes through this chain, which is copied
								// into each store opcode below, so a change to the memory map must
								// be made in all copies. Plain RAM, 38912..65279 and 65392 up, is
								// written directly. Tile data, 32768..38911, is written and its
								// tile marked dirty only when the value changes. 65280..65391 goes
								// through the I/O switch, 8192..32767 changes banking, and stores
								// below 8192 change nothing.
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										// A tile is 16 bytes; for example, a store to 32790 marks
										// tile (32790 - 32768) >> 4 = 1.
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												// Only bits 4 and 5 of the written value survive;
												// every other bit is forced to 1. A clear bit 4
												// selects the directions and a clear bit 5 the
												// action keys, and the XOR turns held keys into 0
												// bits. Example: writing 0x20 with directionKeys 1
												// gives select 0xEF and stores 0xEE.
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										// A value with bit 0 set immediately raises bit 3 of the
										// interrupt flags at 65295 and makes 65281 read 255; with
										// bit 0 clear it only zeroes 65281. The written value
										// itself is not kept.
										case 65282:
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										// Any store to 65284 or 65348 zeroes that byte instead of
										// storing the value; run() rewrites 65348 with the line
										// number at the end of every line.
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										// Copies 160 bytes from value * 256 to 65024, honouring
										// the current bank when the source lies in 16384..32767.
										// Example: value 0xC1 copies 49408..49567.
										case 65350:
											{
												int source = regA << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										// Other I/O bytes below 65392 simply store the value.
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										// A low-bits write replaces the whole number, dropping any
										// bits 5 and 6 set before.
										bankNumber = regA & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										// Bit 0 clear sets romMode to 1 and bit 0 set sets it to
										// 0.
										romMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										// Example: bankNumber 3 with 1 written here gives 3 + 32 =
										// 35.
										bankNumber = (bankNumber & 0x1f) + ((regA & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						// 16-bit increments work on the byte pair: a C of 255 wraps to 0 and
						// carries into B, which wraps at 255. Z and C are left alone and only N is
						// cleared.
						case 3:
							if (regC < 255) {
								regC++;
							} else {
								regC = 0;
								regB = regB + 1 & 0xff;
							}
							flagN = 0;
							cycles += 2;
							break;
						// 8-bit increments set Z only on the wrap from 255 to 0 and leave C alone.
						case 4:
							if (regB < 255) {
								regB++;
								flagZ = 0;
							} else {
								regB = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						// & 0xff turns 0 - 1 into 255; Z is set when the result is 0.
						case 5:
							regB = regB - 1 & 0xff;
							flagZ = regB == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						// Immediate byte loads take the operand at pcIndex and advance both
						// counters by one.
						case 6:
							regB = code[pcIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Rotates left with bit 7 copied into bit 0 and into C: regA + regA - 255
						// equals 2 * regA - 256 + 1. Example: 0x81 gives 129 + 129 - 255 = 3. Z is
						// always cleared.
						case 7:
							flagZ = 0;
							if (regA < 128) {
								flagC = 0;
								regA += regA;
							} else {
								flagC = 1;
								regA += regA - 255;
							}
							flagN = 0;
							cycles++;
							break;
						// Stores SP at the immediate address, low byte first, straight into memory
						// without the write chain.
						case 8:
							{
								int address = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								pcIndex += 2;
								pc += 2;
								memory[address] = (byte) (sp & 0xff);
								memory[address + 1] = (byte) (sp >>> 8);
								cycles += 5;
								break;
							}
						// A 16-bit add done as two byte adds: an overflow of L carries 1 into H,
						// and an overflow of H sets C, while Z is left as it was. Example: HL
						// 0x00FF plus BC 0x0001 gives L 0 with a carry and H 1.
						case 9:
							regL += regC;
							if (regL >= 256) {
								regL -= 256;
								regH += regB + 1;
							} else {
								regH += regB;
							}
							if (regH >= 256) {
								flagC = 1;
								regH -= 256;
							} else {
								flagC = 0;
							}
							flagN = 0;
							cycles += 2;
							break;
						// Loads use this read rule everywhere: 16384..32767 comes from rom at
						// romOffset + address, and any other address from memory as stored. I/O
						// bytes are not computed on read, so they hold whatever the last store or
						// the timing block put there.
						case 10:
							{
								int address = regC + (regB << 8);
								regA = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						// 16-bit decrement: C wraps from 0 to 255 and borrows from B.
						case 11:
							if (regC > 0) {
								regC--;
							} else {
								regC = 255;
								regB = regB - 1 & 0xff;
							}
							flagN = 1;
							cycles += 2;
							break;
						case 12:
							if (regC < 255) {
								regC++;
								flagZ = 0;
							} else {
								regC = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 13:
							regC = regC - 1 & 0xff;
							flagZ = regC == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 14:
							regC = code[pcIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Rotates right with bit 0 copied into bit 7 and into C; Z is cleared.
						case 15:
							flagZ = 0;
							if ((regA & 1) > 0) {
								flagC = 1;
								regA = (regA >>> 1) + 128;
							} else {
								flagC = 0;
								regA >>>= 1;
							}
							flagN = 0;
							cycles++;
							break;
						// Handled exactly like opcode 118 below, so the opcode repeats until an
						// interrupt is dispatched.
						case 16:
							ime = 1;
							halted = 1;
							pc--;
							pcIndex--;
							if (vblank != 0) {
								cycles = 114;
								break;
							}
							cycles = cycleLimit;
							break;
						case 17:
							regE = code[pcIndex] & 0xff;
							regD = code[pcIndex + 1] & 0xff;
							pcIndex += 2;
							pc += 2;
							cycles += 3;
							break;
						// Same write chain as opcode 2, with the address taken from DE.
						case 18:
							{
								int address = regE + (regD << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regA << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regA & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regA & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 19:
							if (regE < 255) {
								regE++;
							} else {
								regE = 0;
								regD = regD + 1 & 0xff;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 20:
							if (regD < 255) {
								regD++;
								flagZ = 0;
							} else {
								regD = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 21:
							regD = regD - 1 & 0xff;
							flagZ = regD == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 22:
							regD = code[pcIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Rotates left through carry: the old C enters bit 0 and bit 7 becomes the
						// new C. Example: 0x80 with C set gives 0x01 with C set.
						case 23:
							flagZ = 0;
							if (regA >= 128) {
								regA = regA + regA - 256 + (flagC != 0 ? 1 : 0);
								flagC = 1;
							} else {
								regA = regA + regA + (flagC != 0 ? 1 : 0);
								flagC = 0;
							}
							flagN = 0;
							cycles++;
							break;
						// Relative jump: the signed operand plus 1 also steps over the operand
						// byte, and pc and pcIndex move by the same amount without changing
						// arrays. Example: operand -2 gives offset -1, which puts pcIndex back on
						// this opcode, a jump to itself.
						case 24:
							{
								int offset = code[pcIndex] + 1;
								pcIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
						case 25:
							regL += regE;
							if (regL >= 256) {
								regL -= 256;
								regH += regD + 1;
							} else {
								regH += regD;
							}
							if (regH >= 256) {
								flagC = 1;
								regH -= 256;
							} else {
								flagC = 0;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 26:
							{
								int address = regE + (regD << 8);
								regA = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 27:
							if (regE > 0) {
								regE--;
							} else {
								regE = 255;
								regD = regD - 1 & 0xff;
							}
							flagN = 1;
							cycles += 2;
							break;
						case 28:
							if (regE < 255) {
								regE++;
								flagZ = 0;
							} else {
								regE = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 29:
							regE = regE - 1 & 0xff;
							flagZ = regE == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 30:
							regE = code[pcIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Rotates right through carry: the old C enters bit 7 and bit 0 becomes C.
						// Both branches compute regA the same way and differ only in the new C.
						case 31:
							flagZ = 0;
							if ((regA & 1) > 0) {
								regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
								flagC = 1;
							} else {
								regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
								flagC = 0;
							}
							flagN = 0;
							cycles++;
							break;
						// Conditional relative jump: taken costs 3 cycles, and not taken costs 2
						// and just steps over the operand.
						case 32:
							if (flagZ == 0) {
								int offset = code[pcIndex] + 1;
								pcIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							cycles += 2;
							pc++;
							pcIndex++;
							break;
						case 33:
							regL = code[pcIndex] & 0xff;
							regH = code[pcIndex + 1] & 0xff;
							pcIndex += 2;
							pc += 2;
							cycles += 3;
							break;
						// Stores A through HL with the same write chain, then increments HL as a
						// 16-bit pair.
						case 34:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regA << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regA & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regA & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								if (regL < 255) {
									regL++;
								} else {
									regL = 0;
									regH = regH + 1 & 0xff;
								}
								cycles += 2;
								break;
							}
						case 35:
							if (regL < 255) {
								regL++;
							} else {
								regL = 0;
								regH = regH + 1 & 0xff;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 36:
							if (regH < 255) {
								regH++;
								flagZ = 0;
							} else {
								regH = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 37:
							regH = regH - 1 & 0xff;
							flagZ = regH == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 38:
							regH = code[pcIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						case 39:
							// DAA
							if (flagN != 0) {
								// After a subtraction, a low digit above 9 is clamped to 9, and a
								// high part above 0x90 becomes 0x90 with C set. Example: 0x2F
								// gives 0x29 with C clear.
								int low = regA & 0xf;
								int high = regA & 0xf0;
								regA = low > 9 ? 9 : low;
								if (high > 144) {
									flagC = 1;
									regA += 144;
								} else {
									flagC = 0;
									regA += high;
								}
							} else {
								// After an addition, 6 is added when the low digit exceeds 9, and
								// a result above 159 drops by 160 with C set. Example: 0x0C gives
								// 0x12, and 0x9A gives 0xA0, then 0 with C set.
								if ((regA & 0xf) > 9) {
									regA += 6;
								}
								if (regA > 159) {
									regA -= 160;
									flagC = 1;
								} else {
									flagC = 0;
								}
							}
							// Z follows the adjusted value; N is left as it was.
							flagZ = regA == 0 ? 1 : 0;
							cycles++;
							break;
						case 40:
							if (flagZ != 0) {
								int offset = code[pcIndex] + 1;
								pcIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							cycles += 2;
							pcIndex++;
							pc++;
							break;
						// Doubles HL with the same carry chain as opcode 9.
						case 41:
							regL += regL;
							if (regL >= 256) {
								regL -= 256;
								regH += regH + 1;
							} else {
								regH += regH;
							}
							if (regH >= 256) {
								flagC = 1;
								regH -= 256;
							} else {
								flagC = 0;
							}
							flagN = 0;
							cycles += 2;
							break;
						// Reads through the bank-aware rule, then increments HL.
						case 42:
							{
								int address = regL + (regH << 8);
								regA = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								if (regL < 255) {
									regL++;
								} else {
									regL = 0;
									regH = regH + 1 & 0xff;
								}
								cycles += 2;
								break;
							}
						case 43:
							if (regL > 0) {
								regL--;
							} else {
								regL = 255;
								regH = regH - 1 & 0xff;
							}
							flagN = 1;
							cycles += 2;
							break;
						case 44:
							if (regL < 255) {
								regL++;
								flagZ = 0;
							} else {
								regL = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 45:
							regL = regL - 1 & 0xff;
							flagZ = regL == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 46:
							regL = code[pcIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Complements A; among the kept flags only N changes.
						case 47:
							regA ^= 0xff;
							flagN = 1;
							cycles++;
							break;
						case 48:
							if (flagC == 0) {
								int offset = code[pcIndex] + 1;
								pcIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							cycles += 2;
							pc++;
							pcIndex++;
							break;
						case 49:
							sp = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
							pcIndex += 2;
							pc += 2;
							cycles += 3;
							break;
						// Stores A through HL with the write chain, then decrements HL with a
						// borrow from L into H.
						case 50:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regA << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regA & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regA & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								if (regL > 0) {
									regL--;
								} else {
									regL = 255;
									regH = regH - 1 & 0xff;
								}
								cycles += 2;
								break;
							}
						case 51:
							sp++;
							flagN = 0;
							cycles += 2;
							break;
						// Read-modify-write: the incremented byte passes through the full write
						// chain, so on a tile byte it marks the tile dirty and on an I/O address
						// it acts like a store of that value.
						case 52:
							{
								int address = regL + (regH << 8);
								// Byte arithmetic wraps 127 + 1 to -128 and -1 + 1 to 0, which is
								// where Z comes from.
								byte result = (byte) (memory[address] + 1);
								flagZ = result == 0 ? 1 : 0;
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = result;
								} else if (address >= 32768 && address < 38912) {
									if (memory[address] != result) {
										memory[address] = result;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												// result is a signed byte here, so | 0xcf also sets
												// every higher bit of the int; only bits 4 and 5 are
												// tested and only the low byte is stored.
												int select = result | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((result & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = (result & 0xff) << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = result;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = result & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (result & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								flagN = 0;
								cycles += 3;
								break;
							}
						// Decrements through the same chain and sets N.
						case 53:
							{
								int address = regL + (regH << 8);
								byte result = (byte) (memory[address] - 1);
								flagZ = result == 0 ? 1 : 0;
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = result;
								} else if (address >= 32768 && address < 38912) {
									if (memory[address] != result) {
										memory[address] = result;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = result | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((result & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = (result & 0xff) << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = result;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = result & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (result & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								flagN = 1;
								cycles += 3;
								break;
							}
						// Stores the immediate byte through HL; the operand is taken before the
						// write, and pc advances past it.
						case 54:
							{
								int address = regL + (regH << 8);
								byte value = code[pcIndex++];
								pc++;
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = value;
								} else if (address >= 32768 && address < 38912) {
									if (memory[address] != value) {
										memory[address] = value;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = value | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((value & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = (value & 0xff) << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = value;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = value & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (value & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((value & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 3;
								break;
							}
						case 55:
							flagC = 1;
							flagN = 0;
							cycles++;
							break;
						case 56:
							if (flagC != 0) {
								int offset = code[pcIndex] + 1;
								pcIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							cycles += 2;
							pcIndex++;
							pc++;
							break;
						// Adds SP split into its low and high bytes, with the same carry chain as
						// opcode 9.
						case 57:
							regL += sp & 0xff;
							if (regL >= 256) {
								regL -= 256;
								regH += (sp >>> 8) + 1;
							} else {
								regH += sp >>> 8;
							}
							if (regH >= 256) {
								flagC = 1;
								regH -= 256;
							} else {
								flagC = 0;
							}
							flagN = 0;
							cycles += 2;
							break;
						case 58:
							{
								int address = regL + (regH << 8);
								regA = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								if (regL > 0) {
									regL--;
								} else {
									regL = 255;
									regH = regH - 1 & 0xff;
								}
								cycles += 2;
								break;
							}
						case 59:
							sp--;
							flagN = 1;
							cycles += 2;
							break;
						case 60:
							if (regA < 255) {
								regA++;
								flagZ = 0;
							} else {
								regA = 0;
								flagZ = 1;
							}
							flagN = 0;
							cycles++;
							break;
						case 61:
							regA = regA - 1 & 0xff;
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 62:
							regA = code[pcIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						// Inverts C.
						case 63:
							flagC = flagC == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						// Opcodes 64 to 127 copy one register to another. Self-copies such as this
						// one only cost a cycle, and the (HL) sources use the bank-aware read.
						case 64:
							cycles++;
							break;
						case 65:
							regB = regC;
							cycles++;
							break;
						case 66:
							regB = regD;
							cycles++;
							break;
						case 67:
							regB = regE;
							cycles++;
							break;
						case 68:
							regB = regH;
							cycles++;
							break;
						case 69:
							regB = regL;
							cycles++;
							break;
						case 70:
							{
								int address = regL + (regH << 8);
								regB = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 71:
							regB = regA;
							cycles++;
							break;
						case 72:
							regC = regB;
							cycles++;
							break;
						case 73:
							cycles++;
							break;
						case 74:
							regC = regD;
							cycles++;
							break;
						case 75:
							regC = regE;
							cycles++;
							break;
						case 76:
							regC = regH;
							cycles++;
							break;
						case 77:
							regC = regL;
							cycles++;
							break;
						case 78:
							{
								int address = regL + (regH << 8);
								regC = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 79:
							regC = regA;
							cycles++;
							break;
						case 80:
							regD = regB;
							cycles++;
							break;
						case 81:
							regD = regC;
							cycles++;
							break;
						case 82:
							cycles++;
							break;
						case 83:
							regD = regE;
							cycles++;
							break;
						case 84:
							regD = regH;
							cycles++;
							break;
						case 85:
							regD = regL;
							cycles++;
							break;
						case 86:
							{
								int address = regL + (regH << 8);
								regD = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 87:
							regD = regA;
							cycles++;
							break;
						case 88:
							regE = regB;
							cycles++;
							break;
						case 89:
							regE = regC;
							cycles++;
							break;
						case 90:
							regE = regD;
							cycles++;
							break;
						case 91:
							cycles++;
							break;
						case 92:
							regE = regH;
							cycles++;
							break;
						case 93:
							regE = regL;
							cycles++;
							break;
						case 94:
							{
								int address = regL + (regH << 8);
								regE = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 95:
							regE = regA;
							cycles++;
							break;
						case 96:
							regH = regB;
							cycles++;
							break;
						case 97:
							regH = regC;
							cycles++;
							break;
						case 98:
							regH = regD;
							cycles++;
							break;
						case 99:
							regH = regE;
							cycles++;
							break;
						case 100:
							cycles++;
							break;
						case 101:
							regH = regL;
							cycles++;
							break;
						case 102:
							{
								int address = regL + (regH << 8);
								regH = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 103:
							regH = regA;
							cycles++;
							break;
						case 104:
							regL = regB;
							cycles++;
							break;
						case 105:
							regL = regC;
							cycles++;
							break;
						case 106:
							regL = regD;
							cycles++;
							break;
						case 107:
							regL = regE;
							cycles++;
							break;
						case 108:
							regL = regH;
							cycles++;
							break;
						case 109:
							cycles++;
							break;
						case 110:
							{
								int address = regL + (regH << 8);
								regL = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 111:
							regL = regA;
							cycles++;
							break;
						// Opcodes 112 to 117 and 119 store a register through HL with the full
						// write chain; only the stored register differs.
						case 112:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regB;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regB) {
										memory[address] = (byte) regB;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regB | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regB & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regB << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regB;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regB & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regB & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regB & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 113:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regC;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regC) {
										memory[address] = (byte) regC;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regC | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regC & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regC << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regC;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regC & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regC & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regC & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 114:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regD;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regD) {
										memory[address] = (byte) regD;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regD | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regD & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regD << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regD;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regD & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regD & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regD & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 115:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regE;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regE) {
										memory[address] = (byte) regE;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regE | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regE & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regE << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regE;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regE & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regE & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regE & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 116:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regH;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regH) {
										memory[address] = (byte) regH;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regH | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regH & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regH << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regH;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regH & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regH & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regH & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 117:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regL;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regL) {
										memory[address] = (byte) regL;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regL | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regL & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regL << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regL;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regL & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regL & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regL & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 118:
							// HALT
							ime = 1;
							halted = 1;
							pc--;
							pcIndex--;
							if (vblank != 0) {
								cycles = 114;
								break;
							}
							cycles = cycleLimit;
							break;
						case 119:
							{
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regA << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regA & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regA & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 2;
								break;
							}
						case 120:
							regA = regB;
							cycles++;
							break;
						case 121:
							regA = regC;
							cycles++;
							break;
						case 122:
							regA = regD;
							cycles++;
							break;
						case 123:
							regA = regE;
							cycles++;
							break;
						case 124:
							regA = regH;
							cycles++;
							break;
						case 125:
							regA = regL;
							cycles++;
							break;
						case 126:
							{
								int address = regL + (regH << 8);
								regA = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
						case 127:
							cycles++;
							break;
						default:
							break;
					}
				} else {
					// The label lets the CB handlers leave this whole switch from inside their
					// nested switches.
					execute: switch (opcode) {
						// Opcodes -128..-121 are ADD: a sum over 255 drops 256 and sets C, Z comes
						// from the result, and N is cleared. Example: 200 + 100 = 300 becomes 44
						// with C set.
						case -128:
							regA += regB;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -127:
							regA += regC;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -126:
							regA += regD;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -125:
							regA += regE;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -124:
							regA += regH;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -123:
							regA += regL;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -122:
							{
								int address = regL + (regH << 8);
								regA += (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								if (regA >= 256) {
									flagC = 1;
									regA -= 256;
								} else {
									flagC = 0;
								}
								flagZ = regA == 0 ? 1 : 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						case -121:
							regA += regA;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						// ADC adds C as an extra 1 before the wrap test; example: 255 + 0 with C
						// set gives 0 with Z and C set.
						case -120:
							regA += regB + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -119:
							regA += regC + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -118:
							regA += regD + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -117:
							regA += regE + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -116:
							regA += regH + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -115:
							regA += regL + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						case -114:
							{
								int address = regL + (regH << 8);
								regA += ((address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff)
										+ (flagC != 0 ? 1 : 0);
								if (regA >= 256) {
									flagC = 1;
									regA -= 256;
								} else {
									flagC = 0;
								}
								flagZ = regA == 0 ? 1 : 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						case -113:
							regA += regA + (flagC != 0 ? 1 : 0);
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
						// SUB: a negative difference adds 256 and sets C. Z is cleared in that
						// branch, because a difference of at least -255 cannot become 0 after
						// adding 256.
						case -112:
							regA -= regB;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -111:
							regA -= regC;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -110:
							regA -= regD;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -109:
							regA -= regE;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -108:
							regA -= regH;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -107:
							regA -= regL;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles++;
							break;
						case -106:
							{
								int address = regL + (regH << 8);
								regA -= (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								if (regA < 0) {
									flagC = 1;
									flagZ = 0;
									regA += 256;
								} else {
									flagC = 0;
									flagZ = regA == 0 ? 1 : 0;
								}
								flagN = 1;
								cycles += 2;
								break;
							}
						// A minus itself is always 0, with Z set and C clear.
						case -105:
							regA = 0;
							flagC = 0;
							flagZ = 1;
							flagN = 1;
							cycles++;
							break;
						// SBC subtracts the operand plus C; example: 0 - 0 with C set gives 255
						// with C set.
						case -104:
							regA -= regB + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -103:
							regA -= regC + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -102:
							regA -= regD + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -101:
							regA -= regE + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -100:
							regA -= regH + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -99:
							regA -= regL + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -98:
							{
								int address = regL + (regH << 8);
								regA -= ((address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff)
										+ (flagC != 0 ? 1 : 0);
								if (regA < 0) {
									flagC = 1;
									regA += 256;
								} else {
									flagC = 0;
								}
								flagZ = regA == 0 ? 1 : 0;
								flagN = 1;
								cycles += 2;
								break;
							}
						// A minus A minus C gives 255 when C is set or 0 when it is clear; C
						// itself keeps its value.
						case -97:
							if (flagC != 0) {
								regA = 255;
								flagZ = 0;
							} else {
								regA = 0;
								flagZ = 1;
							}
							flagN = 1;
							cycles++;
							break;
						// AND, XOR and OR with registers or (HL) clear C and N and set Z from the
						// result.
						case -96:
							regA &= regB;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -95:
							regA &= regC;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -94:
							regA &= regD;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -93:
							regA &= regE;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -92:
							regA &= regH;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -91:
							regA &= regL;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -90:
							{
								int address = regL + (regH << 8);
								regA &= (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								flagZ = regA == 0 ? 1 : 0;
								flagC = 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						// A AND A leaves A unchanged and only updates the flags.
						case -89:
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -88:
							regA ^= regB;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -87:
							regA ^= regC;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -86:
							regA ^= regD;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -85:
							regA ^= regE;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -84:
							regA ^= regH;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -83:
							regA ^= regL;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -82:
							{
								int address = regL + (regH << 8);
								regA ^= (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								flagZ = regA == 0 ? 1 : 0;
								flagC = 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						// A XOR A is always 0.
						case -81:
							regA = 0;
							flagZ = 1;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -80:
							regA |= regB;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -79:
							regA |= regC;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -78:
							regA |= regD;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -77:
							regA |= regE;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -76:
							regA |= regH;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -75:
							regA |= regL;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						case -74:
							{
								int address = regL + (regH << 8);
								regA |= (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								flagZ = regA == 0 ? 1 : 0;
								flagC = 0;
								flagN = 0;
								cycles += 2;
								break;
							}
						case -73:
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles++;
							break;
						// CP compares without storing: Z when equal, and C when A is the smaller,
						// both taken as unsigned.
						case -72:
							flagZ = regA == regB ? 1 : 0;
							flagC = regA < regB ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -71:
							flagZ = regA == regC ? 1 : 0;
							flagC = regA < regC ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -70:
							flagZ = regA == regD ? 1 : 0;
							flagC = regA < regD ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -69:
							flagZ = regA == regE ? 1 : 0;
							flagC = regA < regE ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -68:
							flagZ = regA == regH ? 1 : 0;
							flagC = regA < regH ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -67:
							flagZ = regA == regL ? 1 : 0;
							flagC = regA < regL ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case -66:
							{
								int address = regL + (regH << 8);
								int operand = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								flagZ = regA == operand ? 1 : 0;
								flagC = regA < operand ? 1 : 0;
								flagN = 1;
								cycles += 2;
								break;
							}
						// A compared with itself is always equal.
						case -65:
							flagZ = 1;
							flagC = 0;
							flagN = 1;
							cycles++;
							break;
						// Conditional return. Java evaluates the left operand first, so the low
						// byte is popped from sp and the high byte from sp + 1. The popped address
						// picks code and pcIndex like any jump; taken costs 5 cycles, not taken 2.
						case -64:
							if (flagZ == 0) {
								pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 5;
								break;
							}
							cycles += 2;
							break;
						// POP reads the low byte into C and the high byte into B, applying the
						// bank-aware rule to sp.
						case -63:
							regC = (sp >= 16384 && sp < 32768 ? rom[romOffset + sp++] : memory[sp++]) & 0xff;
							regB = (sp >= 16384 && sp < 32768 ? rom[romOffset + sp++] : memory[sp++]) & 0xff;
							cycles += 3;
							break;
						// Absolute conditional jump: the target is read from the operand and the
						// array is chosen by the target. Not taken steps over the two operand
						// bytes.
						case -62:
							if (flagZ == 0) {
								pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 4;
								break;
							}
							pc += 2;
							pcIndex += 2;
							cycles += 3;
							break;
						case -61:
							pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
							if (pc >= 16384 && pc < 32768) {
								code = rom;
								pcIndex = pc + romOffset;
							} else {
								code = memory;
								pcIndex = pc;
							}
							cycles += 4;
							break;
						// pc is advanced past the operands first so that the pushed return address
						// points after the call, while pcIndex still points at the operands to
						// read the target. The not-taken branch then moves pcIndex past them too.
						case -60:
							pc += 2;
							if (flagZ == 0) {
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 6;
								break;
							}
							cycles += 3;
							pcIndex += 2;
							break;
						// PUSH wraps SP with & 0xffff and stores the low register at the lower
						// address, the layout that RET and POP read back.
						case -59:
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) regC;
							memory[sp + 1] = (byte) regB;
							cycles += 4;
							break;
						case -58:
							regA += code[pcIndex++] & 0xff;
							pc++;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles += 2;
							break;
						// RST pushes the high byte and then the low byte with pre-decrement, the
						// same stack layout as CALL, and jumps to a fixed low address in memory.
						// Opcodes -49, -41, -33, -25, -17, -9 and -1 do the same for 8, 16, 24,
						// 32, 40, 48 and 56.
						case -57:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 0;
							code = memory;
							pcIndex = 0;
							cycles += 4;
							break;
						case -56:
							if (flagZ != 0) {
								pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 5;
								break;
							}
							cycles += 2;
							break;
						case -55:
							pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (pc >= 16384 && pc < 32768) {
								code = rom;
								pcIndex = pc + romOffset;
							} else {
								code = memory;
								pcIndex = pc;
							}
							cycles += 4;
							break;
						case -54:
							if (flagZ != 0) {
								pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 4;
								break;
							}
							pc += 2;
							pcIndex += 2;
							cycles += 3;
							break;
						case -53:
							{
								// CB-prefixed instructions
								cycles += 3;
								pc++;
								// Every CB form costs 3 cycles here, plus 2 for the (HL) rotate,
								// RES and SET forms and 1 for BIT on (HL). The second byte is
								// signed: -128..-65 are RES, -64..-1 SET, 0..63 the rotates,
								// shifts and swaps, and 64..127 BIT.
								byte cbOp = code[pcIndex++];
								if (cbOp < 0) {
									if (cbOp < -64) {
										// RES b, r
										int mask = 255 - (1 << (cbOp >>> 3) - 16);
										// cbOp is sign-extended before >>> 3, giving a large
										// number, but a shift count uses only its low five bits,
										// which hold the bit index. Example: 0x88 is -120; -120
										// >>> 3 is 0x1FFFFFF1, minus 16 is 0x1FFFFFE1, so the
										// shift is 1 and the mask 253 clears bit 1.
										switch (cbOp & 7) {
											case 0:
												regB &= mask;
												break execute;
											case 1:
												regC &= mask;
												break execute;
											case 2:
												regD &= mask;
												break execute;
											case 3:
												regE &= mask;
												break execute;
											case 4:
												regH &= mask;
												break execute;
											case 5:
												regL &= mask;
												break execute;
											case 6:
												// The (HL) form changes memory directly and costs
												// two more cycles.
												memory[regL + (regH << 8)] &= mask;
												cycles += 2;
												break execute;
											case 7:
												regA &= mask;
												break execute;
											default:
												break execute;
										}
									}
									// SET b, r
									int mask = 1 << (cbOp >>> 3 & 7);
									// Same sign-extended shift, kept to three bits with & 7.
									// Example: 0xC8 is -56, and -56 >>> 3 ends in binary 001, so
									// bit 1 is set.
									switch (cbOp & 7) {
										case 0:
											regB |= mask;
											break execute;
										case 1:
											regC |= mask;
											break execute;
										case 2:
											regD |= mask;
											break execute;
										case 3:
											regE |= mask;
											break execute;
										case 4:
											regH |= mask;
											break execute;
										case 5:
											regL |= mask;
											break execute;
										case 6:
											memory[regL + (regH << 8)] |= mask;
											cycles += 2;
											break execute;
										case 7:
											regA |= mask;
											break execute;
										default:
											break execute;
									}
								}
								// Only the rotate, shift, swap and BIT forms get here, because RES
								// and SET have already left the switch.
								flagN = 0;
								if (cbOp < 64) {
									// Rotates, shifts and swaps
									switch (cbOp) {
										// Same rotate as opcode 7, except that Z is set from the
										// result.
										case 0:
											if (regB < 128) {
												regB += regB;
												flagC = 0;
												flagZ = regB == 0 ? 1 : 0;
												break execute;
											}
											regB += regB - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 1:
											if (regC < 128) {
												regC += regC;
												flagC = 0;
												flagZ = regC == 0 ? 1 : 0;
												break execute;
											}
											regC += regC - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 2:
											if (regD < 128) {
												regD += regD;
												flagC = 0;
												flagZ = regD == 0 ? 1 : 0;
												break execute;
											}
											regD += regD - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 3:
											if (regE < 128) {
												regE += regE;
												flagC = 0;
												flagZ = regE == 0 ? 1 : 0;
												break execute;
											}
											regE += regE - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 4:
											if (regH < 128) {
												regH += regH;
												flagC = 0;
												flagZ = regH == 0 ? 1 : 0;
												break execute;
											}
											regH += regH - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 5:
											if (regL < 128) {
												regL += regL;
												flagC = 0;
												flagZ = regL == 0 ? 1 : 0;
												break execute;
											}
											regL += regL - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										// Works on the signed byte: for a negative old value, old
										// + (old + 1) is 2 * old + 1, and the cast keeps eight
										// bits. Example: 0x81 is -127, which gives -253 and casts
										// to 3. The result then goes through the full write chain.
										case 6:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												byte result;
												if (old < 0) {
													result = (byte) (old + (old + 1));
													flagC = 1;
													flagZ = 0;
												} else {
													result = (byte) (old + old);
													flagC = 0;
													flagZ = result == 0 ? 1 : 0;
												}
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														tileDirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= actionKeys;
																}
																memory[65280] = (byte) (keys ^ select);
																break;
															}
														case 65282:
															if ((result & 1) > 0) {
																memory[65295] |= 8;
																memory[65281] = -1;
																break;
															}
															memory[65281] = 0;
															break;
														case 65284:
														case 65348:
															memory[address] = 0;
															break;
														case 65350:
															{
																int source = (result & 0xff) << 8;
																if (source >= 16384 && source < 32768) {
																	System.arraycopy(rom, source + romOffset, memory, 65024, 160);
																	break;
																}
																System.arraycopy(memory, source, memory, 65024, 160);
																break;
															}
														default:
															memory[address] = result;
															break;
													}
												} else if (address >= 8192 && address < 32768) {
													if (address < 16384) {
														bankNumber = result & 0x1f;
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													} else if (address >= 24576) {
														romMode = (result & 1) == 0 ? 1 : 0;
													} else if (romMode != 0) {
														bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 7:
											if (regA < 128) {
												regA += regA;
												flagC = 0;
												flagZ = regA == 0 ? 1 : 0;
												break execute;
											}
											regA += regA - 255;
											flagC = 1;
											flagZ = 0;
											break execute;
										case 8:
											if ((regB & 1) > 0) {
												regB = (regB >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regB >>>= 1;
											flagC = 0;
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 9:
											if ((regC & 1) > 0) {
												regC = (regC >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regC >>>= 1;
											flagC = 0;
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 10:
											if ((regD & 1) > 0) {
												regD = (regD >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regD >>>= 1;
											flagC = 0;
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 11:
											if ((regE & 1) > 0) {
												regE = (regE >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regE >>>= 1;
											flagC = 0;
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 12:
											if ((regH & 1) > 0) {
												regH = (regH >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regH >>>= 1;
											flagC = 0;
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 13:
											if ((regL & 1) > 0) {
												regL = (regL >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regL >>>= 1;
											flagC = 0;
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										// The inner cast makes the shifted value a byte first;
										// adding 128 then sets bit 7 once the outer cast wraps.
										// Example: 0x03 gives 1 + 128 = 129, stored as 0x81.
										case 14:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												byte result;
												if ((old & 1) > 0) {
													result = (byte) ((byte) ((old & 0xff) >>> 1) + 128);
													flagC = 1;
													flagZ = 0;
												} else {
													result = (byte) ((old & 0xff) >>> 1);
													flagC = 0;
													flagZ = result == 0 ? 1 : 0;
												}
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														tileDirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= actionKeys;
																}
																memory[65280] = (byte) (keys ^ select);
																break;
															}
														case 65282:
															if ((result & 1) > 0) {
																memory[65295] |= 8;
																memory[65281] = -1;
																break;
															}
															memory[65281] = 0;
															break;
														case 65284:
														case 65348:
															memory[address] = 0;
															break;
														case 65350:
															{
																int source = (result & 0xff) << 8;
																if (source >= 16384 && source < 32768) {
																	System.arraycopy(rom, source + romOffset, memory, 65024, 160);
																	break;
																}
																System.arraycopy(memory, source, memory, 65024, 160);
																break;
															}
														default:
															memory[address] = result;
															break;
													}
												} else if (address >= 8192 && address < 32768) {
													if (address < 16384) {
														bankNumber = result & 0x1f;
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													} else if (address >= 24576) {
														romMode = (result & 1) == 0 ? 1 : 0;
													} else if (romMode != 0) {
														bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 15:
											if ((regA & 1) > 0) {
												regA = (regA >>> 1) + 128;
												flagC = 1;
												flagZ = 0;
												break execute;
											}
											regA >>>= 1;
											flagC = 0;
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Rotates through carry as opcode 23 does, but with Z
										// taken from the result.
										case 16:
											if (regB >= 128) {
												regB += regB - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regB += regB + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 17:
											if (regC >= 128) {
												regC += regC - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regC += regC + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 18:
											if (regD >= 128) {
												regD += regD - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regD += regD + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 19:
											if (regE >= 128) {
												regE += regE - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regE += regE + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 20:
											if (regH >= 128) {
												regH += regH - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regH += regH + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 21:
											if (regL >= 128) {
												regL += regL - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regL += regL + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										// Both branches compute the same byte; they differ only in
										// the new C, which comes from the old sign bit.
										case 22:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												byte result;
												if (old < 0) {
													result = (byte) (old + (old + (flagC != 0 ? 1 : 0)));
													flagC = 1;
												} else {
													result = (byte) (old + (old + (flagC != 0 ? 1 : 0)));
													flagC = 0;
												}
												flagZ = result == 0 ? 1 : 0;
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														tileDirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= actionKeys;
																}
																memory[65280] = (byte) (keys ^ select);
																break;
															}
														case 65282:
															if ((result & 1) > 0) {
																memory[65295] |= 8;
																memory[65281] = -1;
																break;
															}
															memory[65281] = 0;
															break;
														case 65284:
														case 65348:
															memory[address] = 0;
															break;
														case 65350:
															{
																int source = (result & 0xff) << 8;
																if (source >= 16384 && source < 32768) {
																	System.arraycopy(rom, source + romOffset, memory, 65024, 160);
																	break;
																}
																System.arraycopy(memory, source, memory, 65024, 160);
																break;
															}
														default:
															memory[address] = result;
															break;
													}
												} else if (address >= 8192 && address < 32768) {
													if (address < 16384) {
														bankNumber = result & 0x1f;
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													} else if (address >= 24576) {
														romMode = (result & 1) == 0 ? 1 : 0;
													} else if (romMode != 0) {
														bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 23:
											if (regA >= 128) {
												regA += regA - 256 + (flagC != 0 ? 1 : 0);
												flagC = 1;
											} else {
												regA += regA + (flagC != 0 ? 1 : 0);
												flagC = 0;
											}
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										case 24:
											if ((regB & 1) > 0) {
												regB = (regB >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regB = (regB >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 25:
											if ((regC & 1) > 0) {
												regC = (regC >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regC = (regC >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 26:
											if ((regD & 1) > 0) {
												regD = (regD >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regD = (regD >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 27:
											if ((regE & 1) > 0) {
												regE = (regE >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regE = (regE >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 28:
											if ((regH & 1) > 0) {
												regH = (regH >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regH = (regH >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 29:
											if ((regL & 1) > 0) {
												regL = (regL >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regL = (regL >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										case 30:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												byte result;
												if ((old & 1) > 0) {
													result = (byte) (((old & 0xff) >>> 1) + (flagC != 0 ? 128 : 0));
													flagC = 1;
												} else {
													result = (byte) (((old & 0xff) >>> 1) + (flagC != 0 ? 128 : 0));
													flagC = 0;
												}
												flagZ = result == 0 ? 1 : 0;
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														tileDirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= actionKeys;
																}
																memory[65280] = (byte) (keys ^ select);
																break;
															}
														case 65282:
															if ((result & 1) > 0) {
																memory[65295] |= 8;
																memory[65281] = -1;
																break;
															}
															memory[65281] = 0;
															break;
														case 65284:
														case 65348:
															memory[address] = 0;
															break;
														case 65350:
															{
																int source = (result & 0xff) << 8;
																if (source >= 16384 && source < 32768) {
																	System.arraycopy(rom, source + romOffset, memory, 65024, 160);
																	break;
																}
																System.arraycopy(memory, source, memory, 65024, 160);
																break;
															}
														default:
															memory[address] = result;
															break;
													}
												} else if (address >= 8192 && address < 32768) {
													if (address < 16384) {
														bankNumber = result & 0x1f;
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													} else if (address >= 24576) {
														romMode = (result & 1) == 0 ? 1 : 0;
													} else if (romMode != 0) {
														bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 31:
											if ((regA & 1) > 0) {
												regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 1;
											} else {
												regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
												flagC = 0;
											}
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Shifts left: bit 7 goes to C and 0 enters bit 0.
										case 32:
											if (regB >= 128) {
												regB += regB - 256;
												flagC = 1;
											} else {
												regB += regB;
												flagC = 0;
											}
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 33:
											if (regC >= 128) {
												regC += regC - 256;
												flagC = 1;
											} else {
												regC += regC;
												flagC = 0;
											}
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 34:
											if (regD >= 128) {
												regD += regD - 256;
												flagC = 1;
											} else {
												regD += regD;
												flagC = 0;
											}
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 35:
											if (regE >= 128) {
												regE += regE - 256;
												flagC = 1;
											} else {
												regE += regE;
												flagC = 0;
											}
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 36:
											if (regH >= 128) {
												regH += regH - 256;
												flagC = 1;
											} else {
												regH += regH;
												flagC = 0;
											}
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 37:
											if (regL >= 128) {
												regL += regL - 256;
												flagC = 1;
											} else {
												regL += regL;
												flagC = 0;
											}
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										// C comes from the sign of the old byte, and the byte cast
										// drops bit 7 of the doubled value.
										case 38:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												flagC = old < 0 ? 1 : 0;
												byte result = (byte) (old + old);
												flagZ = result == 0 ? 1 : 0;
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														tileDirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= actionKeys;
																}
																memory[65280] = (byte) (keys ^ select);
																break;
															}
														case 65282:
															if ((result & 1) > 0) {
																memory[65295] |= 8;
																memory[65281] = -1;
																break;
															}
															memory[65281] = 0;
															break;
														case 65284:
														case 65348:
															memory[address] = 0;
															break;
														case 65350:
															{
																int source = (result & 0xff) << 8;
																if (source >= 16384 && source < 32768) {
																	System.arraycopy(rom, source + romOffset, memory, 65024, 160);
																	break;
																}
																System.arraycopy(memory, source, memory, 65024, 160);
																break;
															}
														default:
															memory[address] = result;
															break;
													}
												} else if (address >= 8192 && address < 32768) {
													if (address < 16384) {
														bankNumber = result & 0x1f;
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													} else if (address >= 24576) {
														romMode = (result & 1) == 0 ? 1 : 0;
													} else if (romMode != 0) {
														bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 39:
											if (regA >= 128) {
												regA += regA - 256;
												flagC = 1;
											} else {
												regA += regA;
												flagC = 0;
											}
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Arithmetic shift right: bit 7 is kept and bit 0 goes to
										// C. Example: 0x82 gives 0xC1.
										case 40:
											flagC = (regB & 1) > 0 ? 1 : 0;
											regB = (regB & 0x80) + (regB >>> 1);
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 41:
											flagC = (regC & 1) > 0 ? 1 : 0;
											regC = (regC & 0x80) + (regC >>> 1);
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 42:
											flagC = (regD & 1) > 0 ? 1 : 0;
											regD = (regD & 0x80) + (regD >>> 1);
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 43:
											flagC = (regE & 1) > 0 ? 1 : 0;
											regE = (regE & 0x80) + (regE >>> 1);
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 44:
											flagC = (regH & 1) > 0 ? 1 : 0;
											regH = (regH & 0x80) + (regH >>> 1);
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 45:
											flagC = (regL & 1) > 0 ? 1 : 0;
											regL = (regL & 0x80) + (regL >>> 1);
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										// old is sign-extended before >>> 1, so bit 7 of the byte
										// reappears in bit 7 after the cast. Example: 0x82 gives
										// 0xC1.
										case 46:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												flagC = (old & 1) > 0 ? 1 : 0;
												byte result = (byte) (old >>> 1);
												flagZ = result == 0 ? 1 : 0;
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														tileDirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= actionKeys;
																}
																memory[65280] = (byte) (keys ^ select);
																break;
															}
														case 65282:
															if ((result & 1) > 0) {
																memory[65295] |= 8;
																memory[65281] = -1;
																break;
															}
															memory[65281] = 0;
															break;
														case 65284:
														case 65348:
															memory[address] = 0;
															break;
														case 65350:
															{
																int source = (result & 0xff) << 8;
																if (source >= 16384 && source < 32768) {
																	System.arraycopy(rom, source + romOffset, memory, 65024, 160);
																	break;
																}
																System.arraycopy(memory, source, memory, 65024, 160);
																break;
															}
														default:
															memory[address] = result;
															break;
													}
												} else if (address >= 8192 && address < 32768) {
													if (address < 16384) {
														bankNumber = result & 0x1f;
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													} else if (address >= 24576) {
														romMode = (result & 1) == 0 ? 1 : 0;
													} else if (romMode != 0) {
														bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 47:
											flagC = (regA & 1) > 0 ? 1 : 0;
											regA = (regA & 0x80) + (regA >>> 1);
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Swaps the nibbles and clears C. Example: 0x1F gives
										// 0xF1.
										case 48:
											regB = (regB >>> 4) + ((regB & 0xf) << 4);
											flagC = 0;
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 49:
											regC = (regC >>> 4) + ((regC & 0xf) << 4);
											flagC = 0;
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 50:
											regD = (regD >>> 4) + ((regD & 0xf) << 4);
											flagC = 0;
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 51:
											regE = (regE >>> 4) + ((regE & 0xf) << 4);
											flagC = 0;
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 52:
											regH = (regH >>> 4) + ((regH & 0xf) << 4);
											flagC = 0;
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 53:
											regL = (regL >>> 4) + ((regL & 0xf) << 4);
											flagC = 0;
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										// Nibble swap of a memory byte; masking before the shifts
										// keeps the sign from spreading into the result.
										case 54:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												byte result = (byte) (((old & 0xf0) >>> 4) + ((old & 0xf) << 4));
												flagC = 0;
												flagZ = result == 0 ? 1 : 0;
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														tileDirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= actionKeys;
																}
																memory[65280] = (byte) (keys ^ select);
																break;
															}
														case 65282:
															if ((result & 1) > 0) {
																memory[65295] |= 8;
																memory[65281] = -1;
																break;
															}
															memory[65281] = 0;
															break;
														case 65284:
														case 65348:
															memory[address] = 0;
															break;
														case 65350:
															{
																int source = (result & 0xff) << 8;
																if (source >= 16384 && source < 32768) {
																	System.arraycopy(rom, source + romOffset, memory, 65024, 160);
																	break;
																}
																System.arraycopy(memory, source, memory, 65024, 160);
																break;
															}
														default:
															memory[address] = result;
															break;
													}
												} else if (address >= 8192 && address < 32768) {
													if (address < 16384) {
														bankNumber = result & 0x1f;
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													} else if (address >= 24576) {
														romMode = (result & 1) == 0 ? 1 : 0;
													} else if (romMode != 0) {
														bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 55:
											regA = (regA >>> 4) + ((regA & 0xf) << 4);
											flagC = 0;
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										// Logical shift right: 0 enters bit 7 and bit 0 goes to C.
										case 56:
											flagC = (regB & 1) > 0 ? 1 : 0;
											regB >>>= 1;
											flagZ = regB == 0 ? 1 : 0;
											break execute;
										case 57:
											flagC = (regC & 1) > 0 ? 1 : 0;
											regC >>>= 1;
											flagZ = regC == 0 ? 1 : 0;
											break execute;
										case 58:
											flagC = (regD & 1) > 0 ? 1 : 0;
											regD >>>= 1;
											flagZ = regD == 0 ? 1 : 0;
											break execute;
										case 59:
											flagC = (regE & 1) > 0 ? 1 : 0;
											regE >>>= 1;
											flagZ = regE == 0 ? 1 : 0;
											break execute;
										case 60:
											flagC = (regH & 1) > 0 ? 1 : 0;
											regH >>>= 1;
											flagZ = regH == 0 ? 1 : 0;
											break execute;
										case 61:
											flagC = (regL & 1) > 0 ? 1 : 0;
											regL >>>= 1;
											flagZ = regL == 0 ? 1 : 0;
											break execute;
										// Masking with 0xff before >>> 1 keeps the sign out of bit
										// 7, unlike the arithmetic form above.
										case 62:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												flagC = (old & 1) > 0 ? 1 : 0;
												byte result = (byte) ((old & 0xff) >>> 1);
												flagZ = result == 0 ? 1 : 0;
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														tileDirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= directionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= actionKeys;
																}
																memory[65280] = (byte) (keys ^ select);
																break;
															}
														case 65282:
															if ((result & 1) > 0) {
																memory[65295] |= 8;
																memory[65281] = -1;
																break;
															}
															memory[65281] = 0;
															break;
														case 65284:
														case 65348:
															memory[address] = 0;
															break;
														case 65350:
															{
																int source = (result & 0xff) << 8;
																if (source >= 16384 && source < 32768) {
																	System.arraycopy(rom, source + romOffset, memory, 65024, 160);
																	break;
																}
																System.arraycopy(memory, source, memory, 65024, 160);
																break;
															}
														default:
															memory[address] = result;
															break;
													}
												} else if (address >= 8192 && address < 32768) {
													if (address < 16384) {
														bankNumber = result & 0x1f;
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													} else if (address >= 24576) {
														romMode = (result & 1) == 0 ? 1 : 0;
													} else if (romMode != 0) {
														bankNumber = (bankNumber & 0x1f) + ((result & 3) << 5);
														if (banks > bankNumber) {
															romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
														}
													}
												}
												cycles += 2;
												break execute;
											}
										case 63:
											flagC = (regA & 1) > 0 ? 1 : 0;
											regA >>>= 1;
											flagZ = regA == 0 ? 1 : 0;
											break execute;
										default:
											break execute;
									}
								}
								// BIT b, r
								int mask = 1 << (cbOp >>> 3) - 8;
								// For 64..127 the bit index is cbOp / 8 - 8, so 0x7C gives 15 - 8
								// = 7. The low three bits pick the register, found by halving the
								// range. A plain break leaves the labelled switch because no inner
								// switch is open at this point. Only Z changes, and C keeps its
								// value.
								int target = cbOp & 7;
								if (target < 4) {
									if (target < 2) {
										if (target == 0) {
											flagZ = (regB & mask) == 0 ? 1 : 0;
											break;
										}
										flagZ = (regC & mask) == 0 ? 1 : 0;
										break;
									}
									if (target == 2) {
										flagZ = (regD & mask) == 0 ? 1 : 0;
										break;
									}
									flagZ = (regE & mask) == 0 ? 1 : 0;
									break;
								}
								if (target < 6) {
									if (target == 4) {
										flagZ = (regH & mask) == 0 ? 1 : 0;
										break;
									}
									flagZ = (regL & mask) == 0 ? 1 : 0;
									break;
								}
								if (target == 6) {
									int address = regL + (regH << 8);
									// BIT on (HL) uses the bank-aware read and costs one extra
									// cycle.
									flagZ = ((address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & mask) == 0 ? 1
											: 0;
									cycles++;
									break;
								}
								flagZ = (regA & mask) == 0 ? 1 : 0;
								break;
							}
						case -52:
							pc += 2;
							if (flagZ != 0) {
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 6;
								break;
							}
							cycles += 3;
							pcIndex += 2;
							break;
						case -51:
							pc += 2;
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) (pc & 0xff);
							memory[sp + 1] = (byte) (pc >>> 8);
							pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
							if (pc >= 16384 && pc < 32768) {
								code = rom;
								pcIndex = pc + romOffset;
							} else {
								code = memory;
								pcIndex = pc;
							}
							cycles += 6;
							break;
						case -50:
							regA += (code[pcIndex++] & 0xff) + (flagC != 0 ? 1 : 0);
							pc++;
							if (regA >= 256) {
								flagC = 1;
								regA -= 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 0;
							cycles += 2;
							break;
						case -49:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 8;
							code = memory;
							pcIndex = 8;
							cycles += 4;
							break;
						case -48:
							if (flagC == 0) {
								pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 5;
								break;
							}
							cycles += 2;
							break;
						case -47:
							regE = (sp >= 16384 && sp < 32768 ? rom[romOffset + sp++] : memory[sp++]) & 0xff;
							regD = (sp >= 16384 && sp < 32768 ? rom[romOffset + sp++] : memory[sp++]) & 0xff;
							cycles += 3;
							break;
						case -46:
							if (flagC == 0) {
								pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 4;
								break;
							}
							pc += 2;
							pcIndex += 2;
							cycles += 3;
							break;
						case -44:
							pc += 2;
							if (flagC == 0) {
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 6;
								break;
							}
							cycles += 3;
							pcIndex += 2;
							break;
						case -43:
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) regE;
							memory[sp + 1] = (byte) regD;
							cycles += 4;
							break;
						case -42:
							regA -= code[pcIndex++] & 0xff;
							pc++;
							if (regA < 0) {
								flagC = 1;
								flagZ = 0;
								regA += 256;
							} else {
								flagC = 0;
								flagZ = regA == 0 ? 1 : 0;
							}
							flagN = 1;
							cycles += 2;
							break;
						case -41:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 16;
							code = memory;
							pcIndex = 16;
							cycles += 4;
							break;
						case -40:
							if (flagC != 0) {
								pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 5;
								break;
							}
							cycles += 2;
							break;
						case -39:
							// RETI
							pc = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (pc >= 16384 && pc < 32768) {
								code = rom;
								pcIndex = pc + romOffset;
							} else {
								code = memory;
								pcIndex = pc;
							}
							// Dispatch cleared ime, so this is what lets the next interrupt
							// through.
							ime = 1;
							cycles += 4;
							break;
						case -38:
							if (flagC != 0) {
								pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 4;
								break;
							}
							pc += 2;
							pcIndex += 2;
							cycles += 3;
							break;
						case -36:
							pc += 2;
							if (flagC != 0) {
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								pc = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								if (pc >= 16384 && pc < 32768) {
									code = rom;
									pcIndex = pc + romOffset;
								} else {
									code = memory;
									pcIndex = pc;
								}
								cycles += 6;
								break;
							}
							cycles += 3;
							pcIndex += 2;
							break;
						case -34:
							regA -= (code[pcIndex++] & 0xff) + (flagC != 0 ? 1 : 0);
							pc++;
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
							}
							flagZ = regA == 0 ? 1 : 0;
							flagN = 1;
							cycles += 2;
							break;
						case -33:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 24;
							code = memory;
							pcIndex = 24;
							cycles += 4;
							break;
						// High-page store: the address is 65280 plus the operand, so it can only
						// reach I/O or the RAM above 65391, never the tile or banking paths.
						case -32:
							{
								int address = 65280 + (code[pcIndex++] & 0xff);
								pc++;
								if (address < 65392) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regA << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else {
									memory[address] = (byte) regA;
								}
								cycles += 3;
								break;
							}
						case -31:
							regL = (sp >= 16384 && sp < 32768 ? rom[romOffset + sp++] : memory[sp++]) & 0xff;
							regH = (sp >= 16384 && sp < 32768 ? rom[romOffset + sp++] : memory[sp++]) & 0xff;
							cycles += 3;
							break;
						// Like -32, with C as the offset into the high page.
						case -30:
							{
								int address = 65280 + regC;
								if (address < 65392) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regA << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else {
									memory[address] = (byte) regA;
								}
								cycles += 3;
								break;
							}
						case -27:
							sp = sp - 2 & 0xffff;
							memory[sp] = (byte) regL;
							memory[sp + 1] = (byte) regH;
							cycles += 4;
							break;
						case -26:
							regA &= code[pcIndex++] & 0xff;
							pc++;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles += 2;
							break;
						case -25:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 32;
							code = memory;
							pcIndex = 32;
							cycles += 4;
							break;
						// The operand is a signed byte added to SP. C is set only when the sum
						// wraps past 65535 or below 0, and Z is cleared.
						case -24:
							sp += code[pcIndex++];
							pc++;
							if (sp > 65535) {
								sp -= 65536;
								flagC = 1;
							} else if (sp < 0) {
								sp += 65536;
								flagC = 1;
							} else {
								flagC = 0;
							}
							flagZ = 0;
							flagN = 0;
							cycles += 4;
							break;
						// Jumps to HL, choosing code by the target like any jump.
						case -23:
							pc = regL + (regH << 8);
							if (pc >= 16384 && pc < 32768) {
								code = rom;
								pcIndex = pc + romOffset;
							} else {
								code = memory;
								pcIndex = pc;
							}
							cycles++;
							break;
						// Stores A at a 16-bit immediate address through the full write chain.
						case -22:
							{
								int address = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								pcIndex += 2;
								pc += 2;
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										tileDirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= directionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= actionKeys;
												}
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											memory[address] = 0;
											break;
										case 65350:
											{
												int source = regA << 8;
												if (source >= 16384 && source < 32768) {
													System.arraycopy(rom, source + romOffset, memory, 65024, 160);
													break;
												}
												System.arraycopy(memory, source, memory, 65024, 160);
												break;
											}
										default:
											memory[address] = (byte) regA;
											break;
									}
								} else if (address >= 8192 && address < 32768) {
									if (address < 16384) {
										bankNumber = regA & 0x1f;
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										romMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										bankNumber = (bankNumber & 0x1f) + ((regA & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								cycles += 4;
								break;
							}
						case -18:
							regA ^= code[pcIndex++] & 0xff;
							pc++;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles += 2;
							break;
						case -17:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 40;
							code = memory;
							pcIndex = 40;
							cycles += 4;
							break;
						// High-page loads read memory directly, so the joypad byte shows keys as
						// they were at the last store to 65280, not as they are at this read.
						case -16:
							regA = memory[65280 + (code[pcIndex++] & 0xff)] & 0xff;
							pc++;
							cycles += 3;
							break;
						// POP AF uses only bits 7, 6 and 4 of the low byte, matching PUSH AF; A
						// comes from the following byte.
						case -15:
							{
								byte flags = memory[sp++];
								flagZ = flags < 0 ? 1 : 0;
								flagN = (flags & 0x40) > 0 ? 1 : 0;
								flagC = (flags & 0x10) > 0 ? 1 : 0;
								regA = memory[sp++] & 0xff;
								cycles += 3;
								break;
							}
						case -14:
							regA = memory[65280 + regC] & 0xff;
							cycles += 2;
							break;
						case -13:
							// DI
							ime = 0;
							cycles++;
							break;
						case -11:
							sp = sp - 2 & 0xffff;
							// Flags are packed as Z=128, N=64 and C=16, with the low bits zero.
							// POP AF reads back only those three bits, and cpuState[1] uses the
							// same three positions.
							memory[sp] = (byte) ((flagZ != 0 ? 128 : 0) + (flagN != 0 ? 64 : 0) + (flagC != 0 ? 16 : 0));
							memory[sp + 1] = (byte) regA;
							cycles += 4;
							break;
						case -10:
							regA |= code[pcIndex++] & 0xff;
							pc++;
							flagZ = regA == 0 ? 1 : 0;
							flagC = 0;
							flagN = 0;
							cycles += 2;
							break;
						case -9:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 48;
							code = memory;
							pcIndex = 48;
							cycles += 4;
							break;
						// HL = SP plus a signed byte, with the same wrap and carry rule as -24; SP
						// itself is unchanged.
						case -8:
							{
								int sum = sp + code[pcIndex++];
								pc++;
								if (sum > 65535) {
									sum -= 65536;
									flagC = 1;
								} else if (sum < 0) {
									sum += 65536;
									flagC = 1;
								} else {
									flagC = 0;
								}
								flagZ = 0;
								regL = sum & 0xff;
								regH = sum >>> 8;
								flagN = 0;
								cycles += 3;
								break;
							}
						case -7:
							sp = regL + (regH << 8);
							cycles += 2;
							break;
						// Loads A from a 16-bit immediate address with the bank-aware read.
						case -6:
							{
								int address = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								pcIndex += 2;
								pc += 2;
								regA = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 4;
								break;
							}
						case -5:
							// EI
							ime = 1;
							cycles++;
							break;
						case -2:
							{
								int operand = code[pcIndex++] & 0xff;
								pc++;
								flagZ = regA == operand ? 1 : 0;
								flagC = regA < operand ? 1 : 0;
								flagN = 1;
								cycles += 2;
								break;
							}
						case -1:
							memory[--sp] = (byte) (pc >>> 8);
							memory[--sp] = (byte) (pc & 0xff);
							pc = 56;
							code = memory;
							pcIndex = 56;
							cycles += 4;
							break;
						// Opcodes without a case, such as -45, do nothing and cost no cycles.
						default:
							break;
					}
				}
				// LCD mode timing, interrupts and timers
				if (cycles >= cycleLimit) {
					// Phase 1 ends at 21 cycles. Outside vblank the mode bits of 65345 become 3
					// and the next limit is 64; during vblank the line goes straight on to 114.
					// Interrupts are checked only here, once per line.
					if (cycleLimit == 21) {
						if (vblank == 0) {
							memory[65345] |= 3;
							cycleLimit = 64;
						} else {
							cycleLimit = 114;
						}
						if (ime != 0) {
							// pending holds the bits set in both the flag byte 65295 and the
							// enable byte 65535. Lower bits win: bit 0 jumps to 64, bit 1 to 72,
							// bit 2 to 80, bit 3 to 88 and bit 4 to 96. The chosen flag bit is
							// cleared by subtracting it, which is exact because that bit is known
							// to be set.
							int pending = memory[65295] & memory[65535];
							if (pending > 0) {
								ime = 0;
								// A pending HALT is stepped past, so the pushed return address is
								// the instruction after it.
								if (halted != 0) {
									pc++;
									pcIndex++;
									halted = 0;
								}
								// The return address is pushed low byte first, as CALL does, and
								// code switches to memory because every vector is below 256.
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								code = memory;
								if ((pending & 1) > 0) {
									pc = 64;
									pcIndex = 64;
									memory[65295]--;
									continue;
								}
								if ((pending & 2) > 0) {
									pc = 72;
									pcIndex = 72;
									memory[65295] -= 2;
									continue;
								}
								if ((pending & 4) > 0) {
									pc = 80;
									pcIndex = 80;
									memory[65295] -= 4;
									continue;
								}
								if ((pending & 8) > 0) {
									pc = 88;
									pcIndex = 88;
									memory[65295] -= 8;
									continue;
								}
								if ((pending & 0x10) > 0) {
									pc = 96;
									pcIndex = 96;
									memory[65295] -= 16;
								}
							}
						}
						continue;
					}
					// Phase 2 ends at 64. & 0x78 clears the mode bits, the coincidence bit 2 and
					// bit 7 while keeping bits 3 to 6, and bit 3 set requests interrupt bit 1.
					if (cycleLimit == 64) {
						memory[65345] &= 0x78;
						if ((memory[65345] & 8) > 0) {
							memory[65295] |= 2;
						}
						cycleLimit = 114;
						continue;
					}
					if (++line == 144) {
						try {
							Thread.sleep(1L);
						} catch (InterruptedException e) {}
						if (memory[65344] < 0) {
							if ((memory[65345] & 0x10) > 0) {
								memory[65295] |= 2;
							}
							memory[65345] |= 1;
							memory[65295] |= 1;
						}
						vblank = 1;
						if (!inGame) {
							break;
						}
					} else if (line == 154) {
						vblank = 0;
						line = 0;
						if (++frameSkip >= frameCap) {
							// screenPixels is read as 240 ints per row for 216 rows, so it must hold at
							// least 51840 entries. The image is drawn 30 pixels below the top of
							// the canvas.
							graphics.drawRGB(screenPixels, 0, 240, 0, 30, 240, 216, false);
							flushGraphics(0, 30, 240, 216);
							frameSkip = 0;
							// Palettes and map caches are refreshed only for shown frames and only
							// while the display is on. The -1 values force both map rows to be
							// rebuilt in the next rendered frame.
							if (memory[65344] < 0) {
								// Rebuild palettes whose registers changed
								if (lastObp0 != memory[65352]) {
									// Sign extension of the byte does no harm, because four
									// two-bit steps use only the low eight bits. Example: 0xE4
									// maps entries 0..3 to shades[0], [1], [2] and [3].
									int palette = memory[65352];
									for (int k = 0; k < 4; k++) {
										spritePaletteColors[0][k] = shades[palette & 3];
										palette >>>= 2;
									}
									lastObp0 = memory[65352];
								}
								if (lastObp1 != memory[65353]) {
									int palette = memory[65353];
									for (int k = 0; k < 4; k++) {
										spritePaletteColors[1][k] = shades[palette & 3];
										palette >>>= 2;
									}
									lastObp1 = memory[65353];
								}
								windowTileRow = -1;
								bgTileRow = -1;
							}
						}
					}
					// Outside vblank the line enters mode 2, requesting interrupt bit 1 when bit 5
					// of 65345 is set, and it is rendered only in a frame that is being drawn.
					if (vblank == 0) {
						if ((memory[65345] & 0x20) > 0) {
							memory[65295] |= 2;
						}
						memory[65345] |= 2;
						if (frameSkip == 0) {
							renderScanline(line);
						}
					}
					// Line compare: when 65349 equals the line, bit 2 of 65345 is set and, if bit
					// 6 is enabled, interrupt bit 1 is requested. Bit 2 stays set until phase 2 of
					// the next line clears it.
					if ((memory[65349] & 0xff) == line) {
						memory[65345] |= 4;
						if ((memory[65345] & 0x40) > 0) {
							memory[65295] |= 2;
						}
					}
					// 65348 always shows the finished line, replacing the zero that a program's
					// store put there.
					memory[65348] = (byte) line;
					// The timers advance only while not halted. With bit 2 of 65287 set, TIMA at
					// 65285 grows by the elapsed cycles shifted by the speed, and the remainder
					// carries over. Example with speed 1 (shift 2): a remainder of 3 plus 114
					// cycles is 117, so TIMA grows by 29 and 1 is kept.
					if (halted == 0) {
						byte tac = memory[65287];
						if ((tac & 4) > 0) {
							int speed = tac & 3;
							int elapsed = timerCycles + cycles;
							int shift = timerShifts[speed];
							int tima = (memory[65285] & 0xff) + (elapsed >>> shift);
							timerCycles = elapsed & (1 << shift) - 1;
							// On overflow TIMA restarts at the reload byte at 65286 plus the
							// excess, and interrupt bit 2 is requested.
							if (tima > 255) {
								memory[65285] = (byte) (memory[65286] + tima - 256);
								memory[65295] |= 4;
							} else {
								memory[65285] = (byte) tima;
							}
						}
						// 65284 gains one step per 64 cycles with the remainder kept, and byte
						// arithmetic wraps it at 256. Example: 114 cycles with a remainder of 0
						// adds 1 and keeps 50.
						int divElapsed = divCycles + cycles;
						memory[65284] += divElapsed >>> 6;
						divCycles = divElapsed & 0x3f;
					}
					// Each new line starts at 6 cycles, and any overshoot past 114 is dropped.
					cycles = 6;
					cycleLimit = 21;
				}
			}
		}
		running = false;
	}

    // Renders one emulated scanline (background, window, sprites) into the scaled screen buffer.
    private static void renderScanline(int line) {
        int lcdc = memory[65344] & 0xff;
        // Nothing is drawn while bit 7 of 65344 is clear, so screenPixels keeps the last picture.
        if (lcdc >= 128) {
            if ((lcdc & 1) > 0) {
                int scrollX = memory[65347] & 0xff;
                int mapY = (memory[65346] & 0xff) + line;
                if (mapY >= 256) {
                    mapY -= 256;
                }
                int tileRow = mapY >>> 3;
                // The tiles for a map row are chosen when the row is built; later lines in the
                // same tile row only pick their pixel row and apply the fine scroll. run() clears
                // this cache once per shown frame.
                if (tileRow != bgTileRow) {
                    // Bit 3 selects the map at 38912 or the one at 39936.
                    int mapBase = (lcdc & 8) == 0 ? 38912 : 39936;
                    bgTileRow = tileRow;
                    // With bit 4 clear, tile numbers 0..127 become 256..383, so tile t reads from
                    // 32768 + t * 16 and those tiles come from 36864 upward, while 128..255 stay
                    // shared.
                    int signedTiles = (lcdc & 0x10) == 0 ? 1 : 0;
                    int rowEnd = tileRow * 32;
                    int mapIndex = rowEnd + (scrollX >>> 3);
                    rowEnd += 32;
                    for (int column = 0; column < 21; column++) {
                        int tile = memory[mapBase + mapIndex++] & 0xff;
                        if (signedTiles != 0 && tile < 128) {
                            tile += 256;
                        }
                        decodeTile(tile);
                        int source = tile * 96;
                        // Each tile's 8 rows of 12 pixels go into the row buffer at column * 12,
                        // one pixel row every 252 ints.
                        int target = column * 12;
                        for (int row = 0; row < 8; row++) {
                            System.arraycopy(tilePixels, source + row * 12, bgRowPixels, target, 12);
                            target += 252;
                        }
                        // The map index wraps from column 31 back to column 0 of the same row.
                        if (mapIndex == rowEnd) {
                            mapIndex -= 32;
                        }
                    }
                }
                int screenRow = line + (line + 1 >>> 1);
                int fineX = scrollX & 7;
                // The fine scroll uses the same scaling: fineX 3 starts 5 ints into the row.
                int offsetX = fineX + (fineX + 1 >>> 1);
                System.arraycopy(bgRowPixels, offsetX + (mapY & 7) * 252, screenPixels, screenRow * 240, 240);
                // even lines are doubled to scale 144 rows up to 216
                if ((line & 1) == 0) {
                    System.arraycopy(bgRowPixels, offsetX + (mapY & 7) * 252, screenPixels, (screenRow + 1) * 240, 240);
                }
            }
            if ((lcdc & 0x20) > 0) {
                // The window starts at the X byte at 65355 minus 7 and at the line held in 65354;
                // for example, 87 puts it at pixel 80.
                int windowX = (memory[65355] & 0xff) - 7;
                int windowY = line - (memory[65354] & 0xff);
                if (windowY >= 0 && windowX < 160) {
                    int tileRow = windowY >>> 3;
                    if (tileRow != windowTileRow) {
                        int mapBase = (lcdc & 0x40) == 0 ? 38912 : 39936;
                        windowTileRow = tileRow;
                        int signedTiles = (lcdc & 0x10) == 0 ? 1 : 0;
                        int rowEnd = tileRow * 32;
                        // Window map rows always start at map column 0.
                        int mapIndex = rowEnd;
                        rowEnd += 32;
                        for (int column = 0; column < 21; column++) {
                            int tile = memory[mapBase + mapIndex++] & 0xff;
                            if (signedTiles != 0 && tile < 128) {
                                tile += 256;
                            }
                            decodeTile(tile);
                            int source = tile * 96;
                            int target = column * 12;
                            for (int row = 0; row < 8; row++) {
                                System.arraycopy(tilePixels, source + row * 12, windowRowPixels, target, 12);
                                target += 252;
                            }
                            if (mapIndex == rowEnd) {
                                mapIndex -= 32;
                            }
                        }
                    }
                    int screenRow = line + (line + 1 >>> 1);
                    // A window left of the screen is shifted by its hidden part. Otherwise it is
                    // copied from its start to offsetX and covers the rest of the row; windowX 80
                    // gives offsetX 120 and 120 copied pixels.
                    if (windowX < 0) {
                        int shift = -windowX;
                        int offsetX = shift + (shift + 1 >>> 1);
                        System.arraycopy(windowRowPixels, (windowY & 7) * 252 + offsetX, screenPixels, screenRow * 240, 240);
                        if ((line & 1) == 0) {
                            System.arraycopy(windowRowPixels, (windowY & 7) * 252 + offsetX, screenPixels, (screenRow + 1) * 240, 240);
                        }
                    } else {
                        int offsetX = windowX + (windowX + 1 >>> 1);
                        System.arraycopy(windowRowPixels, (windowY & 7) * 252, screenPixels, screenRow * 240 + offsetX, 240 - offsetX);
                        if ((line & 1) == 0) {
                            System.arraycopy(windowRowPixels, (windowY & 7) * 252, screenPixels, (screenRow + 1) * 240 + offsetX, 240 - offsetX);
                        }
                    }
                }
            }
            if ((lcdc & 2) > 0) {
                // 40 four-byte entries from 65024 hold Y, X, tile and attributes. Stored Y is the
                // screen Y plus 16, so this test keeps every sprite that could touch the line and
                // drawSprite picks the row. X of 0, or 168 and above, is off screen. Later entries
                // are drawn over earlier ones.
                for (int sprite = 0; sprite < 40; sprite++) {
                    int address = 65024 + sprite * 4;
                    int spriteY = memory[address] & 0xff;
                    if (spriteY >= line && spriteY < line + 16) {
                        int spriteX = memory[address + 1] & 0xff;
                        if (spriteX > 0 && spriteX < 168) {
                            byte attributes = memory[address + 3];
                            int flipY = (attributes & 0x40) > 0 ? 1 : 0;
                            int tile = memory[address + 2] & 0xff;
                            // 8x16 sprites are drawn as two stacked tiles
                            if ((lcdc & 4) > 0) {
                                // In 8x16 mode the tiles tile & 0xfe and tile | 1 are stacked, and
                                // a vertical flip swaps which of the two is on top.
                                if (flipY != 0) {
                                    drawSprite(tile | 1, spriteX, spriteY, attributes);
                                    drawSprite(tile & 0xfe, spriteX, spriteY + 8, attributes);
                                } else {
                                    drawSprite(tile | 1, spriteX, spriteY + 8, attributes);
                                    drawSprite(tile & 0xfe, spriteX, spriteY, attributes);
                                }
                            } else {
                                drawSprite(tile, spriteX, spriteY, attributes);
                            }
                        }
                    }
                }
            }
        }
    }

    // Draws the row of an 8x8 sprite tile that falls on the current scanline.
    private static void drawSprite(int tile, int x, int y, int attributes) {
        // Attribute bits: 4 selects sprite palette 0 or 1, 5 flips X, 6 flips Y, and 7, which
        // makes the byte negative, places the sprite behind background colour 0.
        int palette = attributes >>> 4 & 1;
        int flipX = (attributes & 0x20) > 0 ? 1 : 0;
        int flipY = (attributes & 0x40) > 0 ? 1 : 0;
        int behindBackground = attributes < 0 ? 1 : 0;
        int address = 32768 + tile * 16;
        // Stored positions are offset by 16 and 8 from screen coordinates.
        y -= 16;
        x -= 8;
        int row = 0;
        while (row < 8) {
            int lineY = y + (flipY != 0 ? 7 - row : row);
            // Rows not on the line held in 65348 are skipped two bytes at a time. With a vertical
            // flip the rows run in reverse, so tile row r is drawn at y + 7 - r.
            if (lineY != (memory[65348] & 0xff)) {
                address += 2;
                row++;
                continue;
            }
            int low = memory[address];
            int high = memory[address + 1];
            int rowOffset = (lineY + (lineY + 1 >>> 1)) * 240;
            // The loop starts at the byte's lowest bit, which is the rightmost pixel: without a
            // flip, counter value 7 maps to x + 7. Colour index 0 is transparent.
            for (int bit = 7; bit >= 0; bit--) {
                int pixelX = x + (flipX != 0 ? 7 - bit : bit);
                if (pixelX >= 0 && pixelX < 160) {
                    // Same 1.5 scaling as the background: even pixels and even lines are doubled.
                    int scaledX = pixelX + (pixelX + 1 >>> 1);
                    if ((behindBackground == 0 || screenPixels[rowOffset + scaledX] == bgPaletteColors[0]) && ((low & 1) == 1 || (high & 1) == 1)) {
                        int color = spritePaletteColors[palette][(low & 1) + ((high & 1) << 1)];
                        screenPixels[rowOffset + scaledX] = color;
                        if ((pixelX & 1) == 0) {
                            screenPixels[rowOffset + scaledX + 1] = color;
                        }
                        if ((lineY & 1) == 0) {
                            screenPixels[rowOffset + 240 + scaledX] = color;
                            if ((pixelX & 1) == 0) {
                                screenPixels[rowOffset + 240 + scaledX + 1] = color;
                            }
                        }
                    }
                }
                low >>>= 1;
                high >>>= 1;
            }
            break;
        }
    }

    // Converts a tile into scaled pixel colors, refreshing the cache when it or the palette changed.
    private static void decodeTile(int tile) {
        int low = 0;
        int high = 0;
        // The palette byte holds four 2-bit entries, lowest first; for example, 0x1B maps colours
        // 0, 1, 2 and 3 to shades 3, 2, 1 and 0.
        if (bgPalette != memory[65351]) {
            bgPalette = low = memory[65351];
            for (int n = 0; n < 4; n++) {
                bgPaletteColors[n] = shades[low & 3];
                low >>>= 2;
            }
        }
        // A tile decoded under another palette is marked dirty, so palette changes re-decode tiles
        // only as they are used.
        if (tilePalette[tile] != bgPalette) {
            tilePalette[tile] = memory[65351];
            tileDirty[tile] = true;
        }
        if (tileDirty[tile]) {
            int address = 32768 + (tile << 4);
            int base = tile * 96;
            int offset = 0;
            // Each row is two bytes, low bits then high bits, read from bit 7 down; the colour
            // index is bit 7 of low plus twice bit 7 of high. Example: low 0x80 and high 0x80 give
            // index 3 for the leftmost pixel. Even pixels are written twice, which gives 12 ints
            // per row.
            for (int pixel = 0; pixel < 64; pixel++) {
                if ((pixel & 7) == 0) {
                    low = memory[address];
                    high = memory[address + 1];
                    address += 2;
                }
                int color = bgPaletteColors[((low & 0x80) >>> 7) + ((high & 0x80) >>> 6)];
                tilePixels[base + offset++] = color;
                if ((pixel & 1) == 0) {
                    tilePixels[base + offset++] = color;
                }
                low <<= 1;
                high <<= 1;
            }
            tileDirty[tile] = false;
        }
    }

    private void releaseVideoBuffers() {
        bgPaletteColors = null;
        spritePaletteColors = null;
        shades = null;
        tilePixels = null;
        screenPixels = null;
        bgRowPixels = null;
        windowRowPixels = null;
        tileDirty = null;
        tilePalette = null;
    }

    /**
     * Sizes follow the scaled layout: 384 tiles of 96 ints, a 240 by 216 screen, and 8 rows of 252
     * ints for each map row buffer. Every tile starts out needing decoding.
     */
    private void initVideoBuffers() {
        bgPaletteColors = new int[4];
        spritePaletteColors = new int[2][4];
        shades = new int[4];
        for (int i = 0; i < 4; i++) {
            shades[i] = (3 - i) * 85 * 65793;
        }
        tilePixels = new int[36864];
        screenPixels = new int[51840];
        bgRowPixels = new int[2016];
        windowRowPixels = new int[2016];
        tileDirty = new boolean[384];
        tilePalette = new byte[384];
        // No tile is decoded yet and no palette read: 256 matches no register value, so the first
        // decodeTile reads the palette, and every tile is decoded on its first use.
        bgPalette = 256;
        for (int i = 0; i < 384; i++) {
            tileDirty[i] = true;
            tilePalette[i] = 0;
        }
    }

    /**
     * Reads the title, then paints the static frame around the game area: the title at the top, a
     * shaded band from y 250 down with the two side images, and one centred line of text at y 280.
     * The clip set last limits this Graphics object to the 240 by 216 game area below y 30.
     */
    private void drawGameFrame() {
        gameTitle = "";
        // Title bytes from 308 to 323 are taken as chars one by one, stopping at a zero byte or
        // after 16.
        for (int i = 308; i <= 323 && memory[i] != 0; i++) {
            gameTitle = new StringBuffer().append(gameTitle).append((char) memory[i]).toString();
        }
        Graphics graphics = getGraphics();
        graphics.setColor(3289650);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(gameTitle, 10, 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(6710886);
        // Each of the 70 lines is drawn in the current colour, which is then darkened by 65793,
        // one step in each of red, green and blue.
        for (int i = 0; i < 70; i++) {
            graphics.drawLine(0, 250 + i, 240, 250 + i);
            graphics.setColor(6710886 - i * 65793);
        }
        graphics.drawImage(leftImage, 10, 260, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(rightImage, 185, 260, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(8355711);
        graphics.drawString("www.gamemaker.example", (240 - graphics.getFont().stringWidth("www.gamemaker.example")) / 2, 280, Graphics.TOP | Graphics.LEFT);
        flushGraphics();
        graphics.setClip(0, 30, 240, 216);
        flushGraphics();
    }

    /**
     * Loads the three images used later, then paints the loading screen and the centred logo. An
     * IOException is swallowed and leaves the images unset.
     */
    private void drawLoadingScreen() {
        Graphics graphics = getGraphics();
        try {
            logoImage = Image.createImage("/b");
            leftImage = Image.createImage("/c");
            rightImage = Image.createImage("/d");
        } catch (IOException e) {}
        int top = 160;
        graphics.setColor(3289650);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRoundRect(10, 5, 220, 310, 20, 20);
        graphics.setColor(13421772);
        graphics.fillRect(20, 30, 200, top + 10);
        graphics.drawArc(20, top + 50, 70, 70, 0, 360);
        graphics.fillRect(23, top + 73, 64, 22);
        graphics.fillRect(44, top + 54, 22, 64);
        graphics.fillArc(185, top + 65, 25, 25, 0, 360);
        graphics.fillArc(150, top + 65, 25, 25, 0, 360);
        graphics.fillArc(95, 290, 15, 15, 0, 360);
        graphics.fillArc(138, 290, 15, 15, 0, 360);
        graphics.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);
        flushGraphics();
    }

    /**
     * Draws a label string, the bar outline and a fill proportional to progress; the fill is drawn
     * from the left again on each call.
     */
    private void drawLoadingProgress(int progress) {
        Graphics graphics = getGraphics();
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int top = 160;
        graphics.drawString("\u6b63\u5728\u52a0\u8f7d\u6e38\u620f...", 22, top - 18, Graphics.TOP | Graphics.LEFT);
        graphics.drawRect(25, top, 190, 15);
        if (progress > 0) {
            // Five 2-pixel bands make up the fill, in colour |band - 2| * 6710886, which is 0 for
            // the middle band. Example with 4 resources and progress 1: 185 / 4 gives 46 pixels.
            for (int band = 0; band < 5; band++) {
                graphics.setColor(Math.abs(band - 2) * 6710886);
                // The bar width is progress * 185 / bankCount, so bankCount must be nonzero once
                // progress is positive.
                graphics.fillRect(27, top + 3 + band * 2, progress * 185 / bankCount, 2);
            }
        }
        flushGraphics();
    }
	/**
	 * Input is ignored entirely until pressEnabled is set. In game, keys set bits in directionKeys
	 * (directions) or actionKeys (buttons), and byte 0xFF0F gets bit 0x10 on every press and
	 * release.
	 */
	public void keyPressed(int keyCode) {
		if (pressEnabled == false) return;
		if (inGame) {
			switch (keyCode) {
			// Right soft key opens the exit prompt with "no" (menuState 1) highlighted.
			case -7: // soft key
				this.pause();
				this.menuState = 1;
				Graphics g = this.getGraphics();
				this.drawMenuBackground(g);
				this.drawExitConfirm(g);
				this.flushGraphics();
				break;
			// Left soft key opens the menu on tab 1 (menuState 16 = 0x10). Blanking the labels
			// makes drawArchiveList re-read all three slots.
			case -6: // soft key
				this.pause();
				this.menuState = 16;
				this.labels[0] = "";
				this.labels[1] = "";
				this.labels[2] = "";
				g = this.getGraphics();
				this.drawMenuBackground(g);
				this.drawTabs(g);
				this.flushGraphics();
				// Play time up to now is captured as the menu opens, so a save made from this menu
				// includes it.
				this.elapsedTime = System.currentTimeMillis() - this.startTime;
				break;
			// The joypad byte in memory changes only when the program next stores to 65280.
			case -1: case KEY_NUM1: case KEY_NUM2: // UP_KEY
				directionKeys |= 0x4;
				memory[0xFF0F] |= 0x10;
				break;
			case -2: case KEY_NUM8: // DOWN_KEY
				directionKeys |= 0x8;
				memory[0xFF0F] |= 0x10;
				break;
			case -3: case KEY_NUM4: // LEFT_KEY
				directionKeys |= 0x2;
				memory[0xFF0F] |= 0x10;
				break;
			case -4: case KEY_NUM5: case KEY_NUM6: // RIGHT_KEY
				directionKeys |= 0x1;
				memory[0xFF0F] |= 0x10;
				break;
			case -5: case KEY_STAR: // OK_KEY
				actionKeys |= 0x8;
				memory[0xFF0F] |= 0x10;
				break;
			case KEY_POUND:
				actionKeys |= 0x1;
				memory[0xFF0F] |= 0x10;
				break;
			case KEY_NUM9:
				actionKeys |= 0x2;
				memory[0xFF0F] |= 0x10;
				break;
			case KEY_NUM7:
				actionKeys |= 0x4;
				memory[0xFF0F] |= 0x10;
				break;
			}
		} else {
			// While paused, either soft key closes the menu and resumes; the next shown frame
			// redraws the whole area the menu covered.
			switch (keyCode) {
			case -7: // soft key
				this.resume();
				break;
			case -6: // soft key
				this.resume();
				break;
			// In the menu, menuState 0 quits, 1 leaves the prompt, and otherwise the action
			// depends on the tab in bits 4-7.
			case -5: { // OK_KEY
				if (this.menuState == 0) {
					this.midlet.notifyDestroyed();
					break;
				}
				if (this.menuState == 1) {
					this.resume();
					break;
				}
				Graphics g = this.getGraphics();
				int page = (this.menuState & 0x00F0) >>> 4;
				// Tab 1: the first OK opens the slot list with slot 1 selected (bits 8 to 11
				// become 1), and the next OK saves to the selected slot and redraws its caption.
				if (page == 1) { // 存档
					int saveSlot = (this.menuState & 0x0F00) >>> 8;
					if (saveSlot == 0) {
						this.menuState |= 0x100;
						this.drawArchiveList(g, 0);
					} else {
						this.labels[saveSlot - 1] = this.saveGame(saveSlot - 1);
						this.drawArchiveList(g, saveSlot - 1);
					}
				} else if (page == 2) { // 读档
					// Tab 2: the first OK opens the list, and a second OK loads the selected slot
					// and resumes at once.
					int loadSlot = (this.menuState & 0xF000) >>> 12;
					if (loadSlot != 0) {
						this.loadGame(loadSlot - 1, false);
						this.resume();
						break;
					}
					this.menuState |= 0x1000;
					this.drawArchiveList(g, 0);
				} else if (page == 3) { // 键盘
					this.drawKeypadHelp(g);
				} else if (page == 4) { // 关于
					this.drawAbout(g);
				}
				this.flushGraphics();
				break;
			}
			// On the exit prompt RIGHT moves to "no"; otherwise it moves one tab right, up to tab
			// 4. & 0xFF drops any slot selection, so the list closes: 0x120 becomes 0x30.
			case -4: // RIGHT_KEY
				if (this.menuState == 0) {
					Graphics g = this.getGraphics();
					this.menuState = 1;
					this.drawExitConfirm(g);
					this.flushGraphics();
					break;
				}
				if ((this.menuState & 0x00F0) < 0x40) {
					Graphics g = this.getGraphics();
					this.menuState &= 0xFF;
					this.menuState += 0x10;
					this.drawMenuBackground(g);
					this.drawTabs(g);
					this.flushGraphics();
				}
				break;
			// LEFT moves from "no" to "yes" on the exit prompt, or one tab left, down to tab 1,
			// dropping any slot selection.
			case -3: // LEFT_KEY
				if (this.menuState == 1) {
					Graphics g = this.getGraphics();
					this.menuState = 0;
					this.drawExitConfirm(g);
					this.flushGraphics();
					break;
				}
				if ((this.menuState & 0x00F0) > 0x10) {
					Graphics g = this.getGraphics();
					this.menuState &= 0xFF;
					this.menuState -= 0x10;
					this.drawMenuBackground(g);
					this.drawTabs(g);
					this.flushGraphics();
				}
				break;
			// Moves the selection down one slot while a list is open. The list is redrawn with the
			// 0-based index equal to the old 1-based slot, so slot 1 becomes slot 2 and highlights
			// index 1.
			case -2: { // DOWN_KEY
				int saveSlot = (this.menuState & 0x0F00) >>> 8;
				if (saveSlot > 0 && saveSlot < 3) {
					this.drawArchiveList(this.getGraphics(), saveSlot);
					this.menuState += 0x100;
					this.flushGraphics();
					break;
				}
				int loadSlot = (this.menuState & 0xF000) >>> 12;
				if (loadSlot > 0 && loadSlot < 3) {
					this.drawArchiveList(this.getGraphics(), loadSlot);
					this.menuState += 0x1000;
					this.flushGraphics();
				}
				break;
			}
			// Moves the selection up one slot: slot 3 highlights index 1 and becomes slot 2.
			case -1: { // UP_KEY
				int saveSlot = (this.menuState & 0x0F00) >>> 8;
				if (saveSlot > 1) {
					this.drawArchiveList(this.getGraphics(), saveSlot - 2);
					this.menuState -= 0x100;
					this.flushGraphics();
					break;
				}
				int loadSlot = (this.menuState & 0xF000) >>> 12;
				if (loadSlot > 1) {
					this.drawArchiveList(this.getGraphics(), loadSlot - 2);
					this.menuState -= 0x1000;
					this.flushGraphics();
				}
				break;
			}
			}
		}
	}
	
	/**
	 * Clears the released key's bit with a mask that keeps the other three bits; 0xB, for example,
	 * clears up (4). It checks running rather than inGame, so a key released while the menu is
	 * open still clears its bit.
	 */
	public void keyReleased(int keyCode) {
		if (running == false) return;
		switch (keyCode) {
		case -1: case KEY_NUM1: case KEY_NUM2: // UP_KEY
			directionKeys &= 0xB;
			memory[0xFF0F] |= 0x10;
			break;
		case -2: case KEY_NUM8: // DOWN_KEY
			directionKeys &= 0x7;
			memory[0xFF0F] |= 0x10;
			break;
		case -3: case KEY_NUM4: // LEFT_KEY
			directionKeys &= 0xD;
			memory[0xFF0F] |= 0x10;
			break;
		case -4: case KEY_NUM5: case KEY_NUM6: // RIGHT_KEY
			directionKeys &= 0xE;
			memory[0xFF0F] |= 0x10;
			break;
		case -5: case KEY_STAR: // OK_KEY
			actionKeys &= 0x7;
			memory[0xFF0F] |= 0x10;
			break;
		case KEY_POUND:
			actionKeys &= 0xE;
			memory[0xFF0F] |= 0x10;
			break;
		case KEY_NUM9:
			actionKeys &= 0xD;
			memory[0xFF0F] |= 0x10;
			break;
		case KEY_NUM7:
			actionKeys &= 0xB;
			memory[0xFF0F] |= 0x10;
			break;
		}
	}
	
	/**
	 * Paints the menu screen: white over the game area, the logo, a credit line and a hint line,
	 * then a black bar from y 216 to 245 where drawTabs and drawExitConfirm write at y 218.
	 */
	private void drawMenuBackground(Graphics g) {
		Font f = g.getFont();
		g.setColor(0xFFFFFF);
		g.fillRect(0,  30, 240, 216);
		g.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x7F7F7F);
		g.drawString("by pixelfox", 240 - f.stringWidth("by pixelfox") - 20, 100, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x999999);
		g.drawString("请用方向和确定键操作", (240 - f.stringWidth("请用方向和确定键操作")) / 2, 140, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		g.fillRect(0, 216, 240, 30);
	}
	
	/**
	 * Writes the four tab captions at x 5, 50, 95 and 140 on the black bar, the one for the
	 * current tab in white.
	 */
	private void drawTabs(Graphics g) {
		int page = (this.menuState & 0x00F0) >>> 4;
		if (page == 1) g.setColor(0xFFFFFF);
		else g.setColor(0x7F7F7F);
		g.drawString("存档", 5, 218, Graphics.TOP | Graphics.LEFT);
		if (page == 2) g.setColor(0xFFFFFF);
		else g.setColor(0x7F7F7F);
		g.drawString("读档", 50, 218, Graphics.TOP | Graphics.LEFT);
		if (page == 3) g.setColor(0xFFFFFF);
		else g.setColor(0x7F7F7F);
		g.drawString("键盘", 95, 218, Graphics.TOP | Graphics.LEFT);
		if (page == 4) g.setColor(0xFFFFFF);
		else g.setColor(0x7F7F7F);
		g.drawString("关于", 140, 218, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * menuState 0 highlights "yes" and menuState 1 highlights "no".
	 */
	private void drawExitConfirm(Graphics g) {
		Font f = g.getFont();
		if (this.menuState == 0) g.setColor(0xFFFFFF);
		else g.setColor(0x7F7F7F);
		g.drawString("是", 10, 218, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x7F7F7F);
		g.drawString("退出游戏？", (240 - f.stringWidth("退出游戏？")) / 2, 218, Graphics.TOP | Graphics.LEFT);
		if (this.menuState == 1) g.setColor(0xFFFFFF);
		else g.setColor(0x7F7F7F);
		g.drawString("否", 240 - f.stringWidth("否") - 10, 218, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawAbout(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0,  30, 240, 186);
		g.setColor(0x000000);
		g.drawString("MGB", 5, 35, Graphics.TOP | Graphics.LEFT);
		g.drawString("版本：1.0.0.1", 5, 60, Graphics.TOP | Graphics.LEFT);
		g.drawString("作者：张三", 5, 85, Graphics.TOP | Graphics.LEFT);
		g.drawString("示例工作室荣誉出品", 5, 115, Graphics.TOP | Graphics.LEFT);
		g.drawString("MGB 让你在JAVA手机上", 5, 145, Graphics.TOP | Graphics.LEFT);
		g.drawString("享受专业级的GB游戏！", 5, 170, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws a 3 by 4 keypad of 30 by 20 cells with its top-left corner at (75, 78): digits 1 to 9,
	 * then * and #, with lines to the labels. The labels sit beside the keys that keyPressed uses:
	 * 2 up, 8 down, 4 left, a line across 5 and 6 for right, 7 and * on the left, and 9 and # on
	 * the right.
	 */
	private void drawKeypadHelp(Graphics g) {
		int x0 = 75;
		int y0 = 58;
		g.setColor(0xFFFFFF);
		g.fillRect(0,  30, 240, 186);
		g.setColor(0x7F7F7F);
		for (int i = 0; i < 12; i++) {
			g.drawRect(x0 + i % 3 * 30, y0 + i / 3 * 20 + 20, 30, 20);
		}
		g.setColor(0x000000);
		for (int i = 1; i < 10; i++) {
			g.drawString(i + "", x0 + 10 + (i - 1) % 3 * 30, y0 + (i - 1) / 3 * 20 + 20, Graphics.TOP | Graphics.LEFT);
		}
		g.drawString("*", x0 + 10, y0 + 80, Graphics.TOP | Graphics.LEFT);
		g.drawString("#", x0 + 10 + 60, y0 + 80, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 30 + 15, y0 + 20 + 3, x0 + 30 + 15, y0 + 20 - 6);
		g.drawString("上", x0 + 30 + 5, y0 - 5, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 30 + 15, y0 + 80 - 3, x0 + 30 + 15, y0 + 80 + 26);
		g.drawString("下", x0 + 30 + 5, y0 + 104, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 3, y0 + 50, x0 - 6, y0 + 50);
		g.drawString("左", x0 - 35, y0 + 35, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 30 + 15, y0 + 30 + 10, x0 + 30 + 15, y0 + 30 + 13);
		g.drawLine(x0 + 2 * 30 + 15, y0 + 30 + 10, x0 + 2 * 30 + 15, y0 + 30 + 13);
		g.drawLine(x0 + 30 + 15, y0 + 30 + 10, x0 + 96, y0 + 30 + 10);
		g.drawString("右", x0 + 98, y0 + 30 + 3, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 3, y0 + 70, x0 - 6, y0 + 70);
		g.drawString("选择", x0 - 55, y0 + 55, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 3, y0 + 90, x0 - 6, y0 + 90);
		g.drawString("开始", x0 - 55, y0 + 80, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 87, y0 + 70, x0 + 96, y0 + 70);
		g.drawString("B", x0 + 98, y0 + 60, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 87, y0 + 90, x0 + 96, y0 + 90);
		g.drawString("A", x0 + 98, y0 + 80, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Clears the area above the tabs, draws a black bar behind the selected slot at y 35 + index *
	 * 30, and writes the three captions, white for the selected one.
	 */
	private void drawArchiveList(Graphics g, int selectedItem) {
		g.setColor(0xFFFFFF);
		g.fillRect(0,  30, 240, 186);
		g.setColor(0x000000);
		g.fillRect(5, 35 + selectedItem * 30, 230, 20);
		for (int i = 0; i < 3; i++) {
			if (i == selectedItem) g.setColor(0xFFFFFF);
			else g.setColor(0x999999);
			// Captions that are still "" are read through loadGame in label mode; an empty slot is
			// then shown as placeholder text with its 1-based number.
			if (labels[i] == "") labels[i] = this.loadGame(i, true);
			if (labels[i] == "") g.drawString("纪 录 " + (i + 1) + " (无)", 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
			else g.drawString(labels[i], 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
		}
	}
}
