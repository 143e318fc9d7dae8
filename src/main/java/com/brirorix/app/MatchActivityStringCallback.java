/*
 * Holds the fields of one match activity sync request until a Play services Task delivers a
 * String, then passes them, with that string as the fcm argument, to
 * ATSAMatchActivityPlugin.syncAsync. The fields are fixed at construction, so each callback serves
 * one request.
 */
package com.brirorix.app;

import com.getcapacitor.JSObject;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Forwards a string result to the match activity sync.
 */
public final class MatchActivityStringCallback implements OnSuccessListener<String> {
    public final ATSAMatchActivityPlugin plugin;
    public final String sessionId;
    public final String matchId;
    public final String kind;
    public final JSObject labels;
    public final long expiresAt;
    public final String token;
    public final String eventId;

    public MatchActivityStringCallback(ATSAMatchActivityPlugin plugin, String sessionId, String matchId, String kind, JSObject labels, long expiresAt, String token, String eventId) {
        this.plugin = plugin;
        this.sessionId = sessionId;
        this.matchId = matchId;
        this.kind = kind;
        this.labels = labels;
        this.expiresAt = expiresAt;
        this.token = token;
        this.eventId = eventId;
    }

    @Override
    public final void onSuccess(String fcm) {
        // The argument order differs from the constructor's: expiresAt comes first, then plugin,
        // labels, the ids, kind, token and eventId, with the delivered string last.
        ATSAMatchActivityPlugin.syncAsync(this.expiresAt, this.plugin, this.labels, this.sessionId, this.matchId, this.kind, this.token, this.eventId, fcm);
    }
}
