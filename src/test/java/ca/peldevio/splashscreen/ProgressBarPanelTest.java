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
        assertEquals(0x6E000000, image.getRGB(160, 90));
        assertEquals(0, image.getRGB(150, 40));
    }
}
