package com.jalnenor.sync.ui.home

// Display label plus the sort value passed to the API.
enum class SortOption(val label: String, val apiSort: String) {
    /**
     * Each apiSort is the lowercased constant name, e.g. NEWEST → "newest".
     */
    NEWEST("Newest", "newest"),
    OLDEST("Oldest", "oldest"),
    NAME("Name", "name"),
    SIZE("Size", "size"),
}
