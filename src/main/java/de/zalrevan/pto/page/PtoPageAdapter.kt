package de.zalrevan.pto.page

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.collection.ArraySet
import androidx.collection.LongSparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter.FragmentTransactionCallback
import androidx.viewpager2.adapter.FragmentStateAdapter.FragmentTransactionCallback.OnPostEventListener
import androidx.viewpager2.widget.ViewPager2
import de.zalrevan.pto.Constants
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

class PtoPageAdapter internal constructor(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While false, itemCount is 0. Every item then falls outside containsItem, so the next GC pass
     * removes all Fragments and discards their saved states.
     */
    var isEnabled = false

    /**
     * Keyed by item id. Since getItemId returns the position, the key is also the page position.
     */
    private val mFragments = LongSparseArray<Fragment>()
    /**
     * Saved states outlive their Fragments so that a page bound again later is restored. An entry
     * is dropped only once its item leaves the data set.
     */
    private val mSavedStates = LongSparseArray<Fragment.SavedState?>()
    /**
     * Maps an item id to the id of the container View it is bound to. At most one item may map to
     * a container.
     */
    private val mItemIdToViewHolder = LongSparseArray<Int>()

    private val mFragmentEventDispatcher = FragmentEventDispatcher()

    private var mFragmentMaxLifecycleEnforcer: FragmentMaxLifecycleEnforcer? = null

    private var mIsInGracePeriod = false
    /**
     * Set only when a removal had to be deferred because the FragmentManager state was saved.
     * gcFragments does nothing until it is set.
     */
    private var mHasStaleFragments = false

    internal val fragmentManager: FragmentManager

    private val mLifecycle: Lifecycle

    init {
        this.fragmentManager = fragmentManager
        mLifecycle = lifecycle
        setHasStableIds(true)
        // Takes back the pages that the FragmentManager kept from an earlier view, or restored,
        // under their "f<position>" tags; the next GC pass removes those that are not bound again.
        for (fragment in fragmentManager.fragments) {
            val itemId = fragment.tag?.takeIf { it.startsWith("f") }?.substring(1)?.toLongOrNull() ?: continue
            mFragments.put(itemId, fragment)
            mHasStaleFragments = true
        }
    }

    private fun containsItem(fragmentId: Long): Boolean {
        // Ids are positions, so any id in [0, itemCount) is present. With 10 items, the ids are 0
        // to 9.
        return fragmentId in 0..<itemCount
    }

    /**
     * Removes the `Fragment` of the given item, saving its state first if the item is still
     * part of the data set.
     */
    private fun removeFragment(fragmentId: Long) {
        val fragment = mFragments[fragmentId] ?: return
        // Emptying the container detaches this View so the container can host another page's View.
        if (fragment.view != null) {
            val parent = fragment.requireView().parent
            if (parent != null) {
                val container = parent as FrameLayout
                container.removeAllViews()
            }
        }

        // An item out of range will never be restored, so its saved state is discarded even if the
        // removal is deferred below.
        if (!containsItem(fragmentId)) {
            mSavedStates.remove(fragmentId)
        }
        if (!fragment.isAdded) {
            // Fragment was never added, or destroyed by fragment manager
            mFragments.remove(fragmentId)
            return
        }
        // Transactions are not allowed after state save. The Fragment stays in mFragments until
        // gcFragments retries.
        if (fragmentManager.isStateSaved) {
            // Temporarily ignore while the fragment manager state is saved.
            // Will retry in gcFragments().
            mHasStaleFragments = true
            return
        }
        // The state must be saved before the removal transaction, while the Fragment still belongs
        // to the FragmentManager.
        if (fragment.isAdded && containsItem(fragmentId)) {
            // Save the fragment state here so that we could instantiate it later.
            val onPostSave = mFragmentEventDispatcher.dispatchPreSavedInstanceState(fragment)
            val savedState = fragmentManager.saveFragmentInstanceState(fragment)
            mFragmentEventDispatcher.dispatchPostEvents(onPostSave)
            mSavedStates.put(fragmentId, savedState)
        }
        val onPost = mFragmentEventDispatcher.dispatchPreRemoved(fragment)
        // The post listeners run even if the commit throws, so every pre-callback gets its
        // post-callback.
        try {
            fragmentManager.beginTransaction().remove(fragment).commitNow()
            mFragments.remove(fragmentId)
        } finally {
            mFragmentEventDispatcher.dispatchPostEvents(onPost)
        }
    }

    /**
     * Removes Fragments of items that are no longer part of the data set, and Fragments that
     * are neither bound to a ViewHolder nor shown in a container.
     */
    private fun gcFragments() {
        if (!mHasStaleFragments || fragmentManager.isStateSaved) {
            return
        }
        // Remove Fragments for items that are no longer part of the data-set
        val toRemove = ArraySet<Long>(0)
        // Ids are collected first because removeFragment deletes from mFragments, which must not
        // change while it is being iterated.
        for (ix in 0..<mFragments.size()) {
            val itemId = mFragments.keyAt(ix)
            if (!containsItem(itemId)) {
                toRemove.add(itemId)
                // Unbinding here keeps itemForViewHolder from returning an item whose Fragment is
                // gone.
                mItemIdToViewHolder.remove(itemId) // in case they're still bound
            }
        }

        // Find Fragments being kept, whose Views have not yet been created (they haven't been
        // attached to a RecyclerView yet)
        if (!mIsInGracePeriod) {
            mHasStaleFragments = false // we've executed all GC checks
            for (ix in 0..<mFragments.size()) {
                val itemId = mFragments.keyAt(ix)
                if (mItemIdToViewHolder.indexOfKey(itemId) < 0) {
                    val fragment = mFragments[itemId]
                    if (fragment != null && fragment.view != null && fragment.view!!.parent != null) {
                        // The View is attached to a FrameLayout container; it's not a problem
                        continue
                    }
                    toRemove.add(itemId)
                }
            }
        }

        // Remove any marked-for-removal Fragments
        for (itemId in toRemove) {
            removeFragment(itemId)
        }
    }

    private fun itemForViewHolder(viewHolderId: Int): Long? {
        var itemId: Long? = null
        for (ix in 0..<mItemIdToViewHolder.size()) {
            if (mItemIdToViewHolder.valueAt(ix) == viewHolderId) {
                // Two items mapped to the same container would have two Fragments competing for
                // one View slot.
                check(itemId == null) { "Design assumption violated: a ViewHolder can only be bound to one item at a time." }
                itemId = mItemIdToViewHolder.keyAt(ix)
            }
        }
        return itemId
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        require(mFragmentMaxLifecycleEnforcer == null)
        val maxLifecycleEnforcer = FragmentMaxLifecycleEnforcer()
        mFragmentMaxLifecycleEnforcer = maxLifecycleEnforcer
        maxLifecycleEnforcer.register(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as FragmentViewHolder
        // With stable ids on, holder.itemId is the item id of the bound position.
        val viewHolderId = holder.itemId
        val holderContainer = holder.itemView as FrameLayout

        // (1) Detect another itemId associated with this ViewHolder
        val boundItemId = itemForViewHolder(holderContainer.id)
        // A reused container still bound to an earlier item releases that item's Fragment first.
        // Its state is saved if the item is still in range.
        if (boundItemId != null && boundItemId != viewHolderId) {
            removeFragment(boundItemId)
            mItemIdToViewHolder.remove(boundItemId)
        }

        // (2) Save the itemId associated with this ViewHolder
        mItemIdToViewHolder.put(viewHolderId, holderContainer.id)

        // (3) Create (if necessary) the new fragment
        val fragmentId = position.toLong()
        // An existing Fragment is reused. A new one gets any state saved when its page was last
        // removed.
        if (!mFragments.containsKey(fragmentId)) {
            val fragment = onCreateFragment(position)
            val savedState = mSavedStates.get(fragmentId)
            fragment.setInitialSavedState(savedState)
            mFragments.put(fragmentId, fragment)
        }

        // (4) Place the Fragment now if the container is already attached
        if (holderContainer.isAttachedToWindow) {
            // Otherwise onViewAttachedToWindow places the Fragment once the container is attached.
            placeFragmentInViewHolder(holder)
        }

        // (5) Remove stale Fragments
        gcFragments()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val container = FrameLayout(parent.context)
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // The generated id is the key for this container in mItemIdToViewHolder, so each
        // ViewHolder needs its own.
        container.id = View.generateViewId()
        // Fragment state is kept through saveFragmentInstanceState, so the container must not save
        // its child hierarchy as well.
        container.isSaveEnabled = false
        return FragmentViewHolder(container)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mFragmentMaxLifecycleEnforcer!!.unregister(recyclerView)
        mFragmentMaxLifecycleEnforcer = null
    }

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        // Recycle the holder even when its View reports transient state. onViewRecycled then
        // removes the Fragment.
        return true
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        placeFragmentInViewHolder(holder as FragmentViewHolder)
        gcFragments()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as FragmentViewHolder
        val viewHolderId = viewHolder.itemView.id
        val boundItemId: Long? = itemForViewHolder(viewHolderId)
        if (boundItemId != null) {
            removeFragment(boundItemId)
            mItemIdToViewHolder.remove(boundItemId)
        }
    }

    /**
     * After a bind, or attach, to a `ViewHolder`, check if the `Fragment` for this
     * item is in the correct state and matches the `ViewHolder` container.
     *
     * @param holder `ViewHolder` where the `Fragment`'s `View` should be
     */
    private fun placeFragmentInViewHolder(holder: FragmentViewHolder) {
        // onBindViewHolder puts a Fragment for the item before any placement, so a missing entry
        // means the maps are out of sync.
        val fragment = mFragments[holder.itemId]
            ?: throw IllegalStateException("Design assumption violated.")
        val container = holder.itemView as FrameLayout
        val view = fragment.view

        if (!fragment.isAdded && view != null) {
            // Fragment not attached, but has View: should never happen
            throw IllegalStateException("Design assumption violated.")
        } else if (fragment.isAdded && view == null) {
            // Fragment attached but no View yet: add the View once it is created
            fragmentManager.registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks(fragment, container), false)
        } else if (fragment.isAdded && view!!.parent != null) {
            // Fragment attached with View; move the View if it is in another container
            if (view.parent != container) {
                addViewToContainer(view, container)
            }
        } else if (fragment.isAdded) {
            // Fragment attached with View, but the View has no parent: add it
            addViewToContainer(view!!, container)
        } else if (!fragmentManager.isStateSaved) {
            // Fragment not attached: add it and place its View once it is created
            fragmentManager.registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks(fragment, container), false)
            val onPost = mFragmentEventDispatcher.dispatchPreAdded(fragment)
            try {
                // Kept out of the menu until the enforcer makes this page primary.
                fragment.setMenuVisibility(false)
                // Capped at STARTED. Only the enforcer raises the current page to RESUMED.
                fragmentManager.beginTransaction()
                    .add(fragment, "f${holder.itemId}")
                    .setMaxLifecycle(fragment, Lifecycle.State.STARTED)
                    .commitNow()
                // Resumes the new Fragment at once if it belongs to the current page.
                mFragmentMaxLifecycleEnforcer!!.updateFragmentMaxLifecycle(false)
            } finally {
                mFragmentEventDispatcher.dispatchPostEvents(onPost)
            }
        } else if (!fragmentManager.isDestroyed) {
            // State is saved: retry once the lifecycle changes
            mLifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    // The observer stays registered across events until the state is no longer
                    // saved.
                    if (fragmentManager.isStateSaved) {
                        return
                    }
                    source.lifecycle.removeObserver(this)
                    // The holder may have been detached meanwhile. In that case
                    // onViewAttachedToWindow places it later.
                    if (holder.itemView.isAttachedToWindow) {
                        placeFragmentInViewHolder(holder)
                    }
                }
            })
        }
    }

    /**
     * Keeps the `Fragment` of the current page `RESUMED` and limits all other
     * `Fragment`s to `STARTED`.
     */
    private inner class FragmentMaxLifecycleEnforcer {

        private var mViewPager: ViewPager2? = null
        private lateinit var mPageChangeCallback: ViewPager2.OnPageChangeCallback
        private lateinit var mDataObserver: RecyclerView.AdapterDataObserver
        private lateinit var mLifecycleObserver: LifecycleEventObserver
        /**
         * NO_ID never equals a real position, so the first update always proceeds.
         */
        private var mPrimaryItemId = RecyclerView.NO_ID

        private val adapter: PtoPageAdapter
            get() = this@PtoPageAdapter

        /**
         * Register all callbacks and listeners to monitor and enforce state.
         */
        fun register(recyclerView: RecyclerView) {
            val viewPager2 = inferViewPager(recyclerView)
            mViewPager = viewPager2

            mPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    updateFragmentMaxLifecycle(false)
                }

                override fun onPageSelected(position: Int) {
                    updateFragmentMaxLifecycle(false)
                }
            }
            viewPager2.registerOnPageChangeCallback(mPageChangeCallback)

            mDataObserver = object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    updateFragmentMaxLifecycle(true)
                }
            }
            adapter.registerAdapterDataObserver(mDataObserver)

            mLifecycleObserver = object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    updateFragmentMaxLifecycle(false)
                }
            }
            mLifecycle.addObserver(mLifecycleObserver)
        }

        /**
         * Remove all registered callbacks and listeners.
         */
        fun unregister(recyclerView: RecyclerView) {
            val viewPager2 = inferViewPager(recyclerView)
            viewPager2.unregisterOnPageChangeCallback(mPageChangeCallback)
            adapter.unregisterAdapterDataObserver(mDataObserver)
            mLifecycle.removeObserver(mLifecycleObserver)
            mViewPager = null
        }

        /**
         * Ensure that at most one `Fragment` is in the `Lifecycle.State.RESUMED` state.
         * The selected `Fragment` will be in `Lifecycle.State.RESUMED` and the non-selected `Fragment`s will be
         * at most in `Lifecycle.State.STARTED`.
         *
         * @param dataSetChanged true to update even if the current item has not changed.
         */
        fun updateFragmentMaxLifecycle(dataSetChanged: Boolean) {
            // A skipped call is retried on the next page, scroll-state, data or lifecycle event.
            if (fragmentManager.isStateSaved) {
                return // nothing we can do
            }
            val viewPager = mViewPager ?: return
            // Changing lifecycles mid-swipe would resume pages that are only scrolled past.
            if (viewPager.scrollState != ViewPager2.SCROLL_STATE_IDLE) {
                return // wait for the next idle state
            }
            if (mFragments.isEmpty() || itemCount == 0) {
                return
            }
            val currentItem = viewPager.currentItem
            if (currentItem >= itemCount) {
                return
            }
            val maxItemId = getItemId(currentItem)
            // Without a data change, the states only need updating when the current page changes.
            if (maxItemId == mPrimaryItemId && !dataSetChanged) {
                return
            }
            // mPrimaryItemId is assigned only after these checks, so a page whose Fragment is not
            // added yet is handled on a later call.
            val maxItemFragment = mFragments[maxItemId] ?: return
            if (!maxItemFragment.isAdded) {
                return
            }
            mPrimaryItemId = maxItemId

            // All lifecycle caps go into one transaction, which is committed only if it holds any
            // operation.
            val mSupportTransaction = fragmentManager.beginTransaction()
            var toResume: Fragment? = null
            for (ix in 0..<mFragments.size()) {
                val itemId = mFragments.keyAt(ix)
                val fragment = mFragments.valueAt(ix)
                if (!fragment.isAdded) {
                    continue
                }
                if (itemId != mPrimaryItemId) {
                    mSupportTransaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED)
                } else {
                    toResume = fragment
                }
                // Only the primary page contributes menu items.
                fragment.setMenuVisibility(itemId == mPrimaryItemId)
            }
            if (toResume != null) {
                mSupportTransaction.setMaxLifecycle(toResume, Lifecycle.State.RESUMED)
            }
            if (!mSupportTransaction.isEmpty) {
                mSupportTransaction.commitNow()
            }
        }
    }

    /**
     * Adds the `View` of [fragment] to [container] once it has been created.
     */
    private inner class FragmentLifecycleCallbacks(
        private val fragment: Fragment,
        private val container: FrameLayout
    ) : FragmentManager.FragmentLifecycleCallbacks() {

        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            if (f === fragment) {
                // Unregistered on the first matching View, so later re-creations of that View are
                // not added through this container again.
                fm.unregisterFragmentLifecycleCallbacks(this)
                addViewToContainer(v, container)
            }
        }
    }

    /**
     * Notifies registered [FragmentTransactionCallback]s around Fragment transactions.
     */
    private class FragmentEventDispatcher {
        /**
         * Copy-on-write lets callbacks be added or removed while a dispatch iterates over them.
         */
        val callbacks: MutableList<FragmentTransactionCallback> = CopyOnWriteArrayList()

        /**
         * Each pre-callback returns a listener, which dispatchPostEvents runs after the
         * transaction.
         */
        fun dispatchPreAdded(fragment: Fragment): List<OnPostEventListener> =
            callbacks.map { it.onFragmentPreAdded(fragment) }

        fun dispatchPreSavedInstanceState(fragment: Fragment): List<OnPostEventListener> =
            callbacks.map { it.onFragmentPreSavedInstanceState(fragment) }

        fun dispatchPreRemoved(fragment: Fragment): List<OnPostEventListener> =
            callbacks.map { it.onFragmentPreRemoved(fragment) }

        fun dispatchPostEvents(entries: List<OnPostEventListener>) {
            for (entry in entries) {
                entry.onPost()
            }
        }
    }

    override fun getItemCount(): Int {
        // Both bounds are inclusive: epoch days 100 to 102 give 3 pages. When disabled, there are
        // no pages.
        return if (isEnabled) (Constants.MAX_EPOCH_DAY - Constants.MIN_EPOCH_DAY + 1).toInt() else 0
    }

    /**
     * Item ids are the page positions.
     */
    override fun getItemId(position: Int) = position.toLong()

    protected fun onCreateFragment(position: Int): Fragment {
        return EditPageFragment().apply {
            // Position n shows the date n days after PAGE_DATE_MIN. Position 0 is PAGE_DATE_MIN
            // itself.
            arguments = Bundle().apply {
                putLong(
                    "de.zalrevan.pto.EPOCH_DAY",
                    Constants.PAGE_DATE_MIN.plusDays(position.toLong()).toEpochDay(),
                )
            }
        }
    }

    fun dateToPosition(date: LocalDate): Int {
        // Offset from MIN_EPOCH_DAY: with MIN_EPOCH_DAY 100, epoch day 103 is position 3.
        return (date.toEpochDay() - Constants.MIN_EPOCH_DAY).toInt()
    }

    private class FragmentViewHolder(container: FrameLayout) : RecyclerView.ViewHolder(container)

    companion object {
        private fun addViewToContainer(view: View, container: FrameLayout) {
            // A container holds at most one page View.
            check(container.childCount <= 1) { "Design assumption violated." }
            if (view.parent === container) return
            if (container.childCount > 0) {
                container.removeAllViews()
            }
            if (view.parent != null) {
                (view.parent as ViewGroup).removeView(view)
            }
            // A View can have only one parent, so it is detached from its previous parent above
            // before being added.
            container.addView(view)
        }

        /**
         * Infer the [ViewPager2] instance from a [RecyclerView].
         */
        private fun inferViewPager(recyclerView: RecyclerView): ViewPager2 {
            // ViewPager2 hosts its RecyclerView as a direct child.
            val parent = recyclerView.parent
            return when (parent) {
                is ViewPager2 -> parent
                else -> throw IllegalStateException("Expected ViewPager2 instance. Got: $parent")
            }
        }
    }
}
