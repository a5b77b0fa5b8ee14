package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The language text pack read from the "hdr" resource. Layout: u8 language count, u8 header texts
 * per language, u16 body texts per language, then for each language its header and body texts as
 * UTF strings. Text 0 of a language is its own name and text 1 the language-choice heading; the
 * body texts follow from index 2 on, the same indices as ResourceLoader's buffers.
 */
public final class Actor {
    private static String[][] texts;
    private static int[] counts = new int[2];
    private static int current;

    /**
     * Parses the pack, makes language 0 current and returns the language count.
     */
    public static int load(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int languages = in.readUnsignedByte();
        counts[0] = in.readUnsignedByte();
        counts[1] = in.readUnsignedShort();
        texts = new String[languages][counts[0] + counts[1]];
        for (int l = 0; l < languages; l++) {
            for (int i = 0; i < texts[l].length; i++) {
                texts[l][i] = in.readUTF();
            }
        }
        current = 0;
        return languages;
    }

    public static void select(int language) {
        current = language;
    }

    /**
     * Section 0 counts the header texts of a language, section 1 its body texts.
     */
    public static int getCount(int section) {
        return counts[section];
    }

    /**
     * Text index of the current language; callers pass null as the last argument.
     */
    public static Badge getText(int index, Badge unused) {
        return getText(current, index);
    }

    /**
     * Text index of any language, whether it is selected or not.
     */
    public static Badge getText(int language, int index) {
        return new Badge(texts[language][index]);
    }
}
