package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import app.midlet.MainMidlet;

public class GameLoop extends GameCanvas
implements Runnable
{
    private Image logoImage;
    private Image fontImage;
    private Image logoImage2;
    private int pageCount;
    private String[] labels;
    private static String recordPrefix;
    private static byte[] memory;
    private static byte[] rom;
    private static byte[] saveHeader;
    private static boolean inGame;
    private MainMidlet midlet;
    private static int bankCount;
    private long startTime;
    private long elapsedTime;
    private long baseSeconds;
    private static int[] pageOffsets;
    private static int[][] blendTable;
    private static int[] basePalette;
    private static int[] pageLengths;
    private static int[] keyMap;
    private static int[] keyMapAlt;
    private static int[] layerB;
    private static int cachedBank;
    private static int cachedPalette;
    private static int lastKey;
    private static boolean[] dirty;
    private static byte[] keyBuffer;
    private static boolean finished;
    private static boolean drawing;
    private static boolean pressEnabled;
    private static boolean saved;
    private static boolean loaded;
    private static int directionKeys;
    private static int actionKeys;

    public GameLoop(MainMidlet paramMainMidlet)
    {
        super(false);
        this.midlet = paramMainMidlet;
        setFullScreenMode(true);
        loaded = true;
        saved = true;
        pressEnabled = false;
        // 32 bytes, matching the length written to record 3.
        saveHeader = new byte[32];
    }

    public void release()
    {
        memory = null;
        rom = null;
        saveHeader = null;
        releaseBuffers();
    }

    public void pause()
    {
        inGame = true;
    }

    public void resume()
    {
        inGame = false;
    }

    public void stop()
    {
        inGame = false;
        drawing = false;
        while (finished);
    }

    private void initMemory()
    {
        memory[65280] = 63;
        memory[65344] = -111;
        memory[65351] = -4;
        memory[65352] = -1;
        memory[65353] = -1;
    }

    private int readLittleEndianInt(DataInputStream paramDataInputStream)
    {
        try
        {
            // Little-endian; values of 2^31 or more come out negative. A read failure gives 0.
            return paramDataInputStream.readUnsignedByte() + paramDataInputStream.readUnsignedByte() * 256 + paramDataInputStream.readUnsignedByte() * 65536 + paramDataInputStream.readUnsignedByte() * 16777216;
        }
        catch (IOException localIOException)
        {
        }
        return 0;
    }

    private String slotName(int paramInt)
    {
        // Slots cycle through 15 letters starting at 'f', with a suffix from the second round on:
        // 0 gives "f", 14 gives "t", 15 gives "f1", 31 gives "g2".
        int i = paramInt / 15;
        int j = paramInt % 15;
        return i == 0 ? new StringBuffer().append((char)(102 + j)).append("").toString() : new StringBuffer().append((char)(102 + j)).append("").append(i).toString();
    }

    private int readRomInt(int paramInt)
    {
        return (rom[paramInt] & 0xFF) + (rom[(paramInt + 1)] & 0xFF) * 256 + (rom[(paramInt + 2)] & 0xFF) * 65536 + (rom[(paramInt + 3)] & 0xFF) * 16777216;
    }

    private void loadRom()
    {
        int i = 19;
        byte[] arrayOfByte = new byte[i];
        int k = 33;
        int m = 0;
        int n = 0;
        int j = 0;
        int[] arrayOfInt1 = null;
        int[] arrayOfInt2 = null;
        byte[] arrayOfByte1 = null;
        try
        {
            for (int i1 = 0; i1 < MainMidlet.keyCodesSecond.length; i1++)
                n += MainMidlet.keyCodesSecond[i1];
            for (int i1 = 0; i1 < MainMidlet.keyCodesFirst.length; i1++)
            {
                DataInputStream localDataInputStream = new DataInputStream(GameLoop.this.getClass().getResourceAsStream(new StringBuffer().append("/").append(slotName(MainMidlet.keyCodesFirst[i1])).toString()));
                // Each resource must be exactly its expected length from keyCodesSecond, or the
                // application quits before anything is unpacked.
                if (localDataInputStream.available() != MainMidlet.keyCodesSecond[i1])
                {
                    this.midlet.notifyDestroyed();
                    return;
                }
                if (i1 == 0)
                {
                    localDataInputStream.read(arrayOfByte, 0, 19);
                    int i2 = localDataInputStream.readUnsignedByte() + localDataInputStream.readUnsignedByte() * 256;
                    m = readLittleEndianInt(localDataInputStream);
                    j = readLittleEndianInt(localDataInputStream);
                    bankCount = readLittleEndianInt(localDataInputStream);
                    bankCount = j;
                    // The packed bytes are placed so they end exactly at index j, the unpacked
                    // size. n is the sum of all resource lengths, and the first resource's 33
                    // header bytes (19 + 2 + three 4-byte ints) are not stored. For example, with
                    // j = 100000 and n = 60033, k = 40000 and the data fills indices 40000 to
                    // 99999.
                    k = j - n + 33;
                    rom = new byte[bankCount];
                    // From here bankCount holds the number of resources, so the progress call
                    // after the loop marks every resource done.
                    bankCount = MainMidlet.keyCodesSecond.length;
                    localDataInputStream.read(rom, k, MainMidlet.keyCodesSecond[0] - 33);
                    k += MainMidlet.keyCodesSecond[0] - 33;
                }
                else
                {
                    localDataInputStream.read(rom, k, MainMidlet.keyCodesSecond[i1]);
                    k += MainMidlet.keyCodesSecond[i1];
                }
                drawProgress(i1);
            }
            drawProgress(bankCount);
            // Table of filled runs: start offset, length and fill byte for each run
            k = j - n + 33;
            arrayOfInt1 = new int[m];
            arrayOfInt2 = new int[m];
            arrayOfByte1 = new byte[m];
            for (int i5 = 0; i5 < m; i5++)
            {
                arrayOfInt1[i5] = readRomInt(k);
                k += 4;
                arrayOfInt2[i5] = readRomInt(k);
                // A run of length zero ends the application instead of unpacking.
                if (arrayOfInt2[i5] == 0)
                {
                    this.midlet.notifyDestroyed();
                    return;
                }
                k += 4;
                arrayOfByte1[i5] = rom[(k++)];
            }
            // Move the packed data into place, leaving gaps for the runs
            int i3 = 0;
            // Bytes are copied forward within the same array, which relies on the read position k
            // staying ahead of the write position i3.
            for (int i5 = 0; i5 < m; i5++)
            {
                while (i3 < arrayOfInt1[i5])
                    rom[(i3++)] = rom[(k++)];
                i3 += arrayOfInt2[i5];
            }
            while (i3 < j)
                rom[(i3++)] = rom[(k++)];
            // Fill the gaps with their run bytes
            for (int i5 = 0; i5 < m; i5++)
            {
                int i4 = arrayOfInt1[i5];
                for (int i6 = 0; i6 < arrayOfInt2[i5]; i6++)
                    rom[(i4++)] = arrayOfByte1[i5];
            }
        }
        catch (Exception localException)
        {
            this.midlet.notifyDestroyed();
            return;
        }
        arrayOfByte = null;
        arrayOfInt1 = null;
        arrayOfInt2 = null;
        arrayOfByte1 = null;
        memory = new byte[65536];
        // Only the first 32768 bytes of rom go into memory.
        System.arraycopy(rom, 0, memory, 0, 32768);
    }

    private String saveGame(int paramInt)
    {
        byte[] arrayOfByte = new byte[3];
        // Total play time is stored as seconds, minutes, hours. For example, 3725 s is stored as
        // 5, 2, 1 and shown as "1 : 2 : 5". Hours are masked as unsigned, so up to 255 fit.
        long l = this.baseSeconds + this.elapsedTime / 1000L;
        arrayOfByte[0] = (byte)(int)(l % 60L);
        arrayOfByte[1] = (byte)(int)(l / 60L % 60L);
        arrayOfByte[2] = (byte)(int)(l / 3600L);
        SplashCanvas.writeRecord(new StringBuffer().append(recordPrefix).append(paramInt).toString(), 1, arrayOfByte, 0, 3);
        saved = false;
        while (!saved);
        SplashCanvas.writeRecord(new StringBuffer().append(recordPrefix).append(paramInt).toString(), 2, memory, 32768, 32768);
        SplashCanvas.writeRecord(new StringBuffer().append(recordPrefix).append(paramInt).toString(), 3, saveHeader, 0, 32);
        return new StringBuffer().append(arrayOfByte[2] & 0xFF).append(" : ").append(arrayOfByte[1]).append(" : ").append(arrayOfByte[0]).toString();
    }

    private String loadGame(int paramInt, boolean paramBoolean)
    {
        byte[] arrayOfByte = new byte[3];
        // A missing record 1 means an empty slot, reported as "". With paramBoolean set, only the
        // time text is returned and nothing is loaded.
        if (!SplashCanvas.readRecord(new StringBuffer().append(recordPrefix).append(paramInt).toString(), 1, arrayOfByte, 0))
            return "";
        if (paramBoolean)
            return new StringBuffer().append(arrayOfByte[2] & 0xFF).append(" : ").append(arrayOfByte[1]).append(" : ").append(arrayOfByte[0]).toString();
        loaded = false;
        SplashCanvas.readRecord(new StringBuffer().append(recordPrefix).append(paramInt).toString(), 3, saveHeader, 0);
        while (!loaded);
        SplashCanvas.readRecord(new StringBuffer().append(recordPrefix).append(paramInt).toString(), 2, memory, 32768);
        // Every one of the 384 dirty flags is set, so everything is redrawn after a load.
        for (int i = 0; i < 384; i++)
            dirty[i] = true;
        // The saved time becomes the new base and startTime restarts, so play time continues from
        // the saved value.
        this.baseSeconds = ((arrayOfByte[2] & 0xFF) * 3600 + arrayOfByte[1] * 60 + arrayOfByte[0]);
        this.startTime = System.currentTimeMillis();
        return null;
    }

    private void start()
    {
        drawLogo();
        loadRom();
        allocateBuffers();
        // Must run after loadRom, which allocates memory.
        initMemory();
        drawSplash();
        pressEnabled = true;
        finished = true;
        drawing = true;
        inGame = true;
        this.startTime = System.currentTimeMillis();
        this.labels = new String[3];
    }

}
