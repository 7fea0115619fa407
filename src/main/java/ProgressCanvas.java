/*
 * Draws a black screen with a message above a framed white bar that fills in proportion to
 * progress over maxProgress. Callers make it current, then call setProgress from a long-running
 * loop; each changed value is painted at once. Finally they call dismiss to show nextDisplayable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas with progress bar: for load and save.
 */
final class ProgressCanvas extends Canvas {

    midlet owner;
    Displayable nextDisplayable;
    int width;
    int height;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boolean firstPaint;
    int progress;
    int maxProgress;
    int stepInterval;
    int lastProgress;
    String message;

    public ProgressCanvas(midlet owner, Displayable nextDisplayable, String message, int stepInterval, int maxProgress) {
        this.owner = owner;
        this.nextDisplayable = nextDisplayable;
        this.stepInterval = stepInterval;
        this.maxProgress = maxProgress;
        this.message = message;
        // Screen size is read once here, so the layout does not follow later size changes.
        width = getWidth();
        height = getHeight();
        firstPaint = true;
        lastProgress = 0;
        progress = 0;
    }

    protected final void paint(Graphics g) {
        // Background, frame and message are drawn only on the first paint; later paints only fill
        // the bar over what is already there.
        if (firstPaint) {
            g.setColor(0x0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xFFFFFF);
            g.drawRect(width / 2 - 51, height / 2 - 11, 102, 22);
            g.drawString(message, width / 2, height / 2 - 15 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            firstPaint = false;
        }
        // The bar is a percentage, 0 to 100 pixels, inside the 102-pixel frame; for example,
        // progress 3 of 12 gives (3*100)/12 = 25 pixels.
        int barWidth = maxProgress > 0 ? ((progress * 100) / maxProgress) : 0;
        if (barWidth > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(width / 2 - 50, height / 2 - 10, barWidth, 21);
        }
    }

    public final void setProgress(int index) {
        // Only indices divisible by stepInterval update the bar, so stepInterval must be nonzero,
        // since index % 0 throws ArithmeticException. With 1 every index counts.
        if (index % stepInterval == 0) {
            progress = index;
            if (progress > maxProgress) {
                progress = maxProgress;
            }
            if (progress != lastProgress) {
                repaint();
                // serviceRepaints forces the pending paint to finish now, so the bar advances
                // while the caller's loop still holds the thread.
                serviceRepaints();
            }
            lastProgress = progress;
        }
    }

    public final void dismiss() {
        Display.getDisplay(owner).setCurrent(nextDisplayable);
    }

    /**
     * Empty override: key presses are ignored while progress is shown.
     */
    public final void keyPressed(int key) {
    }
}
