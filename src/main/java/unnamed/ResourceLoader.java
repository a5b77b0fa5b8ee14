/*
 * Reads a string table from a resource, lazily loads the images named in its first group, builds
 * text buffers from the texts that Actor provides for the selected language, and keeps byte
 * records in an RMS record store. Text setup runs through skipHeader, initCount and then
 * selectIndex, and each of the last two rebuilds the buffers through parseBuffers. Texts
 * containing the "%" placeholder are also kept as templates that setBuffer fills in. Records pass
 * through recordCache: loadRecord fills it from the store, setRecordCache replaces an entry, and
 * saveRecord writes an entry back with a marker byte in front.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import telvaro.Engine;

/**
 * Loads string tables, images and data from JAR resources,
 * builds the text buffers and keeps records in an RMS
 * record store.
 */
public final class ResourceLoader {

    /**
     * Indexed as [group][index] and null until loadStrings has read the group count.
     */
    private static String[][] stringTable;
    /**
     * Parallel to stringTable[currentGroup] and created by selectGroup; a null entry means the
     * image has not been loaded yet or was cleared.
     */
    private static Image[] images;
    private static String recordStoreName;
    /**
     * One entry per slot, held without the leading marker byte that the stored record carries.
     */
    private static byte[][] recordCache;
    private static int headerOffset;
    private static int bufferCount;
    private static int languageCount;
    private static int currentIndex = -1;
    private static int currentGroup = -1;
    /**
     * Parallel arrays of length bufferCount; a templates entry is non-null only where the text
     * holds the placeholder.
     */
    private static Badge[] buffers;
    private static Badge[] templates;
    private static Badge placeholder =
            new Badge("%");

    /**
     * The expected format is one unsigned byte for the group count, then, for each group, an
     * unsigned short count followed by that many modified UTF-8 strings. Any exception is
     * swallowed. A missing resource leaves stringTable unchanged, and a read error after the group
     * count leaves a partly filled table.
     */
    public static void loadStrings(String resName) {
        try {
            DataInputStream dis = openStream(resName);
            int groupCount = dis.readUnsignedByte();
            stringTable =
                    new String[groupCount][];
            for (int g = 0; g < groupCount; g++) {
                int strCount =
                        dis.readUnsignedShort();
                stringTable[g] =
                        new String[strCount];
                for (int s = 0; s < strCount; s++) {
                    stringTable[g][s] =
                            dis.readUTF();
                }
            }
            dis.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns null only when no table is loaded; a group outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] getStringArray(
            int group) {
        return stringTable != null
                ? stringTable[group] : null;
    }

    public static String getString(
            int group, int index) {
        return stringTable != null
                ? stringTable[group][index] : null;
    }

    public static final Badge toBuffer(
            String str) {
        Badge buf = new Badge(str.length(), 0);
        buf.appendText(str);
        return buf;
    }

    public static Badge getBuffer(int index) {
        // Returns null outside 0..bufferCount-1 and for indices below headerOffset, which
        // parseBuffers never fills.
        return buffers != null
                && index >= 0
                && index < bufferCount
                ? buffers[index] : null;
    }

    /**
     * Replaces the placeholder in the template at {@code dest}
     * with {@code value}.
     */
    @SuppressWarnings("unused")
    public static void setBuffer(
            int dest, Badge value) {
        // The result is always rebuilt from its template, so repeated calls
        // replace the value instead of stacking it. The placeholder is "%" plus the one character
        // after it, which is why pos + 2 is skipped. For example, "A%1B" with "42" gives "A42B".
        if (buffers != null && value != null
                && templates[dest] != null) {
            // Only the first placeholder is found and replaced.
            int pos = templates[dest]
                    .indexOf(placeholder, 0);
            if (pos != -1) {
                buffers[dest] =
                        templates[dest]
                        .substring(0, pos)
                        .append(value)
                        .append(
                                templates[dest]
                                .substring(pos + 2,
                                        templates[dest].length()));
            }
        }
    }

    public static void copyBuffer(
            int dest, int src) {
        // If src is out of range or unfilled, getBuffer returns null and setBuffer leaves dest
        // unchanged.
        setBuffer(dest, getBuffer(src));
    }

    @SuppressWarnings("unused")
    public static void loadData(
            String resName) {
        try {
            byte[] data =
                    readBytes(resName);
            // Actor.load returns the value kept as the language count; on failure the previous
            // count stays.
            languageCount = Actor.load(data);
        }
        catch (Exception e) {
        }
    }

    private static void parseBuffers() {
        // With bufferCount 0 the existing arrays are kept as they are.
        if (bufferCount > 0) {
            // Fresh arrays are allocated on each call, so values from earlier setBuffer calls are
            // discarded, and entries below headerOffset remain null.
            buffers = new Badge[bufferCount];
            templates =
                    new Badge[bufferCount];
            Badge newline =
                    new Badge("\n");
            for (int i = headerOffset;
                    i < bufferCount; i++) {
                buffers[i] =
                        Actor.getText(i, null);
                // Line breaks are stored as '|'
                if (buffers[i].indexOf(newline, 0) != -1) {
                    // Only texts that contain a newline are rebuilt; every other entry keeps the
                    // Badge returned by Actor.
                    buffers[i] = toBuffer(
                            buffers[i].toString()
                            .replace('\n', '|'));
                }
                // Texts with a placeholder are kept as templates
                if (buffers[i].indexOf(
                        placeholder,
                        0) != -1) {
                    // The template and the buffer start out as the same Badge; setBuffer later
                    // assigns a rebuilt Badge to buffers[i] and leaves templates[i] in place.
                    templates[i] =
                            buffers[i];
                }
            }
        }
    }

    public static final void skipHeader(
            int flag) {
        // Must be called before initCount, since bufferCount is computed from this offset.
        headerOffset = 2;
    }

    @SuppressWarnings("unused")
    public static void initCount(
            int mode) {
        // For example, 10 texts with offset 2 give bufferCount 12, with texts at indices 2..11.
        bufferCount =
                Actor.getCount(1) + headerOffset;
        parseBuffers();
    }

    @SuppressWarnings("unused")
    public static int getLanguageCount() {
        return languageCount;
    }

    public static void selectIndex(
            int index, boolean reload) {
        // Only a different index within 0..languageCount-1 is selected, and selecting re-parses all
        // buffers.
        if (currentIndex != index
                && index >= 0
                && index < languageCount) {
            // The language is switched before parseBuffers so that the buffers are read from the
            // new language.
            Actor.select(index);
            // Recording the index makes a repeated selection of the same language a no-op.
            currentIndex = index;
            parseBuffers();
        }
    }

    public static void selectGroup(
            int group) {
        // The active group becomes 0 on the first call. The image cache is sized to group 0's
        // string count and created only once, and only if strings are already loaded.
        if (currentGroup != 0) {
            currentGroup = 0;
            if (images == null
                    && stringTable != null) {
                images = new Image[

                                           stringTable[currentGroup].length];
            }
        }
    }

    public static Image getImage(int index) {
        if (images != null) {
            // An image is loaded on its first request from the path stored at the same index and
            // then cached. A failed load stores null, so the next call tries again.
            if (images[index] == null) {
                images[index] = loadImage(
                        stringTable[currentGroup][index]);
            }
            return images[index];
        }
        return null;
    }

    public static void clearImage(int index) {
        if (images != null) {
            images[index] = null;
        }
    }

    public static void setRecordStore(
            String name, int slots) {
        recordStoreName = name;
        // Any previously cached records are discarded, and the new cache has two slots.
        recordCache = new byte[2][];
    }

    @SuppressWarnings("unused")
    public static byte[] loadRecord(
            int slot, boolean load) {
        byte[] data = null;
        RecordStore rs = null;
        try {
            if (recordStoreName != null) {
                // The store is opened without being created, so a missing store throws, the
                // exception is caught, and null is returned.
                rs = RecordStore.openRecordStore(
                        recordStoreName, false);
                if (rs != null
                        && rs.getNumRecords() > slot) {
                    // Record IDs in RMS start at 1, so slot s is stored as record s + 1.
                    byte[] rec =
                            rs.getRecord(slot + 1);
                    rs.closeRecordStore();
                    // Clearing rs keeps the cleanup below from closing the store a second time.
                    rs = null;
                    // Valid records start with the 127 marker byte
                    if (rec[0] == Byte.MAX_VALUE) {
                        byte[] copy = new byte[
                                rec.length - 1];
                        System.arraycopy(rec, 1,
                                copy, 0, copy.length);
                        recordCache[slot]
                                = copy;
                        data = copy;
                    }
                }
            }
        }
        catch (Exception e) {
        }
        // Reached with an open store only when an exception occurred after the store was opened.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception e) {
            }
        }
        return data;
    }

    public static void setRecordCache(
            int slot, byte[] data) {
        if (recordCache != null) {
            recordCache[slot] = data;
        }
    }

    public static void saveRecord(int slot) {
        // Nothing is written while Engine.saveSlot is -1.
        if (Engine.saveSlot == -1) return;
        if (recordStoreName == null
                || recordCache == null
                || recordCache[slot] == null) {
            return;
        }
        RecordStore rs = null;
        try {
            if (recordStoreName != null) {
                rs = RecordStore.openRecordStore(
                        recordStoreName, true);
                // The stored record is the cached data preceded by the 127 marker that loadRecord
                // checks for.
                byte[] record =
                        new byte[

                                 recordCache[slot].length + 1 ];
                record[0] = Byte.MAX_VALUE;
                System.arraycopy(
                        recordCache[slot], 0,
                        record, 1,
                        recordCache[slot].length);
                int numRecords =
                        rs.getNumRecords();
                // Example: a store holding 1 record, saving slot 3, adds fillers for i = 1 and 2
                // and then the data, which becomes record 4, that is slot 3 + 1.
                if (numRecords <= slot) {
                    // Fill missing slots with placeholder records
                    byte[] filler
                            = { 0 };
                    for (int i = numRecords;
                            i < slot; i++) {
                        rs.addRecord(filler, 0, 1);
                    }
                    rs.addRecord(record, 0,
                            record.length);
                }
                else {
                    // An existing slot is overwritten in place under the same record ID.
                    rs.setRecord(slot + 1, record,
                            0, record.length);
                }
                rs.closeRecordStore();
                rs = null;
            }
        }
        catch (Exception e) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception e) {
            }
        }
    }

    public static Image loadImage(
            String path) {
        if (path != null) {
            // The leading slash resolves the path from the root of the JAR.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            try {
                return Image.createImage(path);
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    public static Image decodeImage(
            byte[] imageData,
            byte[] palette,
            int paletteIndex) {
        int offset = -1;
        // Locate the PNG "PLTE" chunk tag
        for (int i = 0; i < imageData.length; i++) {
            if (imageData[i] == 80
                    && imageData[i + 1] == 76
                    && imageData[i + 2] == 84
                    && imageData[i + 3] == 69) {
                // The offset points just past the four-byte tag, where the chunk data begins.
                offset = i + 4;
                break;
            }
        }
        return applyPalette(imageData,
                palette, paletteIndex, offset);
    }

    private static Image applyPalette(
            byte[] imageData,
            byte[] palette,
            int paletteIndex,
            int offset) {
        // palette[0] holds the number of palettes that follow
        int pSize =
                (palette.length - 1) / palette[0];
        for (int i = 0; i < pSize; i++) {
            // imageData is changed in place before it is decoded, so the caller's array keeps the
            // chosen palette.
            imageData[offset + i] =
                    palette[1 +
                            (pSize * paletteIndex) + i];
        }
        try {
            return Image.createImage(imageData,
                    0, imageData.length);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream openStream(
            String resName) {
        if (resName != null) {
            if (!resName.startsWith("/")) {
                resName = "/" + resName;
            }
            try {
                // The String class is used only to reach getResourceAsStream; the absolute name
                // keeps the lookup from being relative to its package.
                return new DataInputStream(
                        ".".getClass()
                        .getResourceAsStream(resName));
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    public static byte[] readBytes(
            String resName) {
        InputStream is = null;
        try {
            if ((is = openStream(resName)) == null) {
                return null;
            }
            int len;
            // The data is read in 128-byte chunks into a growing buffer until read returns -1.
            byte[] chunk = new byte[128];
            ByteArrayOutputStream baos =
                    new ByteArrayOutputStream();
            while ((len = is.read(chunk)) != -1) {
                baos.write(chunk, 0, len);
            }
            is.close();
            return baos.toByteArray();
        }
        catch (Exception e) {
            // Closes the stream if a read error left it open.
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception e2) {
                }
            }
            // null is returned both for a null name and for any read failure, so callers cannot
            // tell the two apart.
            return null;
        }
    }
}
