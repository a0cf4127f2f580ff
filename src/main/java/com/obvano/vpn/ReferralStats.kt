/*
 * Holds referral figures built by getStats, with defaults for missing fields.
 */
package com.obvano.vpn

data class ReferralStats(
    val referralCount: Int,
    val bonusDaysTotal: Int,
    val canApplyPromo: Boolean,
)
