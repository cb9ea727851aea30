/*
 * Gathers static forwarding helpers: most make one call on an Android framework or Material
 * Components object and return its result, while doNothing and doNothingElse have empty bodies.
 * The methods share no state and need no call order. Several accept nullable views but dereference
 * them with !!, so a null there throws instead of passing through.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")
package com.google.firebase

import android.app.Notification
import android.content.Context
import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout

object TimestampExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createNotificationBuilder(context: Context?, channelId: String?): Notification.Builder {
        // Both arguments go straight to the platform builder, and no notification channel is
        // created or checked here.
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun createResourcesLoader(): ResourcesLoader {
        return ResourcesLoader()
    }

    @JvmStatic
    fun doNothing() {
    }

    @JvmStatic
    fun doNothingElse() {
    }

    @JvmStatic
    fun getAutofillId(layout: TextInputLayout?): AutofillId? {
        // A null layout throws a NullPointerException, so a null return can only come from the
        // layout's own autofill id.
        return layout!!.autofillId
    }

    @JvmStatic
    fun getRootWindowInsets(layout: BaseTransientBottomBar.SnackbarBaseLayout?): WindowInsets? {
        return layout!!.rootWindowInsets
    }

    @JvmStatic
    fun provideAutofillStructure(layout: TextInputLayout?, structure: ViewStructure?, flags: Int) {
        // The flags value is forwarded unchanged, and the structure may be null because it is not
        // checked here.
        layout!!.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun provideAutofillVirtualStructure(layout: TextInputLayout?, structure: ViewStructure?, flags: Int) {
        layout!!.onProvideAutofillVirtualStructure(structure, flags)
    }

    @JvmStatic
    fun setDefaultFocusHighlightEnabled(view: NavigationBarItemView, defaultFocusHighlightEnabled: Boolean) {
        view.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled)
    }

    @JvmStatic
    fun setHandwritingBoundsOffsets(
        bar: SearchBar,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float
    ) {
        // The four offsets keep the platform order of left, top, right, bottom.
        bar.setHandwritingBoundsOffsets(left, top, right, bottom)
    }

    @JvmStatic
    fun setHandwritingDelegatorCallback(bar: SearchBar, delegatorCallback: Runnable?) {
        // A null callback is forwarded as is.
        bar.setHandwritingDelegatorCallback(delegatorCallback)
    }
}
