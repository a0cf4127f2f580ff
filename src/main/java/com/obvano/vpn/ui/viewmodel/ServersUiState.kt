/*
 * Models a closed set of states: idle, loading, a loaded list of server profiles, or an error
 * message.
 */
package com.obvano.vpn.ui.viewmodel

import com.obvano.vpn.data.models.ServerProfile

sealed class ServersUiState {
    object Idle    : ServersUiState()
    object Loading : ServersUiState()
    data class Success(val profiles: List<ServerProfile>) : ServersUiState()
    data class Error(val message: String)                 : ServersUiState()
}
