package com.jalnenor.sync.ui.upload

import android.net.Uri

/** A file picked or shared for upload; size is 0 when the provider does not know it. */
data class SelectedFile(
    val uri: Uri,
    val name: String,
    val size: Long,
    val mimeType: String,
)
