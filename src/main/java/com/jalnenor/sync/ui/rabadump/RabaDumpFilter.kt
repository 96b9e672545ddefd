/*
 * Media filters pairing a display label with an API value; ALL's is null.
 */
package com.jalnenor.sync.ui.rabadump

enum class RabaDumpFilter(val label: String, val apiValue: String?) {
    ALL("All", null),
    GIF("GIF", "gif"),
    IMAGE("Images", "image"),
    VIDEO("Video", "video")
}
