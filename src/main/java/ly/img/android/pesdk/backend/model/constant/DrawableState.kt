package ly.img.android.pesdk.backend.model.constant

import android.util.StateSet

/**
 * A drawable state rule as used by a StateListDrawable: android state attributes that must be set,
 * or, negated, must not be set.
 */
class DrawableState(val stateList: IntArray) {

    constructor(stateList: Array<Int>) : this(stateList.toIntArray())

    companion object {
        /** The state attributes of a selector item, by their xml attribute name. */
        @JvmField
        val androidStates: Map<String, Int> = mapOf(
            "state_pressed" to android.R.attr.state_pressed,
            "state_focused" to android.R.attr.state_focused,
            "state_hovered" to android.R.attr.state_hovered,
            "state_selected" to android.R.attr.state_selected,
            "state_checkable" to android.R.attr.state_checkable,
            "state_checked" to android.R.attr.state_checked,
            "state_enabled" to android.R.attr.state_enabled,
            "state_activated" to android.R.attr.state_activated,
            "state_window_focused" to android.R.attr.state_window_focused,
            "state_drag_can_accept" to android.R.attr.state_drag_can_accept,
            "state_drag_hovered" to android.R.attr.state_drag_hovered,
            "state_accelerated" to android.R.attr.state_accelerated,
            "state_empty" to android.R.attr.state_empty
        )

        /**
         * The first rule of [rules] that [state] (null: no state set) satisfies, as a StateListDrawable
         * picks it; null if none.
         */
        @JvmStatic
        fun findBestMatch(state: DrawableState?, rules: Array<DrawableState>?): DrawableState? {
            val stateSet = state?.stateList ?: IntArray(0)
            return rules?.firstOrNull { StateSet.stateSetMatches(it.stateList, stateSet) }
        }
    }
}
