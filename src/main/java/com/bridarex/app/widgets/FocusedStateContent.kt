/*
 * Wraps a composable lambda and invokes it unchanged when rendered.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

internal class FocusedStateContent(
    private val content: @Composable () -> Unit,
) {
    @Composable
    fun invoke() = content()

}
