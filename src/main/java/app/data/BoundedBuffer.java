/*
 * A final container that hands its capacity to CapacityContainer and adds a public long size
 * field.
 */
package app.data;

import base.CapacityContainer;

public final class BoundedBuffer extends CapacityContainer {

    public long size;

    public BoundedBuffer(int capacity) {
        super(capacity);
    }
}
