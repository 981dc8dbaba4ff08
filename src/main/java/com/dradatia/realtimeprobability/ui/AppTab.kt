/*
 * Two fixed choices, Matches and Account, with no data attached.
 */
package com.dradatia.realtimeprobability.ui

enum class AppTab { Matches, Account }
