/*
 * Lists the six permissions the app can ask for. Each constant carries an emoji, a short title and
 * a sentence explaining what the permission enables. Perms.has checks whether each one is held.
 */
package com.dralevia.quantumquiet.quiet

/** Permissions Quiet may need, each with an emoji, a title and why it is needed. */
enum class Perm(val emoji: String, val title: String, val why: String) {
    DND(
        "🌙", "Do Not Disturb access",
        "Silences everything at once, then turns sound back on when time is up."
    ),
    LISTENER(
        "🔔", "Notification access",
        "Holds notifications from the apps and people you pick until quiet ends."
    ),
    /**
     * This is the call screening role, not a manifest permission.
     */
    CALLS(
        "📞", "Call screening",
        "Silences the ringer when a quieted contact calls. The call still shows and is logged."
    ),
    CONTACTS(
        "👤", "Contacts",
        "Lets you pick people, and lets Android hand their calls to call screening."
    ),
    NOTIFY(
        "⏳", "Show notifications",
        "Shows the countdown with +15 min and End now buttons."
    ),
    EXACT(
        "🎯", "Precise timing",
        "Ends quiet on the exact minute, even while the phone sleeps."
    ),
}
