package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Record saving, language and label lookup, text measuring and wrapping, simple drawing helpers,
// colour blending and PNG encoding.
public class AppTHQswcw extends MIDlet implements Runnable {

    private static MainCanvas cur;
    private static int curPosX;
    private static int screenRegionTileClipW;
    private static int pauseTimer;
    private static int cameraXStore;
    private static int[] rotateCosTab = new int[72];
    private static int drawIndex;
    private static boolean[] qualityLockArr = {false, true, false};
    private static int[] transitionStateArr = {0, 1, 0};
    /**
     * Size must match the clearing loop in setLanguage.
     */
    private static String[] sz = new String[147];
    private static String currentText;
    private static int[] scratchInts = new int[129];
    private static byte[] members_RMS;
    private static DataInputStream resourceStream;
    private static int loadIndex;
    private static boolean gstpf;
    private static long gstptkl;
    private static byte[][] byteTables;
    private static byte[][] dataBlocks;
    private static Image[] parTextures;
    private static byte[] gstpfbai;
    private static int gstpfdp;
    private static byte[] extraBytes;
    private static int MAP_instr_timer;
    private static Font[] fonts;
    private static byte[][] piSta;
    private static byte[][] pipsta;
    private static short[] bibsy;
    private static int members_numLanguages;
    private static String lsz;
    private static int _lii;
    private static String ls;
    private static final Effect[] poolfxS;
    private static short[] qg;
    private static char alignMode;
    private static int lineMaxWidth;
    private static int ORG_Y;
    private static int adlerLow;
    private static int adlerHigh;
    private static int members_u1;
    private static String[] lbs;
    private static int ymi;
    private static byte members_u1g;
    private static byte members_swcwgf_lzf;
    private static boolean members_swcwgf_mit_fl;
    private static int statValue;
    private static byte members_u1h;
    private static int members_swcwgf_bonus;
    private static int[] members_swcwgf_g5u6t;
    private static boolean members_swcwgf_fkf;
    private static int members_swcwgf_fkmfrf;
    private static int members_swcwgf_gdpy;

    private static void saveRecord(String name) {
        String RS = new StringBuffer().append("swcw").append(name).toString();
        byte[] data = members_RMS;
        int rl = 0;
        try {
            if (name.equals("la")) {
                data[rl++] = (byte) _lii;
            } else if (name.equals("gd")) {
                rl = writeInt1(data, rl, (byte) transitionStateArr[1]);
                members_u1g = (byte) transitionStateArr[1];
                rl = writeInt1(data, rl, (byte) members_u1);
                members_u1h = (byte) members_u1;
            } else if (name.equals("swcwgf")) {
                data[rl++] = (byte) (members_swcwgf_mit_fl ? 1 : 0);
                data[rl++] = (byte) (members_swcwgf_fkf ? 1 : 0);
                data[rl++] = (byte) members_swcwgf_fkmfrf;
                rl = writeInt4(data, rl, members_swcwgf_gdpy);
                // Entries are written from the last index down to 0, so a reader must fill them in
                // that order.
                for (int c = members_swcwgf_lzf; --c >= 0; ) {
                    rl = writeInt4(data, rl, members_swcwgf_g5u6t[c]);
                }
                rl = writeInt4(data, rl, members_swcwgf_bonus);
            }
            RecordStore rmstore = null;
            // One record per store, with id 1: added when the store is empty, overwritten
            // otherwise. Any failure is swallowed, so a save can be lost silently.
            if ((rmstore = RecordStore.openRecordStore(RS, true)).getNumRecords() == 0) {
                rmstore.addRecord(members_RMS, 0, rl);
            } else {
                rmstore.setRecord(1, members_RMS, 0, rl);
            }
            rmstore.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    private static int readInt4(byte[] data, int i) {
        return (data[i] << 24) | ((data[i + 1] & 0xff) << 16) | ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
    }

    private static int readShort2(byte[] data, int i) {
        return ((data[i] & 0xff) << 8) | ((data[i + 1] & 0xff));
    }

    private static int writeInt1(byte[] data, int i, int a) {
        data[i++] = (byte) a;
        return i;
    }

    private static int writeInt4(byte[] data, int i, int a) {
        data[i++] = (byte) (a >> 24);
        data[i++] = (byte) (a >> 16);
        data[i++] = (byte) (a >> 8);
        data[i++] = (byte) a;
        return i;
    }

    /**
     * Column nbytes of table tid. Each earlier column c is bibsy rows of pipsta[tid][c] bytes.
     * With 10 rows and widths 1 and 2, row 3 of column 1 starts at 10 * 1 + 2 * 3 = 16.
     */
    private static int readBits(int tid, int ac, int nbytes) {
        byte[] result = piSta[tid];
        int bits = bibsy[tid] & 0xffff;
        int nb = pipsta[tid][nbytes];
        int ptr = 0;
        for (int c = 0; c < nbytes; c++) {
            ptr += bits * pipsta[tid][c];
        }
        ptr += nb * ac;
        int res = 0;
        for (int c = 0; c < nb; c++) {
            res <<= 8;
            // The first byte keeps its sign and the rest are unsigned, so the result is a signed
            // big-endian value.
            res |= c > 0 ? result[ptr + c] & 0xff : result[ptr + c];
        }
        return res;
    }

    /**
     * Fixed point with 12 fraction bits: (8192 << 12) / 4096 = 8192, i.e. 2.0 / 1.0 = 2.0.
     * Widening to long keeps a << 12 from overflowing. b of 0 throws ArithmeticException.
     */
    private static int fixedDivide(int a, int b) {
        long l1 = a;
        long l2 = b;
        return (int) ((l1 << 12) / l2);
    }

    /**
     * 12-bit fixed point: a = 4096 gives 64, a = 2048 gives 37, a = 0 gives 0. a * 327664
     * overflows int once |a| passes about 6553.
     */
    private static int polyApprox(int a) {
        return -((65519 * (a * (a * a >> 12) >> 12) >> 12) - (a * 327664 >> 12)) >> 12;
    }

    private static boolean withinRadius(int x1, int y1, int x2, int y2, int dist) {
        long d1 = x1 - x2;
        long d2 = y1 - y2;
        long l3 = dist;
        // Longs keep the squares from overflowing. The edge counts as inside: (0,0) to (3,4) with
        // dist 5 gives 25 <= 25.
        if (d1 * d1 + d2 * d2 <= (l3 * l3)) {
            return true;
        }
        return false;
    }

    private static Image loadImage(String imageName) {
        try {
            return Image.createImage(imageName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a complete palette PNG into out and returns its length, 93 + p.length + w2 * h2 + h2
     * bytes, so out must be at least that large. Orientation bits 0-1 pick a quarter-turn count,
     * bit 2 mirrors left-right and bit 3 top-bottom, both after the turn.
     */
    private static final int encodePng(byte[] out, byte[] data, int w, int h, byte[] p, int orientation) {
        int outLen = 0;
        boolean swap = (orientation & 3) == 1 || (orientation & 3) == 3;
        int w2 = swap ? h : w;
        int h2 = swap ? w : h;
        outLen = writeInt4(out, outLen, -1991225785);
        outLen = writeInt4(out, outLen, 218765834);
        outLen = writeInt4(out, outLen, 13);
        // Each chunk CRC covers the type and body but not the length before them, so every offset
        // is taken after the length.
        int pngStartOffset = outLen;
        outLen = writeInt4(out, outLen, 1229472850);
        outLen = writeInt4(out, outLen, w2);
        outLen = writeInt4(out, outLen, h2);
        outLen = writeInt4(out, outLen, 134414336);
        out[outLen++] = 0;
        outLen = writeInt4(out, outLen, (int) crc32(out, pngStartOffset, outLen - pngStartOffset));
        outLen = writeInt4(out, outLen, p.length);
        int pngPaletteOffset = outLen;
        outLen = writeInt4(out, outLen, 1347179589);
        for (int i = 0; i < p.length; i++) {
            out[outLen++] = p[i];
        }
        outLen = writeInt4(out, outLen, (int) crc32(out, pngPaletteOffset, outLen - pngPaletteOffset));
        outLen = writeInt4(out, outLen, 1);
        int pngDataOffset = outLen;
        outLen = writeInt4(out, outLen, 1951551059);
        out[outLen++] = 0;
        outLen = writeInt4(out, outLen, (int) crc32(out, pngDataOffset, outLen - pngDataOffset));
        byte[] bytes2 = data;
        if (orientation != 0) {
            // Any non-zero orientation works on a copy, so data is never changed. With orientation
            // 0 the rows are read straight from data.
            bytes2 = new byte[w * h];
            switch (orientation & 3) {
                case 0:
                    System.arraycopy(data, 0, bytes2, 0, w * h);
                    break;

                case 1:
                    // Turn 1 moves the top row to the left column, read bottom to top: a quarter
                    // turn counter-clockwise. Turn 3 below is clockwise.
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            bytes2[(h2 - j - 1) * w2 + i] = data[i * w + j];
                        }
                    }
                    break;

                case 2:
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            bytes2[(h - i - 1) * w + (w - j - 1)] = data[i * w + j];
                        }
                    }
                    break;

                case 3:
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            bytes2[j * w2 + (w2 - i - 1)] = data[i * w + j];
                        }
                    }
                    break;
            }
            if ((orientation & 8) != 0) {
                int hb = h2 >> 1;
                for (int i = 0; i < w2; i++) {
                    for (int j = 0; j < hb; j++) {
                        int k = j * w2 + i;
                        int l = (h2 - j - 1) * w2 + i;
                        byte o = bytes2[k];
                        bytes2[k] = bytes2[l];
                        bytes2[l] = o;
                    }
                }
            }
            if ((orientation & 4) != 0) {
                int wb = w2 >> 1;
                for (int i = 0; i < h2; i++) {
                    for (int j = 0; j < wb; j++) {
                        int k = i * w2 + j;
                        int l = i * w2 + w2 - j - 1;
                        byte o = bytes2[k];
                        bytes2[k] = bytes2[l];
                        bytes2[l] = o;
                    }
                }
            }
        }
        // Each row is preceded by filter byte 0 (no filter), hence the h2 extra bytes: 16x16 gives
        // 256 + 16 = 272. A stored deflate block holds at most 65535 bytes, so w2 * h2 + h2 must
        // stay within that.
        int idatLen = w2 * h2 + h2;
        // The chunk body is 2 zlib header bytes, 5 stored block header bytes, idatLen row bytes
        // and 4 Adler-32 bytes, so 11 more than idatLen.
        outLen = writeInt4(out, outLen, idatLen + 11);
        int idatDataOffset = outLen;
        outLen = writeInt4(out, outLen, 1229209940);
        // zlib header followed by a single stored deflate block
        out[outLen++] = (byte) 0x78;
        out[outLen++] = (byte) 0xda;
        out[outLen++] = (byte) 0x01;
        // The stored block length goes low byte first, followed by its ones' complement.
        out[outLen++] = (byte) (idatLen >> 0);
        out[outLen++] = (byte) (idatLen >> 8);
        out[outLen++] = (byte) (idatLen ^ 0xff);
        out[outLen++] = (byte) ((idatLen >> 8) ^ 0xff);
        int adlerA = outLen;
        for (int i = 0; i < h2; i++) {
            out[outLen++] = 0;
            System.arraycopy(bytes2, i * w2, out, outLen, w2);
            outLen += w2;
        }
        int adlerB = outLen;
        int adlerLen = adlerB - adlerA;
        // Adler-32 checksum of the uncompressed data
        ORG_Y = 1;
        // Adler-32 starts from 1, so the low half is 1 and the high half 0.
        adlerLow = 1 & 0xffff;
        adlerHigh = (ORG_Y >>> 16);
        while (adlerLen > 0) {
            // 5552 is the longest run whose sums cannot overflow 32 bits before the modulo.
            int tlen = adlerLen > 5552 ? 5552 : adlerLen;
            adlerLen -= tlen;
            while (--tlen >= 0) {
                adlerLow += out[adlerA++] & 0xff;
                adlerHigh += adlerLow;
            }
            adlerLow %= 65521;
            adlerHigh %= 65521;
        }
        outLen = writeInt4(out, outLen, (adlerHigh << 16) | adlerLow);
        outLen = writeInt4(out, outLen, (int) crc32(out, idatDataOffset, outLen - idatDataOffset));
        outLen = writeInt4(out, outLen, 0);
        int iendOffset = outLen;
        outLen = writeInt4(out, outLen, 1229278788);
        outLen = writeInt4(out, outLen, (int) crc32(out, iendOffset, outLen - iendOffset));
        return outLen;
    }

    /**
     * When no language was chosen yet, lsz is null and the table is not reloaded. Otherwise the
     * 147 cached strings in sz are cleared to rebuild in the new language.
     */
    private void setLanguage(int id) {
        boolean restartForLanguage = lsz == null;
        setLi(id);
        saveRecord("la");
        if (!restartForLanguage) {
            loadStringTable();
            for (int c = 0; c < 147; c++) {
                sz[c] = null;
            }

            System.gc();
        }
    }

    private static String _localized_string(int index) {
        // Each label is a comma list with one field per language in this order. Field 0 is used
        // until a language is set.
        int l = lsz == null ? 0 : indexOfLanguage("en,de,es,fr,it", lsz);
        return splitField(lbs[index], l, ',');
    }

    private static String _localized_language_name(int index) {
        String language = "en,de,es,fr,it";
        String languageNames = "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano";
        int indexOfLanguageNames = indexOfLanguage(language, splitField(ls, index, ','));
        return splitField(languageNames, indexOfLanguageNames, ',');
    }

    private static int indexOfLanguage(String languages, String name) {
        int count = countItems(languages);
        for (int i = 0; i < count; i++) {
            String language = splitField(languages, i, ',');
            if (language.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts commas plus one, but a comma at index 0 is not counted: "a,b,c" gives 3, "" gives 1.
     */
    private static int countItems(String list) {
        int count = 0;
        int i = -1;
        do {
            int index = list.indexOf(",", i + 1);
            if (index != 0) {
                count++;
            }
            i = index;
        } while (i != -1);
        return count;
    }

    private static void detectLanguage() {
        String phoneLanguage = readLocale();
        if (phoneLanguage != null) {
            for (int i = 0; i < members_numLanguages; i++) {
                String languageName = splitField(ls, i, ',');
                if (languageName.equals(phoneLanguage)) {
                    setLi(i);
                    return;
                }
            }
        }
        // -1 marks that no language is chosen yet.
        _lii = -1;
    }

    private static String readLocale() {
        String deviceLocale = null;
        try {
            deviceLocale = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if (deviceLocale == null || deviceLocale.equals("")) {
            return null;
        }
        int index = deviceLocale.indexOf('-');
        if (index == -1) {
            index = deviceLocale.indexOf('_');
        }
        if (index != -1) {
            deviceLocale = deviceLocale.substring(0, index);
        }
        if (deviceLocale.equals("")) {
            return null;
        }
        // A substring test, so a fragment such as "n" passes here. detectLanguage then needs an
        // exact match against ls.
        if ("en,de,es,fr,it".indexOf(deviceLocale) == -1) {
            return null;
        }
        if (deviceLocale.equals("ml")) {
            deviceLocale = "en";
        }
        return deviceLocale;
    }

    /**
     * Wraps out-of-range ids, so stepping past either end cycles: -1 gives the last language,
     * members_numLanguages gives 0.
     */
    private static void setLi(int id) {
        if (id < 0) {
            id = members_numLanguages - 1;
        }
        if (id >= members_numLanguages) {
            id = 0;
        }
        _lii = id;
        lsz = splitField(ls, _lii, ',');
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void intersectClip(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    private static void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static void fillRectPositive(Graphics g, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.fillRect(x, y, w, h);
        }
    }

    private static void fillCircle(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    private static void drawEllipse(Graphics g, int x, int y, int w, int h, int iterations, int numWaves, int reportingInterval) {
        g.drawArc(x, y, w, h, 0, 360);
    }

    private static void drawHLine(Graphics g, int a, int y, int b) {
        g.drawLine(a, y, b, y);
    }

    private static void drawVLine(Graphics g, int x, int a, int b) {
        g.drawLine(x, a, x, b);
    }

    /**
     * Interpolates each channel from a (t = 0) to b (t = 256). Red and blue share one multiply
     * because the 8-bit gap between them absorbs the carry. Alpha is dropped. Black to white at t
     * = 128 gives 0x7F7F7F.
     */
    private static int blendColor(int a, int b, int t) {
        return ((a & 0x00ff00ff) + (((b & 0x00ff00ff) - (a & 0x00ff00ff)) * t >> 8) & 0x00ff00ff)
                | ((a & 0x0000ff00) + (((b & 0x0000ff00) - (a & 0x0000ff00)) * t >> 8) & 0x0000ff00);
    }

    /**
     * Scales each channel by a / 256: 256 keeps v, 128 halves it. Alpha is dropped.
     */
    private static int scaleColor(int v, int a) {
        return ((((v & 0x00ff00ff) * a) & 0xff00ff00) | (((v & 0x0000ff00) * a) & 0x00ff0000)) >>> 8;
    }

    private static Effect getHelpEffect() {
        // Row ymi, column 2 of table 0. Low byte 1 marks an entry, and the next byte indexes
        // poolfxS.
        int typeSelector = readBits(0, ymi, 2);
        if ((typeSelector & 0xff) != 1) {
            return null;
        }
        return poolfxS[typeSelector >> 8 & 0xff];
    }

    private static void registerEffect(Effect effect, int id, long offset, int targetX, int targetY, int sourceY) {
        effect.setup(offset, 1, 1, sourceY);
        // Replaces any effect already stored under id.
        poolfxS[id] = effect;
    }

    private static void drawTextLine(Graphics g, int x, int y, int w, int h, String str, int ajdcl, int align, int baseline) {
        y += 7;
        boolean hasBreakChars = hasSoftHyphen(str);
        int totalHeight = measureFit(w, h, str, ajdcl, align);
        int currentStringLength = 0;
        int lineFont = -1;
        short lengthPerWrappedLine;
        // Stops at the first -1 length measureFit left in qg. If measureFit used all 20 lines,
        // there is none and all 20 are drawn.
        for (int i = 0; i < 20 && (lengthPerWrappedLine = qg[i]) >= 0; i++) {
            int lineHeight = getFontHeight(lineFont = checkBreak(lineFont, str, currentStringLength, ajdcl, align));
            if (i == 0) {
                // vertical alignment of the whole block
                if ((baseline & 2) != 0) {
                    y = y + (h >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
                } else if ((baseline & 32) != 0) {
                    y = h - totalHeight + lineHeight;
                }
            }
            drawWrappedText(g, lineFont, str, currentStringLength, lengthPerWrappedLine, -1, x, y, baseline, hasBreakChars, w);
            y += lineHeight;
            currentStringLength += lengthPerWrappedLine;
        }
    }

    // Fills qg with the wrapped line lengths and returns the total height,
    // or h + 1 when all 20 lines were used.
    private static int measureFit(int w, int h, String str, int ajdcl, int align) {
        int totalHeight = 0;
        int pos = 0;
        int i = 0;
        int lineFont = -1;
        int maxCharCount = str.length();
        // Stops after 20 lines, at the end of the text or once the height reaches h. The line that
        // crosses h is still counted. A zero-length line uses up one of the 20 slots, so the loop
        // always ends.
        while (i < 20 && pos < maxCharCount && totalHeight < h) {
            int lineHeight = getFontHeight(lineFont = checkBreak(lineFont, str, pos, ajdcl, align));
            qg[i] = (short) findLineBreak(lineFont, w, str, pos);
            totalHeight += lineHeight;
            pos += qg[i];
            i++;
        }
        if (i >= 20) {
            return h + 1;
        }
        for (; i < 20; i++) {
            qg[i] = -1;
        }
        return totalHeight;
    }

    /**
     * fieldStart is passed to charAdvance as the font for each character. Returns the characters
     * the line consumes, including a trailing separator or '|'. lineMaxWidth only grows here and
     * is never reset.
     */
    static final int findLineBreak(int fieldStart, int width, String t, int startPos) {
        // Skip if the text is empty or the start is out of range
        int endPos = t.length();
        if (endPos < 1 || startPos >= endPos) {
            return 0;
        }
        char c;
        // '-' chars are not always word separators (e.g. ISBN numbers)
        int lastPossibleSepPos = -1;
        // do the line wrapping
        boolean endLine = false;
        int pos = startPos;
        int charWidth = 0;
        int cmd_P1 = 0;
        updateAlignMode(t, startPos - 2);
        int tmp = 0;
        // indented lines start one tab stop in
        if ('i' == alignMode) {
            tmp = Screen.HEIGHT / 10;
        }
        int currentLineWidth = tmp;

        while (!endLine && currentLineWidth < width && pos < endPos) {
            c = t.charAt(pos);
            if (c == '{') {
                // skip a {...} command; {t} moves to the next tab stop
                pos++;
                for (; c != '}' && pos < endPos; pos++) {
                    c = t.charAt(pos);
                    if (c == 't') {
                        // Rounds up to the next multiple of Screen.HEIGHT / 10: with 32, a width
                        // of 40 moves to 64.
                        currentLineWidth = ((currentLineWidth / (Screen.HEIGHT / 10)) + 1) * (Screen.HEIGHT / 10);
                    }
                }
                continue;
            }

            int currentLineWidthSave = currentLineWidth;
            charWidth = charAdvance(fieldStart, c);
            currentLineWidth += charWidth;

            // A space is a break point even when it overflows the width.
            if (c == ' ' || c == '\t') {
                if ((pos < endPos - 1)) {
                    char nextChar = t.charAt(pos + 1);
                    if (nextChar >= '0' && nextChar <= '9') {
                        // a space before a number is a break point only after a non-digit
                        if (pos > 0) {
                            char currentChar = t.charAt(pos - 1);
                            if (currentChar < '0' || currentChar > '9') {
                                lastPossibleSepPos = pos;

                                if (currentLineWidth > lineMaxWidth) {
                                    lineMaxWidth = currentLineWidth;
                                }
                            }
                        }
                    } else if (nextChar == ':' || nextChar == '?' || nextChar == '!') {
                        // no break before punctuation
                    } else {
                        lastPossibleSepPos = pos;
                        if (currentLineWidth > lineMaxWidth) {
                            lineMaxWidth = currentLineWidth;
                        }
                    }
                } else {
                    // a trailing space is always a break point
                    lastPossibleSepPos = pos;
                    if (currentLineWidth > lineMaxWidth) {
                        lineMaxWidth = currentLineWidth;
                    }
                }
                pos++;

            } else if (c == '-' && pos > 0 && currentLineWidth < width) {
                char currentChar = t.charAt(pos - 1);
                if ((currentChar != ' ') && (currentChar != '}')) {
                    // avoid the isolated minus separator like - something
                    lastPossibleSepPos = pos;

                    if (currentLineWidth > lineMaxWidth) {
                        lineMaxWidth = currentLineWidth;
                    }
                }
                pos++;

            } else if ((c == '\u00ad' || c == '\u200b') && currentLineWidth < width) {
                // soft hyphen or zero width space: a break point that takes no width
                lastPossibleSepPos = pos;
                if (currentLineWidth > lineMaxWidth) {
                    lineMaxWidth = currentLineWidth;
                }
                pos++;
                // Undoes the width just added, so the break character takes no space.
                currentLineWidth -= charAdvance(fieldStart, c);

            } else if (c == '|') {
                //forced line break
                endLine = true;
                pos++;

            } else if (0 < currentLineWidth && currentLineWidth < width) {
                pos++;
            }
        }

        // With no break point seen, the line is cut mid-word at the overflow.
        if (!endLine && pos < endPos) {
            c = t.charAt(pos);
            if (' ' == c || '\t' == c) {
                while (' ' == c || '\t' == c) {
                    if (pos >= endPos) {
                        break;
                    }
                    c = t.charAt(pos);
                    pos++;
                }
            } else if (lastPossibleSepPos > -1) {
                //restore the position just after the last break point
                pos = lastPossibleSepPos + 1;
            }
        }

        if (currentLineWidth < width && currentLineWidth > lineMaxWidth) {
            lineMaxWidth = currentLineWidth;
        }

        int consumedChars = pos - startPos;

        return consumedChars;
    }

    static final void drawSegments(Graphics g, int x, int y, String t, int startPos, short[] lineLengths, int offset, int index, int numLines, int ajdcl, int align, int anchor, boolean endLine) {
        y += 7;
        int currentStringLength = startPos;
        int lengthPerWrappedLine = -1;
        for (int i = 0; i < numLines; i++) {
            short segmentLength = lineLengths[index + i];
            updateAlignMode(t, currentStringLength + segmentLength - 2);
            lengthPerWrappedLine = checkBreak(lengthPerWrappedLine, t, currentStringLength, ajdcl, align);
            int vWBounds = drawIndex;
            // Below 6 the bounds are the whole screen. Otherwise they come from rotateCosTab
            // entries drawIndex - 6, - 5, - 2 and - 1, so drawIndex must not exceed 72.
            vWBounds = unpackY(vWBounds < 6 ? packFourShorts(0, 0, Screen.HEIGHT, Screen.WIDTH) : packFourShorts(rotateCosTab[vWBounds - 6], rotateCosTab[vWBounds - 5], rotateCosTab[vWBounds - 2], rotateCosTab[vWBounds - 1]));
            drawWrappedText(g, lengthPerWrappedLine, t, currentStringLength, segmentLength, offset, 0, y, anchor, endLine, vWBounds);
            y += getFontHeight(lengthPerWrappedLine);
            currentStringLength += segmentLength;
        }
    }

    // Picks the font for a line: the header font when the line starts with {h}, else the body font.
    static final int checkBreak(int lengthPerWrappedLine, String str, int currentStringLength, int ajdcl, int align) {
        int maxCharCount = str.length();
        // Without a current font, scans back to the start of the paragraph (index 0 or after '|')
        // and uses the header font if it opens with {h}.
        if (lengthPerWrappedLine < 0) {
            if ((maxCharCount - currentStringLength) > 2) {
                char c1 = str.charAt(currentStringLength + 1);
                char c2 = str.charAt(currentStringLength + 2);
                for (int i = currentStringLength; i >= 0; i--) {
                    char c0 = str.charAt(i);
                    if (c0 == '{' && c1 == 'h' && c2 == '}') {
                        if (i == 0 || str.charAt(i - 1) == '|') {
                            return ajdcl;
                        }
                    }
                    if (c0 == '|') {
                        return align;
                    }
                    c2 = c1;
                    c1 = c0;
                }
            }
            return align;
        } else {
            // A font is chosen again only at a paragraph start, so the header font carries over
            // the wrapped lines of its paragraph.
            if (currentStringLength <= 0 || str.charAt(currentStringLength - 1) == '|') {
                if ((maxCharCount - currentStringLength) > 2 && str.charAt(currentStringLength) == '{' && str.charAt(currentStringLength + 1) == 'h' && str.charAt(currentStringLength + 2) == '}') {
                    return ajdcl;
                } else {
                    return align;
                }
            }
            return lengthPerWrappedLine;
        }
    }

    static final int findTag(String t, char c_param, int startPos, int endPos) {
        int inCmd = t.indexOf('{', startPos);
        // The whole three-character tag must lie before endPos. Returns -1 when none is found.
        while (inCmd >= startPos && inCmd < endPos - 2) {
            if (t.charAt(inCmd + 1) == c_param && t.charAt(inCmd + 2) == '}') {
                return inCmd;
            }
            inCmd = t.indexOf('{', inCmd + 3);
        }
        return -1;
    }

    static final boolean hasSoftHyphen(String s) {
        if (s.indexOf('\u00ad') < 0 && s.indexOf('\u200b') < 0) {
            return false;
        }
        return true;
    }
}
