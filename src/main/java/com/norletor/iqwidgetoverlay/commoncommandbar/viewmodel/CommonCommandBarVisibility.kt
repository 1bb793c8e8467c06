/*
 * Says whether the common command bar is shown and carries its width only when it is visible;
 * create picks the case from a boolean.
 */
package com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel

sealed class CommonCommandBarVisibility {
    companion object {
        fun create(isVisible: Boolean, ccbWidth: Float): CommonCommandBarVisibility {
            return when (isVisible) {
                true -> Visible(ccbWidth)
                false -> Hidden
            }
        }
    }

    /**
     * Both cases become a float: for example, Visible(48f) gives 48f and Hidden gives 0f.
     */
    val width
        get() = when(this) {
            is Visible -> commonCommandBarWidth
            else -> 0f
        }

    object Hidden: CommonCommandBarVisibility()
    data class Visible(val commonCommandBarWidth: Float): CommonCommandBarVisibility()
}
