/*
 * Paints ProgressBarPanel into images and checks how it clamps progress, the colours of the bar,
 * and how the background is scaled on whole and partial repaints.
 */
package ca.peldevio.splashscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ProgressBarPanelTest {
    @Test
    void progressIsClampedAndNotANumberIsZero() {
        ProgressBarPanel bar = new ProgressBarPanel();
        bar.setProgress(1.3f);
        assertEquals(1f, bar.getProgress());
        bar.setProgress(-0.2f);
        assertEquals(0f, bar.getProgress());
        bar.setProgress(0.5f);
        // NaN gives 0 rather than keeping the earlier 0.5.
        bar.setProgress(Float.NaN);
        assertEquals(0f, bar.getProgress());
    }

    @Test
    void paintsTheFilledPartWhiteAndTheRestDimmed() {
        ProgressBarPanel bar = new ProgressBarPanel();
        bar.setSize(300, 100);
        bar.setProgress(0.5f);
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        bar.paint(g);
        g.dispose();

        // The bar spans x 6..294 and y 86..94; half of its 288 px is filled.
        assertEquals(0xFFFFFFFF, image.getRGB(140, 90));
        // Past the filled 144 px, x 6 to 149, the rest is black at alpha 0x6E; above the bar, with
        // no background image set, pixels stay fully transparent.
        assertEquals(0x6E000000, image.getRGB(160, 90));
        assertEquals(0, image.getRGB(150, 40));
    }

    @Test
    void scalesABackgroundOfAnotherSizeOnWholeAndStripRepaints() {
        BufferedImage background = new BufferedImage(1, 2, BufferedImage.TYPE_INT_ARGB);
        background.setRGB(0, 0, 0xFFFF0000);
        background.setRGB(0, 1, 0xFF0000FF);
        ProgressBarPanel bar = new ProgressBarPanel();
        bar.setSize(100, 100);
        // The 1x2 image is stretched over the 100x100 panel, its red top pixel over the upper half
        // and its blue one over the lower half, as the checks at y 10 and y 70 show.
        bar.setBackgroundImage(background);

        BufferedImage whole = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = whole.createGraphics();
        g.setClip(0, 0, 100, 100);
        bar.paint(g);
        g.dispose();
        assertEquals(0xFFFF0000, whole.getRGB(50, 10));
        assertEquals(0xFF0000FF, whole.getRGB(50, 70));

        // The strip that setProgress dirties: y 85..94, the whole width.
        BufferedImage strip = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        g = strip.createGraphics();
        g.setClip(0, 85, 100, 10);
        bar.paint(g);
        g.dispose();
        // The pixel must be the pure blue of the scaled image, so it lies outside the bar, and the
        // strip repaint must scale the image to the whole panel rather than to its clip.
        assertEquals(0xFF0000FF, strip.getRGB(2, 88));
    }
}
