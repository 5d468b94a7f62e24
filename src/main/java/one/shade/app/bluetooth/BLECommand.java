package one.shade.app.bluetooth;

/**
 * One queued command packet. The delay (ms) is slept before the write; repeats is how many more
 * times a normal command is sent after this one.
 */
public class BLECommand {
    byte[] data;
    int delay;
    int repeats;

    public BLECommand(byte[] data) {
        this(data, 0, 0);
    }

    public BLECommand(byte[] data, int delay) {
        this(data, delay, 0);
    }

    public BLECommand(byte[] data, int delay, int repeats) {
        this.data = data;
        this.delay = delay;
        this.repeats = repeats;
    }

    /**
     * Returns a copy with one repeat fewer, to be queued again while this one is sent. The data
     * array is shared. For example, repeats 2 gives three sends in all.
     */
    public BLECommand useOnce() {
        return new BLECommand(data, delay, repeats - 1);
    }
}
