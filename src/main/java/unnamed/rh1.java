package unnamed;

/** A pair: a name and its value. */
public final class rh1 {
    public final Object first;
    public final Object second;

    public rh1(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
