/*
 * Keeps the popUpTo target on the stack, removing only entries above it.
 */
package com.jalnenor.sync.ui

import androidx.navigation.PopUpToBuilder

internal object NavigateToHomeTagPopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = false
    }
}
