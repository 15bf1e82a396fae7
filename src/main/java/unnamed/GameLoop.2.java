package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import app.midlet.MainMidlet;

// Game Boy emulator canvas. run() executes the emulated CPU, handles memory-mapped I/O,
// ROM bank switching, timers and interrupts, and draws the frames.
public class GameLoop extends GameCanvas implements Runnable {
	private String[] texts;
	/**
	 * memory is indexed directly by emulated address, so it must hold at least 65536 bytes. Reads
	 * in 16384..32767 go to rom instead.
	 */
	private static byte[] memory;
	/**
	 * rom is read at address + romOffset for addresses in 16384..32767.
	 */
	private static byte[] rom;
	/**
	 * saveHeader must hold at least 20 bytes; the layout is written out in run().
	 */
	private static byte[] saveHeader;
	private static boolean inGame;
	private MainMidlet midlet;
	private static int bankCount;
	/**
	 * blendTable[0] is built from 65352 and blendTable[1] from 65353, four entries each.
	 */
	private static int[][] blendTable;
	private static int[] basePalette;
	private static int[] pixels;
	private static int cachedBank;
	private static int cachedPalette;
	/**
	 * dirty holds one flag per 16-byte tile in 32768..38911, which is 384 entries.
	 */
	private static boolean[] dirty;
	private static boolean finished;
	private static boolean drawing;
	private static boolean saved;
	private static boolean loaded;
	// Key Bindings
	private static int directionKeys;
	/**
	 * Both key masks must use only bits 0..3. They are ORed into the low nibble of 65280 and
	 * inverted by the select XOR, so higher bits would disturb the select bits.
	 */
	private static int actionKeys;

	/**
	 * Thread body. It waits while inGame is false, saving or restoring CPU state, then runs
	 * instructions and scanline timing until a pause at vblank, and repeats while drawing is true.
	 * finished is cleared on exit.
	 */
	public void run() {
		Graphics graphics = getGraphics();
		start();
		// Frames to skip between screen updates
		int frameCap = Integer.valueOf(midlet.getAppProperty("A"));
		// pcIndex indexes the code array and pc is the emulated address. Every jump keeps this
		// rule: for pc in 16384..32767, code is rom and pcIndex is pc + romOffset; otherwise code
		// is memory and pcIndex equals pc. Straight-line steps advance both by the same amount.
		int pcIndex = 256;
		// Execution starts at address 256, taken from memory.
		byte[] code = memory;
		// Timer input clock shifts, indexed by the TAC speed bits
		int[] timerShifts = new int[4];
		timerShifts[0] = 8;
		timerShifts[1] = 2;
		timerShifts[2] = 4;
		timerShifts[3] = 6;
		byte lastObp = 0;
		byte lastBgp = 0;
		// Banking
		int romMode = 1;
		// The bank count is copied once, and bank numbers at or above it are never mapped.
		int banks = bankCount;
		// Joypad
		directionKeys = 0;
		actionKeys = 0;
		// Timing
		int divCycles = 0;
		int timerCycles = 0;
		int bankNumber = 0;
		int romOffset = 0;
		int cycles = 0;
		int line = 0;
		// cycleLimit is the end of the current line phase: 21, then 64, then 114 cycles.
		int cycleLimit = 21;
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
		// The outer loop is re-entered after each pause. drawing is tested only after the inner
		// loop breaks at vblank of a paused frame, so ending the thread needs inGame cleared as
		// well.
		while (drawing) {
			while (!inGame) {
				// This block runs while paused. Each time saved is cleared, the CPU state is
				// written once into saveHeader. If saved and loaded are both clear, the save runs
				// first and the load then reads back the same bytes.
				if (!saved) {
					// Store the CPU state
					saveHeader[0] = (byte) regA;
					// Byte 1 packs Z 128, N 64, C 16, ime 8, halted 4 and vblank 2.
					saveHeader[1] = (byte) ((flagZ != 0 ? 128 : 0) + (flagN != 0 ? 64 : 0) + (flagC != 0 ? 16 : 0)
							+ (ime != 0 ? 8 : 0) + (halted != 0 ? 4 : 0) + (vblank != 0 ? 2 : 0));
					saveHeader[2] = (byte) regB;
					saveHeader[3] = (byte) regC;
					saveHeader[4] = (byte) regD;
					saveHeader[5] = (byte) regE;
					saveHeader[6] = (byte) regH;
					saveHeader[7] = (byte) regL;
					// pc, sp and romOffset are stored little-endian in two bytes each. cycles,
					// frameSkip, the timer and line counters and bankNumber keep only their low 8
					// bits.
					saveHeader[8] = (byte) (pc & 0xff);
					saveHeader[9] = (byte) (pc >>> 8);
					saveHeader[10] = (byte) (sp & 0xff);
					saveHeader[11] = (byte) (sp >>> 8);
					saveHeader[12] = (byte) (cycles & 0xff);
					saveHeader[13] = (byte) frameSkip;
					saveHeader[14] = (byte) (romOffset & 0xff);
					saveHeader[15] = (byte) (romOffset >>> 8);
					saveHeader[16] = (byte) timerCycles;
					saveHeader[17] = (byte) divCycles;
					saveHeader[18] = (byte) line;
					saveHeader[19] = (byte) bankNumber;
					saved = true;
				}
				if (!loaded) {
					// Restore the CPU state
					regA = saveHeader[0] & 0xff;
					byte flags = saveHeader[1];
					// The byte is signed, so a negative value means bit 7 (Z) is set.
					flagZ = flags < 0 ? 1 : 0;
					flagN = (flags & 0x40) > 0 ? 1 : 0;
					flagC = (flags & 0x10) > 0 ? 1 : 0;
					ime = (flags & 8) > 0 ? 1 : 0;
					halted = (flags & 4) > 0 ? 1 : 0;
					vblank = (flags & 2) > 0 ? 1 : 0;
					regB = saveHeader[2] & 0xff;
					regC = saveHeader[3] & 0xff;
					regD = saveHeader[4] & 0xff;
					regE = saveHeader[5] & 0xff;
					regH = saveHeader[6] & 0xff;
					regL = saveHeader[7] & 0xff;
					pc = (saveHeader[8] & 0xff) + ((saveHeader[9] & 0xff) << 8);
					sp = (saveHeader[10] & 0xff) + ((saveHeader[11] & 0xff) << 8);
					cycles = saveHeader[12] & 0xff;
					frameSkip = saveHeader[13] & 0xff;
					romOffset = (saveHeader[14] & 0xff) + ((saveHeader[15] & 0xff) << 8);
					timerCycles = saveHeader[16] & 0xff;
					divCycles = saveHeader[17] & 0xff;
					line = saveHeader[18] & 0xff;
					bankNumber = saveHeader[19] & 0xff;
					// code and pcIndex are derived again from the restored pc and romOffset,
					// following the same rule as every jump.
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
				// pc is advanced together with the fetch, so operand reads at pcIndex and pc stay
				// in step.
				pc++;
				// Opcodes are signed bytes. Values 1..127 go to the first switch, and 0x80..0xFF
				// arrive as -128..-1 in the second.
				byte opcode = code[pcIndex++];
				if (opcode > 0) {
					switch (opcode) {
						case 0:
							cycles++;
							break;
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
								// Addresses 38912..65279 and 65392..65535 are stored as they are.
								// 32768..38911 is tile data, 65280..65391 goes through the I/O
								// switch, and 8192..32767 are bank registers. Stores below 8192
								// have no effect.
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									// Tile bytes are written only when the value changes. The
									// dirty entry for the byte's 16-byte tile is then set at index
									// (address - 32768) >>> 4, where subtraction binds tighter
									// than the shift. Example: address 32800 sets entry 2.
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												// Only bits 4 and 5 of the written value survive;
												// every other bit is forced to 1. A clear bit 4
												// selects the action keys and a clear bit 5 the
												// directions, and the XOR turns held keys into 0
												// bits. Example: writing 0x20 with actionKeys 1
												// gives select 0xEF and stores 0xEE.
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
												}
												// The value read back at 65280 is fixed when the
												// game writes it. Key changes show up only after the
												// next write.
												memory[65280] = (byte) (keys ^ select);
												break;
											}
										case 65282:
											// Writing 65282 with bit 0 set finishes a transfer at
											// once: 65281 becomes 0xFF and IF bit 3 is raised. The
											// written value itself is not kept at 65282.
											if ((regA & 1) > 0) {
												memory[65295] |= 8;
												memory[65281] = -1;
												break;
											}
											memory[65281] = 0;
											break;
										case 65284:
										case 65348:
											// Any write to 65284 (DIV) or 65348 (LY) stores 0,
											// whatever the value.
											memory[address] = 0;
											break;
										case 65350:
											{
												// 160 bytes are copied to 65024 from value * 256.
												// Sources in 16384..32767 come from rom at the
												// current bank, and all others, including 0..16383,
												// from memory. Example: value 0xC1 copies from
												// 49408.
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
										// Writes to 8192..16383 set the low five bits of the bank
										// number. romOffset changes only when the number is below
										// banks; otherwise bankNumber keeps the rejected value and
										// the window stays where it was.
										bankNumber = regA & 0x1f;
										if (banks > bankNumber) {
											// rom is indexed by address + romOffset, and the
											// address is already at least 16384, so bank n sits at
											// n*16384 when the offset is (n-1)*16384. Example:
											// bank 3 gives offset 32768, and address 16384 then
											// reads rom[49152]. Banks 0 and 1 both map to offset
											// 0.
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									} else if (address >= 24576) {
										// Writes to 24576..32767 switch romMode: bit 0 clear turns
										// it on and bit 0 set turns it off.
										romMode = (regA & 1) == 0 ? 1 : 0;
									} else if (romMode != 0) {
										// With romMode on, bits 0-1 of the value become bank bits
										// 5-6. Example: bank 3 followed by a write of 1 gives bank
										// 35.
										bankNumber = (bankNumber & 0x1f) + ((regA & 3) << 5);
										if (banks > bankNumber) {
											romOffset = bankNumber <= 1 ? 0 : (bankNumber - 1) * 16384;
										}
									}
								}
								// Every store of this kind costs 2 cycles, whichever branch it
								// takes.
								cycles += 2;
								break;
							}
						case 3:
							// The 16-bit increment is done bytewise, and Z and C are left
							// unchanged.
							if (regC < 255) {
								regC++;
							} else {
								regC = 0;
								regB = regB + 1 & 0xff;
							}
							flagN = 0;
							cycles += 2;
							break;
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
						case 5:
							regB = regB - 1 & 0xff;
							flagZ = regB == 0 ? 1 : 0;
							flagN = 1;
							cycles++;
							break;
						case 6:
							regB = code[pcIndex++] & 0xff;
							pc++;
							cycles += 2;
							break;
						case 7:
							flagZ = 0;
							if (regA < 128) {
								flagC = 0;
								regA += regA;
							} else {
								flagC = 1;
								// Adding A - 255 to A gives 2A - 256 + 1: bit 7 leaves and comes
								// back as bit 0. Example: 0x81 (129) becomes 3 with carry set.
								// This accumulator form always clears Z.
								regA += regA - 255;
							}
							flagN = 0;
							cycles++;
							break;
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
						case 9:
							// The 16-bit add is done as two bytes: overflow from L carries one
							// into H, and overflow from H sets C. Z is left unchanged. Example: HL
							// 0x01FF plus BC 0x0001 gives L = 0 and H = 1 + 0 + 1, so HL = 0x0200.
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
						case 10:
							{
								int address = regC + (regB << 8);
								// Reads in 16384..32767 come from rom at the current bank; all
								// other addresses read memory.
								regA = (address >= 16384 && address < 32768 ? rom[romOffset + address] : memory[address]) & 0xff;
								cycles += 2;
								break;
							}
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
						case 16:
							ime = 1;
							// Opcode 16 is handled exactly like the halt at opcode 118.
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
						case 18:
							{
								// Same store routing as opcode 2, with DE as the address.
								int address = regE + (regD << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
						case 23:
							flagZ = 0;
							if (regA >= 128) {
								// The old carry enters bit 0 and the old bit 7 becomes the new
								// carry. Z is always cleared.
								regA = regA + regA - 256 + (flagC != 0 ? 1 : 0);
								flagC = 1;
							} else {
								regA = regA + regA + (flagC != 0 ? 1 : 0);
								flagC = 0;
							}
							flagN = 0;
							cycles++;
							break;
						case 24:
							{
								// A signed operand is relative to the byte after it, hence the + 1
								// to step over the operand as well. Example: opcode at X with
								// operand -2 gives pc = X + 1 - 1 = X, a jump to itself. pc and
								// pcIndex move together, and code is not re-selected.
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
						case 31:
							flagZ = 0;
							if ((regA & 1) > 0) {
								// The old carry enters bit 7 and the old bit 0 becomes the new
								// carry. Both branches compute the same value and differ only in
								// the carry they set.
								regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
								flagC = 1;
							} else {
								regA = (regA >>> 1) + (flagC != 0 ? 128 : 0);
								flagC = 0;
							}
							flagN = 0;
							cycles++;
							break;
						case 32:
							if (flagZ == 0) {
								int offset = code[pcIndex] + 1;
								pcIndex += offset;
								pc += offset;
								cycles += 3;
								break;
							}
							// When the branch is not taken the operand byte is skipped, costing 2
							// cycles instead of 3.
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
						case 34:
							{
								// Same store routing as opcode 2. HL then increments, with the
								// carry from L moving into H and H wrapping at 256.
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
								// After an addition a low nibble above 9 adds 6, and a value above
								// 159 loses 160 and sets carry. Example: 0x3C becomes 0x42. Only Z
								// and C are kept; this CPU model has no half-carry flag.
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
						case 50:
							{
								// Same store routing as opcode 2. HL then decrements, with the
								// borrow from L moving into H.
								int address = regL + (regH << 8);
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
						case 52:
							{
								int address = regL + (regH << 8);
								// The old value is read from memory directly, not through the rom
								// window. The incremented byte is then routed like a CPU store,
								// and Z is set from it.
								byte result = (byte) (memory[address] + 1);
								flagZ = result == 0 ? 1 : 0;
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = result;
								} else if (address >= 32768 && address < 38912) {
									if (memory[address] != result) {
										memory[address] = result;
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = result | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = result | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
						case 54:
							{
								int address = regL + (regH << 8);
								// The immediate byte is consumed before the store, so pc stays in
								// step even when the store lands on an I/O or bank register.
								byte value = code[pcIndex++];
								pc++;
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = value;
								} else if (address >= 32768 && address < 38912) {
									if (memory[address] != value) {
										memory[address] = value;
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = value | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
						case 63:
							flagC = flagC == 0 ? 1 : 0;
							flagN = 0;
							cycles++;
							break;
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
						case 112:
							{
								int address = regL + (regH << 8);
								// Same routing as opcode 2, storing B; the other register stores
								// down to 119 follow the same pattern.
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regB;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regB) {
										memory[address] = (byte) regB;
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regB | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regC | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regD | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regE | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regH | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regL | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
							// pc and pcIndex step back onto the halt opcode, so it is fetched
							// again on every pass until an interrupt. cycles jumps straight to the
							// current phase limit, or to 114 (a whole line) during vblank, so idle
							// lines pass in a single step.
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
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
					execute: switch (opcode) {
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
						case -112:
							regA -= regB;
							// After a borrow, adding 256 leaves 1..255, so Z can be cleared
							// directly.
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
						case -105:
							regA = 0;
							flagC = 0;
							flagZ = 1;
							flagN = 1;
							cycles++;
							break;
						case -104:
							regA -= regB + (flagC != 0 ? 1 : 0);
							if (regA < 0) {
								flagC = 1;
								regA += 256;
							} else {
								flagC = 0;
								int isZero = regA == 0 ? 1 : 0;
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
								int isZero = regA == 0 ? 1 : 0;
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
								int isZero = regA == 0 ? 1 : 0;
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
								int isZero = regA == 0 ? 1 : 0;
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
								int isZero = regA == 0 ? 1 : 0;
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
								int isZero = regA == 0 ? 1 : 0;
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
									int isZero = regA == 0 ? 1 : 0;
								}
								flagZ = regA == 0 ? 1 : 0;
								flagN = 1;
								cycles += 2;
								break;
							}
						// A - A - carry is 255 when carry is set and 0 otherwise. Carry itself is
						// kept.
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
						case -72:
							// C is set when A is below the operand as an unsigned value, and Z
							// when they are equal. A is not changed.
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
						case -65:
							flagZ = 1;
							flagC = 0;
							flagN = 1;
							cycles++;
							break;
						case -64:
							if (flagZ == 0) {
								// Return addresses are read from memory only, never through the
								// rom window. The popped pc then re-selects code and pcIndex.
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
						case -63:
							// POP reads through the rom window when sp is inside 16384..32767.
							regC = (sp >= 16384 && sp < 32768 ? rom[romOffset + sp++] : memory[sp++]) & 0xff;
							regB = (sp >= 16384 && sp < 32768 ? rom[romOffset + sp++] : memory[sp++]) & 0xff;
							cycles += 3;
							break;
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
						case -60:
							// pc is moved past the two operand bytes first so that it is the
							// return address that gets pushed. pcIndex still points at the operand
							// so the target can be read. On the untaken path pcIndex catches up by
							// 2.
							pc += 2;
							if (flagZ == 0) {
								// sp - 2 is masked to 16 bits. The low byte goes to sp and the
								// high byte to sp + 1, the order every pop reads.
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
						case -57:
							// The two pre-decrements put the high byte at the new sp + 1 and the
							// low byte at sp, the same layout as the other pushes. The vector is
							// below 16384, so code is always memory.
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
								// In every CB group, cbOp & 7 picks the register in the order B,
								// C, D, E, H, L, (HL), A. pc and pcIndex have both moved past this
								// second byte.
								byte cbOp = code[pcIndex++];
								if (cbOp < 0) {
									// cbOp is a signed byte. Values -128..-65 are 0x80..0xBF (RES)
									// and -64..-1 are 0xC0..0xFF (SET). Every RES case leaves with
									// break execute, so only SET codes fall through past this
									// block.
									if (cbOp < -64) {
										// RES b, r
										int mask = 255 - (1 << (cbOp >>> 3) - 16);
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
								// N is cleared for every CB opcode below 0x80, including BIT. RES
								// and SET have already left the switch and keep their flags.
								flagN = 0;
								if (cbOp < 64) {
									// Rotates, shifts and swaps
									switch (cbOp) {
										case 0:
											// Unlike opcode 7, Z follows the result here. When bit
											// 7 is set the rotated value is never zero, so Z is
											// simply cleared on that path.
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
										case 6:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												byte result;
												if (old < 0) {
													// For a negative byte, old + (old + 1) is 2*old + 1.
													// The byte cast drops the overflow, so bit 7 moves
													// round into bit 0. Example: -127 (0x81) gives -253,
													// which casts to 3.
													result = (byte) (old + (old + 1));
													flagC = 1;
													flagZ = 0;
												} else {
													result = (byte) (old + old);
													flagC = 0;
													flagZ = result == 0 ? 1 : 0;
												}
												// The rotated byte goes through the same store
												// routing as a CPU write, so rotating a byte at an
												// I/O or bank-register address has that write's side
												// effects.
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														dirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= actionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= directionKeys;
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
														dirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= actionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= directionKeys;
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
														dirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= actionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= directionKeys;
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
														dirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= actionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= directionKeys;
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
														dirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= actionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= directionKeys;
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
										case 40:
											flagC = (regB & 1) > 0 ? 1 : 0;
											// SRA keeps bit 7. Example: 0x81 becomes 0xC0 with
											// carry 1.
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
										case 46:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												flagC = (old & 1) > 0 ? 1 : 0;
												// old is sign-extended to int before the shift. For
												// a negative byte the bit shifted into position 7 is
												// a one, and the byte cast keeps it, which gives an
												// arithmetic shift. Example: 0x81 becomes 0xC0 with
												// carry 1.
												byte result = (byte) (old >>> 1);
												flagZ = result == 0 ? 1 : 0;
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														dirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= actionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= directionKeys;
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
										case 48:
											// Nibble swap: 0x12 becomes 0x21, and carry is
											// cleared.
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
														dirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= actionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= directionKeys;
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
										case 62:
											{
												int address = regL + (regH << 8);
												byte old = memory[address];
												flagC = (old & 1) > 0 ? 1 : 0;
												// Masking with 0xff before the shift makes the new
												// bit 7 zero. This is the logical counterpart of SRA
												// (HL).
												byte result = (byte) ((old & 0xff) >>> 1);
												flagZ = result == 0 ? 1 : 0;
												if (address >= 38912 && address < 65280 || address >= 65392) {
													memory[address] = result;
												} else if (address >= 32768 && address < 38912) {
													if (memory[address] != result) {
														memory[address] = result;
														dirty[address - 32768 >>> 4] = true;
													}
												} else if (address >= 65280) {
													switch (address) {
														case 65280:
															{
																int select = result | 0xcf;
																int keys = 0;
																if ((select & 0x10) == 0) {
																	keys |= actionKeys;
																}
																if ((select & 0x20) == 0) {
																	keys |= directionKeys;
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
								// Each plain break below leaves the outer execute switch, because
								// no inner switch encloses it.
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
									// BIT on (HL) reads through the rom window like other loads
									// and costs one more cycle.
									int address = regL + (regH << 8);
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
							// RETI sets ime immediately. Interrupts are still tested only at the
							// next phase-21 check.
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
								int isZero = regA == 0 ? 1 : 0;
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
						case -32:
							{
								int address = 65280 + (code[pcIndex++] & 0xff);
								pc++;
								// 65280..65391 go through the I/O switch and higher addresses are
								// stored as they are. Tile-dirty tracking and bank registers
								// cannot be reached from here.
								if (address < 65392) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
						case -24:
							// The operand is signed, so sp can go down as well as up.
							sp += code[pcIndex++];
							pc++;
							if (sp > 65536) {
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
						case -22:
							{
								// The 16-bit address is read and skipped before routing, so the
								// cost is 4 cycles whatever the target.
								int address = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								pcIndex += 2;
								pc += 2;
								if (address >= 38912 && address < 65280 || address >= 65392) {
									memory[address] = (byte) regA;
								} else if (address >= 32768 && address < 38912) {
									if ((memory[address] & 0xff) != regA) {
										memory[address] = (byte) regA;
										dirty[address - 32768 >>> 4] = true;
									}
								} else if (address >= 65280) {
									switch (address) {
										case 65280:
											{
												int select = regA | 0xcf;
												int keys = 0;
												if ((select & 0x10) == 0) {
													keys |= actionKeys;
												}
												if ((select & 0x20) == 0) {
													keys |= directionKeys;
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
						case -16:
							// The read comes from memory directly, so 65280 returns the value
							// computed at the last joypad write.
							regA = memory[65280 + (code[pcIndex++] & 0xff)] & 0xff;
							pc++;
							cycles += 3;
							break;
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
							// POP AF reads back only those three bits, and saveHeader[1] uses the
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
						case -8:
							{
								int sum = sp + code[pcIndex++];
								pc++;
								if (sum > 65536) {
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
						case -6:
							{
								int address = (code[pcIndex] & 0xff) + ((code[pcIndex + 1] & 0xff) << 8);
								pcIndex += 2;
								pc += 2;
								// A 16-bit absolute load goes through the rom window like the
								// other loads.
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
						default:
							break;
					}
				}
				// LCD mode timing, interrupts and timers
				if (cycles >= cycleLimit) {
					// cycleLimit splits each line into phases ending at 21, 64 and 114 cycles. At
					// 21 the STAT (65345) mode bits become 3 on visible lines. During vblank the
					// line goes straight to 114.
					if (cycleLimit == 21) {
						if (vblank == 0) {
							memory[65345] |= 3;
							cycleLimit = 64;
						} else {
							cycleLimit = 114;
						}
						if (ime != 0) {
							// 65295 holds the requested interrupts and 65535 the enabled ones, and
							// only bits set in both dispatch. This test happens only at phase 21,
							// so at most once per scanline.
							int pending = memory[65295] & memory[65535];
							if (pending > 0) {
								ime = 0;
								// A halt left pc on its own opcode. Stepping past it makes the
								// pushed return address point at the next instruction.
								if (halted != 0) {
									pc++;
									pcIndex++;
									halted = 0;
								}
								sp = sp - 2 & 0xffff;
								memory[sp] = (byte) (pc & 0xff);
								memory[sp + 1] = (byte) (pc >>> 8);
								code = memory;
								// The lowest set bit wins: bit 0 goes to 64, bit 1 to 72, bit 2 to
								// 80, bit 3 to 88 and bit 4 to 96. Each bit is known to be set, so
								// subtracting it from 65295 clears only that bit.
								if ((pending & 1) > 0) {
									pc = 64;
									pcIndex = 64;
									memory[65295]--;
									// continue skips the rest of the phase handling, so the next
									// instruction runs from the vector.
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
						// Phase 21 ends here. The line counter, LYC compare and timers run only at
						// the end of a full line.
						continue;
					}
					if (cycleLimit == 64) {
						// 0x78 keeps STAT bits 3..6 and clears the mode bits and coincidence bit
						// 2, so the mode reads 0 until the next line. Bit 3 requests IF bit 1.
						memory[65345] &= 0x78;
						if ((memory[65345] & 8) > 0) {
							memory[65295] |= 2;
						}
						cycleLimit = 114;
						continue;
					}
					// Reached when the phase-114 limit is passed; a new scanline begins.
					if (++line == 144) {
						try {
							// Sleeping 1 ms once per frame gives other threads a chance to run.
							Thread.sleep(1L);
						} catch (InterruptedException e) {}
						// 65344 is negative when its bit 7 is set. Only then does vblank set STAT
						// mode 1 and IF bit 0, plus IF bit 1 when STAT bit 4 selects it.
						if (memory[65344] < 0) {
							if ((memory[65345] & 0x10) > 0) {
								memory[65295] |= 2;
							}
							memory[65345] |= 1;
							memory[65295] |= 1;
						}
						vblank = 1;
						// This is the only exit from the inner loop, so a pause takes effect at
						// the start of vblank and the saved state always has line 144 with vblank
						// set.
						if (!inGame) {
							break;
						}
					} else if (line == 154) {
						vblank = 0;
						line = 0;
						// A frame is shown once every frameCap frames, and lines are rendered only
						// while frameSkip is 0. Example with frameCap 3: the frame at skip 0 is
						// rendered, skips 1 and 2 are not, and after the skip-2 frame the counter
						// reaches 3 and shows what was rendered two frames earlier. frameCap 1
						// renders and shows every frame.
						if (++frameSkip >= frameCap) {
							// pixels is read as 240 ints per row for 216 rows, so it must hold at
							// least 51840 entries. The image is drawn 30 pixels below the top of
							// the canvas.
							graphics.drawRGB(pixels, 0, 240, 0, 30, 240, 216, false);
							flushGraphics(0, 30, 240, 216);
							frameSkip = 0;
							if (memory[65344] < 0) {
								// Rebuild palettes whose registers changed
								if (lastBgp != memory[65352]) {
									// Sign extension of the byte does no harm, because four
									// two-bit steps use only the low eight bits. Example: 0xE4
									// maps entries 0..3 to basePalette[0], [1], [2] and [3].
									int palette = memory[65352];
									for (int k = 0; k < 4; k++) {
										blendTable[0][k] = basePalette[palette & 3];
										palette >>>= 2;
									}
									lastBgp = memory[65352];
								}
								if (lastObp != memory[65353]) {
									int palette = memory[65353];
									for (int k = 0; k < 4; k++) {
										blendTable[1][k] = basePalette[palette & 3];
										palette >>>= 2;
									}
									lastObp = memory[65353];
								}
								// Both caches are reset on every shown frame with the display on,
								// whether or not a palette changed.
								cachedPalette = -1;
								cachedBank = -1;
							}
						}
					}
					if (vblank == 0) {
						// On visible lines the mode-2 bit is set, with IF bit 1 when STAT bit 5
						// selects it.
						if ((memory[65345] & 0x20) > 0) {
							memory[65295] |= 2;
						}
						memory[65345] |= 2;
						if (frameSkip == 0) {
							renderScroll(line);
						}
					}
					// LYC (65349) is compared with the new line after every line. Bit 2 stays set
					// until the next phase-64 mask clears it.
					if ((memory[65349] & 0xff) == line) {
						memory[65345] |= 4;
						if ((memory[65345] & 0x40) > 0) {
							memory[65295] |= 2;
						}
					}
					// LY follows line. CPU writes to 65348 store 0 instead.
					memory[65348] = (byte) line;
					// The timer and DIV do not advance while halted.
					if (halted == 0) {
						byte tac = memory[65287];
						if ((tac & 4) > 0) {
							int speed = tac & 3;
							// TIMA (65285) gains one tick per 2^shift cycle units, and the
							// leftover units carry over in timerCycles. Example at speed 0 (shift
							// 8): timerCycles 100 plus cycles 200 makes 300, which is one tick
							// with 44 carried.
							int elapsed = timerCycles + cycles;
							int shift = timerShifts[speed];
							int tima = (memory[65285] & 0xff) + (elapsed >>> shift);
							timerCycles = elapsed & (1 << shift) - 1;
							// On overflow TIMA reloads from TMA (65286) plus the ticks beyond 256,
							// and IF bit 2 is set. Example: TIMA 250 plus 8 ticks is 258, giving
							// TMA + 2.
							if (tima > 255) {
								memory[65285] = (byte) (memory[65286] + tima - 256);
								memory[65295] |= 4;
							} else {
								memory[65285] = (byte) tima;
							}
						}
						// DIV (65284) steps once per 64 units, and the byte add wraps 255 to 0.
						// Example: divCycles 60 plus 10 is 70, so DIV goes up by 1 and 6 carries
						// over.
						int divElapsed = divCycles + cycles;
						memory[65284] += divElapsed >>> 6;
						divCycles = divElapsed & 0x3f;
					}
					// The next line starts at 6 cycles with the phase limit back at 21.
					cycles = 6;
					cycleLimit = 21;
				}
			}
		}
		finished = false;
	}
}
