package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text box. The text is wrapped once in setText with the MIDlet's own text helpers,
 * and the box shows as many whole lines as fit in the height of bounds, from firstLine on. Only
 * one box is open at a time: the last one given a text, which the static queries answer for.
 * State 0 means closed, 1 open with the scroll arrows lit and 2 open with them dark.
 */
final class Effect
{
    private static Effect current;
    long bounds;
    boolean centered;
    private int headerFont;
    private int bodyFont;
    private int command;
    private int state;
    private String text;
    private short[] lineLengths;
    private int lineCount;
    private int firstLine;
    private int shownAt;
    private int keyStamp;
    
    Effect(final int state) {
        this.state = state;
        this.text = "";
    }
    
    /**
     * bounds packs x, y, w and h like the Layout rects. The fonts are not ready yet when this runs
     * at start-up, so nothing is measured here.
     */
    final void setup(final long bounds, final int headerFont, final int bodyFont, final int command) {
        this.bounds = bounds;
        this.headerFont = headerFont;
        this.bodyFont = bodyFont;
        this.command = command;
    }
    
    /**
     * A null text gives an empty box. The lines are wrapped to the width of bounds with the same
     * fonts and helpers measureFit uses, so drawHelpBox centres what is drawn.
     */
    final void setText(final String s) {
        Effect.current = this;
        this.text = (s == null) ? "" : s;
        this.firstLine = 0;
        this.state = 1;
        this.shownAt = AppTHQswcw.elapsedTime();
        final int length = this.text.length();
        // Every line takes at least one character, so there are never more lines than characters.
        if (this.lineLengths == null || this.lineLengths.length < length) {
            this.lineLengths = new short[length];
        }
        final int width = AppTHQswcw.unpackWidth(this.bounds);
        this.lineCount = 0;
        int pos = 0;
        int font = -1;
        while (pos < length) {
            font = AppTHQswcw.pickLineFont(font, this.text, pos, this.headerFont, this.bodyFont);
            int lineChars = AppTHQswcw.findLineBreak(font, width, this.text, pos);
            // 0 with text left means the next character alone is wider than the box; it still
            // gets a line of its own.
            if (lineChars <= 0) {
                lineChars = 1;
            }
            this.lineLengths[this.lineCount++] = (short)lineChars;
            pos += lineChars;
        }
    }
    
    /**
     * Draws from the top of bounds; drawHelpBox does the vertical centring by moving bounds. A centered
     * box centres its lines, any other one starts them on the left.
     */
    final void draw(final Graphics g) {
        if (this.lineCount == 0) {
            return;
        }
        AppTHQswcw.pushPackedPanel(this.bounds, 0, 0);
        AppTHQswcw.drawSegments(g, 0, 0, this.text, this.startOf(this.firstLine), this.lineLengths, -1, this.firstLine, this.countVisible(this.firstLine), this.headerFont, this.bodyFont, this.centered ? 17 : 20, AppTHQswcw.hasSoftHyphen(this.text));
        AppTHQswcw.popDrawState();
    }
    
    final int getState() {
        return this.state;
    }
    
    final int getCommand() {
        return this.command;
    }
    
    /**
     * The box's own command pages on. The last page is kept full: with 10 lines and 4 visible,
     * the pages start at lines 0, 4 and 6.
     */
    final void showNextPage() {
        int line = this.firstLine + this.countVisible(this.firstLine);
        while (line > this.firstLine && line - 1 + this.countVisible(line - 1) >= this.lineCount) {
            line--;
        }
        if (line != this.firstLine) {
            this.firstLine = line;
            AppTHQswcw.requestRedraw(true);
        }
    }
    
    /**
     * Runs every frame while the box is open. UP and DOWN scroll one line per press, and every
     * frame once the key has been held 800 ms; LEFT and RIGHT are left to the screen.
     */
    final void update() {
        final int dir = AppTHQswcw.heldDirection();
        if (dir == 1 || dir == 4) {
            // pressedTimestamp is given the press already handled. A newer press comes back
            // positive at once, the same press only after 800 ms held, and negative before that.
            final int stamp = AppTHQswcw.pressedTimestamp(this.keyStamp, dir);
            if (stamp > 0) {
                this.keyStamp = stamp;
                if (dir == 1 && this.firstLine > 0) {
                    this.firstLine--;
                    AppTHQswcw.requestRedraw(true);
                } else if (dir == 4 && this.hasMore()) {
                    this.firstLine++;
                    AppTHQswcw.requestRedraw(true);
                }
            }
        }
        if (this.state != 0) {
            // The arrows blink, 500 ms lit and 500 ms dark. A redraw is only needed while one is
            // shown.
            final int phase = ((AppTHQswcw.elapsedTime() - this.shownAt) / 500 & 1) + 1;
            if (phase != this.state) {
                this.state = phase;
                if (this.firstLine > 0 || this.hasMore()) {
                    AppTHQswcw.requestRedraw(true);
                }
            }
        }
    }
    
    /**
     * The command to put on the soft key while text is left below, or -128 once the end is shown.
     * A box set up with -128 never asks for a key.
     */
    final int getPageCommand() {
        if (this.hasMore()) {
            return this.command;
        }
        return -128;
    }
    
    /**
     * The whole text of the open box, "" when none is open, so measureFit can take it.
     */
    static final String getOpenText() {
        if (Effect.current == null) {
            return "";
        }
        return Effect.current.text;
    }
    
    /**
     * More text below the visible lines; drawHelpBox then draws the down arrow under the box.
     */
    static final boolean hasTextBelow() {
        return Effect.current != null && Effect.current.hasMore();
    }
    
    /**
     * Text hidden above; drawHelpBox then draws the up arrow over the box.
     */
    static final boolean hasTextAbove() {
        return Effect.current != null && Effect.current.firstLine > 0;
    }
    
    /**
     * True once the last line is visible, which includes a text that fits at once and an empty
     * one. Scrolling back up makes it false again.
     */
    static final boolean isFinished() {
        return !Effect.hasTextBelow();
    }
    
    /**
     * Called when a screen with a box is left. The open box is emptied, so every static query
     * answers false and getOpenText gives "" until the next setText.
     */
    static final void closeAll() {
        final Effect box = Effect.current;
        if (box == null) {
            return;
        }
        box.text = "";
        box.lineCount = 0;
        box.firstLine = 0;
        box.state = 0;
        Effect.current = null;
    }
    
    private final boolean hasMore() {
        return this.firstLine + this.countVisible(this.firstLine) < this.lineCount;
    }
    
    private final int startOf(final int line) {
        int pos = 0;
        for (int i = 0; i < line; i++) {
            pos += this.lineLengths[i];
        }
        return pos;
    }
    
    /**
     * Counts the lines from first on whose heights fit in the height of bounds. The fonts are
     * picked as drawSegments picks them, starting again at first. The first line always counts,
     * even when it is taller than the box.
     */
    private final int countVisible(final int first) {
        final int height = AppTHQswcw.unpackHeight(this.bounds);
        int pos = this.startOf(first);
        int font = -1;
        int used = 0;
        int visibleCount = 0;
        while (first + visibleCount < this.lineCount) {
            font = AppTHQswcw.pickLineFont(font, this.text, pos, this.headerFont, this.bodyFont);
            used += AppTHQswcw.getFontHeight(font);
            if (visibleCount > 0 && used > height) {
                break;
            }
            pos += this.lineLengths[first + visibleCount];
            visibleCount++;
        }
        return visibleCount;
    }
}
