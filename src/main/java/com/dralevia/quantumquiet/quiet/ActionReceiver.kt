/*
 * Routes end and extend broadcasts to QuietEngine for the id carried in the intent, always passing
 * the application context.
 */
package com.dralevia.quantumquiet.quiet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the "end" and "extend by 15 minutes" actions. */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an id are ignored, and any other action falls through the when and
        // does nothing.
        val id = intent.getStringExtra(QuietEngine.EXTRA_ID) ?: return
        when (intent.action) {
            QuietEngine.ACTION_END -> QuietEngine.end(context.applicationContext, id)
            QuietEngine.ACTION_EXTEND -> QuietEngine.extend(context.applicationContext, id, 15)
        }
    }
}
