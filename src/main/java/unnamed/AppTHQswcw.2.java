package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable {
    private static MainCanvas currentScreen;
    private static AppTHQswcw instance;
    private static int cursorTick;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int cameraY2;
    private static int screenHeight;
    private static int[] angleTable = new int[72];
    private static final int[] keyBuffer = new int[16];
    protected static final Object[] objectPool = new Object[20];
    private static Sprite[] sprites = new Sprite[20];
    private static TrackPlayer[] sprites2 = new TrackPlayer[1];
    private static boolean[] flags = new boolean[]{false, true, false};
    private static boolean running;
    private static boolean paused;
    private static int[] channelState = new int[]{0, 1, 0};
    private static int[] dirOffsets = new int[]{0, 1, 0};
    private static boolean[] activeFlags = new boolean[3];
    private static int[] queuedTracks = new int[]{-1, -1, -1};
    private static String[] labels = new String[147];
    private static final int[] labelOffsets = new int[147];
    private static String report;
    private static int[] keyBuffer2 = new int[129];
    private static int[] counters;
    private static byte[] levelData;
    private static DataInputStream dataStream;
    private static int currentStamp;
    private static int currentIndex;
    private static int moveCount;
    private static int[] tempValues;
    private static boolean dirty2;
    private static boolean busy;
    private static boolean done;
    private static int lastKey;
    private static int[] levelDataB;
    private static byte[][] frameData;
    private static byte[][] frameHeaders;
    private static byte[][] colorData;
    private static Image[] images;
    private static byte[] mapData;
    private static int chunkCount;
    private static byte[][] fontData;
    private static byte[] rawBuffer;
    private static int stage;
    private static short[] shortTable;
    private static String playerName;
    private static int depth;
    private static volatile boolean workerRunning;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean exitRequested;
    private static int bufferSize;

    private static final void setFlag(boolean enabled, int channel) {
        // Only a change of state does anything, so repeated calls keep the saved value.
        if (enabled != flags[channel]) {
            flags[channel] = enabled;
            if (enabled) {
                if (dirOffsets[channel] != 0) {
                    // Enabling restores the value saved on the last disable, or 1 if none was
                    // saved.
                    channelState[channel] = dirOffsets[channel];
                } else {
                    channelState[channel] = 1;
                }

                if (channel != 0) {
                    for(int index = 0; index < 1; ++index) {
                        if (sprites2[0] != null && sprites2[0].getTrack() != null && sprites2[0].getTrack().getHeight() == channel) {
                            sprites2[0].restart();
                            activeFlags[channel] = true;
                        }
                    }

                    return;
                }
            } else {
                // Disabling saves the current value in dirOffsets so that a later enable can
                // restore it.
                dirOffsets[channel] = channelState[channel];
                channelState[channel] = 0;
                if (channel == 0) {
                    queueEvent(4, 63, 0, 0);
                } else {
                    for(int index = 0; index < 1; ++index) {
                        if (sprites2[0] != null && sprites2[0].getTrack() != null && sprites2[0].getTrack().getHeight() == channel) {
                            sprites2[0].refresh(false);
                            activeFlags[channel] = false;
                        }
                    }

                }
            }
        }
    }

    private static String getString(int index) {
        // A negative index returns null instead of throwing.
        return index < 0 ? null : labels[index];
    }

    private static String getLabel(int index) {
        // Indexes from 63 up go to getExtraString counting from 1, so 63 gives 1. Lower ones are
        // shifted by 37, so 0 reads labels[37].
        return index >= 63 ? getExtraString(index + 1 - 63) : labels[index + 37];
    }

    private static void loadStringTable() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/swcw" + playerName));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int count = stream.readUnsignedShort();
            // The header is three skipped bytes plus a two-byte count, so the first record starts
            // at byte 5.
            int offset = 5;

            for(int i = 0; i < count; ++i) {
                int id = stream.readUnsignedShort();
                offset += 2;
                // The stored offset points at the record's length field, not at its id. For the
                // first record the id fills bytes 5 and 6, so its offset is 7. An offset of 0
                // therefore means no record, and countLoadable and advanceIndex rely on that.
                labelOffsets[id] = offset;
                int length = stream.readUnsignedShort();
                stream.skipBytes(length);
                offset += length + 2;
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    private static int countLoadable() {
        int count = 0;

        for(int i = 0; i < 147; ++i) {
            // Entries whose bit is not set in currentStamp are dropped. The count covers only
            // selected, still missing strings that have an offset.
            if ((readEntry(5, i, 0) & currentStamp) != 0) {
                if (labels[i] == null && labelOffsets[i] != 0) {
                    ++count;
                }
            } else {
                labels[i] = null;
            }
        }

        return count;
    }

    private static void openResource() {
        // This does nothing while a read is in progress, so repeated calls continue the read
        // rather than restart it.
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/swcw" + playerName));
            moveCount = 0;
            currentIndex = -1;
            advanceIndex();
        }

    }

    // Reads the next missing string; returns true once the whole table has been read.
    private static boolean isSelectable() {
        boolean loaded = false;
        while (currentIndex < 147 && !loaded) {
            try {
                // The stream only moves forward. moveCount is the byte position already consumed,
                // so this skip works only while offsets grow with currentIndex, which means ids
                // must appear in ascending order in the file.
                dataStream.skipBytes(labelOffsets[currentIndex] - moveCount);
                int length = dataStream.readUnsignedShort();
                if (labels[currentIndex] == null) {
                    // The record body is decoded by readUTF, which reads its own two-byte length
                    // first. The moveCount set below still lands just past the whole record.
                    labels[currentIndex] = dataStream.readUTF();
                    ++counters[1];
                    loaded = true;
                } else {
                    dataStream.skipBytes(length);
                }

                moveCount = labelOffsets[currentIndex] + 2 + length;
                advanceIndex();
            } catch (Exception e) {
            }
        }

        // The stream is closed only after the last index. Until then, each call resumes where the
        // previous one stopped.
        if (currentIndex == 147) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }

            dataStream = null;
            return true;
        } else {
            return false;
        }
    }

    private static void advanceIndex() {
        ++currentIndex;

        // Unselected entries and ids without a record are skipped.
        while(currentIndex < 147 && ((readEntry(5, currentIndex, 0) & currentStamp) == 0 || labelOffsets[currentIndex] == 0)) {
            ++currentIndex;
        }

    }

    // Loads every string and checks each one against its layout box, collecting the failures.
    private static void buildReport() {
        // A second call clears the report and redraws, so calls alternate between showing and
        // hiding it.
        if (report != null) {
            report = null;
            requestRedraw(true);
        } else {
            int savedStamp = currentStamp;
            // A stamp of -1 has every bit set, so every string that has an offset is selected and
            // loaded for checking.
            currentStamp = -1;
            countLoadable();
            openResource();

            while(!isSelectable()) {
            }

            StringBuffer result = new StringBuffer();
            StringBuffer entry = new StringBuffer();

            try {
                DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
                short id = stream.readShort();

                // The check table ends at id -1.
                while(id != -1) {
                    byte count = stream.readByte();

                    for(int index = 0; index < count; ++index) {
                        byte kind = stream.readByte();
                        int layoutId = stream.readUnsignedByte();
                        byte bodyFont = stream.readByte();
                        // Items of a nonzero kind carry one more byte, which the check ignores.
                        if (kind != 0) {
                            stream.readByte();
                        }
                        // Header and body font are always the same here, so both font checks use
                        // one font.
                        byte headerFont = bodyFont;
                        String text = getString(id);
                        entry.setLength(0);
                        if (text != null) {
                            int status = 0;
                            boolean longText = kind == 2;
                            boolean multiLine = kind != 0;
                            long bounds;
                            switch(layoutId) {
                                case 5:
                                    bounds = Layout.layoutRect01;
                                    break;
                                case 6:
                                case 7:
                                case 8:
                                case 10:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                case 33:
                                case 34:
                                case 36:
                                case 37:
                                case 39:
                                case 40:
                                default:
                                    bounds = -1L;
                                    break;
                                case 9:
                                    bounds = Layout.layoutRect03;
                                    break;
                                case 11:
                                    bounds = Layout.layoutRect05;
                                    break;
                                case 16:
                                    bounds = Layout.layoutRect09;
                                    break;
                                case 25:
                                    bounds = Layout.layoutRect14;
                                    break;
                                case 32:
                                    bounds = Layout.layoutRect16;
                                    break;
                                case 35:
                                    bounds = Layout.layoutRect17;
                                    break;
                                case 38:
                                    bounds = Layout.layoutRect18;
                            }

                            // The low 16 bits hold the height limit and the next 16 bits the width
                            // limit. Unknown layouts get -1, which gives 65535 for both, so their
                            // size checks pass for any realistic text.
                            int maxHeight = (int)bounds & '\uffff';
                            int maxWidth = (int)(bounds >> 16) & '\uffff';
                            if (fontData[headerFont][0] == 1 && hasUnsupportedChar(text, headerFont)) {
                                status = 2;
                            } else if (fontData[bodyFont][0] == 1 && hasUnsupportedChar(text, bodyFont)) {
                                status = 2;
                            } else {
                                int check;
                                if (multiLine) {
                                    if (!longText && (check = checkRun(maxWidth, maxHeight, text, headerFont, bodyFont)) > maxHeight) {
                                        status = 5;
                                    } else if ((check = wrapCheck(text, maxWidth, headerFont, bodyFont, longText)) != 0) {
                                        status = check;
                                    } else {
                                        int fontHeight = getFontHeight(text.indexOf("{h}") >= 0 ? headerFont : bodyFont);
                                        if (fontHeight > maxHeight && maxHeight > 0) {
                                            status = 5;
                                        } else {
                                            status = 0;
                                        }
                                    }
                                } else if (measureByteText(bodyFont, text) > maxWidth && maxWidth > 0) {
                                    status = 4;
                                } else if (getFontHeight(bodyFont) > maxHeight && maxHeight > 0) {
                                    status = 5;
                                } else {
                                    status = 0;
                                }
                            }

                            // Status codes are 2 for a character the font lacks, 3 for a wrap not
                            // at a break character, 4 for too wide, 5 for too tall and 6 for too
                            // many lines. The report reads "id=index:status,..." with the ids
                            // joined by "; ".
                            if (status != 0) {
                                if (entry.length() != 0) {
                                    entry.append(",");
                                }

                                entry.append(index);
                                entry.append(":");
                                entry.append(status);
                            }
                        }
                    }

                    if (entry.length() != 0) {
                        if (result.length() != 0) {
                            result.append("; ");
                        }

                        result.append(id);
                        result.append("=");
                        result.append((Object) entry);
                    }

                    id = stream.readShort();
                }

                stream.close();
                System.gc();

                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            // Restoring the stamp and loading again makes countLoadable drop the strings this
            // stamp does not select. This leaves the table as it was before the check.
            currentStamp = savedStamp;
            countLoadable();
            openResource();

            while(!isSelectable()) {
            }

            report = result.toString();
        }
    }

    private static void drawReport(Graphics g, int width, int height) {
        if (report != null) {
            if (report.length() > 0) {
                // Failures are listed as white text on red. An empty report paints the top half
                // green instead.
                g.setColor(16711680);
                fillRectangle(g, 0, 0, width, height);
                g.setColor(16777215);
                int length = report.length();
                Font font = g.getFont();
                int start = 0;
                int line = 0;
                int lineHeight = font.getHeight();

                while (start < length) {
                    // wrap at the last space that still fits the width
                    int lineLength = length - start;
                    int space = report.indexOf(32, start);
                    if (space >= 0) {
                        // The line grows one word at a time while it fits. If the first word is
                        // already too wide, the rest of the text is drawn on one line.
                        while (font.substringWidth(report, start, space - start) < width && space < length) {
                            lineLength = space - start + 1;
                            space = report.indexOf(32, space + 1);
                            if (space < 0) {
                                space = length;
                                if (font.substringWidth(report, start, space - start) < width) {
                                    lineLength = length - start;
                                    break;
                                }
                            }
                        }
                    }

                    g.drawSubstring(report, start, lineLength, 0, line * lineHeight, 0);
                    start += lineLength;
                    ++line;
                }

            } else {
                g.setColor(65280);
                fillRectangle(g, 0, 0, width, height >> 1);
            }
        }
    }

    private static final int wrapCheck(String text, int maxWidth, int headerFont, int bodyFont, boolean longText) {
        int length = text.length();
        int pos = 0;
        int breakState = -1;
        int lineCount = 0;

        int segment;
        for(; pos < length; pos += segment) {
            breakState = findBreak(breakState, text, pos, headerFont, bodyFont);
            segment = measureSegment(breakState, maxWidth, text, pos);
            // A zero-length segment means nothing fits, and the check stops there without a
            // status.
            if (segment == 0) {
                break;
            }

            ++lineCount;
            if (pos + segment >= length) {
                break;
            }

            char last = text.charAt(pos + segment - 1);
            // A wrapped line must end in a space, hyphen, soft hyphen (173), zero-width space
            // (8203) or '|'. Otherwise the text was split inside a word and status 3 is returned.
            if (last != ' ' && last != '-' && last != 173 && last != 8203 && last != '|') {
                return 3;
            }
        }

        // Long texts (kind 2) may take up to 156 lines and others up to 20; more lines give status
        // 6.
        if ((!longText || lineCount <= 156) && (longText || lineCount <= 20)) {
            return 0;
        } else {
            return 6;
        }
    }

    private static int signum(int value) {
        return value == 0 ? 0 : (value < 0 ? -1 : 1);
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int clamp(int value, int low, int high) {
        return value < low ? low : (value > high ? high : value);
    }

    private static int cosLookup(int angle, int scale) {
        // Adding 128, a quarter turn, turns the sine into a cosine.
        return sinLookup(angle + 128, scale);
    }

    // 512 steps per turn, 16.16 fixed point quarter-wave table
    private static int sinLookup(int angle, int scale) {
        // Masking with 511 wraps any angle, negatives included, into one turn. For example, 300
        // lies in quarter 2 and reads -table[44], while 600 wraps to 88 and reads table[88]. The
        // table needs indices 0 to 128, hence its 129 entries.
        angle &= 511;
        long value = 0L;
        switch(angle >> 7) {
            case 0:
                value = keyBuffer2[angle];
                break;
            case 1:
                value = keyBuffer2[256 - angle];
                break;
            case 2:
                value = -keyBuffer2[angle - 256];
                break;
            case 3:
                value = -keyBuffer2[512 - angle];
        }

        // The product is kept in a long so that table value times scale cannot overflow before the
        // shift.
        return (int)(value * (long)scale >> 16);
    }

    private static int randomBelow(int bound) {
        // bound must be positive.
        return abs(Stopwatch.nextRandom()) % bound;
    }

    // Replaces the "{N}" placeholder whose number matches index with value.
    private static void replaceTokens(StringBuffer buffer, int index, String value) {
        for(int pos = 0; pos < buffer.length(); ++pos) {
            if (buffer.charAt(pos) == '{') {
                int number = 0;
                int cursor = pos + 1;

                // At most three digits are read, so "{1234}" is never replaced. An empty "{}"
                // counts as number 0.
                while(cursor < pos + 4 && cursor < buffer.length()) {
                    int digit = buffer.charAt(cursor) - 48;
                    if (digit < 0 || digit >= 10) {
                        if (digit == '}' - 48 && number == index) {
                            ++cursor;
                            buffer.delete(pos, cursor);
                            buffer.insert(pos, value);
                            // This moves past the inserted value, so placeholders inside it are
                            // not expanded.
                            pos += value.length() - 1;
                        }
                        break;
                    }

                    number = number * 10 + digit;
                    ++cursor;
                }
            }
        }

    }

    private static String splitField(String text, int field, char separator) {
        int length = text.length();
        int start = 0;

        while(start < length - 1) {
            // Fields are split at commas and counted from 0. The scan stops when fewer than two
            // characters remain, so a field past the end, an empty last field or a one-character
            // text gives null.
            int end = text.indexOf(44, start);
            if (end == -1) {
                end = length;
            }

            if (field == 0) {
                return text.substring(start, end);
            }

            --field;
            start = end + 1;
        }

        return null;
    }

    private static int dirX(int keys) {
        // Bit 2 adds +1 and bit 8 adds -1, so both pressed together cancel to 0. dirY does the
        // same with bits 4 and 1.
        return ((keys & 2) == 0 ? 0 : 1) + ((keys & 8) == 0 ? 0 : -1);
    }

    private static int dirY(int keys) {
        return ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
    }

    private static boolean stepLoader(int key) {
        // The first call resets progress and starts worker 1. Later calls return false while that
        // thread is busy, and return true once after done is set. Call this every frame until it
        // returns true.
        if (!busy) {
            busy = true;
            done = false;
            lastKey = key;
            levelDataB = null;
            counters[0] = 1;
            counters[1] = 0;
        } else {
            if (!isOtherThreadFree(1)) {
                return false;
            }

            if (done) {
                busy = false;
                return true;
            }
        }

        // If the worker stopped without setting done, it is started again.
        startThread(1, 1);
        return false;
    }

    private static int readCount(String path) {
        int count = 0;

        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // At most 19408 bytes are read into levelData. The method returns the count read, or 0
            // if the resource cannot be read.
            count = readFully(stream, levelData, 0, 19408);
            stream.close();
        } catch (Exception e) {
        }

        return count;
    }

    private static int readEntryCount(String path, int entry, boolean unused) {
        int size = 0;

        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            size = stream.readUnsignedShort();

            // The file is a run of entries, each a two-byte size followed by that many bytes, and
            // it ends at size 0. The method returns the size of the chosen entry, or 0 when the
            // list ends first.
            for(int index = 0; size > 0; ++index) {
                if (index == entry) {
                    readFully(stream, levelData, 0, size);
                    break;
                }

                stream.skipBytes(size);
                size = stream.readUnsignedShort();
            }

            stream.close();
        } catch (Exception e) {
        }

        return size;
    }

    private static int readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        int read = 0;

        do {
            total += read;
            // read may return fewer bytes than asked for. The loop continues until the length is
            // reached or a read returns -1 or 0, so a result below length means the stream ran
            // out.
            read = stream.read(buffer, offset + total, length - total);
        } while(total < length && read > 0);

        return total;
    }

    private static void drawFrame(Graphics g, int frameId, int x, int y) {
        drawFrameAt(g, frameId, x, y, 0);
    }

    private static void drawFrameAt(Graphics g, int frameId, int x, int y, int time) {
        int drawX = x + frameData[frameId][4];
        int drawY = y + frameData[frameId][5];
        int tileWidth = frameTileWidth(frameId);
        int tileHeight = frameTileHeight(frameId);
        byte anchor = frameData[frameId][2];
        int slots = frameSlots(frameId);
        int duration;
        if ((frameData[frameId][3] & 128) != 0) {
            // Bit 7 multiplies the low seven bits by ten: 0x83 gives 30, while 0x03 gives 3.
            duration = (frameData[frameId][3] & 127) * 10;
        } else {
            duration = frameData[frameId][3] & 127;
        }

        int tile = time;
        byte slotFlag = 0;
        if (slots > 0) {
            // Slot records are 4 bytes each from byte 9: tile, flag, x offset and y offset. With
            // duration 30 and 3 slots, time 95 gives 95 / 30 = 3 and 3 % 3 = 0, so the first slot
            // at offset 9 is used. The duration must be nonzero whenever slots exist.
            int offset = 9 + (time / duration % slots << 2);
            slotFlag = frameData[frameId][offset + 1];
            drawX += frameData[frameId][offset + 2];
            drawY += frameData[frameId][offset + 3];
            tile = frameData[frameId][offset + 0] & 255;
        }

        boolean tiled = false;
        Image image = null;
        // Frames with more than three bytes of pair data, meaning at least two pairs, load no
        // image and are never tiled.
        if (frameData[frameId].length > 9 + (slots << 2) + 2 + 3) {
            tiled = false;
        } else {
            if (frameId == 2) {
                image = loadImage("/title.png");
            } else if (frameId == -1) {
                image = loadImage("/word.png");
            } else {
                image = getImage(frameId, 0);
            }

            int width = image.getWidth();
            int height = image.getHeight();
            // A frame is cut from a sheet only if it has a tile size and the image is larger than
            // one tile in both orientations, the rotated one included.
            if (tileWidth == 0 || tileHeight == 0 || (width <= tileWidth && height <= tileHeight) || (height <= tileWidth && width <= tileHeight)) {
                tiled = false;
            } else {
                tiled = true;
            }
        }

        if (tiled) {
            // drawImage below uses anchor 20 (TOP | LEFT), so the frame's RIGHT (8), HCENTER (1),
            // BOTTOM (32) and VCENTER (2) bits are applied by hand.
            if ((anchor & 8) > 0) {
                drawX -= tileWidth;
            } else if ((anchor & 1) > 0) {
                drawX -= tileWidth >> 1;
            }

            if ((anchor & 32) > 0) {
                drawY -= tileHeight;
            } else if ((anchor & 2) > 0) {
                drawY -= tileHeight >> 1;
            }

            // draw one tile of the sheet by clipping to it
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int sheetWidth = image.getWidth();
            int sheetHeight = image.getHeight();
            int columns = sheetWidth / tileWidth;
            int sourceX = tile % columns * tileWidth;
            // Rows wrap modulo the sheet height, so a tile number past the last row starts again
            // at the top.
            int sourceY = tile / columns * tileHeight % sheetHeight;
            int left = max(drawX, clipX);
            int top = max(drawY, clipY);
            // The clip is intersected with the caller's clip rather than replaced, and it is
            // restored afterwards. Only the one tile inside the old clip is drawn.
            setClipRect(g, left, top, min(drawX + tileWidth, clipX + clipWidth) - left, min(drawY + tileHeight, clipY + clipHeight) - top);
            g.drawImage(image, drawX - sourceX, drawY - sourceY, 20);
            setClipRect(g, clipX, clipY, clipWidth, clipHeight);
        } else {
            Image frameImage;
            if (frameId == 2) {
                frameImage = loadImage("/title.png");
            } else if (frameId == -1) {
                frameImage = loadImage("/word.png");
            } else {
                frameImage = getImage(frameId, tile);
            }

            // A nonzero slot flag hides the frame on this path, while the tiled path draws
            // regardless of it.
            if (slotFlag == 0) {
                g.drawImage(frameImage, drawX, drawY, anchor);
            }

        }
    }

    private static int frameSlots(int frameId) {
        return frameData[frameId][8] & 255;
    }

    private static int frameTileWidth(int frameId) {
        return frameData[frameId][6] & 255;
    }

    private static int frameTileHeight(int frameId) {
        return frameData[frameId][7] & 255;
    }

    private static Image getImage(int frameId, int tile) {
        int imageIndex = readEntryAt(frameId, tile);
        return images[imageIndex];
    }

    private static void loadOutfits() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            chunkCount = stream.readUnsignedShort();
            frameHeaders = new byte[chunkCount][];
            mapData = new byte[chunkCount];
            images = new Image[chunkCount];

            for(int i = 0; i < chunkCount; ++i) {
                byte[] header = new byte[5];
                // Bytes 2 to 4 come from the file. Bytes 0 and 1 are filled below from the head of
                // each frame that uses this image.
                readFully(stream, header, 2, 3);
                frameHeaders[i] = header;
            }

            int frameCount = stream.readUnsignedShort();
            stream.readByte();

            for(int i = 0; i < frameCount; ++i) {
                byte[] head = new byte[8];
                readFully(stream, head, 0, 8);
                int slotCount = stream.readByte() & 255;
                byte[] slots = new byte[slotCount * 4];
                readFully(stream, slots, 0, slotCount * 4);
                int pairCount = stream.readUnsignedShort();
                byte[] pairs = new byte[pairCount << 1];
                readFully(stream, pairs, 0, pairCount << 1);
                // layout: 8-byte head, slot count, slots, pair count (2 bytes), pairs
                byte[] frame = new byte[9 + slotCount * 4 + 2 + (pairCount << 1)];
                frameData[i] = frame;
                System.arraycopy(head, 0, frame, 0, 8);
                frame[8] = (byte)slotCount;
                System.arraycopy(slots, 0, frame, 9, slotCount * 4);
                frame[9 + slotCount * 4] = (byte)(pairCount >> 8);
                frame[9 + slotCount * 4 + 1] = (byte)pairCount;
                System.arraycopy(pairs, 0, frame, 9 + slotCount * 4 + 2, pairCount << 1);
                // Every image a frame refers to takes that frame's first two head bytes. An image
                // shared by several frames keeps the values of the last one.
                int entries = readEntryValue(i);

                for(int n = 0; n < entries; ++n) {
                    int imageIndex = readEntryAt(i, n);
                    frameHeaders[imageIndex][0] = head[0];
                    frameHeaders[imageIndex][1] = head[1];
                }
            }

            int paletteCount = stream.readUnsignedShort();
            colorData = new byte[paletteCount][];

            for(int i = 0; i < paletteCount; ++i) {
                // Each palette entry is three bytes.
                int size = stream.readUnsignedShort() * 3;
                byte[] colors = new byte[size];
                readFully(stream, colors, 0, size);
                colorData[i] = colors;
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    private static boolean finishLoading() {
        // Frames are loaded until one succeeds or all chunks are done. The method returns true,
        // after closing the stream, once currentIndex reaches chunkCount.
        for(boolean loaded = false; currentIndex < chunkCount && !loaded; loaded = loadNextFrame()) {
        }

        if (currentIndex == chunkCount) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }

            dataStream = null;
            return true;
        } else {
            return false;
        }
    }
}
