/*
 * Names one folder in the navigation trail, pairing its id with a display name.
 */
package com.jalnenor.sync.ui.folders

data class BreadcrumbItem(
    val id: Int?, // null = root
    val name: String,
)
