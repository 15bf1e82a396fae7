/*
 * Assembles a small Game Boy program byte by byte into a 32 KiB image, then splits a packed copy
 * of it across two resource files. code() fills the shared rom array through org, b, label and jr,
 * all of which move the shared cursor at. Relative jumps are left as placeholders and patched once
 * every label is known, and then the two header checksums are written. pack() reads the finished
 * array, so it has to run after code(). It emits a fixed-length stream of header, zero runs and
 * literal bytes, which main cuts at the lengths in PARTS.
 */
package tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the project's own bundled game, a 32 KiB Game Boy ROM (two 16 KiB banks, cartridge type
 * 0), and writes it packed the way GameLoop.loadRom() unpacks it, as src/main/resources/t1 and
 * src/main/resources/r. Run from the project's root: java tools/MakeRom.java
 *
 * The game: a checkerboard background, one sprite that the d-pad moves one pixel per frame, and a
 * window row of 8 tiles (right, left, up, down, A, B, select, start), each dark while its button is
 * held. The main loop HALTs until the vblank interrupt, then reads both joypad groups.
 */
public class MakeRom {

    static final int ROM_SIZE = 32768;
    /** The resource lengths, MainMidlet.romResourceLengths. */
    static final int[] PARTS = {13067, 9272};
    /**
     * Paired with PARTS by index: the first PARTS[0] packed bytes go to t1 and the rest go to r.
     */
    static final String[] NAMES = {"t1", "r"};
    /**
     * 19 bytes of magic, then 2 more bytes, then three 4-byte ints: 19 + 2 + 12 = 33.
     */
    static final int HEADER = 33;
    static final int TILES = 0x0300;

    /**
     * at is the write cursor. fixups maps the address of each placeholder offset byte to the label
     * it must reach.
     */
    static byte[] rom = new byte[ROM_SIZE];
    static int at;
    static Map<String, Integer> labels = new HashMap<>();
    static Map<Integer, String> fixups = new HashMap<>();

    static void org(int address) {
        at = address;
    }

    /** Lays down bytes at the current address; the comment is the instruction they encode. */
    static void b(String comment, int... bytes) {
        // The comment argument is never stored; each int keeps only its low 8 bits.
        for (int v : bytes) {
            rom[at++] = (byte) v;
        }
    }

    static void label(String name) {
        labels.put(name, at);
    }

    /** A relative jump (JR, JR Z, JR NZ, JR NC ...) to a label, resolved at the end. */
    static void jr(String comment, int opcode, String target) {
        rom[at++] = (byte) opcode;
        // The offset byte stays zero and its address is recorded. The jump is measured from the
        // byte after it, which is where at now points.
        fixups.put(at++, target);
    }

    static void code() {
        org(0x0040);
        // The handler only returns, because all the interrupt needs to do here is end the HALT.
        b("RETI                 ; vblank interrupt: wakes the HALT in the main loop", 0xD9);

        org(0x0100);
        b("NOP                  ; entry point", 0x00);
        // The JP operand is little-endian: 0x50, then 0x01.
        b("JP 0x0150", 0xC3, 0x50, 0x01);

        org(0x0134);
        for (char c : "MGB GAME".toCharArray()) {
            b("title", c);
        }
        org(0x0147);
        b("cartridge type 0: ROM only, no bank controller", 0x00);
        b("ROM size 0: 32 KiB, two banks", 0x00);
        b("RAM size 0", 0x00);
        b("destination: non-Japanese", 0x01);

        org(0x0150);
        b("DI", 0xF3);
        b("LD SP,0xFFFE", 0x31, 0xFE, 0xFF);
        b("LD A,0", 0x3E, 0x00);
        b("LDH (0x40),A         ; LCD off while setting up", 0xE0, 0x40);
        // 0xE4 is 11 10 01 00 in binary, so color n maps to shade n.
        b("LD A,0xE4            ; shades 0..3: white, light, dark, black", 0x3E, 0xE4);
        b("LDH (0x47),A         ; BGP", 0xE0, 0x47);
        b("LDH (0x48),A         ; OBP0", 0xE0, 0x48);
        // 0x1B is 00 01 10 11, which maps color 0 to black and color 3 to white.
        b("LD A,0x1B            ; inverted shades", 0x3E, 0x1B);
        b("LDH (0x49),A         ; OBP1", 0xE0, 0x49);

        b("LD HL,0x8000         ; tile data", 0x21, 0x00, 0x80);
        b("LD DE,TILES", 0x11, TILES & 0xFF, TILES >> 8);
        b("LD B,96              ; 6 tiles of 16 bytes", 0x06, 96);
        label("copy");
        b("LD A,(DE)", 0x1A);
        b("LD (HL+),A", 0x22);
        b("INC DE", 0x13);
        b("DEC B", 0x05);
        jr("JR NZ,copy", 0x20, "copy");

        b("LD HL,0x9800         ; background map", 0x21, 0x00, 0x98);
        b("LD BC,0x0400         ; 32x32 entries", 0x01, 0x00, 0x04);
        label("fill");
        b("LD A,L", 0x7D);
        // Bit 0 of L is the column's low bit. With 32 entries a row, bit 5 is the row's low bit.
        // Entry 0x9801 (row 0, column 1) gives 0x01, so tile 5; entry 0x9821 gives 0x21, so tile
        // 4.
        b("AND 0x21             ; column bit 0 and row bit 0", 0xE6, 0x21);
        jr("JR Z,even", 0x28, "even");
        b("CP 0x21", 0xFE, 0x21);
        jr("JR Z,even", 0x28, "even");
        b("LD A,5               ; odd square: grey tile", 0x3E, 0x05);
        jr("JR store", 0x18, "store");
        label("even");
        b("LD A,4               ; even square: white tile with a dot", 0x3E, 0x04);
        label("store");
        b("LD (HL+),A", 0x22);
        // DEC BC sets no flags, so B OR C is what tests the count for zero.
        b("DEC BC", 0x0B);
        b("LD A,B", 0x78);
        b("OR C", 0xB1);
        jr("JR NZ,fill", 0x20, "fill");

        b("LD HL,0x9C00         ; window map, first row", 0x21, 0x00, 0x9C);
        b("LD B,8", 0x06, 0x08);
        b("LD A,1               ; button tile, released", 0x3E, 0x01);
        label("buttons");
        b("LD (HL+),A", 0x22);
        b("DEC B", 0x05);
        jr("JR NZ,buttons", 0x20, "buttons");
        b("LD A,136", 0x3E, 136);
        b("LDH (0x4A),A         ; WY: the last 8 lines", 0xE0, 0x4A);
        b("LD A,103", 0x3E, 103);
        // The window starts at WX minus 7. So 103 places it at x 96, its 8 tiles end at x 160, and
        // WY 136 gives it the last 8 of the 144 lines.
        b("LDH (0x4B),A         ; WX: from x 96 to the right edge", 0xE0, 0x4B);

        b("LD HL,0xFE00         ; sprite 0", 0x21, 0x00, 0xFE);
        b("LD A,80", 0x3E, 80);
        // Sprite coordinates are offset by 16 lines and 8 columns, so Y 80 and X 84 draw at (76,
        // 64).
        b("LD (HL+),A           ; Y: line 64", 0x22);
        b("LD A,84", 0x3E, 84);
        b("LD (HL+),A           ; X: column 76", 0x22);
        b("LD A,3", 0x3E, 0x03);
        b("LD (HL+),A           ; tile 3", 0x22);
        b("LD A,0", 0x3E, 0x00);
        b("LD (HL+),A           ; attributes: OBP0, above the background", 0x22);

        // 0xF3 leaves bits 3 and 2 clear, which selects background map 0x9800 and 8x8 sprites.
        b("LD A,0xF3            ; LCD, window map 0x9C00, window, tiles 0x8000, sprites, background", 0x3E, 0xF3);
        b("LDH (0x40),A", 0xE0, 0x40);
        b("LD A,1", 0x3E, 0x01);
        b("LDH (0xFF),A         ; IE: vblank", 0xE0, 0xFF);
        b("EI", 0xFB);

        label("loop");
        b("HALT                 ; until the vblank interrupt", 0x76);
        b("LD A,0x20            ; select the d-pad", 0x3E, 0x20);
        // Joypad lines are active low. Writing 0x20 clears bit 4, which selects the d-pad, and a
        // held key reads as 0, so CPL and AND 0x0F leave a 1 for each held key.
        b("LDH (0x00),A", 0xE0, 0x00);
        b("LDH A,(0x00)", 0xF0, 0x00);
        b("CPL", 0x2F);
        b("AND 0x0F             ; held: right 1, left 2, up 4, down 8", 0xE6, 0x0F);
        b("LD B,A", 0x47);
        b("LD A,0x10            ; select the buttons", 0x3E, 0x10);
        b("LDH (0x00),A", 0xE0, 0x00);
        b("LDH A,(0x00)", 0xF0, 0x00);
        b("CPL", 0x2F);
        b("AND 0x0F             ; held: A 1, B 2, select 4, start 8", 0xE6, 0x0F);
        b("ADD A,A", 0x87);
        b("ADD A,A", 0x87);
        b("ADD A,A", 0x87);
        b("ADD A,A              ; buttons in the high nibble", 0x87);
        // D holds the buttons shifted left by 4, ORed with the d-pad. For example, right and A
        // held give 0x11.
        b("OR B", 0xB0);
        b("LD D,A               ; one bit per window tile", 0x57);

        b("LD HL,0xFE01         ; sprite X", 0x21, 0x01, 0xFE);
        b("LD A,B", 0x78);
        b("AND 1", 0xE6, 0x01);
        // X and Y have no bounds, so INC and DEC wrap at 0 and 255.
        jr("JR Z,noright", 0x28, "noright");
        b("INC (HL)", 0x34);
        label("noright");
        b("LD A,B", 0x78);
        b("AND 2", 0xE6, 0x02);
        jr("JR Z,noleft", 0x28, "noleft");
        b("DEC (HL)", 0x35);
        label("noleft");
        b("LD HL,0xFE00         ; sprite Y", 0x21, 0x00, 0xFE);
        b("LD A,B", 0x78);
        b("AND 4", 0xE6, 0x04);
        jr("JR Z,noup", 0x28, "noup");
        b("DEC (HL)", 0x35);
        label("noup");
        b("LD A,B", 0x78);
        b("AND 8", 0xE6, 0x08);
        jr("JR Z,nodown", 0x28, "nodown");
        b("INC (HL)", 0x34);
        label("nodown");

        b("LD HL,0x9C00", 0x21, 0x00, 0x9C);
        b("LD E,8", 0x1E, 0x08);
        label("tiles");
        b("LD A,D", 0x7A);
        // Each RRCA moves the next bit of D into carry, starting with bit 0. Tile k therefore
        // follows bit k: right at 0x9C00 through start at 0x9C07. With D = 0x11, tiles 0 and 4 get
        // 2 and the others get 1.
        b("RRCA                 ; carry: this tile's button", 0x0F);
        b("LD D,A", 0x57);
        b("LD A,1               ; released", 0x3E, 0x01);
        jr("JR NC,set", 0x30, "set");
        b("INC A                ; held: dark tile 2", 0x3C);
        label("set");
        b("LD (HL+),A", 0x22);
        b("DEC E", 0x1D);
        jr("JR NZ,tiles", 0x20, "tiles");
        jr("JR loop", 0x18, "loop");
        // The check runs only after the main loop is laid down, so it covers all the code placed
        // at 0x0150 and above.
        if (at > TILES) {
            throw new IllegalStateException("code runs into the tiles");
        }

        // Tiles, 8 rows of (low plane, high plane)
        org(TILES);
        b("tile 0: blank", new int[16]);
        // A pixel's color is the high-plane bit times 2 plus the low-plane bit. Row 0x00, 0x81
        // gives color 2 at the two edge columns and white between them.
        b("tile 1: button released, dark outline", 0x00, 0xFF, 0x00, 0x81, 0x00, 0x81, 0x00, 0x81,
                0x00, 0x81, 0x00, 0x81, 0x00, 0x81, 0x00, 0xFF);
        b("tile 2: button held, black", 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
                0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        b("tile 3: sprite, black edge, dark inside", 0xFF, 0xFF, 0x81, 0xFF, 0x81, 0xFF, 0x81, 0xFF,
                0x81, 0xFF, 0x81, 0xFF, 0x81, 0xFF, 0xFF, 0xFF);
        b("tile 4: white with a light dot", 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x18, 0x00,
                0x18, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
        b("tile 5: light", 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
                0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00);

        for (Map.Entry<Integer, String> f : fixups.entrySet()) {
            // For example, copy is at 0x16A and its JR offset byte is at 0x16F, so the offset is
            // 0x16A minus 0x170, which is -6, stored as 0xFA. A target that was never labelled
            // fails here when the null Integer is unboxed.
            int offset = labels.get(f.getValue()) - (f.getKey() + 1);
            if (offset < -128 || offset > 127) {
                throw new IllegalStateException("jump out of range: " + f.getValue());
            }
            rom[f.getKey()] = (byte) offset;
        }
        int check = 0;
        for (int i = 0x134; i <= 0x14C; i++) {
            // Subtracting each byte plus one keeps only the low 8 bits in the end, so the signed
            // rom bytes give the same checksum as unsigned ones.
            check = check - rom[i] - 1;
        }
        rom[0x14D] = (byte) check;
        // This sum includes the byte at 0x14D just written. It runs while 0x14E and 0x14F are
        // still zero, and is stored high byte first.
        int sum = 0;
        for (int i = 0; i < ROM_SIZE; i++) {
            sum += rom[i] & 0xFF;
        }
        rom[0x14E] = (byte) (sum >> 8);
        rom[0x14F] = (byte) sum;
    }

    /**
     * The packed stream: 19 + 2 bytes, then the run count, the unpacked size and the bank count as
     * little-endian ints, the runs (start, length, fill byte), then every byte outside the runs.
     * Its total length is fixed, so the runs over the padding cover exactly
     * total - 33 - (size - covered) = 9 * runs.
     */
    static byte[] pack() {
        int total = PARTS[0] + PARTS[1];
        // Two runs of zeros: the padding after the tiles in bank 0, then the rest in bank 1.
        int runs = 2;
        // With the current lengths, total is 22339 and the literals are 22339 - 33 - 18 = 22288
        // bytes. That makes covered 32768 - 22288 = 10480.
        int covered = ROM_SIZE - (total - HEADER - 9 * runs);
        // The first run covers 0x0400 to 0x13FF. The second starts at 0x4000 and runs for 6384
        // bytes, up to 0x58EF.
        int[][] run = {{0x0400, 4096, 0}, {0x4000, covered - 4096, 0}};
        List<Byte> out = new ArrayList<>();
        byte[] head = "MGB packed ROM\0\0\0\0\0".getBytes();
        for (byte v : head) {
            out.add(v);
        }
        // These two bytes bring the header from 19 to 21 bytes, ahead of the three ints.
        out.add((byte) 1);
        out.add((byte) 0);
        int[] ints = {runs, ROM_SIZE, ROM_SIZE / 16384};
        for (int v : ints) {
            le(out, v);
        }
        for (int[] r : run) {
            le(out, r[0]);
            le(out, r[1]);
            out.add((byte) r[2]);
            // Each run must already match its fill byte in rom, or packing stops. This keeps any
            // code or tiles placed inside a run from being dropped.
            for (int i = r[0]; i < r[0] + r[1]; i++) {
                if (rom[i] != r[2]) {
                    throw new IllegalStateException("run over data at " + i);
                }
            }
        }
        // next skips over each run's span as it goes, so each byte outside the runs is emitted
        // once, as long as the runs are listed in ascending order and do not overlap.
        int next = 0;
        for (int[] r : run) {
            for (; next < r[0]; next++) {
                out.add(rom[next]);
            }
            next += r[1];
        }
        for (; next < ROM_SIZE; next++) {
            out.add(rom[next]);
        }
        // A mismatch between PARTS, HEADER and the run layout stops the build here instead of
        // being split into the resource files.
        if (out.size() != total) {
            throw new IllegalStateException("packed " + out.size() + " bytes, not " + total);
        }
        byte[] bytes = new byte[total];
        for (int i = 0; i < total; i++) {
            bytes[i] = out.get(i);
        }
        return bytes;
    }

    static void le(List<Byte> out, int v) {
        // The low byte comes first: 32768 is written as 00 80 00 00.
        for (int i = 0; i < 4; i++) {
            out.add((byte) (v >>> (8 * i)));
        }
    }

    public static void main(String[] args) throws IOException {
        code();
        byte[] packed = pack();
        int from = 0;
        // from moves past each part, so r receives packed bytes 13067 through 22338.
        for (int i = 0; i < PARTS.length; i++) {
            // The path is relative, so it resolves against the working directory.
            try (OutputStream os = new FileOutputStream("src/main/resources/" + NAMES[i])) {
                os.write(packed, from, PARTS[i]);
            }
            from += PARTS[i];
        }
        System.out.println("wrote src/main/resources/t1 and src/main/resources/r");
    }
}
