package com.jalnenor.sync.ui

import androidx.navigation.NavOptionsBuilder

/** Drops the upload screen from the back stack. */
internal object NavigateToViewerAfterUpload : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // When the destination is already on top, it is reused rather than pushed again.
        navigate.launchSingleTop = true
        navigate.popUpTo(
            "upload",
            NavigateToViewerAfterUploadPopUpTo,
        )
    }
}
