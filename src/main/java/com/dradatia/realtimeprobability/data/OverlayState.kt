/*
 * Overlay position and scale, with defaults matching the store's fallbacks.
 */
package com.dradatia.realtimeprobability.data

data class OverlayState(
    val x: Int = 32,
    val y: Int = 96,
    val scale: Float = 0.7f,
)
