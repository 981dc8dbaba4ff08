/*
 * Binds OverlayService's state and actions to the OverlayContent composable. The scale is
 * collected as Compose state, so a change recomposes the overlay, while the snapshot and chat
 * flows are passed on as they are. Each UI callback forwards to the service, its repository or its
 * chat repository. Project and match choices also write the selection fields on OverlayService, so
 * the choice is kept outside the composition.
 */
package com.dradatia.realtimeprobability

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.dradatia.realtimeprobability.ui.OverlayContent

/**
 * Composable content of the overlay window shown by [OverlayService].
 * Every callback is remembered per service (or per repository) instance,
 * so [OverlayContent] receives the same callback objects across
 * recompositions.
 */
internal class OverlayContentLambda(private val service: OverlayService) {

    @Composable
    operator fun invoke() {
        // The delegated read subscribes this composable to scaleState, so each new scale value
        // triggers recomposition with the updated size.
        val scale by service.scaleState.collectAsState()
        OverlayContent(
            snapshots = service.repository.snapshots,
            chatState = service.chatRepository.state,
            scale = scale,
            onScaleUpdate = remember(service) { service::updateOverlayScale },
            onChatFocus = remember(service) { service::updateChatInputMode },
            onChatSubmit = remember(service) { service::submitChatMessage },
            onClose = remember(service) { service::hideOverlay },
            onStop = remember(service) { { service.stopSelf() } },
            onRefresh = remember(service) { service::refreshNow },
            // Starting the current room again reloads its messages and the viewer.
            onRefreshChat = remember(service.chatRepository) { { service.chatRepository.start(service.chatRepository.state.value.roomSlug) } },
            onHideChat = remember(service) {
                {
                    // The chat is hidden first, then input mode is turned off through the same
                    // call that onChatFocus uses.
                    service.chatRepository.hide()
                    service.updateChatInputMode(false)
                }
            },
            onRoomLeave = remember(service.chatRepository) { { service.chatRepository.selectRoom("") } },
            onRoomSend = remember(service.chatRepository) { service.chatRepository::send },
            onRoomSelect = remember(service) { service::selectChatRoom },
            onProjectSelect = remember(service) {
                { projectId: String ->
                    OverlayService.selectedProjectId = projectId
                    // Clearing the slug means a project change leaves no match selected, and the
                    // chat room is cleared with an empty slug, as onRoomLeave does.
                    OverlayService.selectedMatchSlug = ""
                    service.repository.selectProject(projectId)
                    service.chatRepository.selectRoom("")
                }
            },
            onMatchSelect = remember(service) {
                { projectId: String, slug: String ->
                    OverlayService.selectedProjectId = projectId
                    // The match slug also serves as the chat room key, so picking a match moves
                    // the chat to that match's room.
                    OverlayService.selectedMatchSlug = slug
                    service.repository.select(projectId, slug)
                    service.chatRepository.selectRoom(slug)
                }
            },
        )
    }
}
