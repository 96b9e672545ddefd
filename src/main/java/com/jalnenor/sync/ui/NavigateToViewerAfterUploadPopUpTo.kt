/*
 * Makes popUpTo inclusive, popping the named destination along with entries above.
 */
package com.jalnenor.sync.ui

import androidx.navigation.PopUpToBuilder

internal object NavigateToViewerAfterUploadPopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
