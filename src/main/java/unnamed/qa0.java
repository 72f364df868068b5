package unnamed;

import java.util.Collections;
import java.util.List;

public final class qa0 {
    private qa0() {}

    /** The empty list. */
    public static final List<Object> W = Collections.emptyList();
}
