/*
 * Collects unrelated static helpers in the companion object of an abstract callback class: Result
 * failure handling, suppressed-exception and tracing shims, RecyclerView scrollbar arithmetic,
 * accessors that reach app services through the application context, copy-on-write list edits,
 * dialog and time formatting, and a reader that finds an emoji metadata list inside a mapped
 * buffer. The three scroll helpers take the same inputs and return 0 through the same guard when
 * nothing is laid out. The only shared mutable state is the two companion fields that
 * isTraceEnabled fills lazily with reflection results. Nothing in the companion calls the abstract
 * members, which subclasses implement.
 */
package kotlin

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Trace
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.text.util.Linkify
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.FullyDrawnReporter
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.widget.NestedScrollView
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManagerImpl
import androidx.recyclerview.widget.RecyclerView
import androidx.tracing.TraceApi29Impl
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
import de.zalrevan.pto.backup.ImportReport
import de.zalrevan.pto.page.media.MarkdownMediaIntentHandler
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.preferences.PtoPreferences
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.internal.PlatformImplementations
import kotlin.internal.jdk7.JDK7PlatformImplementations
import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.TypeIntrinsics
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

public abstract class ResultKt {

    /**
     * Default no-op hooks, so subclasses override only the fragment callbacks they need.
     */
    open fun onFragmentResumed(fragmentManager: FragmentManagerImpl, fragment: Fragment) {}

    open fun onFragmentViewCreated(fragmentManager: FragmentManagerImpl, fragment: Fragment, view: View) {}

    abstract fun getFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun isEnabled(): Boolean

    abstract fun onFailed(throwable: Throwable?)

    abstract fun onFindViewById(id: Int): View?

    abstract fun onHasView(): Boolean

    abstract fun onLoaded(metadataRepo: MetadataRepo)

    abstract fun setAllCaps(allCaps: Boolean)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun wrapTransformationMethod(method: TransformationMethod?): TransformationMethod?

    companion object {

        // Cached reflective handle for isTraceEnabled on API levels below 29; it stays null until
        // the first successful lookup.
        @JvmField
        var sIsTagEnabledMethod: Method? = null

        // Tag value passed to the cached method; it is 0 until isTraceEnabled loads it, and it is
        // read only after sIsTagEnabledMethod is non-null.
        @JvmField
        var sTraceTagApp: Long = 0

        // Wraps the exception in a Failure; throwOnFailure later unwraps and rethrows it.
        @JvmStatic
        public fun createFailure(exception: Throwable): Result.Failure = Result.Failure(exception)

        @JvmStatic
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        public fun Throwable.addSuppressed(exception: Throwable) {
            // Adding a throwable to itself is skipped here rather than passed on to the platform
            // call.
            if (this !== exception) {
                val sdkVersion = JDK7PlatformImplementations.ReflectSdkVersion.sdkVersion
                // A null SDK version takes the direct call; only a known version below 19 goes
                // through the reflective handle, and if that handle is null nothing is added.
                if (sdkVersion != null && sdkVersion < 19) {
                    PlatformImplementations.ReflectThrowable.addSuppressed?.invoke(this, exception)
                } else {
                    (this as java.lang.Throwable).addSuppressed(exception)
                }
            }
        }

        @JvmStatic
        public fun throwOnFailure(value: Any?) {
            // Values that are not Failure pass through silently, so successful results cost only a
            // type check.
            if (value is Result.Failure) {
                throw value.exception
            }
        }

        @JvmStatic
        fun <T> lazy(initializer: () -> T): Lazy<T> = UnsafeLazyImpl(initializer)

        /**
         * Creates a new hidden file with a random name next to [file].
         */
        @JvmStatic
        fun createTempFile(file: File): File {
            // Retries with a new random suffix until createNewFile reports that it created the
            // file, so the returned file exists and no existing file is reused; the input file
            // must have a parent directory.
            var tempFile: File
            do {
                tempFile = File(file.parentFile!!, "." + file.name + "_temp_" + Random.nextInt())
            } while (!tempFile.createNewFile())
            return tempFile
        }

        @JvmStatic
        fun beginSection(sectionName: String) {
            // section names are limited to 127 characters
            Trace.beginSection(if (sectionName.length > 127) sectionName.substring(0, 127) else sectionName)
        }

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            // API 29 and above has a direct query, so reflection is used only on older devices.
            if (Build.VERSION.SDK_INT >= 29) {
                return TraceApi29Impl.isEnabled()
            }
            // falls back to reflection on older API levels
            try {
                // The tag is fetched before the method, so a non-null method means both cached
                // values are ready; if getField succeeds but getMethod fails, both lookups repeat
                // on the next call.
                if (sIsTagEnabledMethod == null) {
                    sTraceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    sIsTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                return sIsTagEnabledMethod!!.invoke(null, sTraceTagApp) as Boolean
            } catch (e: Exception) {
                // A failure inside isTagEnabled itself is rethrown (unwrapped if it is a
                // RuntimeException, wrapped otherwise), while lookup failures such as a missing
                // field or method are logged and reported as disabled.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                return false
            }
        }

        @JvmStatic
        fun computeScrollExtent(
            state: RecyclerView.State,
            orientation: EmojiCompat.Config,
            startChild: View?,
            endChild: View?,
            layoutManager: RecyclerView.LayoutManager,
            smoothScrollbarEnabled: Boolean,
        ): Int {
            // With no children, no items or a missing edge child, all three scroll helpers report
            // 0.
            if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
                return 0
            }
            // Without smooth scrolling the extent is a count of visible items, for example
            // children at positions 3 and 7 give 5.
            if (!smoothScrollbarEnabled) {
                return abs(RecyclerView.LayoutManager.getPosition(startChild)
                        - RecyclerView.LayoutManager.getPosition(endChild)) + 1
            }
            // Pixel span from the start child's decorated start to the end child's decorated end,
            // capped at total space; for example 100 to 900 gives 800 unless the space is smaller.
            val extent = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
            return min(orientation.getTotalSpace(), extent)
        }

        @JvmStatic
        fun computeScrollOffset(
            state: RecyclerView.State,
            orientation: EmojiCompat.Config,
            startChild: View?,
            endChild: View?,
            layoutManager: RecyclerView.LayoutManager,
            smoothScrollbarEnabled: Boolean,
            reverseLayout: Boolean,
        ): Int {
            if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
                return 0
            }
            val minPosition = min(RecyclerView.LayoutManager.getPosition(startChild),
                RecyclerView.LayoutManager.getPosition(endChild))
            val maxPosition = max(RecyclerView.LayoutManager.getPosition(startChild),
                RecyclerView.LayoutManager.getPosition(endChild))
            // Counts items before the visible range; for a reversed layout that is items after the
            // highest position, for example 50 items with max position 14 give 50 - 14 - 1 = 35.
            val itemsBefore = if (reverseLayout) {
                max(0, state.itemCount - maxPosition - 1)
            } else {
                max(0, minPosition)
            }
            if (!smoothScrollbarEnabled) {
                return itemsBefore
            }
            // Smooth mode estimates a pixel offset from the average child size; for example an
            // area of 500 over 5 items gives 100 per item, so 10 items before, a
            // start-after-padding of 0 and a decorated start of -30 round to 1030.
            val laidOutArea = abs(orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild))
            val itemRange = abs(RecyclerView.LayoutManager.getPosition(startChild)
                    - RecyclerView.LayoutManager.getPosition(endChild)) + 1
            val avgSizePerRow = laidOutArea.toFloat() / itemRange
            return Math.round(itemsBefore * avgSizePerRow
                    + (orientation.getStartAfterPadding() - orientation.getDecoratedStart(startChild)))
        }

        @JvmStatic
        fun computeScrollRange(
            state: RecyclerView.State,
            orientation: EmojiCompat.Config,
            startChild: View?,
            endChild: View?,
            layoutManager: RecyclerView.LayoutManager,
            smoothScrollbarEnabled: Boolean,
        ): Int {
            if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
                return 0
            }
            // Without smooth scrolling the range is the item count, matching the item-count units
            // of the extent and offset.
            if (!smoothScrollbarEnabled) {
                return state.itemCount
            }
            val laidOutArea = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
            val laidOutRange = abs(RecyclerView.LayoutManager.getPosition(startChild)
                    - RecyclerView.LayoutManager.getPosition(endChild)) + 1
            // Scales the average laid-out size to the whole adapter; for example 500 pixels over 5
            // visible items with 50 items gives 5000.
            return (laidOutArea.toFloat() / laidOutRange * state.itemCount).toInt()
        }

        @JvmStatic
        fun Context.toActivityTransitResId(attr: Int): Int {
            // Reads one attribute from the activity animation style, so index 0 is that attribute;
            // -1 means it is not defined there, and the typed array is recycled before returning.
            val a = obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            val resId = a.getResourceId(0, -1)
            a.recycle()
            return resId
        }

        @JvmStatic
        fun Editable.fastSubstring(start: Int, end: Int): String {
            // Copies the range [start, end) through a char array; end must not be less than start,
            // or the array size is negative.
            val chars = CharArray(end - start)
            getChars(start, end, chars, 0)
            return String(chars)
        }

        @JvmStatic
        fun getPtoApplication(context: Context): PtoApplication
                = context.applicationContext as PtoApplication

        @JvmStatic
        fun Context.getLogger(): DayFileLogger = getPtoApplication(this).logger

        @JvmStatic
        fun Context.getTodayProvider(): Timber.Forest = getPtoApplication(this).todayProvider

        @JvmStatic
        fun Context.getPreferencesRepository(): FullyDrawnReporter = getPtoApplication(this).preferencesRepository

        @JvmStatic
        fun getSavedState_impl(bundle: Bundle, key: String): Bundle {
            // Returns the nested bundle stored under key; a missing key or a value that is not a
            // bundle raises IllegalArgumentException instead of returning null.
            return bundle.getBundle(key)
                ?: throw IllegalArgumentException("No valid saved state was found for the key '" + key
                        + "'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly.")
        }

        @JvmStatic
        fun showKeepAndroidOpenDialog(context: Context) {
            val dialog = AlertDialog.Builder(context).run {
                setMessage(R.string.keepandroidopen_full_message)
                create()
            }
            // The message TextView is looked up only once the dialog is shown, so web links are
            // added in the show listener; the link color is set to the text's own colors so links
            // match the message.
            dialog.setOnShowListener {
                dialog.findViewById<TextView>(android.R.id.message)?.apply {
                    Linkify.addLinks(this, Linkify.WEB_URLS)
                    setLinkTextColor(textColors)
                }
            }
            dialog.show()
        }

        @JvmStatic
        fun getExclusions(): Set<*> {
            // Any failure in the reflective lookup or invocation turns into an empty set through
            // getOrDefault, as does a null result.
            return runCatching {
                val excluded = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
                    .invoke(null) as Set<*>?
                    ?: return@runCatching emptySet<Any>()

                // only accept the set if every entry is a code point array
                if (excluded.all { it is IntArray }) {
                    excluded
                } else {
                    emptySet<Any>()
                }
            }.getOrDefault(emptySet<Any>())
        }

        @JvmStatic
        fun List<String>.withReplacedAt(idx: Int, value: String): ArrayList<String> {
            // Both list helpers reject an out-of-range index with IndexOutOfBoundsException and
            // return a new list, leaving the receiver unchanged.
            if (idx < 0 || idx >= size) {
                throw IndexOutOfBoundsException("$idx is not in $indices")
            }
            // For example ["a", "b", "c"] with idx 1 and "x" gives ["a", "x", "c"].
            return mapIndexedTo(ArrayList(size)) { i, it ->
                when (i) {
                    idx -> value
                    else -> it
                }
            }
        }

        @JvmStatic
        fun List<String>.withRemovedAt(idx: Int): ArrayList<String> {
            if (idx < 0 || idx >= size) {
                throw IndexOutOfBoundsException("$idx is not in $indices")
            }
            // Capacity is one less than size because exactly one element is dropped; for example
            // ["a", "b", "c"] with idx 1 gives ["a", "c"].
            return filterIndexedTo(ArrayList(size - 1)) { i, _ ->
                i != idx
            }
        }

        @JvmStatic
        fun formatNotificationTime(targetTime: LocalDateTime): String {
            // Any date other than today, past or future, shows a short date and time; today shows
            // only the short time, in the default locale.
            return if (targetTime.toLocalDate() != LocalDate.now()) {
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).format(targetTime)
            } else {
                DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(targetTime.toLocalTime())
            }
        }

        @JvmStatic
        fun ClassReference.getCanonicalName(): String? {
            val funClasses = ClassReference.FUNCTION_CLASSES
            // Anonymous and local classes have no canonical name, so null is returned.
            if (jClass.isAnonymousClass || jClass.isLocalClass) return null
            if (jClass.isArray) {
                val componentType = jClass.componentType
                // A primitive component type whose mapped name is known gets that name plus
                // "Array"; every other array, including an unmapped primitive, is reported as
                // kotlin.Array.
                val contentName = if (componentType.isPrimitive) {
                    TypeIntrinsics.classFqNameOf(componentType.name)?.plus("Array")
                } else {
                    null
                }
                return contentName ?: "kotlin.Array"
            }
            // Prefers the mapped Kotlin name and falls back to the Java canonical name.
            return TypeIntrinsics.classFqNameOf(jClass.name) ?: jClass.canonicalName
        }

        @JvmStatic
        @Throws(IOException::class)
        fun MappedByteBuffer.read(): MetadataList {
            // Works on a duplicate, so the caller's buffer position and byte order are left
            // unchanged while this view is moved and reordered.
            val metaBuffer = duplicate()
            metaBuffer.order(ByteOrder.BIG_ENDIAN)
            metaBuffer.position(metaBuffer.position() + 4)
            // The directory count is read as an unsigned 16-bit value after skipping 4 header
            // bytes; counts above 100 are treated as corrupt.
            val numberOfEntries = metaBuffer.short.toInt() and 0xFFFF
            if (numberOfEntries > 100) {
                // Sanity check to fail early when reading corrupted data
                throw IOException("Cannot read metadata.")
            }
            metaBuffer.position(metaBuffer.position() + 6)
            var i = 0
            var metaOffset = -1L
            // Each directory record is 16 bytes: tag, a skipped checksum, an unsigned offset and a
            // skipped length; the first record with the meta table tag ends the scan.
            while (i < numberOfEntries) {
                val tag = metaBuffer.int
                // skip checksum
                metaBuffer.position(metaBuffer.position() + 4)
                val start = metaBuffer.int.toLong() and 0xFFFFFFFFL
                // skip length
                metaBuffer.position(metaBuffer.position() + 4)
                if (META_TABLE_TAG == tag) {
                    metaOffset = start
                    break
                }
                i++
            }
            if (metaOffset != -1L) {
                // Moves to the absolute offset found in the directory, for example from position
                // 28 to 300, then skips 12 bytes to reach the record count.
                metaBuffer.position(metaBuffer.position() + (metaOffset - metaBuffer.position()).toInt())
                metaBuffer.position(metaBuffer.position() + 12)
                val recordCount: Long = metaBuffer.int.toLong() and 0xFFFFFFFFL
                var j = 0
                // Each record here is 12 bytes: tag, unsigned offset relative to the table start
                // and an ignored length read only to advance.
                while (j < recordCount) {
                    val tag: Int = metaBuffer.int
                    val offset = metaBuffer.int.toLong() and 0xFFFFFFFFL
                    metaBuffer.int
                    if (EMOJI_META_TAG == tag || EMOJI_META_TAG_LOWERCASE == tag) {
                        metaBuffer.position((offset + metaOffset).toInt())
                        val metadataList = MetadataList()
                        // The record payload is read little-endian: the int at the payload start
                        // leads to the root table, and the int at that table gives the distance
                        // back to its vtable, whose first short is the vtable size.
                        metaBuffer.order(ByteOrder.LITTLE_ENDIAN)
                        val tablePos = metaBuffer.position() + metaBuffer.getInt(metaBuffer.position())
                        metadataList.bb = metaBuffer
                        metadataList.bb_pos = tablePos
                        metadataList.vtable_start = tablePos - metaBuffer.getInt(tablePos)
                        metadataList.vtable_size = metadataList.bb.getShort(metadataList.vtable_start).toInt()
                        return metadataList
                    }
                    j++
                }
            }
            // Reached when no meta table tag or no emoji record is found, so the caller receives
            // the same IOException as for a corrupt count.
            throw IOException("Cannot read metadata.")
        }

        // The tag compared against each directory record in read.
        private const val META_TABLE_TAG = 1835365473
        // Either of these two tags selects the emoji metadata record in the meta table.
        private const val EMOJI_META_TAG = 1164798569
        private const val EMOJI_META_TAG_LOWERCASE = 1701669481
    }
}
