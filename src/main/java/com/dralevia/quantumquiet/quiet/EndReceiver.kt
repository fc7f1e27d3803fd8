package com.dralevia.quantumquiet.quiet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The engine's wake-up alarm runs the sweep; after a reboot everything is re-armed. */
class EndReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) QuietEngine.restore(context.applicationContext)
        else QuietEngine.sweep(context.applicationContext)
    }
}
