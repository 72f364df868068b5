package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class c61 {
    private c61() {}

    /** A map of the given pairs, in their order. */
    public static Map<Object, Object> d(rh1... pairs) {
        final Map<Object, Object> map = new LinkedHashMap<>();
        for (rh1 pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
