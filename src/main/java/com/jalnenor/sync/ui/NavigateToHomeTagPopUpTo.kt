package com.jalnenor.sync.ui

import androidx.navigation.PopUpToBuilder

internal object NavigateToHomeTagPopUpTo : Function1<PopUpToBuilder, Unit> {
    override fun invoke(popUpTo: PopUpToBuilder): Unit {
        // Not inclusive, so home stays on the stack and only entries above it are popped.
        popUpTo.inclusive = false
    }
}
