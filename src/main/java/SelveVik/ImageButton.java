package SelveVik;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;

class ImageButton extends JButton {
    private Image background;

    public ImageButton(String text, Image backgroundImage) {
        super(text);
        this.background = backgroundImage;
        // The button is repainted when it gains or loses focus, so the custom look follows the
        // focus state.
        super.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                ImageButton.this.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                ImageButton.this.repaint();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        // An image that is null or not yet loaded (width or height 0 or less, or -1 while pending)
        // falls back to the normal button painting.
        if (this.isImageMissing(this.background)) {
            super.paintComponent(g);
        } else {
            Graphics2D g2d = (Graphics2D)g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = this.getWidth();
            int height = this.getHeight();
            int innerWidth = width - 2;
            int innerHeight = height - 2;
            int x = 1;
            int y = 1;
            // The rounded clip starts at y 0 while the image is drawn at y 1, with a 1-pixel inset
            // on the left and an arc of 4.
            g2d.setClip(new RoundRectangle2D.Float((float)x, 0.0F, (float)innerWidth, (float)innerHeight, 4.0F, 4.0F));
            g2d.drawImage(this.background, x, y, innerWidth, innerHeight, this);
            super.paintComponent(g2d);
            g2d.setColor(Color.WHITE);
            FontMetrics fm = g.getFontMetrics();
            int labelWidth = fm.stringWidth(this.getText());
            int labelHeight = fm.getHeight();
            x = (width - labelWidth) / 2;
            // The baseline sits near the middle. For example, height 30 and text height 16 give
            // (30 + 8) / 2 - 1 = 18.
            y = (height + labelHeight / 2) / 2 - 1;
            g2d.drawString(this.getText(), x, y);
            // These property changes happen inside paint and make the button transparent for the
            // following paints.
            this.setContentAreaFilled(false);
            this.setOpaque(false);
            this.setBorder((new JButton()).getBorder());
            // Only the copy made by create() is disposed; the caller's Graphics is left untouched.
            g2d.dispose();
        }
    }

    private boolean isImageMissing(Image backgroundImage) {
        if (backgroundImage == null) {
            return true;
        } else {
            int width = backgroundImage.getWidth(null);
            int height = backgroundImage.getHeight(null);
            return width <= 0 || height <= 0;
        }
    }
}
