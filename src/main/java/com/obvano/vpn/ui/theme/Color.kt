package com.obvano.vpn.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Background ──────────────────────────────────────────────────────────────
val backgroundDarkTop    = Color(0xFF0A0E27)   // deep navy (top of gradient)
val backgroundDarkMid    = Color(0xFF1A1F3A)   // mid dark blue
val backgroundDarkBottom = Color(0xFF0F1429)   // bottom gradient end
/**
 * Same value as backgroundDarkBottom, so a flat background matches where the gradient ends.
 */
val backgroundDark       = Color(0xFF0F1429)

// ─── Surfaces ────────────────────────────────────────────────────────────────
val surfaceDark         = Color(0xFF1E3A8A).copy(alpha = 0.5f)
/**
 * Same base colour as surfaceDark; only alpha differs, 0.7 against 0.5, so elevated surfaces cover
 * more of what lies beneath.
 */
val surfaceElevated     = Color(0xFF1E3A8A).copy(alpha = 0.7f)
/**
 * BorderLight at half opacity.
 */
val BorderSubtle        = Color(0xFF3B82F6).copy(alpha = 0.5f)
val BorderLight         = Color(0xFF3B82F6)

// ─── Accent Colors ───────────────────────────────────────────────────────────
val accentBlue          = Color(0xFF3B82F6)
val accentIndigo        = Color(0xFF6366F1)
val AccentPurple        = Color(0xFF8B5CF6)
val AccentViolet        = Color(0xFFA855F7)
val accentGreen         = Color(0xFF4ADE80)
val AccentGreenDark     = Color(0xFF22C55E)
val accentRed           = Color(0xFFEF4444)
val AccentRedDark       = Color(0xFFDC2626)
val AccentYellow        = Color(0xFFFACC15)

// ─── Typography ──────────────────────────────────────────────────────────────
val textPrimary         = Color(0xFFFFFFFF)
val textSecondary       = Color(0xFF93C5FD)
val textMuted           = Color(0xFF475569)
