package com.jalnenor.sync.data.repository

import android.net.Uri

// Removes the stored media files first (ignoring failures), then the database rows.
internal suspend fun MediaRepository.deleteLocalIds(ids: List<Int>) {
    ids.forEach { id ->
        val local = dao.getById(id)
        if (local != null) {
            try {
                val uri = Uri.parse(local.localPath)
                context.contentResolver.delete(uri, null, null)
            } catch (_: Exception) {}
        }
    }
    dao.deleteByIds(ids)
}
