/*
 * Configures popUpTo so the target destination itself is removed too.
 */
package com.jalnenor.sync.ui

import androidx.navigation.PopUpToBuilder

internal object NavigateSafelyPopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
