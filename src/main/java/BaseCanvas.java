import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// The frame loop: update(), then the paint, at a fixed frame rate
public abstract class BaseCanvas extends FullCanvas implements Runnable {
    private static final int FRAME_RATE = 15;
    private static int width;
    private static int height;
    private boolean painted;

    /**
     * Width and height are static and taken when the first canvas is built: screenWidth() and
     * screenHeight() return 0 before that.
     */
    protected BaseCanvas() {
        width = getWidth();
        height = getHeight();
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public final void startLoop() {
        new Thread(this).start();
    }

    // Ends when MicroEmulator interrupts the MIDlet's threads after the MIDlet has ended
    public final void run() {
        try {
            while (true) {
                // One frame lasts 1000 / 15 = 66 ms, the integer division dropping the remainder.
                long frameEnd = System.currentTimeMillis() + 1000 / FRAME_RATE;
                synchronized (this) {
                    update();
                    // Cleared before repaint(), so a paint from an earlier frame cannot end this
                    // frame's wait.
                    painted = false;
                    repaint();
                    // Waits for the paint, but not past the frame: once the MIDlet has ended no paint comes
                    long rest;
                    while (!painted && (rest = frameEnd - System.currentTimeMillis()) > 0) {
                        wait(rest);
                    }
                }
                long rest = frameEnd - System.currentTimeMillis();
                // Sleeps at least 1 ms even when the frame ran over, so the thread still gives way
                // and an interrupt still ends the loop.
                Thread.sleep(rest > 0 ? rest : 1);
            }
        } catch (InterruptedException e) {
            System.out.println("Frame loop ended.");
        }
    }

    protected final void paint(Graphics g) {
        synchronized (this) {
            ImageBank.setGraphics(g);
            render(g);
            // Set under the same lock that run() waits on; notifyAll() then wakes it.
            painted = true;
            notifyAll();
        }
    }

    public static int screenWidth() {
        return width;
    }

    public static int screenHeight() {
        return height;
    }

    public static int ticksPerSecond() {
        return FRAME_RATE;
    }

    // The left soft key selects and confirms; the right one goes back
    public final boolean primaryKeyOnLeft() {
        return true;
    }

    public final boolean secondaryKeyOnLeft() {
        return false;
    }
}
