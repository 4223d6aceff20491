package SelveVik;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JButton;

/**
 * A button drawn over a background image, stretched to the button's size. Without an image it is
 * a plain button.
 */
class ExecuteButton extends JButton {
    private final Image background;

    public ExecuteButton(String text, Image background) {
        super(text);
        this.background = background;
        if (background != null) {
            setContentAreaFilled(false);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, getWidth(), getHeight(), this);
        }
        super.paintComponent(g);
    }
}
