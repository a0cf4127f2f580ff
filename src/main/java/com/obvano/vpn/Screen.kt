/*
 * A closed set of app destinations, each a single shared object.
 */
package com.obvano.vpn

sealed class Screen {
    object Home : Screen()
    object Servers : Screen()
    object EnterPromo : Screen()
    object Referral : Screen()
}
