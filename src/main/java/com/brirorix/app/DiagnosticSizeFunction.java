package com.brirorix.app;

import java.util.function.ToLongFunction;

/**
 * Maps a diagnostic item to its size in bytes.
 */
public final class DiagnosticSizeFunction implements ToLongFunction<ATSACachePlugin.DiagnosticItem> {
    @Override
    public final long applyAsLong(ATSACachePlugin.DiagnosticItem item) {
        return ATSACachePlugin.itemBytes(item);
    }
}
