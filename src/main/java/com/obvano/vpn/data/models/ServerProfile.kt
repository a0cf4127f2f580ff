package com.obvano.vpn.data.models

data class ServerProfile(
    val remarks: String,
    val flag: String,
    val label: String,
    val servers: List<ServerConfig>,
    val rawJson: String,         // весь оригинальный конфиг как есть
    val available: Boolean? = null,  // null=не проверен, true=доступен, false=недоступен
    val ping: Int = -1,            // пинг в мс, -1 = не измерен
) {
    /**
     * Without a label, only the flag is shown.
     */
    val displayName: String get() = if (label.isNotEmpty()) "$flag $label" else flag
    /**
     * Profiles with equal remarks share a key, whatever their servers.
     */
    val uniqueKey: String get() = remarks
    val serverCount: Int get() = servers.size
}
