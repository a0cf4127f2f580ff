/*
 * Renders the server profile screen from ServersViewModel. ServersScreen collects five state flows
 * and maps uiState to a spinner, a tappable message, or the profile list. Top-bar taps and message
 * taps launch refreshSubscription or checkAllAvailability in a coroutine scope tied to the
 * composition. Tapping a profile first records it in the view model, then reports it to the
 * caller. Each refreshMessage is shown as a snackbar and then cleared, and each row carries a ping
 * badge coloured from the profile's ping and available values.
 */
package com.obvano.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvano.vpn.data.models.ServerProfile
import com.obvano.vpn.ui.theme.accentGreen
import com.obvano.vpn.ui.theme.backgroundDark
import com.obvano.vpn.ui.theme.surfaceDark
import com.obvano.vpn.ui.theme.surfaceElevated
import com.obvano.vpn.ui.theme.textPrimary
import com.obvano.vpn.ui.theme.textSecondary
import com.obvano.vpn.ui.viewmodel.ServersUiState
import com.obvano.vpn.ui.viewmodel.ServersViewModel
import kotlinx.coroutines.launch

@Composable
fun ServersScreen(
    onBack: () -> Unit,
    onProfileSelected: (ServerProfile) -> Unit,
    viewModel: ServersViewModel = viewModel()
) {
    // Each collectAsState read makes this composable recompose whenever that flow emits, so the
    // bar, list and badges always reflect the latest view-model state.
    val uiState by viewModel.uiState.collectAsState()
    val selectedProfile by viewModel.selectedProfile.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val isChecking by viewModel.isChecking.collectAsState()
    val refreshMessage by viewModel.refreshMessage.collectAsState()
    // Coroutines launched from taps belong to this scope, which is cancelled when ServersScreen
    // leaves the composition, taking any still-running launch with it.
    val scope = rememberCoroutineScope()
    // remember keeps one SnackbarHostState across recompositions; a fresh instance each time would
    // drop the snackbar being shown.
    val snackbarHostState = remember { SnackbarHostState() }

    // Show refresh/check results
    LaunchedEffect(refreshMessage) {
        // The effect reruns whenever refreshMessage changes, and null is skipped. showSnackbar
        // suspends until the snackbar goes away, so the message is cleared only after it has been
        // seen. If a new message arrives meanwhile, the key changes, this coroutine is cancelled
        // and the new one starts.
        refreshMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearRefreshMessage()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = backgroundDark
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // App bar
            TopBar(
                onBack = onBack,
                onRefresh = { scope.launch { viewModel.refreshSubscription() } },
                onCheck = { scope.launch { viewModel.checkAllAvailability() } },
                isRefreshing = isRefreshing,
                isChecking = isChecking
            )

            // Idle, Error and an empty Success all fall back to EmptyState, whose whole area
            // retries the refresh, so the user always has a way to reload.
            when (uiState) {
                is ServersUiState.Idle -> EmptyState("Нажмите на ⟳ справа сверху,\nчтобы загрузить профили") {
                    scope.launch { viewModel.refreshSubscription() }
                }
                is ServersUiState.Loading -> LoadingState()
                is ServersUiState.Success -> {
                    // The explicit cast is needed because uiState is a delegated property, which
                    // Kotlin cannot smart-cast inside the when branch.
                    val profiles = (uiState as ServersUiState.Success).profiles
                    if (profiles.isEmpty()) {
                        EmptyState("Список пуст.\nНажмите ⟳, чтобы загрузить") {
                            scope.launch { viewModel.refreshSubscription() }
                        }
                    } else {
                        // Selection first goes to the view model and then to the caller. The check
                        // mark is driven by the selectedProfile flow matched on uniqueKey, not by
                        // this click.
                        ProfilesList(
                            profiles = profiles,
                            selectedKey = selectedProfile?.uniqueKey,
                            onSelect = { profile ->
                                viewModel.selectProfile(profile)
                                onProfileSelected(profile)
                            }
                        )
                    }
                }
                is ServersUiState.Error -> EmptyState(
                    "Ошибка загрузки:\n${(uiState as ServersUiState.Error).message}\n\nНажмите, чтобы повторить"
                ) {
                    // The error text is embedded in the prompt, and tapping anywhere on it starts
                    // another refresh.
                    scope.launch { viewModel.refreshSubscription() }
                }
            }
        }
    }
}

/**
 * While isChecking or isRefreshing is true, the matching control is replaced by a spinner with no
 * click handler. This bar therefore cannot start a second check or refresh until the flag drops.
 */
@Composable
private fun TopBar(
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onCheck: () -> Unit,
    isRefreshing: Boolean,
    isChecking: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onBack)
                .padding(8.dp),
            tint = textSecondary
        )
        Spacer(Modifier.size(8.dp))
        // weight(1f) gives the title all remaining width, pushing the Ping and Refresh controls to
        // the right edge.
        Text(
            text = "Профили",
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // Check button
        if (isChecking) {
            // The spinner box reuses the clip and padding of the Ping text so the control keeps a
            // similar footprint while checking.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = accentGreen,
                    strokeWidth = 2.dp
                )
            }
        } else {
            Text(
                text = "Пинг",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onCheck)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = accentGreen,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.size(4.dp))
        // Refresh button
        if (isRefreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = accentGreen,
                strokeWidth = 2.dp
            )
            // The bare 24 dp spinner has no inner padding, unlike the 40 dp icon with 8 dp
            // padding, so this spacer adds trailing room at the edge.
            Spacer(Modifier.size(8.dp))
        } else {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Refresh",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onRefresh)
                    .padding(8.dp),
                tint = textSecondary
            )
        }
    }
}

/**
 * The explicit null check ensures a null selectedKey, meaning nothing is selected, can never be
 * treated as a match for any profile.
 */
@Composable
private fun ProfilesList(
    profiles: List<ServerProfile>,
    selectedKey: String?,
    onSelect: (ServerProfile) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // spacedBy also applies between these spacer items and the rows, so the first profile sits
        // 4 + 8 = 12 dp below the top and the last has 8 + 16 = 24 dp beneath it.
        item { Spacer(Modifier.size(4.dp)) }
        items(profiles) { profile ->
            ProfileItem(
                profile = profile,
                isSelected = selectedKey != null && selectedKey == profile.uniqueKey,
                onClick = { onSelect(profile) }
            )
        }
        item { Spacer(Modifier.size(16.dp)) }
    }
}

/**
 * Modifier order matters here: clipping before background and clickable keeps both the fill and
 * the ripple inside the rounded corners, and padding last puts the inner space inside the click
 * area.
 */
@Composable
private fun ProfileItem(
    profile: ServerProfile,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surfaceDark)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Flag
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(surfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = profile.flag,
                fontSize = 26.sp
            )
        }

        Spacer(Modifier.size(14.dp))

        // Label, falling back to remarks when empty
        Column(modifier = Modifier.weight(1f)) {
            // ifEmpty falls back to remarks only when label has zero length; a label made of
            // spaces is shown as it is.
            Text(
                text = profile.label.ifEmpty { profile.remarks },
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Ping / availability indicator
        AvailabilityBadge(ping = profile.ping, available = profile.available)

        Spacer(Modifier.size(8.dp))

        // The check mark is drawn only for the selected row; in other rows the label column widens
        // into the freed space.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(accentGreen),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(18.dp),
                    tint = textPrimary
                )
            }
        }
    }
}

@Composable
private fun LoadingState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = accentGreen)
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Загрузка профилей…",
                color = textSecondary,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * The clickable covers the whole remaining screen, not just the text, so a tap anywhere below the
 * top bar runs onAction.
 */
@Composable
private fun EmptyState(text: String, onAction: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onAction),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 32.dp),
            color = textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * ping is -2 while a check is running. A ping of 0 or more is shown in ms and coloured by latency.
 * Any other negative ping shows a dash, red when available is false and grey when it is null or
 * true. For example, ping 150 gives yellow "150 ms", and ping -1 with available null gives a grey
 * dash.
 */
@Composable
private fun AvailabilityBadge(ping: Int, available: Boolean?) {
    when {
        // -2 marks a ping check in progress
        ping == -2 -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = accentGreen,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    text = "…",
                    color = textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        else -> {
            val (color, text) = when {
                // Branches are tried in order, so the < 300 case only sees 100 to 299 and the next
                // one catches 300 and above.
                ping >= 0 && ping < 100 -> Pair(androidx.compose.ui.graphics.Color(0xFF4ADE80), "$ping ms")
                ping >= 0 && ping < 300 -> Pair(androidx.compose.ui.graphics.Color(0xFFFACC15), "$ping ms")
                ping >= 0 -> Pair(androidx.compose.ui.graphics.Color(0xFFEF4444), "$ping ms")
                // available is consulted only when ping is negative and not -2, so a measured ping
                // always wins over the availability flag.
                available == false -> Pair(androidx.compose.ui.graphics.Color(0xFFEF4444), "—")
                else -> Pair(androidx.compose.ui.graphics.Color(0xFF6B7280), "—")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(color)
                )
                Spacer(Modifier.size(4.dp))
                Text(
                    text = text,
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
