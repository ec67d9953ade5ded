/*
 * Steps through a list of chunks by index and gives each chunk's start and end time shifted by
 * offsetUs. currentIndex starts at -1, so next must be called before either time is read. Both
 * time getters throw NoSuchElementException when the index lies outside 0 to lastIndex.
 */
package media.stream;

import playlist.Chunk;

import chunk.ChunkIterator;

import java.util.List;
import java.util.NoSuchElementException;

public final class ChunkSequence implements ChunkIterator {
    public final long lastIndex;
    public final List<Chunk> chunks;
    public final long offsetUs;

    public long currentIndex;

    @Override
    public long getChunkStartUs() {
        long index = currentIndex;
        if (index < 0 || index > this.lastIndex) {
            throw new NoSuchElementException();
        }
        Chunk chunk = chunks.get((int) index);
        return offsetUs + chunk.relativeStartUs;
    }

    public ChunkSequence(long offsetUs, List<Chunk> chunks) {
        // An empty list gives a lastIndex of -1, so the first next returns false.
        this.lastIndex = chunks.size() - 1;
        this.currentIndex = -1;
        this.offsetUs = offsetUs;
        this.chunks = chunks;
    }


    @Override
    public long getChunkEndUs() {
        long index = currentIndex;
        if (index < 0 || index > this.lastIndex) {
            throw new NoSuchElementException();
        }
        Chunk chunk = chunks.get((int) index);
        // Example: an offset of 1000000, a start of 2000000 and a duration of 500000 give an end
        // of 3500000.
        return offsetUs + (chunk.relativeStartUs + chunk.durationUs);
    }

    @Override
    public boolean next() {
        currentIndex++;
        return this.currentIndex <= this.lastIndex;
    }
}
