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
        // Matches a regional-indicator pair written as UTF-16 surrogates, which is a flag emoji;
        // only the first match counts.
        val flagPattern = Regex("[\\uD83C][\\uDDE6-\\uDDFF][\\uD83C][\\uDDE6-\\uDDFF]")
        return flagPattern.find(remarks)?.value ?: "🌐"
    }
    /**
     * Cut to 40 chars, adding an ellipsis only when longer.
     */
    val displayName: String get() = remarks.replace(flag, "").trim().take(40).let { if (remarks.replace(flag, "").trim().length > 40) "$it…" else it }
    val uniqueKey: String get() = "$address:$port:$id"
}
