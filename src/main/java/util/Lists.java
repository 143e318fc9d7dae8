package util;

import java.util.Collections;
import java.util.List;

public final class Lists {
    private Lists() {}

    /** A one-element unmodifiable list. */
    public static <T> List<T> listOf(T element) { return Collections.singletonList(element); }
}
