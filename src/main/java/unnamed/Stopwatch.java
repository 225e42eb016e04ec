/*
 * A pausable millisecond timer that reads either the system clock or, when it has a parent, the
 * parent's last computed elapsed value, so a child runs on its parent's time. State 0 is reset, 1
 * running and 2 paused. elapsedMs changes only when update runs in the running state, so a parent
 * must be updated before its children read it.
 */
package unnamed;

import java.util.Random;

final class Stopwatch
{
    private int elapsedMs;
    private long accumulatedMs;
    private long pausedAt;
    private long startTime;
    private int state;
    private Stopwatch parent;
    static Random random;
    
    Stopwatch(final Stopwatch parent) {
        this.state = 0;
        this.parent = parent;
    }
    
    final int getElapsed() {
        return this.elapsedMs;
    }
    
    static final long now() {
        return System.currentTimeMillis();
    }
    
    static final int nextRandom() {
        return Stopwatch.random.nextInt();
    }
    
    final void resume() {
        final long readClock = this.readClock();
        switch (this.state) {
            case 0: {
                this.startTime = readClock;
                break;
            }
            case 2: {
                // The paused span is subtracted later. For example, start at 1000, pause at 1500
                // and resume at 2000 adds 500, so update at 2300 gives 2300 - 1000 - 500 = 800.
                this.accumulatedMs += readClock - this.pausedAt;
                break;
            }
        }
        this.state = 1;
        this.update();
    }
    
    final void pause() {
        this.update();
        this.pausedAt = this.readClock();
        this.state = 2;
    }
    
    final void reset() {
        this.elapsedMs = 0;
        this.pausedAt = 0L;
        this.startTime = 0L;
        this.accumulatedMs = 0L;
        this.state = 0;
    }
    
    final void update() {
        if (this.state == 1) {
            this.elapsedMs = (int)(this.readClock() - this.startTime - this.accumulatedMs);
        }
    }
    
    private final long readClock() {
        if (this.parent == null) {
            return System.currentTimeMillis();
        }
        return this.parent.elapsedMs;
    }
    
    static {
        Stopwatch.random = new Random();
    }
}
