/*
 * Setters only store a value and return this, so nothing takes effect until show. Each call to
 * show builds a new Dialog: a window-filling root in the outside colour holds one box with the
 * layout, and that box is moved next to the attached view once it is laid out.
 */
package com.garsanix.user.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A popup attached to a view: the layout is shown just above the view (gravity 0) or just below it
 * (any other gravity), on a full-window layer of the outside colour. Built fluently, then [show].
 */
class EasyDialog(private val context: Context?) {
    private var layout: View? = null
    private var backgroundColor = Color.WHITE
    private var outsideColor = Color.TRANSPARENT
    private var gravity = 0
    private var attachedView: View? = null
    private var touchOutsideDismiss = true
    private var matchParent = true
    private var marginLeft = 0
    private var marginRight = 0

    fun setLayout(layout: View): EasyDialog = apply { this.layout = layout }
    fun setBackgroundColor(color: Int): EasyDialog = apply { backgroundColor = color }
    fun setOutsideColor(color: Int): EasyDialog = apply { outsideColor = color }
    fun setGravity(gravity: Int): EasyDialog = apply { this.gravity = gravity }
    fun setLocationByAttachedView(view: View): EasyDialog = apply { attachedView = view }
    fun setTouchOutsideDismiss(dismiss: Boolean): EasyDialog = apply { touchOutsideDismiss = dismiss }
    fun setMatchParent(matchParent: Boolean): EasyDialog = apply { this.matchParent = matchParent }
    fun setMarginLeftAndRight(left: Int, right: Int): EasyDialog =
        apply { marginLeft = left; marginRight = right }

    fun show(): EasyDialog {
        val content = layout ?: return this
        val dialog = Dialog(context!!, android.R.style.Theme_Translucent_NoTitleBar)
        val root = FrameLayout(context)
        root.setBackgroundColor(outsideColor)
        root.setOnClickListener { if (touchOutsideDismiss) dialog.dismiss() }
        (content.parent as? ViewGroup)?.removeView(content)
        val box = FrameLayout(context)
        box.setBackgroundColor(backgroundColor)
        // Clickable, so taps inside the box never reach the root's dismiss listener.
        box.isClickable = true
        // The removal above is needed because addView throws while content still has a parent, for
        // example the box of an earlier show.
        box.addView(content)
        val params = FrameLayout.LayoutParams(
            if (matchParent) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(marginLeft, 0, marginRight, 0)
        root.addView(box, params)
        dialog.setContentView(root)
        dialog.setCancelable(touchOutsideDismiss)
        // Hidden until it is positioned, so it never flashes at the top-left.
        box.visibility = View.INVISIBLE
        // Posted to run after layout, when heights and screen positions are known.
        root.post {
            attachedView?.let { anchor ->
                val anchorAt = IntArray(2)
                val rootAt = IntArray(2)
                anchor.getLocationOnScreen(anchorAt)
                root.getLocationOnScreen(rootAt)
                // For example, an anchor at screen y 600 and a root at 50 give top 550.
                val top = anchorAt[1] - rootAt[1]
                // With top 550, a 200-tall box goes to y 350 under gravity 0; under any other
                // gravity it goes to 550 plus the anchor's height.
                box.y = (if (gravity == 0) top - box.height else top + anchor.height).toFloat()
                if (!matchParent) {
                    val left = anchorAt[0] - rootAt[0] + anchor.width / 2 - box.width / 2
                    // maxOf keeps the upper bound from dropping below marginLeft, where coerceIn
                    // would throw, as it would for a box wider than the room.
                    box.x = left.coerceIn(marginLeft, maxOf(marginLeft, root.width - marginRight - box.width)).toFloat()
                }
            }
            box.visibility = View.VISIBLE
        }
        dialog.show()
        return this
    }
}
