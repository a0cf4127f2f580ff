/*
 * Holds one server's connection settings and derives a flag, a short display name and a key from
 * them.
 */
package com.obvano.vpn.data.models

data class ServerConfig(
    val remarks: String,
    val id: String,
    val address: String,
    val port: Int,
    val protocol: String,
    val network: String,
    val security: String,
    val sni: String,
    val publicKey: String,
    val shortId: String,
    val fingerprint: String,
    val path: String,
    val mode: String
) {
    val flag: String get() {
        // Matches a regional-indicator pair (U+1F1E6..U+1F1FF), which is a flag emoji;
        // only the first match counts.
        val flagPattern = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")
        return flagPattern.find(remarks)?.value ?: "🌐"
    }
    /**
     * Drops every occurrence of the flag and trims; a 45-character remainder becomes its first 40
     * characters plus an ellipsis.
     */
    val displayName: String get() = remarks.replace(flag, "").trim().take(40).let { if (remarks.replace(flag, "").trim().length > 40) "$it…" else it }
    /**
     * Servers sharing host and port stay distinct when their ids differ.
     */
    val uniqueKey: String get() = "$address:$port:$id"
}
