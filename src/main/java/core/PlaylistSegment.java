/* Three-value holder (like kotlin.Triple) with public fields: tags, URI, segment number. */
package core;

public final class PlaylistSegment {
    public final Object first;
    public final Object second;
    public final Integer third;

    public PlaylistSegment(Object first, Object second, Integer third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
