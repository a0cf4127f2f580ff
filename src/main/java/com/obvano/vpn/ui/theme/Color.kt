package com.obvano.vpn.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Background ──────────────────────────────────────────────────────────────
val BackgroundDarkTop    = Color(0xFF0A0E27)   // deep navy (top of gradient)
val BackgroundDarkMid    = Color(0xFF1A1F3A)   // mid dark blue
val BackgroundDarkBottom = Color(0xFF0F1429)   // bottom gradient end
/**
 * Same value as BackgroundDarkBottom, so a flat background matches where the gradient ends.
 */
val BackgroundDark       = Color(0xFF0F1429)

// ─── Surfaces ────────────────────────────────────────────────────────────────
val SurfaceDark         = Color(0xFF1E3A8A).copy(alpha = 0.5f)
/**
 * Same base colour as SurfaceDark; only alpha differs, 0.7 against 0.5, so elevated surfaces cover
 * more of what lies beneath.
 */
val SurfaceElevated     = Color(0xFF1E3A8A).copy(alpha = 0.7f)
/**
 * BorderLight at half opacity.
 */
val BorderSubtle        = Color(0xFF3B82F6).copy(alpha = 0.5f)
val BorderLight         = Color(0xFF3B82F6)

// ─── Accent Colors ───────────────────────────────────────────────────────────
val AccentBlue          = Color(0xFF3B82F6)
val AccentIndigo        = Color(0xFF6366F1)
val AccentPurple        = Color(0xFF8B5CF6)
val AccentViolet        = Color(0xFFA855F7)
val AccentGreen         = Color(0xFF4ADE80)
val AccentGreenDark     = Color(0xFF22C55E)
val AccentRed           = Color(0xFFEF4444)
val AccentRedDark       = Color(0xFFDC2626)
val AccentYellow        = Color(0xFFFACC15)

// ─── Typography ──────────────────────────────────────────────────────────────
val TextPrimary         = Color(0xFFFFFFFF)
val TextSecondary       = Color(0xFF93C5FD)
val TextMuted           = Color(0xFF475569)
