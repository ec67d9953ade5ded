package chunk;

/** Walks chunks in order; next() moves to the next chunk and says whether there is one. */
public interface ChunkIterator {
    long getChunkStartUs();

    long getChunkEndUs();

    boolean next();
}
