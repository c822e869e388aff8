/*
 * Builds the context menu for adding page elements. Each time it opens, the menu resource is
 * inflated into it and both items get click listeners bound to the fragment. requireContext throws
 * when the fragment is not attached.
 */
package de.zalrevan.pto.page

import android.view.ContextMenu
import android.view.MenuInflater
import android.view.View

import de.zalrevan.pto.R

class AddElementMenuListener(
    private val fragment: EditPageFragment
) : View.OnCreateContextMenuListener {
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        // Inflated fresh on each open. Both items share one listener class: 0 adds events, 1 adds
        // a link.
        MenuInflater(fragment.requireContext()).inflate(R.menu.fragment_edit_add_element, menu)
        menu.findItem(R.id.addEvents)
            .setOnMenuItemClickListener(EditPageFragmentExternalSyntheticLambda46(fragment, 0))
        menu.findItem(R.id.addLink)
            .setOnMenuItemClickListener(EditPageFragmentExternalSyntheticLambda46(fragment, 1))
    }
}
