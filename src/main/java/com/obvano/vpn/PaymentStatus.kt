/*
 * Subscription state parsed from the helper server's status reply.
 */
package com.obvano.vpn

data class PaymentStatus(
    val active: Boolean,
    val expiresAt: String,
    val daysLeft: Int
)
