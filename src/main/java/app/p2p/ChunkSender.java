/*
 * Holds a piece's bytes plus two integers and, when invoked with a DataChannel, passes all of them
 * to WebRtcEngine.sendChunked and returns its result. In DataChannelObserver the two integers are
 * the segment seq and the piece index.
 */
package app.p2p;

import org.webrtc.DataChannel;

public final class ChunkSender implements kotlin.jvm.functions.Function1 {
    public final byte[] bytes;
    /**
     * For a piece request this holds the segment seq, not a byte offset.
     */
    public final int offset;
    public final int length;
    public final WebRtcEngine engine;

    public ChunkSender(WebRtcEngine webRtcEngine, byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
        this.engine = webRtcEngine;
    }

    @Override
    public final Object invoke(Object obj) {
        DataChannel dc = (DataChannel) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dc, "dc");
        return engine.sendChunked(dc, bytes, offset, length);
    }
}
