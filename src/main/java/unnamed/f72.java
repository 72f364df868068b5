package unnamed;

import java.util.function.Supplier;

/** A value made once, on the first getValue(), by the initializer; thread-safe. */
public final class f72 implements d11 {
    private static final Object UNSET = new Object();
    private Supplier<?> initializer;
    private volatile Object value = UNSET;

    public f72(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public Object getValue() {
        if (value == UNSET) {
            synchronized (this) {
                if (value == UNSET) {
                    value = initializer.get();
                    initializer = null;
                }
            }
        }
        return value;
    }
}
