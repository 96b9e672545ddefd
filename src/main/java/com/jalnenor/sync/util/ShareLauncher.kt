package com.jalnenor.sync.util

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/** Shares a file from the app's cache through the FileProvider. */
object ShareLauncher {
    private const val WHATSAPP_PACKAGE = "com.whatsapp"

    private fun uriOf(context: Context, file: File) =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    fun start(context: Context, file: File, whatsappOnly: Boolean, chooserTitle: String) {
        val uri = uriOf(context, file)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (whatsappOnly) setPackage(WHATSAPP_PACKAGE)
        }
        // The caller hands in the application context, so the chooser needs its own task.
        val chooser = Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /** Several files go out in one ACTION_SEND_MULTIPLE; a single file takes the path above. */
    fun start(context: Context, files: List<File>, chooserTitle: String) {
        if (files.size == 1) return start(context, files[0], whatsappOnly = false, chooserTitle = chooserTitle)
        val uris = ArrayList(files.map { uriOf(context, it) })
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
