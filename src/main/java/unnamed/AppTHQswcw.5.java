package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {

    private static byte[][] fontData;
    private static Font[] fonts;
    private static int frameCounter;

    private static int gridRows;
    private static int curMenu;
    private static int coinCount2;
    private static int boardLeft;
    private static int boardTop;
    private static byte slotCount;
    private static int[] dialogDelays;
    private static int mode;

    private static int baseTime;

    private static Image[] images;
    private static int[] counters;
    private static int loadPhase;
    private static int[] boxIndexes;   // lazily built CRC-32 lookup table
    private static int shakeX;
    private static long elapsedTime;
    private static byte[] keyPressedBits;
    private static char alignMode;

    // Draws one line of text; "{...}" sequences are control tokens, "{t}" advances to the next tab stop.
    private static final void drawWrappedText(Graphics g, int fontIdx, String text, int start, int len,
                                       int contentW, int x, int y, int flags, boolean breakWords, int clipRight) {
        int originalLen = len;
        // A non-negative contentW replaces len as the number of characters to draw.
        if (contentW >= 0) { len = contentW; }
        char ch;
        // Trailing spaces, tabs and '|' separators are trimmed so they never add width to the
        // measured or drawn line.
        while (len > 0 && ((ch = text.charAt(start + len - 1)) == ' ' || ch == '\t' || ch == '|')) {
            len--;
        }

        if (breakWords) {
            // Drop soft hyphens and zero-width spaces, except at the line end where they become visible
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < len; i++) {
                if ((ch = text.charAt(start + i)) != '\u00ad' && ch != '\u200b') {
                    buf.append(ch);
                } else if (i == len - 1) {
                    if (ch == '\u00ad') {
                        buf.append('-');
                    } else {
                        buf.append(' ');
                    }
                }
            }
            text = buf.toString();
            start = 0;
            // originalLen is reset so centering measures the filtered text, not the source span.
            originalLen = len = text.length();
        }

        int end = start + len;
        int rPos = findChar(text, 'r', start, end);
        // When findChar finds 'r' at or after start, this pass stops three characters past it, and
        // the rest is drawn by the recursive call below.
        if (rPos >= start) { end = rPos + 3; }

        if (alignMode != '\0') {
            if (alignMode == 'c') {
                // Bit 1 is set and bits 4 and 8 are cleared; the same bit pattern as Graphics
                // HCENTER, LEFT and RIGHT.
                flags = (flags | 1) & (~12);
            } else {
                flags = (flags | 4) & (~9);
                if (alignMode == 'i') {
                    boolean noSpace = true;
                    int idx = text.indexOf("{i}", start);
                    if (start < idx && idx < start + len) {
                        // The indent applies only when "{i}" opens the span or directly follows
                        // another token.
                        noSpace = text.charAt(idx - 1) == '}';
                    }
                    if (noSpace) { x += Screen.HEIGHT / 10; }
                }
            }
        }

        int pos = start;
        int spaceLeft;

        if ((flags & 1) != 0) {
            spaceLeft = clipRight - measureSpan(fontIdx, text, start, originalLen);
            // Centering becomes a left anchor shifted by half the spare width; clipRight 100 and
            // text width 60 move x by 20.
            x += spaceLeft >> 1;
            flags = (flags & ~1) | 4;
        } else if ((flags & 8) != 0) {
            x += clipRight;
        }

        int tokenStart = pos;
        // 123 is '{' and 125 is '}'; the text between them is never drawn.
        pos = text.indexOf(123, pos);
        while (pos >= 0 && pos < end) {
            x += drawTextRun(fontIdx, g, text, tokenStart, pos - tokenStart, x, y, flags);
            if ((tokenStart = text.indexOf(125, tokenStart)) >= 0 && tokenStart < end) {
                if (text.charAt(tokenStart - 1) == 't') {
                    int tabWidth = Screen.HEIGHT / 10;
                    // The pen always moves to the next stop, even when it already sits on one;
                    // with a stop width of 32, x 40 becomes 64 and x 64 becomes 96.
                    x = (x / tabWidth + 1) * tabWidth;
                }
                pos = ++tokenStart;
            } else {
                // Text after a '{' with no closing '}' is dropped.
                pos = tokenStart = end;
                break;
            }
            tokenStart = pos;
            pos = text.indexOf(123, pos);
        }

        drawTextRun(fontIdx, g, text, tokenStart, end - tokenStart, x, y, flags);
        if (end < start + len) {
            char prev = alignMode;
            // The mode is cleared so the remainder, drawn with flags 24 at clipRight, ignores the
            // line's alignment.
            alignMode = '\0';
            drawWrappedText(g, fontIdx, text, end, (start + len) - end, contentW, 0, y, 24, breakWords, clipRight);
            alignMode = prev;
        }
    }

    // Scans backwards for the last "{l}", "{c}" or "{i}" marker before a '|' line separator
    private static final void updateAlignMode(String text, int from) {
        int pos = from;
        while (pos >= 0) {
            char ch;
            if ((ch = text.charAt(pos)) == '|') { alignMode = '\0'; return; }
            // The pos > 1 check keeps pos - 2 in range.
            if (ch == '}' && pos > 1 && text.charAt(pos - 2) == '{') {
                if ((ch = text.charAt(pos - 1)) == 'l' || ch == 'c' || ch == 'i') {
                    alignMode = ch; return;
                }
            }
            pos--;
        }
        alignMode = '\0';
    }

    private static Piece createSession() {
        return new Piece(0);
    }

    private static long crc32(byte[] buf, int off, int len) {
        int crc = -1;
        if (boxIndexes == null) {
            boxIndexes = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 8 - 1; k >= 0; k--) {
                    if ((c & 1) != 0) { c = 0xEDB88320 ^ (c >>> 1); }
                    else { c = c >>> 1; }
                }
                boxIndexes[n] = c;
            }
        }
        while (--len >= 0) { crc = boxIndexes[(crc ^ buf[off++]) & 0xff] ^ (crc >>> 8); }
        // The mask keeps the complemented value as an unsigned 32-bit result; an empty buffer
        // gives 0.
        return (long)(~crc) & 4294967295L;
    }

    private static void loadFonts() {
        addFontEntry(createSession(), 0, Layout.layoutRect17, 1, 1, 15);
        addFontEntry(createSession(), 1, Layout.layoutRect14, 1, 1, 15);
        addFontEntry(createSession(), 2, Layout.layoutRect14, 1, 1, 15);
        addFontEntry(createSession(), 3, Layout.layoutRect17, 1, 1, -128);
    }

    private static int getSlotValue() {
        switch (mode) {
            case 2: case 5: return coinCount2;
            case 10: case 24: return gridRows;
            case 17: return curMenu;
            case 38: case 39: return boardLeft;
            case 59: return boardTop;
            // Any other mode indexes dialogDelays, so it must be within that array's bounds.
            default: return dialogDelays[mode];
        }
    }

    private static void setSlotValue(int newValue) {
        int old = getSlotValue();
        switch (mode) {
            case 2: case 5: coinCount2 = newValue; break;
            case 10: case 24: gridRows = newValue; break;
            case 17: curMenu = newValue; break;
            case 38: case 39: boardLeft = newValue; break;
            case 59: boardTop = newValue; break;
            default: dialogDelays[mode] = newValue; requestRedraw(false); break;
        }
        // Only an actual change triggers the completion check.
        if (newValue != old) { checkLevelComplete(); }
    }

    private static int getSlotLimit() {
        switch (mode) {
            case 2: case 5: return 3;
            case 10: case 24: case 38: case 39: return 2;
            case 17: return slotCount;
            default: return baseTime;
        }
    }
}
