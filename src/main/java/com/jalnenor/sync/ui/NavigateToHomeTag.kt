package com.jalnenor.sync.ui

import androidx.navigation.NavOptionsBuilder

/** Go back to home, keeping the home entry itself on the stack. */
internal object NavigateToHomeTag : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // When home is already on top, it is reused instead of stacking a second copy.
        navigate.launchSingleTop = true
        navigate.popUpTo(
            "home",
            NavigateToHomeTagPopUpTo,
        )
    }
}
