package com.norletor.commondynamiccontentlib.viewmodels

/**
 * Interaction modes for the panel, each flagged as board or non-board interaction.
 */
public enum class EPanelInteractionMode(public val isBoardInteraction: Boolean) {
    BOARD_WIDGETS(true),
    BOARD_PROMPT_LOGIN(true),
    USER_WIDGETS(false),
    ALL_ONLINE_WIDGETS(false)
}
