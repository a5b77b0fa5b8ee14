package unnamed;

/**
 * Mutable text used for every drawn string: the text buffers of ResourceLoader, names, scores and
 * labels. Methods that return a Badge build a new one, except append, which grows this one and
 * returns it for chaining.
 */
public final class Badge {
    private final StringBuffer text;

    public Badge(String string) {
        text = new StringBuffer(string);
    }

    /**
     * An empty text with room for capacity characters; the second argument is not used.
     */
    public Badge(int capacity, int unused) {
        text = new StringBuffer(capacity);
    }

    public final void appendText(String string) {
        text.append(string);
    }

    public final Badge append(Badge other) {
        text.append(other.text);
        return this;
    }

    public final Badge concat(String string) {
        return new Badge(text.toString() + string);
    }

    public final Badge substring(int start, int end) {
        return new Badge(text.toString().substring(start, end));
    }

    public final int indexOf(Badge other, int from) {
        return text.toString().indexOf(other.text.toString(), from);
    }

    public final int length() {
        return text.length();
    }

    public final String toString() {
        return text.toString();
    }
}
