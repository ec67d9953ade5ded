package playlist;

/** A playlist chunk's start relative to the playlist and its duration, in microseconds. */
public class Chunk {
    public final long relativeStartUs;
    public final long durationUs;

    public Chunk(long relativeStartUs, long durationUs) {
        this.relativeStartUs = relativeStartUs;
        this.durationUs = durationUs;
    }
}
