package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.midlet.MainMidlet;

public class SplashCanvas extends Canvas {

    /**
     * Midlet 主类
     */
    private MainMidlet midlet;

    /**
     * 站点名称
     */
    private static String siteName = "www.studio.example";

    /**
     * 页面阶段
     */
    private int screenState;

    private Image logo;

    /**
     * 启动引擎的定时器
     */
    private Timer timer;

    /**
     * 是否已安排启动
     */
    private boolean scheduled;

    public SplashCanvas(MainMidlet midlet, boolean first) {

        this.midlet = midlet;
        // Only the first launch sets state 16; otherwise screenState stays 0 and paint draws
        // nothing.
        if (first)
            screenState = 16;

        try {
            logo = Image.createImage("/e");
        } catch (IOException e) {
        }
        // The timer is made here, before the first paint, so its thread is already waiting when
        // the start is scheduled; the host's MIDlet Timer can miss a task scheduled right after
        // the Timer was made.
        timer = new Timer();
    }

    public void paint(Graphics g) {

        switch (screenState) {

            case 16:

                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                int logoHeight = logo.getHeight();
                // The logo's bottom edge sits on the vertical centre and the site name starts one
                // logo height below it. For example, with a 240 px screen and a 40 px logo, the
                // logo top is at 80 and the text top at 160.
                g.drawImage(logo, (getWidth() - logo.getWidth()) / 2, getHeight() / 2 - logoHeight,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString(siteName, (getWidth() - g.getFont().stringWidth(siteName)) / 2,
                        getHeight() / 2 + logoHeight, Graphics.TOP | Graphics.LEFT);

                // The engine is started from paint, so it only starts once the splash has been
                // drawn at least once; later paints do not start it again.
                startGameLater();
        }
    }

    /**
     * 读取 RecordStore
     */
    public static boolean readRecord(String storeName, int recordId, byte[] data, int offset) {

        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // Record ids start at 1, so any id up to the record count is read as existing. An id
            // past the count, or any exception, returns false.
            if (recordId <= rs.getNumRecords()) {
                rs.getRecord(recordId, data, offset);
                rs.closeRecordStore();
                return true;
            } else {
                rs.closeRecordStore();
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 写入 RecordStore
     */
    public static void writeRecord(String storeName, int recordId, byte[] data, int offset, int len) {

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // An id past the count appends a new record, and the store assigns that record's id,
            // which may differ from recordId.
            if (rs.getNumRecords() < recordId)
                rs.addRecord(data, offset, len);
            else
                rs.setRecord(recordId, data, offset, len);
            rs.closeRecordStore();
        } catch (Exception e) {
            // A failed write leaves the store open; a store that did not open is null.
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * 设置定时器, 延迟启动引擎
     */
    private void startGameLater() {

        if (scheduled)
            return;
        scheduled = true;
        // The 200 ms delay runs on a Timer thread, so startGame is called outside paint. The timer
        // ends once it has started the engine.
        timer.schedule(new TimerTask() {

            public void run() {
                midlet.startGame();
                timer.cancel();
            }
        }, 200);
    }
}
