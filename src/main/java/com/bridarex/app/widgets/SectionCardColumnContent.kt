/*
 * Calls the given content once inside the column scope and adds no layout or styling of its own.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope

@Composable
internal fun ColumnScope.SectionCardColumnContent(
	content: @Composable () -> Unit,
) {
	content()
}
