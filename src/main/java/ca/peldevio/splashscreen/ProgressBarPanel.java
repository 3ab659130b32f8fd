package ca.peldevio.splashscreen;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

// JPanel that paints the background image plus the progress bar.
//
// Everything is composed into an off-screen ARGB buffer first and then blitted to the screen in one call. If the
// background hasn't been set yet, only the bar is drawn on a transparent buffer.
//
// The bar rectangle is pre-computed and passed to repaint() so only the bar strip is dirtied each tick, not the whole panel.
public class ProgressBarPanel extends JPanel {
    private float progress = 0f;
    private int barHeight = 8;
    private int barMargin = 6;
    private Image background;
    private BufferedImage frameBuffer;

    public ProgressBarPanel() {
        // Not opaque, so Swing paints whatever lies behind before this panel draws its partly
        // transparent pixels.
        setOpaque(false);
        // Swing's double buffering is off because paintComponent composes into its own off-screen
        // buffer.
        setDoubleBuffered(false);
    }

    public void setBackgroundImage(Image image) {
        background = image;
        // Dropping the buffer makes the next paint allocate a fresh, fully transparent one.
        frameBuffer = null;
        repaint();
    }

    public void setBarHeight(int h) {
        // The old strip is dirtied too, so a taller old bar leaves no stale pixels.
        final Rectangle old = barBounds();
        barHeight = h;
        revalidate();

        Rectangle b = barBounds();
        if (b != null) {
            repaint(b.union(old));
        }
    }

    public void setProgress(float p) {
        // NaN and infinities become 0 and everything else is clamped to [0, 1], e.g. 1.3 -> 1 and
        // -0.2 -> 0.
        final float next = Float.isFinite(p) ? Math.max(0f, Math.min(1f, p)) : 0f;
        if (next == progress) {
            return; // nothing to do; skip repaint entirely
        }
        progress = next;
        Rectangle b = barBounds();
        if (b != null) {
            repaint(b);
        }
    }

    public float getProgress() {
        return progress;
    }

    // The bar's rectangle in panel coordinates. +1 margin on top/bottom to cover the border stroke.
    private Rectangle barBounds() {
        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        // With height 100, margin 6 and bar 8: top = 86, so the dirty rect spans y 85..94 (height
        // 10) to include the half-pixel stroke above and below.
        final int top = h - barMargin - barHeight;
        return new Rectangle(0, Math.max(0, top - 1), w, barHeight + 2);
    }

    private void ensureBuffer(int w, int h) {
        if (frameBuffer == null || frameBuffer.getWidth() != w || frameBuffer.getHeight() != h) {
            // Each side is at least 1 because BufferedImage rejects non-positive sizes.
            frameBuffer = new BufferedImage(Math.max(1, w), Math.max(1, h),
                    BufferedImage.TYPE_INT_ARGB);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        final int panelW = getWidth();
        final int panelH = getHeight();
        if (panelW <= 0 || panelH <= 0) {
            return;
        }

        final Rectangle clip = g.getClipBounds();
        ensureBuffer(panelW, panelH);

        // A null clip, or one covering the whole panel, means the whole buffer is rebuilt.
        final boolean fullRepaint = (clip == null || coversPanel(clip, panelW, panelH));

        final Graphics2D buf = frameBuffer.createGraphics();
        try {
            buf.setClip(clip != null ? clip : new Rectangle(0, 0, panelW, panelH));
            if (fullRepaint) {
                // Clear resets pixels to fully transparent, so the previous frame cannot show
                // through the translucent bar.
                buf.setComposite(AlphaComposite.Clear);
                buf.fillRect(0, 0, panelW, panelH);
                buf.setComposite(AlphaComposite.SrcOver);

                // If background isn't loaded yet, leave the buffer transparent.
                if (background != null) {
                    buf.drawImage(background, 0, 0, panelW, panelH, null);
                }
                drawBar(buf, panelW, panelH);
            } else {
                // Clear and redraw only the clip region, copying the matching part of the background.
                buf.setComposite(AlphaComposite.Clear);
                buf.fillRect(clip.x, clip.y, clip.width, clip.height);
                buf.setComposite(AlphaComposite.SrcOver);
                if (background != null) {
                    // Scaled to the panel as in a full repaint; buf's clip keeps it to the clip region.
                    buf.drawImage(background, 0, 0, panelW, panelH, null);
                }
                // Draw the bar only if the clip region overlaps it.
                final Rectangle bar = barBounds();
                if (bar != null && clip.intersects(bar)) {
                    drawBar(buf, panelW, panelH);
                }
            }
        } finally {
            buf.dispose();
        }

        // The whole buffer is drawn, but g's clip limits what actually changes on screen.
        g.drawImage(frameBuffer, 0, 0, null);

        // Flush the native graphics pipeline so the frame is pushed out before we return.
        Toolkit.getDefaultToolkit().sync();
    }

    private void drawBar(Graphics2D buf, int panelW, int panelH) {
        final int x = barMargin;
        final int y = panelH - barMargin - barHeight;
        final int w = panelW - barMargin * 2;
        final int h = barHeight;
        if (w <= 0 || h <= 0) {
            return;
        }

        // An arc equal to the bar height gives fully rounded ends.
        final float arc = h;
        buf.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        buf.setColor(new Color(0, 0, 0, 110));
        buf.fill(new RoundRectangle2D.Float(x, y, w, h, arc, arc));

        buf.setColor(Color.WHITE);
        buf.setStroke(new BasicStroke(1f));
        buf.draw(new RoundRectangle2D.Float(x, y, w, h, arc, arc));

        final float fillW = w * progress;
        // Fills under half a pixel wide are skipped; e.g. w 288 at progress 0.25 gives 72.
        if (fillW > 0.5f) {
            // The arc is capped at the fill width so a short fill still rounds correctly.
            final float fillArc = Math.min(arc, fillW);
            buf.setColor(Color.WHITE);
            buf.fill(new RoundRectangle2D.Float(x, y, fillW, h, fillArc, fillArc));
        }
    }

    private static boolean coversPanel(Rectangle clip, int w, int h) {
        return clip.x <= 0 && clip.y <= 0
                && clip.x + clip.width >= w && clip.y + clip.height >= h;
    }
}
