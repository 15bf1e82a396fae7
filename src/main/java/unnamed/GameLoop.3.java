package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameLoop extends GameCanvas implements Runnable {
    private Image logoImage;
    private Image leftImage;
    private Image rightImage;
    private String[] texts;
    private static String gameTitle;
    private static byte[] memory;
    private static byte[] rom;
    private static int loadTotal;
    private static int[] bgPaletteColors;
    private static int[][] spritePaletteColors;
    private static int[] shades;
    private static int[] tilePixels;
    private static int[] screenPixels;
    private static int[] bgRowPixels;
    private static int[] windowRowPixels;
    private static int bgTileRow;
    private static int windowTileRow;
    private static int paletteIndex;
    private static boolean[] tileDirty;
    private static byte[] tilePalette;

    // Renders one emulated scanline (background, window, sprites) into the scaled screen buffer.
    private static void renderScanline(int line) {
        // The scaled screen is 240x216 from 160x144, so each source row or column n lands at n +
        // (n + 1) / 2. For example, rows 0, 1, 2, 3 land at 0, 2, 3, 5, and even rows are drawn
        // twice.
        int lcdc = memory[65344] & 0xff;
        // Nothing is drawn unless bit 7 of this register is set; the value is masked to 0..255, so
        // the test checks that bit.
        if (lcdc >= 128) {
            if ((lcdc & 1) > 0) {
                int scrollX = memory[65347] & 0xff;
                int mapY = (memory[65346] & 0xff) + line;
                // The 256-line tile map wraps vertically.
                if (mapY >= 256) {
                    mapY -= 256;
                }
                int tileRow = mapY >>> 3;
                // The row buffer is rebuilt only when the tile row changes, so lines within the
                // same 8-pixel band reuse it.
                if (tileRow != bgTileRow) {
                    int mapBase = (lcdc & 8) == 0 ? 38912 : 39936;
                    bgTileRow = tileRow;
                    // With bit 4 clear, tile numbers 0..127 map to tiles 256..383, whose data
                    // starts at 32768 + 256 * 16 = 36864.
                    int signedTiles = (lcdc & 0x10) == 0 ? 1 : 0;
                    int rowEnd = tileRow * 32;
                    int mapIndex = rowEnd + (scrollX >>> 3);
                    rowEnd += 32;
                    // 21 tiles (252 scaled pixels) cover 160 pixels plus up to 7 pixels of fine
                    // scroll.
                    for (int column = 0; column < 21; column++) {
                        int tile = memory[mapBase + mapIndex++] & 0xff;
                        if (signedTiles != 0 && tile < 128) {
                            tile += 256;
                        }
                        decodeTile(tile);
                        // Each decoded tile holds 8 rows of 12 scaled pixels (96 ints), and the
                        // row buffer is 252 ints wide.
                        int source = tile * 96;
                        int target = column * 12;
                        for (int row = 0; row < 8; row++) {
                            System.arraycopy(tilePixels, source + row * 12, bgRowPixels, target, 12);
                            target += 252;
                        }
                        // Wraps horizontally within the 32-tile map row.
                        if (mapIndex == rowEnd) {
                            mapIndex -= 32;
                        }
                    }
                }
                int screenRow = line + (line + 1 >>> 1);
                int fineX = scrollX & 7;
                // Fine scroll is scaled the same way, so a scroll of 5 skips 5 + 3 = 8 buffer
                // pixels.
                int offsetX = fineX + (fineX + 1 >>> 1);
                System.arraycopy(bgRowPixels, offsetX + (mapY & 7) * 252, screenPixels, screenRow * 240, 240);
                // even lines are doubled to scale 144 rows up to 216
                if ((line & 1) == 0) {
                    System.arraycopy(bgRowPixels, offsetX + (mapY & 7) * 252, screenPixels, (screenRow + 1) * 240, 240);
                }
            }
            if ((lcdc & 0x20) > 0) {
                // The window position register is offset by 7, so a stored 7 puts the window at
                // column 0.
                int windowX = (memory[65355] & 0xff) - 7;
                int windowY = line - (memory[65354] & 0xff);
                if (windowY >= 0 && windowX < 160) {
                    int tileRow = windowY >>> 3;
                    if (tileRow != windowTileRow) {
                        int mapBase = (lcdc & 0x40) == 0 ? 38912 : 39936;
                        windowTileRow = tileRow;
                        int signedTiles = (lcdc & 0x10) == 0 ? 1 : 0;
                        int rowEnd = tileRow * 32;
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
                    // A window left of column 0 is cropped by skipping its hidden scaled pixels.
                    if (windowX < 0) {
                        int shift = -windowX;
                        int offsetX = shift + (shift + 1 >>> 1);
                        System.arraycopy(windowRowPixels, (windowY & 7) * 252 + offsetX, screenPixels, screenRow * 240, 240);
                        if ((line & 1) == 0) {
                            System.arraycopy(windowRowPixels, (windowY & 7) * 252 + offsetX, screenPixels, (screenRow + 1) * 240, 240);
                        }
                    } else {
                        int offsetX = windowX + (windowX + 1 >>> 1);
                        // A window starting further right fills only the remaining 240 - offsetX
                        // pixels.
                        System.arraycopy(windowRowPixels, (windowY & 7) * 252, screenPixels, screenRow * 240 + offsetX, 240 - offsetX);
                        if ((line & 1) == 0) {
                            System.arraycopy(windowRowPixels, (windowY & 7) * 252, screenPixels, (screenRow + 1) * 240 + offsetX, 240 - offsetX);
                        }
                    }
                }
            }
            if ((lcdc & 2) > 0) {
                for (int sprite = 0; sprite < 40; sprite++) {
                    int address = 65024 + sprite * 4;
                    int spriteY = memory[address] & 0xff;
                    // Sprite Y is stored plus 16, so this range catches every sprite that could
                    // touch this line.
                    if (spriteY >= line && spriteY < line + 16) {
                        int spriteX = memory[address + 1] & 0xff;
                        // X values of 0 and 168 or more are fully off screen, because X is stored
                        // plus 8.
                        if (spriteX > 0 && spriteX < 168) {
                            byte attributes = memory[address + 3];
                            int flipY = (attributes & 0x40) > 0 ? 1 : 0;
                            int tile = memory[address + 2] & 0xff;
                            // 8x16 sprites are drawn as two stacked tiles
                            if ((lcdc & 4) > 0) {
                                // In 8x16 mode the odd tile is the lower half. A vertical flip
                                // swaps which half goes on top.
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
        int palette = attributes >>> 4 & 1;
        int flipX = (attributes & 0x20) > 0 ? 1 : 0;
        int flipY = (attributes & 0x40) > 0 ? 1 : 0;
        // Attributes are a sign-extended byte, so a negative value means bit 7 (behind background)
        // is set.
        int behindBackground = attributes < 0 ? 1 : 0;
        int address = 32768 + tile * 16;
        y -= 16;
        x -= 8;
        int row = 0;
        while (row < 8) {
            int lineY = y + (flipY != 0 ? 7 - row : row);
            if (lineY != (memory[65348] & 0xff)) {
                address += 2;
                row++;
                continue;
            }
            int low = memory[address];
            int high = memory[address + 1];
            int rowOffset = (lineY + (lineY + 1 >>> 1)) * 240;
            for (int bit = 7; bit >= 0; bit--) {
                int pixelX = x + (flipX != 0 ? 7 - bit : bit);
                if (pixelX >= 0 && pixelX < 160) {
                    int scaledX = pixelX + (pixelX + 1 >>> 1);
                    // Color index 0 is transparent. Behind-background sprites only cover pixels
                    // holding background color 0.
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
        // Both sides are signed bytes, so the comparison holds for palette values above 127.
        if (paletteIndex != memory[65351]) {
            paletteIndex = low = memory[65351];
            for (int n = 0; n < 4; n++) {
                // Each 2-bit field of the palette byte, lowest first, selects a shade for color
                // 0..3.
                bgPaletteColors[n] = shades[low & 3];
                low >>>= 2;
            }
        }
        if (tilePalette[tile] != paletteIndex) {
            tilePalette[tile] = memory[65351];
            tileDirty[tile] = true;
        }
        if (tileDirty[tile]) {
            int address = 32768 + (tile << 4);
            int base = tile * 96;
            int offset = 0;
            for (int pixel = 0; pixel < 64; pixel++) {
                if ((pixel & 7) == 0) {
                    low = memory[address];
                    high = memory[address + 1];
                    address += 2;
                }
                // Bit 7 of the low byte gives bit 0 of the color index, and bit 7 of the high byte
                // gives bit 1.
                int color = bgPaletteColors[((low & 0x80) >>> 7) + ((high & 0x80) >>> 6)];
                tilePixels[base + offset++] = color;
                // Even pixels are doubled, turning 8 pixels into 12.
                if ((pixel & 1) == 0) {
                    tilePixels[base + offset++] = color;
                }
                low <<= 1;
                high <<= 1;
            }
            tileDirty[tile] = false;
        }
    }

    /**
     * initVideoBuffers must run again before any rendering.
     */
    private void releaseVideoBuffers() {
        bgPaletteColors = null;
        spritePaletteColors = (int[][]) null;
        shades = null;
        tilePixels = null;
        screenPixels = null;
        bgRowPixels = null;
        windowRowPixels = null;
        tileDirty = null;
        tilePalette = null;
    }

    private void initVideoBuffers() {
        bgPaletteColors = new int[4];
        spritePaletteColors = new int[2][4];
        shades = new int[4];
        for (int i = 0; i < 4; i++) {
            // 65793 repeats one byte in the red, green and blue channels, so shades run from white
            // (255 * 65793) down to black.
            shades[i] = (3 - i) * 85 * 65793;
        }
        // The cache holds 384 tiles * 96 ints, and the screen buffer holds 240 * 216 ints.
        tilePixels = new int[36864];
        screenPixels = new int[51840];
        bgRowPixels = new int[2016];
        windowRowPixels = new int[2016];
        tileDirty = new boolean[384];
        tilePalette = new byte[384];
        for (int i = 0; i < 384; i++) {
            tileDirty[i] = false;
            tilePalette[i] = 0;
        }
    }

    private void drawTitleScreen() {
        gameTitle = "";
        // Reads at most 16 title bytes from the header, stopping at the first zero.
        for (int i = 308; i <= 323 && memory[i] != 0; i++) {
            gameTitle = new StringBuffer().append(gameTitle).append((char) memory[i]).toString();
        }
        Graphics graphics = getGraphics();
        graphics.setColor(3289650);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(gameTitle, 10, 2, 20);
        graphics.setColor(6710886);
        for (int i = 0; i < 70; i++) {
            graphics.drawLine(0, 250 + i, 240, 250 + i);
            // Each line is one step darker in all three channels, which makes a grey gradient.
            graphics.setColor(6710886 - i * 65793);
        }
        graphics.drawImage(leftImage, 10, 260, 20);
        graphics.drawImage(rightImage, 185, 260, 20);
        graphics.setColor(8355711);
        graphics.drawString("www.gamemaker.example", (240 - graphics.getFont().stringWidth("www.gamemaker.example")) / 2, 280, 20);
        flushGraphics();
        // Limits later drawing to the 240x216 emulated screen area at y = 30.
        graphics.setClip(0, 30, 240, 216);
        flushGraphics();
    }

    private void drawSplash() {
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
        graphics.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, 50, 20);
        flushGraphics();
    }

    private void drawLoadingProgress(int progress) {
        Graphics graphics = getGraphics();
        graphics.setFont(Font.getFont(0, 0, 8));
        int top = 160;
        graphics.drawString("\u6b63\u5728\u52a0\u8f7d\u6e38\u620f...", 22, top - 18, 20);
        graphics.drawRect(25, top, 190, 15);
        if (progress > 0) {
            for (int band = 0; band < 5; band++) {
                // Band 2 is black and the outer bands are lightest, which gives a shaded bar.
                graphics.setColor(Math.abs(band - 2) * 6710886);
                // The bar width is progress * 185 / loadTotal, so loadTotal must be nonzero once
                // progress is positive.
                graphics.fillRect(27, top + 3 + band * 2, progress * 185 / loadTotal, 2);
            }
        }
        flushGraphics();
    }
}
