/*
 * Holds the state behind a match list screen, an app update notice and an account area. A
 * bootstrap call supplies the project list and update info; the chosen project is then settled,
 * and every project's snapshot is loaded in parallel into one map. Screen state lives in
 * MutableStateFlows that only this class writes, exposed read-only. The chosen project id is kept
 * in shared preferences. Account actions are passed straight to AuthRepository, whose state flow
 * is exposed unchanged.
 */
package com.dradatia.realtimeprobability

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dradatia.realtimeprobability.data.AndroidAppUpdate
import com.dradatia.realtimeprobability.data.AuthRepository
import com.dradatia.realtimeprobability.data.AuthState
import com.dradatia.realtimeprobability.data.MatchCandidate
import com.dradatia.realtimeprobability.data.OddsApi
import com.dradatia.realtimeprobability.data.ProjectOption
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Seeds the initial project choice and is written by selectProject, so the choice survives a
     * restart.
     */
    private val preferences = application.getSharedPreferences("app_state", Application.MODE_PRIVATE)
    private val authRepository = AuthRepository(application)
    /**
     * Each reference lets a repeated call cancel the job still running, so an older run cannot
     * overwrite the state of a newer one.
     */
    private var bootstrapJob: Job? = null
    private var matchJob: Job? = null

    /**
     * The elvis operator covers a null from getString, falling back to "football".
     */
    private val _matchState = MutableStateFlow(
        MatchScreenState(
            selectedProjectId = preferences.getString(KEY_PROJECT, "football")
                ?: "football"
        )
    )
    private val _appUpdateState = MutableStateFlow(AppUpdateState())

    val matchState: StateFlow<MatchScreenState> = _matchState
    val authState: StateFlow<AuthState> = authRepository.state
    val appUpdateState: StateFlow<AppUpdateState> = _appUpdateState

    fun refreshBootstrapAndMatches() {
        bootstrapJob?.cancel()
        // Loading starts here and, on success, ends only when the match job launched by
        // refreshMatches finishes.
        bootstrapJob = viewModelScope.launch {
            _matchState.value = _matchState.value.copy(isLoading = true, errorKey = null)
            runCatching { OddsApi.bootstrap() }
                .onSuccess { bootstrap ->
                    applyAppUpdate(bootstrap.androidApp)
                    val projects = bootstrap.projects
                    // The stored id is kept if it matches either id field; otherwise the first
                    // project is used. Example: stored "tennis" with projects [basketball, hockey]
                    // gives "basketball". An empty list gives "football", and refreshMatches then
                    // reports network_error.
                    val selected = _matchState.value.selectedProjectId
                        .takeIf { id -> projects.any { it.projectId == id || it.id == id } }
                        ?: projects.firstOrNull()?.projectId
                        ?: "football"
                    _matchState.value = _matchState.value.copy(projects = projects, selectedProjectId = selected)
                    refreshMatches(projects)
                }
                .onFailure {
                    // A cancelled run was replaced by a newer one, whose loading state stays.
                    if (it is CancellationException) throw it
                    _matchState.value = _matchState.value.copy(isLoading = false, errorKey = "network_error")
                }
        }
    }

    /**
     * A blank id or the current one does nothing. The match slug is cleared so no match from the
     * previous project stays selected. Matches are not reloaded, since matchesByProject already
     * holds every project.
     */
    fun selectProject(projectId: String) {
        if (projectId.isBlank() || projectId == _matchState.value.selectedProjectId) return
        preferences.edit().putString(KEY_PROJECT, projectId).apply()
        _matchState.value = _matchState.value.copy(
            selectedProjectId = projectId,
            selectedMatchSlug = "",
            errorKey = null
        )
    }

    fun selectMatch(slug: String) {
        _matchState.value = _matchState.value.copy(selectedMatchSlug = slug)
    }

    /**
     * Reuses the project list from the last successful bootstrap, so before one succeeds it ends
     * with network_error.
     */
    fun refreshMatches() = refreshMatches(_matchState.value.projects)

    private fun refreshMatches(projects: List<ProjectOption>) {
        matchJob?.cancel()
        matchJob = viewModelScope.launch {
            if (projects.isEmpty()) {
                _matchState.value = _matchState.value.copy(isLoading = false, errorKey = "network_error")
                return@launch
            }
            _matchState.value = _matchState.value.copy(
                isLoading = true,
                failedProjectIds = emptySet(),
                errorKey = null
            )
            // Load all projects in parallel; one failing project does not cancel the others.
            val results = supervisorScope {
                projects.map { project ->
                    async {
                        // A blank projectId falls back to id, matching the rule used when choosing
                        // the selected project.
                        val projectId = project.projectId.ifBlank { project.id }
                        // runCatching turns a failed request into a value, so one project's error
                        // reaches the loop below instead of being thrown from awaitAll.
                        projectId to runCatching { OddsApi.snapshot(projectId) }
                    }
                }.awaitAll()
            }
            val matchesByProject = linkedMapOf<String, List<MatchCandidate>>()
            val failedProjectIds = linkedSetOf<String>()
            for ((projectId, result) in results) {
                result
                    .onSuccess { response ->
                        matchesByProject[projectId] = response.snapshot?.matchCandidates?.takeIf { it.isNotEmpty() }
                            ?: response.candidates
                    }
                    .onFailure {
                        failedProjectIds += projectId
                    }
            }
            // The error appears only when no project succeeded. Example: three projects with one
            // failing gives no error and one failed id; all three failing gives "network_error".
            // Projects that return empty lists still count as loaded.
            _matchState.value = _matchState.value.copy(
                isLoading = false,
                matchesByProject = matchesByProject,
                failedProjectIds = failedProjectIds,
                errorKey = if (matchesByProject.isEmpty() && failedProjectIds.isNotEmpty()) "network_error" else null
            )
        }
    }

    fun refreshAccount() = authRepository.refresh()
    /**
     * Fetches the bootstrap only for update info and keeps no job reference, so overlapping calls
     * may all run. A failure keeps the version fields already known and sets failed.
     */
    fun checkForUpdates() {
        viewModelScope.launch {
            _appUpdateState.value = _appUpdateState.value.copy(isLoading = true, failed = false)
            runCatching { OddsApi.bootstrap() }
                .onSuccess { applyAppUpdate(it.androidApp) }
                .onFailure {
                    _appUpdateState.value = _appUpdateState.value.copy(isLoading = false, fetched = true, failed = true)
                }
        }
    }
    fun submitPassword(email: String, password: String, confirmation: String?) =
        authRepository.submitPassword(email, password, confirmation)
    fun updateProfile(nickname: String, avatarKey: String) = authRepository.updateProfile(nickname, avatarKey)
    fun redeem(code: String) = authRepository.redeem(code)
    fun logout() = authRepository.logout()
    fun clearAccountMessage() = authRepository.clearMessage()

    /**
     * The whole state is replaced with a fresh AppUpdateState. A null update gives blank versions,
     * so hasUpdate and requiresUpdate are both false.
     */
    private fun applyAppUpdate(update: AndroidAppUpdate?) {
        val latest = update?.latestVersion.orEmpty()
        val minimum = update?.minimumVersion.orEmpty()
        _appUpdateState.value = AppUpdateState(
            fetched = true,
            latestVersion = latest,
            minimumVersion = minimum,
            downloadUrl = update?.downloadUrl.orEmpty(),
            releaseNotes = update?.releaseNotes,
            hasUpdate = latest.isNotBlank() && isVersionNewer(latest, BuildConfig.VERSION_NAME),
            requiresUpdate = minimum.isNotBlank() && isVersionNewer(minimum, BuildConfig.VERSION_NAME)
        )
    }

    /**
     * Compares the digit runs before any "-" suffix pairwise, treating missing runs as 0, so "1.10"
     * beats "1.9" because 10 > 9, and "1.2" equals "1.2.0". A digit run too large for Int counts as 0.
     */
    private fun isVersionNewer(candidate: String, current: String): Boolean {
        // Example: "2.3.1-beta" gives [2, 3, 1] and "2.3" gives [2, 3], which then compares as
        // 2.3.0.
        val left = Regex("""\d+""").findAll(candidate.substringBefore('-')).map { it.value.toIntOrNull() ?: 0 }.toList()
        val right = Regex("""\d+""").findAll(current.substringBefore('-')).map { it.value.toIntOrNull() ?: 0 }.toList()
        val maxSize = maxOf(left.size, right.size)
        for (index in 0 until maxSize) {
            val l = left.getOrElse(index) { 0 }
            val r = right.getOrElse(index) { 0 }
            if (l != r) return l > r
        }
        // Same numbers: a release is newer than a pre-release, and two pre-releases compare by their
        // suffixes, so "-alpha02" beats "-alpha01".
        if (candidate.contains('-') && current.contains('-')) return isVersionNewer(candidate.substringAfter('-'), current.substringAfter('-'))
        // Example: "1.2" against "1.2-rc1" is true, the reverse is false, and equal versions
        // without suffixes are false.
        return !candidate.contains('-') && current.contains('-')
    }

    private companion object {
        const val KEY_PROJECT = "selected_project"
    }
}
