package p2p

import app.p2p.CrashTracker

/** The previous session's crash report (CrashTracker reads it from the prefs CrashLogger wrote), handed out once. */
object CrashRecord {
    private var leido = false

    @JvmStatic
    var pending: Map<String, Any?>?
        @Suppress("UNCHECKED_CAST")
        get() {
            val prefs = CrashTracker.prefs
            val ctx = P2PManager.appContext
            if (!leido && prefs != null && ctx != null) {
                leido = true
                CrashTracker.reportPreviousCrash(ctx, prefs)
            }
            return CrashTracker.lastCrashReport as Map<String, Any?>?
        }
        set(value) {
            CrashTracker.lastCrashReport = value
        }
}
