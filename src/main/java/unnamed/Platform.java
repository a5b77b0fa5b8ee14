package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import telvaro.TextRenderer;

/**
 * Handset-specific services for the engine: the first-run language choice, the font that menu
 * layout measures with, the per-frame graphics reset and the language names of the language lists.
 */
public final class Platform {
    private static TextRenderer font;
    private static int mode;

    /**
     * A plain MIDP 2.0 handset needs no setup.
     */
    public static void init(MIDlet midlet) {
    }

    /**
     * Returns the slot to use, or -1 - row to ask the user with the cursor on that row. A single
     * language is taken at once; otherwise a preferred slot only places the cursor.
     */
    public static int chooseSlot(int preferred) {
        if (ResourceLoader.getLanguageCount() == 1) {
            return 0;
        }
        return -1 - Math.max(preferred, 0);
    }

    public static void setFont(Object fontHandle) {
        font = (TextRenderer) fontHandle;
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    /**
     * 0 while the game's own screens run, 2 while the more-games dialog has the display.
     */
    public static void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Undoes any translation and clip left by the previous frame, such as the play HUD's offset.
     */
    public static void beginFrame(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Text 0 (which = 0, the language's name) or 1 (the language-choice heading) of the language
     * at index, readable before any language is selected.
     */
    public static Badge getLabel(int index, int which, Badge unused) {
        return Actor.getText(index, which);
    }
}
