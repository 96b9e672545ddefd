/*
 * Binds one tag to a callback, so invoking it passes that tag.
 */
package com.jalnenor.sync.ui.viewer

internal class TagClickAction(
    private val onTagClick: (String) -> Unit,
    private val tag: String,
) : () -> Unit {
    override fun invoke() {
        onTagClick(tag)
    }
}
