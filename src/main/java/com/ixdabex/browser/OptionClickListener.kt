/*
 * A click listener that hands each click to MainActivity.handleOptionClick, along with the clicked
 * view and the option index, text view, layout and bottom sheet it was built with.
 */
package com.ixdabex.browser

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class OptionClickListener(
    private val activity: MainActivity,
    private val index: Int,
    private val view: TextView,
    private val layout: LinearLayout,
    private val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        MainActivity.handleOptionClick(activity, index, view, layout, dialog, v)
    }
}
