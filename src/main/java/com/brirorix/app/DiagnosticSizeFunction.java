package com.brirorix.app;

import java.util.function.ToLongFunction;

/**
 * Maps a diagnostic item to its size in bytes.
 */
public final class DiagnosticSizeFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object item) {
        // Anything other than a DiagnosticItem throws ClassCastException.
        return ATSACachePlugin.itemBytes((ATSACachePlugin.DiagnosticItem)item);
    }
}
