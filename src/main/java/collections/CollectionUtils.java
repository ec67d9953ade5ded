/* kotlin.collections.CollectionsKt.collectionSizeOrDefault with the usual default of 10. */
package collections;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Returns the size when iterable is a Collection and 10 otherwise, as a capacity hint, without
     * walking the elements.
     */
    public static int sizeOrDefault(Iterable iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
