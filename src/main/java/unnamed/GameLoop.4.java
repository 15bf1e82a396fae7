package unnamed;

import app.midlet.MainMidlet;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * MGB模拟器游戏主循环
 */
public class GameLoop extends GameCanvas implements Runnable {
	
	private Image logoImage;
	private Image logoImage2;
	// 0/1：退出确认的是/否；4-7 位：菜单页；8-11 位：存档位；12-15 位：读档位
	private int pageCount;
	private String[] labels;
	
	private static byte[] memory;
	private static boolean inGame;
	private MainMidlet midlet;
	private long startTime;
	private long elapsedTime;
	private static int[] lookupTable;
	private static int[] auxTable;
	private static boolean finished;
	private static boolean pressEnabled;
	private static int directionKeys;
	private static int actionKeys;
	
	/**
	 * Input is ignored entirely until pressEnabled is set. In game, keys set bits in actionKeys
	 * (directions) or directionKeys (buttons), and byte 0xFF0F gets bit 0x10 on every press and
	 * release.
	 */
	public void keyPressed(int keyCode) {
		if (this.pressEnabled == false) return;
		if (this.inGame) {
			switch (keyCode) {
			// Right soft key opens the exit prompt with "no" (pageCount 1) highlighted.
			case -7: // soft key
				this.resume();
				this.pageCount = 1;
				Graphics g = this.getGraphics();
				this.drawTitleScreen(g);
				this.drawExitConfirm(g);
				this.flushGraphics();
				break;
			// Left soft key opens the menu on tab 1 (pageCount 16 = 0x10). Blanking the labels
			// makes drawArchiveList re-read all three slots.
			case -6: // soft key
				this.resume();
				this.pageCount = 16;
				this.labels[0] = "";
				this.labels[1] = "";
				this.labels[2] = "";
				g = this.getGraphics();
				this.drawTitleScreen(g);
				this.drawTabs(g);
				this.flushGraphics();
				this.elapsedTime = System.currentTimeMillis() - this.startTime;
				break;
			case -1: case 49: case 50: // UP_KEY
				this.actionKeys |= 0x4;
				this.memory[0xFF0F] |= 0x10;
				break;
			case -2: case 56: // DOWN_KEY
				this.actionKeys |= 0x8;
				this.memory[0xFF0F] |= 0x10;
				break;
			case -3: case 52: // LEFT_KEY
				this.actionKeys |= 0x2;
				this.memory[0xFF0F] |= 0x10;
				break;
			case -4: case 53: case 54: // RIGHT_KEY
				this.actionKeys |= 0x1;
				this.memory[0xFF0F] |= 0x10;
				break;
			case -5: case 42: // OK_KEY
				this.directionKeys |= 0x8;
				this.memory[0xFF0F] |= 0x10;
				break;
			case 35: // # KEY
				this.directionKeys |= 0x1;
				this.memory[0xFF0F] |= 0x10;
				break;
			case 57: // 9 KEY
				this.directionKeys |= 0x2;
				this.memory[0xFF0F] |= 0x10;
				break;
			case 55: // 7 KEY
				this.directionKeys |= 0x4;
				this.memory[0xFF0F] |= 0x10;
				break;
			}
		} else {
			switch (keyCode) {
			case -7: // soft key
				this.pause();
				break;
			case -6: // soft key
				this.pause();
				break;
			// In the menu, pageCount 0 quits, 1 leaves the prompt, and otherwise the action
			// depends on the tab in bits 4-7.
			case -5: { // OK_KEY
				if (this.pageCount == 0) {
					this.midlet.notifyDestroyed();
					break;
				}
				if (this.pageCount == 1) {
					this.pause();
					break;
				}
				Graphics g = this.getGraphics();
				int page = (this.pageCount & 0x00F0) >>> 4;
				if (page == 1) { // 存档
					// A slot field of 0 means the list is not open yet. The first OK opens it with
					// slot 1 (0x100) selected, and later OKs save to index slot-1 and cache the
					// returned label.
					int saveSlot = (this.pageCount & 0x0F00) >>> 8;
					if (saveSlot == 0) {
						this.pageCount |= 0x100;
						this.drawArchiveList(g, 0);
					} else {
						this.labels[saveSlot - 1] = this.saveGame(saveSlot - 1);
						this.drawArchiveList(g, saveSlot - 1);
					}
				} else if (page == 2) { // 读档
					// The first OK opens the load list. The second loads index slot-1 and leaves
					// the menu.
					int loadSlot = (this.pageCount & 0xF000) >>> 12;
					if (loadSlot != 0) {
						this.loadGame(loadSlot - 1, false);
						this.pause();
						break;
					}
					this.pageCount |= 0x1000;
					this.drawArchiveList(g, 0);
				} else if (page == 3) { // 键盘
					this.drawKeypadHelp(g);
				} else if (page == 4) { // 关于
					this.drawAbout(g);
				}
				this.flushGraphics();
				break;
			}
			case -4: // RIGHT_KEY
				if (this.pageCount == 0) {
					Graphics g = this.getGraphics();
					this.pageCount = 1;
					this.drawExitConfirm(g);
					this.flushGraphics();
					break;
				}
				// The tab is capped at 4 (0x40). Masking with 0xFF drops any open slot selection,
				// so a list closes when the tab changes. For example, 0x210 becomes 0x20.
				if ((this.pageCount & 0x00F0) < 0x40) {
					Graphics g = this.getGraphics();
					this.pageCount &= 0xFF;
					this.pageCount += 0x10;
					this.drawTitleScreen(g);
					this.drawTabs(g);
					this.flushGraphics();
				}
				break;
			case -3: // LEFT_KEY
				if (this.pageCount == 1) {
					Graphics g = this.getGraphics();
					this.pageCount = 0;
					this.drawExitConfirm(g);
					this.flushGraphics();
					break;
				}
				// The tab never drops below 1 (0x10).
				if ((this.pageCount & 0x00F0) > 0x10) {
					Graphics g = this.getGraphics();
					this.pageCount &= 0xFF;
					this.pageCount -= 0x10;
					this.drawTitleScreen(g);
					this.drawTabs(g);
					this.flushGraphics();
				}
				break;
			case -2: { // DOWN_KEY
				// A slot field of 1-3 maps to list rows 0-2. Drawing row saveSlot highlights the
				// next row before the field is incremented. For example, slot 2 draws row 2 and
				// becomes slot 3.
				int saveSlot = (this.pageCount & 0x0F00) >>> 8;
				if (saveSlot > 0 && saveSlot < 3) {
					this.drawArchiveList(this.getGraphics(), saveSlot);
					this.pageCount += 0x100;
					this.flushGraphics();
					break;
				}
				int loadSlot = (this.pageCount & 0xF000) >>> 12;
				if (loadSlot > 0 && loadSlot < 3) {
					this.drawArchiveList(this.getGraphics(), loadSlot);
					this.pageCount += 0x1000;
					this.flushGraphics();
				}
				break;
			}
			case -1: { // UP_KEY
				int saveSlot = (this.pageCount & 0x0F00) >>> 8;
				// Row saveSlot-2 is the row above the current one (index slot-1).
				if (saveSlot > 1) {
					this.drawArchiveList(this.getGraphics(), saveSlot - 2);
					this.pageCount -= 0x100;
					this.flushGraphics();
					break;
				}
				int loadSlot = (this.pageCount & 0xF000) >>> 12;
				if (loadSlot > 1) {
					this.drawArchiveList(this.getGraphics(), loadSlot - 2);
					this.pageCount -= 0x1000;
					this.flushGraphics();
				}
				break;
			}
			}
		}
	}
	
	public void keyReleased(int keyCode) {
		if (this.finished == false) return;
		switch (keyCode) {
		case -1: case 49: case 50: // UP_KEY
			// Each mask clears exactly the bit that the press set, within 4 bits. For example, 0xB
			// = 1011b clears 0x4.
			this.actionKeys &= 0xB;
			this.memory[0xFF0F] |= 0x10;
			break;
		case -2: case 56: // DOWN_KEY
			this.actionKeys &= 0x7;
			this.memory[0xFF0F] |= 0x10;
			break;
		case -3: case 52: // LEFT_KEY
			this.actionKeys &= 0xD;
			this.memory[0xFF0F] |= 0x10;
			break;
		case -4: case 53: case 54: // RIGHT_KEY
			this.actionKeys &= 0xE;
			this.memory[0xFF0F] |= 0x10;
			break;
		case -5: case 42: // OK_KEY
			this.directionKeys &= 0x7;
			this.memory[0xFF0F] |= 0x10;
			break;
		case 35: // # KEY
			this.directionKeys &= 0xE;
			this.memory[0xFF0F] |= 0x10;
			break;
		case 57: // 9 KEY
			this.directionKeys &= 0xD;
			this.memory[0xFF0F] |= 0x10;
			break;
		case 55: // 7 KEY
			this.directionKeys &= 0xB;
			this.memory[0xFF0F] |= 0x10;
			break;
		}
	}
	
	/**
	 * The layout is fixed for a 240-pixel-wide screen. The white area covers y 30-216, and the
	 * black bar at y 216-246 holds the tab or prompt text drawn at y 218.
	 */
	private void drawTitleScreen(Graphics g) {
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
	 * The active tab is drawn white and the others grey.
	 */
	private void drawTabs(Graphics g) {
		int page = (this.pageCount & 0x00F0) >>> 4;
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
	 * pageCount 0 highlights "yes" and pageCount 1 highlights "no".
	 */
	private void drawExitConfirm(Graphics g) {
		Font f = g.getFont();
		if (this.pageCount == 0) g.setColor(0xFFFFFF);
		else g.setColor(0x7F7F7F);
		g.drawString("是", 10, 218, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x7F7F7F);
		g.drawString("退出游戏？", (240 - f.stringWidth("退出游戏？")) / 2, 218, Graphics.TOP | Graphics.LEFT);
		if (this.pageCount == 1) g.setColor(0xFFFFFF);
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
	
	private void drawKeypadHelp(Graphics g) {
		int x0 = 75;
		int y0 = 58;
		g.setColor(0xFFFFFF);
		g.fillRect(0,  30, 240, 186);
		g.setColor(0x7F7F7F);
		// The grid is 3 columns by 4 rows of 30x20 cells, starting 20 pixels below y0. Digits 1-9
		// fill the first three rows, and * and # sit in the fourth row at y0+80.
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
		g.drawString("A", x0 + 98, y0 + 60, Graphics.TOP | Graphics.LEFT);
		g.drawLine(x0 + 87, y0 + 90, x0 + 96, y0 + 90);
		g.drawString("B", x0 + 98, y0 + 80, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawArchiveList(Graphics g, int selectedItem) {
		g.setColor(0xFFFFFF);
		g.fillRect(0,  25, 240, 186);
		g.setColor(0x000000);
		// The highlight bar at y 35+30*row lines up with the text at 34+30*row.
		g.fillRect(5, 35 + selectedItem * 30, 230, 20);
		for (int i = 0; i < 3; i++) {
			if (i == selectedItem) g.setColor(0xFFFFFF);
			else g.setColor(0x999999);
			// A blank label means the slot has not been read yet. If loadGame(i, true) still
			// yields "", the slot is shown as empty.
			if (labels[i] == "") labels[i] = this.loadGame(i, true);
			if (labels[i] == "") g.drawString("纪 录 " + (i + 1) + " (无)", 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
			else g.drawString(labels[i], 10, 34 + i * 30, Graphics.TOP | Graphics.LEFT);
		}
	}
}
