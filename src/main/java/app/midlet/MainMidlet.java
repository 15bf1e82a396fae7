/*
 * Shows a full-screen splash from the constructor. The splash later calls startGame, which makes
 * the GameLoop the current display and runs it on its own thread. The lifecycle callbacks pass
 * resume, pause and stop on to the engine only once it exists.
 */
package app.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameLoop;
import unnamed.SplashCanvas;

public class MainMidlet extends MIDlet {

    public static final int[] romResourceIds = {29, 12};
    public static final int[] romResourceLengths = {13067, 9272};

    // 引擎
    public GameLoop engine;
    // 启动画面
    public SplashCanvas canvas;

    public MainMidlet() {
        showSplash();
    }

    /**
     * 初始启动, 显示启动画面
     */
    public void showSplash() {
        canvas = new SplashCanvas(this, true);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * 启动引擎
     */
    public void startGame() {
        engine = new GameLoop(this);
        Display.getDisplay(this).setCurrent(engine);

        // The same GameLoop object is both the shown display and the Runnable this thread runs.
        Thread thread = new Thread(engine);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public void startApp() throws MIDletStateChangeException {
        // The engine stays null until the splash calls startGame, so an earlier startApp does
        // nothing.
        if (engine != null) {
            engine.resume();
        }
    }

    public void pauseApp() {
        if (engine != null) {
            engine.pause();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (engine != null) {
            engine.stop();
            engine.release();
        }
        engine = null;
    }
}
