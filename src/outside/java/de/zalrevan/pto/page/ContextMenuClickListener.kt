/*
 * Opens the clicked view's context menu on a plain click, keeping no state of its own.
 */
package de.zalrevan.pto.page

import android.view.View

class ContextMenuClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        // Anchors the menu at the view's bottom-right corner, in view coordinates.
        view.showContextMenu(view.width.toFloat(), view.height.toFloat())
    }
}
