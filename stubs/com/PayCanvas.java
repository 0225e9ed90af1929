// Stand-in for the SMS billing screen, which no registry serves. It shows the item's name, text
// and price and, on any key, answers unpaid and hands the screen back to the game: nothing here
// can answer paid.
package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * paySms only stores the name, text, price and colours for paint, which wraps the text greedily
 * into lines at most 10 pixels narrower than the screen and then lets the game draw on top; a key
 * press reports result 0.
 */
public final class PayCanvas extends Canvas {
    private final MIDlet midlet;
    private final SmsPay game;
    private String name = "";
    private String text = "";
    private int price;
    private int textColor;
    private int backColor;

    public PayCanvas(MIDlet midlet, SmsPay game, String provider, String player, String channel,
                     String appId, int width, int height, boolean confirm, boolean fullScreen) {
        this.midlet = midlet;
        this.game = game;
        setFullScreenMode(fullScreen);
    }

    public void paySms(boolean confirm, int item, String name, String text, int price, int textColor,
                       int backColor, char separator, String code, String channel, boolean repeat,
                       String address) {
        this.name = name;
        this.text = text;
        this.price = price;
        this.textColor = textColor;
        this.backColor = backColor;
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(textColor);
        graphics.drawString(name, getWidth() / 2, 20, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(price + " SMS", getWidth() / 2, 45, Graphics.TOP | Graphics.HCENTER);
        int y = 70;
        int start = 0;
        for (int end = 1; end <= text.length(); ++end) {
            if (end == text.length() || graphics.getFont().stringWidth(text.substring(start, end + 1)) > getWidth() - 10) {
                graphics.drawString(text.substring(start, end), 5, y, Graphics.TOP | Graphics.LEFT);
                y += graphics.getFont().getHeight();
                start = end;
            }
        }
        game.drawOther(graphics);
    }

    protected void keyPressed(int keyCode) {
        game.keyPointerOther();
        game.updateSmsPay(0);
        Display.getDisplay(midlet).setCurrent((Displayable) game);
    }
}
