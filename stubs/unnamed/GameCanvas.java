/*
 * STAND-IN: the maker's more-games dialog (its cross-promotion catalogue) is not part of this
 * project and is not rebuilt. This plain stand-in only lets the engine's more-games screen run:
 * it is shown when the menu opens it, stays ready until any key closes it, and paints through the
 * subclass's paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas {
    private boolean ready;

    protected GameCanvas(int width, int height) {
    }

    public abstract Image getImage(String name);

    protected void onShow(Badge title) {
    }

    protected void onHide(Badge title) {
    }

    public void paint(Graphics g) {
    }

    /** The catalogue data is not read by the stand-in. */
    public void load(byte[] data) {
    }

    public void setItems(Object[] fonts) {
    }

    public void show() {
        ready = true;
        onShow(null);
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    public void handleKey(int keyCode) {
        ready = false;
        onHide(null);
    }

    public void update() {
    }
}
