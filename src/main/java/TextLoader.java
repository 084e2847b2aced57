/*
 * Loads text resources into one 10000-byte buffer and reads them through a shared cursor. A script
 * is a list of entries: each opens with a '<' tag line holding a number and optional '+' separated
 * values, followed by text lines up to the next '<'. loadScript fills the buffer, and readValues
 * puts the cursor after a chosen entry's tag line. readLine, readToTag, wrapText and
 * countLinesToTag then work from that cursor, while replaceRange and insertNewline edit the buffer
 * in place and update length and lineCount.
 */
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

final public class TextLoader {

    public int cursor;
    public int length;
    public byte[] buffer;
    public byte[] buffer2;
    /**
     * When set, findRandomTag returns the first matching tag instead of a random one.
     */
    public boolean firstOnly = false;
    /**
     * Holds either candidate tag positions or parsed tag values; readValues clears it between the
     * two uses.
     */
    private long[] values;
    public static String[] pathPrefixes = {"/txtDlg_", "/txtMisc_", "/txtHelp_", "/txtTown_", "/txtQuest_"};
    public int lineCount;

    public TextLoader() {
        buffer = new byte[10000];
        buffer2 = new byte[1000];
        values = new long[24];
    }

    final public boolean loadScript(int category, int id) {
        String prefix = pathPrefixes[category];
        String path = prefix + Integer.toString(id);

        try {
            java.io.InputStream in = getClass().getResourceAsStream(path + ".txt");
            // A single read fills the buffer, and the zero written after the data marks its end.
            length = in.read(buffer);
            buffer[length] = 0;
            in.close();
            // append the shared file of the id's hundred block (x15)
            if (category == 0 && id != 0 && id != 100 && id != 511 && id != 608) {
                // A newline is added first so the appended text starts on its own line.
                if (buffer[length - 1] != '\n') {
                    buffer[length] = '\n';
                    ++length;
                }
                int i = 0;
                buffer2 = null;
                buffer2 = new byte[1000];
                prefix = pathPrefixes[category];
                String extraPath = prefix + Integer.toString((id / 100) * 100 + 15);
                in = getClass().getResourceAsStream(extraPath + ".txt");
                i = in.read(buffer2);
                in.close();
                System.arraycopy(buffer2, 0, buffer, length, i);
                length += i;
                buffer[length] = 0;
            }

            // these dialogs also get file 99 appended
            if (category == 0 && (id == 600 || id == 603 || id == 606 || id == 609 || id == 201 || id == 204 || id == 207 || id == 210 || id == 511)) {
                if (buffer[length - 1] != '\n') {
                    buffer[length] = '\n';
                    ++length;
                }
                int i = 0;
                buffer2 = null;
                buffer2 = new byte[1000];
                prefix = pathPrefixes[category];
                String extraPath = prefix + Integer.toString(99);
                in = getClass().getResourceAsStream(extraPath + ".txt");
                i = in.read(buffer2);
                in.close();
                System.arraycopy(buffer2, 0, buffer, length, i);
                length += i;
                buffer[length] = 0;
            }

        } catch (Exception e) {
            return false;
        }

        countLines();
        cursor = 0;
        return true;
    }

    final public String[] loadLines(String file) {
        try {
            java.io.InputStream r = getClass().getResourceAsStream(file + ".txt");
            length = r.read(buffer);
            buffer[length] = 0;
            r.close();
            int lines = 0, q;
            int f[] = new int[100];
            // f holds newline positions with -1 in front, so line q spans f[q] + 1 up to f[q + 1].
            // A file ending in a newline yields an empty last string.
            f[0] = -1;

            for (q = 0; q < length; ++q) {
                if (buffer[q] == '\n') {
                    f[++lines] = q;
                }
            }

            f[++lines] = length;
            String[] strings = new String[lines];
            for (q = 0; q < lines; ++q) {
                // A '\r' before each newline is dropped from that line.
                strings[q] = new String(buffer, f[q] + 1, (f[q + 1] - (buffer[f[q + 1] - 1] == '\r' ? 1 : 0)) - (f[q] + 1), "ISO8859_1");
            }
            cursor = 0;
            // Zeroes the first byte, but length keeps the loaded file's size.
            buffer[0] = 0;
            return strings;
        } catch (Exception r) {
        }

        return null;
    }

    final public void countLines() {
        lineCount = 0;
        for (int i = 0; i < length; i++) {
            if (buffer[i] == '\n') {
                ++lineCount;
            }
        }
    }

    final public int getValue(int t) {
        return (int) values[t];
    }

    /**
     * Accumulates every decimal digit from i, skipping other bytes, until '+', a newline or '>',
     * where cursor stops: "12>" yields 12 with cursor on '>'. If no such stop byte appears, cursor
     * is unchanged.
     */
    final public long parseNumber(int i) {
        long j = 0L;
        for (int k = i; k < length; k++) {
            if (buffer[k] == '+' || buffer[k] == '\n' || buffer[k] == '>') {
                cursor = k;
                return j;
            }
            if (buffer[k] < 48 || buffer[k] > 57) {
                continue;
            }
            j = j * 10L + (buffer[k] - 48);
        }

        return j;
    }

    /**
     * Searches only the current line. On a match the cursor moves past it; at a newline it stops
     * just before it, so a later skipLines(1) still finds that newline.
     */
    final public boolean seekChar(char char_) {
        int i;
        for (i = cursor; i < length; i++) {
            if (buffer[i] == '\n') {
                cursor = i - 1;
                return false;
            }
            if (buffer[i] == char_) {
                cursor = i + 1;
                return true;
            }
        }
        cursor = i;
        return false;
    }

    /**
     * Returns the index of a '<' whose number equals i, or -1. parseNumber moves cursor while each
     * tag is checked, so callers set cursor afterwards.
     */
    final public int findRandomTag(int i) {
        int j = 0;
        for (int k = 0; k < length; k++) {
            if (buffer[k] == '<' && parseNumber(k + 1) == i) {
                if (firstOnly) {
                    return k;
                }
                values[j++] = k;
            }
        }

        // pick one of the matching tags at random
        if (j > 0) {
            Random r = new Random();
            // Seeded from the current time, so repeated calls can pick different entries.
            r.setSeed(Calendar.getInstance().getTime().getTime());
            return (int) values[Math.abs(r.nextInt() % j)];
        }
        return -1;

    }

    /**
     * Leaves cursor just after the i-th newline from its current position.
     */
    final public void skipLines(int i) {
        int j;
        int k = 0;
        for (j = cursor; j < length && i > k; j++) {
            if (buffer[j] == '\n') {
                k++;
            }
        }
        cursor = j;
    }

    final public int countLinesToTag() {
        int i;
        int j = 0;
        for (i = cursor; i < length; i++) {
            if (buffer[i] == '\n') {
                j++;
            }
            if (buffer[i] == '<') {
                break;
            }
        }
        // Running to the end counts the final unterminated line.
        if (i == length) {
            j++;
        }
        return j;
    }

    /**
     * For the tag line "<5+3+12>" followed by text, values becomes 3 and 12, parsing stops at the
     * newline, and the cursor ends at the first text line. If no such tag exists, it returns false
     * with cursor 0.
     */
    final public boolean readValues(int i) {
        int k = 0;
        cursor = findRandomTag(i);
        if (cursor == -1) {
            cursor = 0;
            return false;
        }
        for (int j = 0; j < values.length; j++) {
            values[j] = 0L;
        }
        while (seekChar('+')) {
            values[k++] = parseNumber(cursor);
        }
        skipLines(1);
        return true;

    }

    final public boolean insertNewline(int i) {
        // The tail goes through a temporary array before being written back one byte later.
        byte[] tail = new byte[length - i];
        System.arraycopy(buffer, i, tail, 0, length - i);
        System.arraycopy(tail, 0, buffer, i + 1, length - i);
        buffer[i] = '\n';
        length++;
        lineCount++;
        return true;
    }

    /**
     * Measures text from cursor to the next '<' at z pixels per byte against width k, returning
     * the number of lines; d is not read. With a set, breaks are written into the buffer;
     * otherwise they are only counted. With b set, bytes between '&' marks take no width.
     */
    final public int wrapText(int k, int d, int z, boolean a, boolean b) {
        int l = cursor, t = 0;
        int j;
        int n = 0;
        int m = -1;
        int l2 = 0;

        for (j = l; j < length; j++) {
            if (buffer[j] == '<') {
                break;
            }
            if (buffer[j] == '\n') {
                l2 = 0;
                t++;
                m = -1;
                n = 0;
                continue;
            }
            if (buffer[j] == ' ') {
                m = j;
            }
            if (b) {
                // text between '&' marks takes no width
                if (buffer[j] == '&') {
                    l2 = l2 != 0 ? 0 : 1;
                    continue;
                }
                if (l2 != 0) {
                    continue;
                }

            }
            n += z;
            // With k 30 and z 6, five bytes fit and the sixth triggers a break.
            if (n > k) {
                if (a) {
                    // Breaks at the last space on the line and resumes after it. With no space, or
                    // when the current byte is that space, a newline is inserted before the
                    // current byte, which is then read again.
                    if (buffer[j] != ' ' && m != -1) {
                        buffer[m] = '\n';
                        j = m;
                    } else {
                        insertNewline(j--);
                    }
                    m = -1;
                    n = 0;
                } else {
                    if (buffer[j] != ' ' && m != -1) {
                        j = m;
                    }
                    m = -1;
                    n = 0;
                    t++;
                }
            }
        }

        // An entry running to the end of the buffer counts its last line.
        if (j == length) {
            t++;
        }
        return t;
    }

    /**
     * Returns the text from cursor to the next '<' or the end, leaving cursor there; returns null
     * when nothing lies between.
     */
    final public String readToTag() {
        int i;
        for (i = cursor; i < length; i++) {
            if (buffer[i] == '<') {
                break;
            }
        }

        String m_ = null;

        if (cursor >= i) {
            return null;
        }
        try {
            byte[] d = new byte[i - cursor];
            System.arraycopy(buffer, cursor, d, 0, d.length);
            m_ = new String(d, 0, d.length, "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
        }
        cursor = i;

        return m_;
    }

    final public void replaceRange(String text, int i, int end) {
        try {
            // First closes the gap by moving the tail down to i, then shifts it up by the new
            // text's length to make room, then copies the text in. Replacing 3 bytes with 5 moves
            // the tail two bytes right overall.
            System.arraycopy(buffer, end, buffer, i, length - end);
            byte[] d = text.getBytes("ISO8859_1");
            System.arraycopy(buffer, i, buffer, i + d.length, length - end);
            System.arraycopy(d, 0, buffer, i, d.length);
            length = i + (length - end) + d.length;
            buffer[length] = 0;
        } catch (UnsupportedEncodingException e) {
        }
        countLines();
    }

    /**
     * Returns the current line trimmed and consumes its newline. Returns null at the end, or when
     * a '<' comes first, leaving cursor on it.
     */
    final public String readLine() {
        int i = cursor;
        int l = 0;
        String m = "";
        if (cursor >= length) {
            return null;
        }
        while (cursor < length) {
            if (buffer[cursor] == '<') {
                return null;
            }
            if (buffer[cursor] == '\n') {
                ++cursor;
                break;
            }
            ++cursor;
            ++l;
        }

        // An empty line gives "" without trimming.
        if (l == 0) {
            return "";
        }
        try {
            m = new String(buffer, i, l, "ISO8859_1").trim();
        } catch (UnsupportedEncodingException e) {
        }
        return m;
    }
}
