package base;

/** A container that keeps the capacity it was built with. */
public class CapacityContainer {
    public final int capacity;

    public CapacityContainer(int capacity) {
        this.capacity = capacity;
    }
}
