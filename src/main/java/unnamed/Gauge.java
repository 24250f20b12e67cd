/*
 * Draws a labelled progress bar whose fill is step percent of the inner width, clamped to 0..100.
 * While a timer is set, it advances phase every 150 ms from the timer thread, marks the item dirty
 * and asks ScreenManager to repaint. paintContent then also draws a block that slides back and
 * forth over the bar.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * A progress bar with a label. setStep sets the progress in percent; while auto-update runs, a
 * block sweeps along the bar on a timer. An indefinite gauge (max < 0) starts auto-updating.
 */
public class Gauge extends MenuItem {
    private final String label;
    private int step;
    private int phase;
    private Timer timer;

    public Gauge(String label, boolean interactive, int max, int initial) {
        this.label = label == null ? "" : label;
        focusable = interactive;
        padX = 6;
        padY = 2;
        if (max < 0) {
            restartAutoUpdate();
        } else {
            // Scales initial to a percentage with integer division: max 40 and initial 10 give 25,
            // and a max of 0 is treated as 1.
            step = initial * 100 / Math.max(1, max);
        }
    }

    public final void setStep(int step) {
        this.step = step;
        dirty = true;
    }

    public final synchronized void stopAutoUpdate() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final synchronized void restartAutoUpdate() {
        // Any running timer is cancelled first, so only one timer drives phase.
        stopAutoUpdate();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // phase cycles 0..19; paintContent folds it into 0..10..1, so the block moves out
                // and then back.
                phase = (phase + 1) % 20;
                dirty = true;
                ScreenManager.repaintCurrent();
            }
        }, 150, 150);
    }

    public int getPreferredHeight(GraphicsContext gc) {
        // Label line, a 1-pixel gap, the 8-pixel bar, one spare pixel, and top and bottom padding.
        return Theme.getFont().getHeight() + 10 + (padY << 1);
    }

    protected void paintContent(GraphicsContext gc, int w, int h) {
        super.paintContent(gc, w, h);
        int lh = Theme.getFont().getHeight();
        gc.setFont(Theme.getFont());
        gc.setColor(color);
        gc.drawString(label, w / 2, padY, Graphics.HCENTER | Graphics.TOP);
        int bw = w - 2 * padX;
        int top = padY + lh + 1;
        gc.setColor(Theme.scrollTrackColor);
        gc.fillRect(padX, top, bw, 8);
        gc.setColor(Theme.selectionColor);
        gc.fillRect(padX, top, bw * Math.min(100, Math.max(0, step)) / 100, 8);
        if (timer != null) {
            gc.setColor(Theme.accentColor);
            // With bw 100 the block is 20 wide and its offset runs from 0 to 80, so at phase 10 it
            // touches the bar's right end.
            gc.fillRect(padX + (bw - bw / 5) * (phase < 10 ? phase : 20 - phase) / 10, top + 2, bw / 5, 4);
        }
        gc.drawRect(padX, top, bw - 1, 7);
    }
}
