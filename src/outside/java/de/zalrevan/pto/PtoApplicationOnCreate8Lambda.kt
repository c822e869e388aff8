/*
 * Defines one suspend lambda class whose body is chosen by classId, so each instance runs one of
 * thirty coroutine bodies. The bodies cover page content reloads, hint and toolbar flows,
 * keep-alive signalling, fragment collectors, preference change listening, log writing and a
 * preference reset. A caller builds a template instance holding the captured values. invoke then
 * calls create to copy it into a fresh instance, with the runtime argument in input, and starts
 * invokeSuspend with a successful Unit result. invokeSuspend is a state machine: label 0 is the
 * first entry, label 1 or 2 names the call to resume after, and any other label throws. Only the
 * fields survive a suspension, so bodies save what they need into input or owner before
 * suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package de.zalrevan.pto

import android.content.Context
import android.content.SharedPreferences
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.FullyDrawnReporter
import androidx.emoji2.text.MetadataRepo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.repeatOnLifecycle
import androidx.startup.StartupException

import de.zalrevan.datepicker.`DayView$bind$1`
import de.zalrevan.pto.files.PageContentService
import de.zalrevan.pto.files.`PageContentService$retainPolicy$1`
import de.zalrevan.pto.files.`PageHintsPresenter$hints$2$1`
import de.zalrevan.pto.files.PtoPageContentServiceProvider
import de.zalrevan.pto.files.`PtoPageContentServiceProvider$retain$$inlined$myMapLatest$1`
import de.zalrevan.pto.keepalive.KeepAliveSignal
import de.zalrevan.pto.page.EditPageFragment
import de.zalrevan.pto.page.`EditPageFragment$launchReminderStateMenuFlow$1$1`
import de.zalrevan.pto.page.`EditPageFragment$onCreate$1`
import de.zalrevan.pto.page.`EditPageFragment$onCreate$1$1$4`
import de.zalrevan.pto.page.`EditPageFragment$onPause$1`
import de.zalrevan.pto.page.`EditPageFragment$startBottomToolbar$19$1$3$2`
import de.zalrevan.pto.page.EditPageViewModel
import de.zalrevan.pto.page.`FileHintsViewModel$hints$1$1$invokeSuspend$$inlined$myTransformLatest$1$2$1`
import de.zalrevan.pto.page.`PreviewPageFragment$onViewCreated$5$1$1`
import de.zalrevan.pto.page.StringWithSelection
import de.zalrevan.pto.page.TextTypePresenter
import de.zalrevan.pto.page.TimeButtonState
import de.zalrevan.pto.page.ToolbarState
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.preferences.`DayFileLogger$suspendLogException$2$1`
import de.zalrevan.pto.preferences.PtoFileHelper
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.preferences.`PtoPreferencesRepositoryImpl$preferencesFlow$1$$ExternalSyntheticLambda0`
import de.zalrevan.pto.quicknotes.QuickNotesNotifier
import de.zalrevan.pto.search.`SearchViewModel$searchFiles$1$1$3`
import de.zalrevan.pto.util.`CoroutinesExtKt$startWithReplayCache$1$1`

import java.time.LocalDate

import kotlin.coroutines.`CombinedContext$$ExternalSyntheticLambda0`
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.`FlowKt__LimitKt$drop$2$1`
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.`CombineKt$combineInternal$2$1`
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Shared coroutine body for several suspend lambdas; [classId] selects which one runs.
 */
class `PtoApplication$onCreate$8$1` : SuspendLambda, Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0
    /**
     * Selects the body in create and invokeSuspend. It is fixed for the life of an instance and
     * copied into every instance create builds, except that any id outside 0 to 28 is copied as
     * 29.
     */
    private val classId: Int
    /**
     * Holds the runtime argument given to invoke (a scope, an emitted value or a fragment,
     * depending on the body), or a value saved across a suspension. Several bodies set it to null
     * before suspending once they have read it.
     */
    private var input: Any? = null
    /**
     * First captured value. Some bodies also overwrite it to carry a value across a suspension,
     * such as the Context in body 18 or the listener in body 28.
     */
    private var owner: Any? = null
    /**
     * Second captured value, never reassigned after construction.
     */
    private val captured: Any?

    constructor(input: Any?, owner: Any?, captured: Any?, continuation: Continuation<*>?, classId: Int) :
        super(2, continuation as Continuation<Any?>?) {
        // Stores all three values. create uses this form for ids 7, 8, 12 to 17 and 27, so for
        // those bodies input comes from the template and the invoke argument is ignored.
        this.classId = classId
        this.input = input
        this.owner = owner
        this.captured = captured
    }

    /**
     * Leaves input null. create fills input with the invoke argument afterwards for ids 0, 4, 9,
     * 10 and 29, but not for 5, which never reads input on its first run.
     */
    constructor(owner: Any?, captured: Any?, continuation: Continuation<*>?, classId: Int) :
        super(2, continuation as Continuation<Any?>?) {
        this.classId = classId
        this.owner = owner
        this.captured = captured
    }

    /**
     * Stores only captured. It is used for body 18, which reads the fragment from captured, and
     * for body 28, whose create call then adds the producer scope as input.
     */
    constructor(captured: Any?, continuation: Continuation<*>?, classId: Int) :
        super(2, continuation as Continuation<Any?>?) {
        this.classId = classId
        this.captured = captured
    }

    /**
     * Differs from the owner/captured constructor only in parameter order. create uses this form
     * for ids 1, 2, 6, 11, 19, 20 and 23 to 26.
     */
    constructor(owner: Any?, continuation: Continuation<*>?, captured: Any?, classId: Int) :
        super(2, continuation as Continuation<Any?>?) {
        this.classId = classId
        this.owner = owner
        this.captured = captured
    }

    /**
     * Form for bodies 3, 21 and 22. The flow to collect goes to owner, the producer scope to input
     * and the collector to captured, so the scope is not the second stored field.
     */
    constructor(
        flow: Flow<*>,
        scope: ProducerScope<*>,
        collector: kotlinx.coroutines.flow.FlowCollector<*>,
        continuation: Continuation<*>?,
        classId: Int,
    ) : super(2, continuation as Continuation<Any?>?) {
        this.classId = classId
        this.owner = flow
        this.captured = collector
        this.input = scope
    }

    /**
     * Builds a fresh instance for one run. It copies classId and the captured fields, and for most
     * ids it stores value as input. Because each run gets its own label and saved fields, one
     * template can be invoked many times. Ids 3, 5, 7, 8, 12 to 18, 21, 22 and 27 ignore value and
     * keep the template's input, or none.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = when (classId) {
            0 -> `PtoApplication$onCreate$8$1`(owner, captured, completion, 0).also { it.input = value }
            1 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 1).also { it.input = value }
            2 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 2).also { it.input = value }
            3 -> `PtoApplication$onCreate$8$1`(
                owner as Flow<*>, input as ProducerScope<*>,
                captured as kotlinx.coroutines.flow.FlowCollector<*>, completion, 3,
            )
            4 -> `PtoApplication$onCreate$8$1`(owner, captured, completion, 4).also { it.input = value }
            5 -> `PtoApplication$onCreate$8$1`(owner, captured, completion, 5)
            6 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 6).also { it.input = value }
            7 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 7)
            8 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 8)
            9 -> `PtoApplication$onCreate$8$1`(owner, captured, completion, 9).also { it.input = value }
            10 -> `PtoApplication$onCreate$8$1`(owner, captured, completion, 10).also { it.input = value }
            11 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 11).also { it.input = value }
            12 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 12)
            13 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 13)
            14 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 14)
            15 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 15)
            16 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 16)
            17 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 17)
            18 -> `PtoApplication$onCreate$8$1`(captured, completion, 18)
            19 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 19).also { it.input = value }
            20 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 20).also { it.input = value }
            21 -> `PtoApplication$onCreate$8$1`(
                owner as Flow<*>, input as ProducerScope<*>,
                captured as kotlinx.coroutines.flow.FlowCollector<*>, completion, 21,
            )
            22 -> `PtoApplication$onCreate$8$1`(
                owner as Flow<*>, input as ProducerScope<*>,
                captured as kotlinx.coroutines.flow.FlowCollector<*>, completion, 22,
            )
            23 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 23).also { it.input = value }
            24 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 24).also { it.input = value }
            25 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 25).also { it.input = value }
            26 -> `PtoApplication$onCreate$8$1`(owner, completion, captured, 26).also { it.input = value }
            27 -> `PtoApplication$onCreate$8$1`(input, owner, captured, completion, 27)
            28 -> `PtoApplication$onCreate$8$1`(captured, completion, 28).also { it.input = value }
            else -> `PtoApplication$onCreate$8$1`(owner, captured, completion, 29).also { it.input = value }
        }
        // Every branch yields a new instance of this SuspendLambda, which is itself a
        // continuation, so the cast holds.
        return lambda as Continuation<Unit>
    }

    /**
     * Entry point when the lambda is called as a two-argument function: value is the receiver or
     * emitted item, and completion is the caller's continuation. It creates a fresh instance,
     * starts it with Result.success(Unit) and returns the body's result or COROUTINE_SUSPENDED.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        return when (classId) {
            // Body 28 can only suspend or throw, because it ends in awaitCancellation. invoke
            // therefore reports COROUTINE_SUSPENDED whatever the first step returned.
            28 -> {
                (create(value, completion as Continuation<*>) as `PtoApplication$onCreate$8$1`)
                    .invokeSuspend(Result.success(Unit))
                COROUTINE_SUSPENDED
            }
            else -> (create(value, completion as Continuation<*>) as `PtoApplication$onCreate$8$1`)
                .invokeSuspend(Result.success(Unit))
        }
    }

    /** Runs [block] with this lambda as its continuation; returns [COROUTINE_SUSPENDED] if it suspended. */
    private fun suspending(block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(this)

    /**
     * Runs or resumes the body chosen by classId. result carries the outcome of the call the body
     * last suspended in. getOrThrow rethrows a failure there, and on resume its value stands in
     * for that call's return value. A body returns COROUTINE_SUSPENDED to park, or its final value
     * when it is done.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            // Looks up the page content service for the captured date in the application's
            // provider, with the invoke argument as scope, and asks it to reload its content. If
            // obtainService returns null, the body ends at once without reloading.
            0 -> {
                if (label != 0) {
                    if (label != 1) {
                        // A label other than the ones this body sets means the continuation was
                        // resumed without passing through invoke. The same guard appears in every
                        // body.
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume at label 1 the reload has already finished, so only a failure
                    // matters, and getOrThrow rethrows it.
                    result.getOrThrow()
                } else {
                    val scope = input as CoroutineScope
                    result.getOrThrow()
                    val pageContentServiceProvider = (owner as PtoApplication).pageContentServiceProvider
                    val currentDate = captured as LocalDate
                    val service = pageContentServiceProvider.obtainService(currentDate, scope, true)
                    if (service != null) {
                        // The scope has been used and is not needed after the suspension, so the
                        // field is set to null first.
                        input = null
                        label = 1
                        // If the reload completes without suspending, control falls through to
                        // return Unit in the same call.
                        if (suspending { service.forceReloadContent() } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                }
                return Unit
            }
            // Collects the current content of the service held in repo's mEmojiCharArray. The
            // buffer is conflated, so a slow collector skips to the latest value. Each item goes
            // to a hints collector built from the outer collector, repo and the emitted
            // preferences.
            1 -> {
                val repo = captured as MetadataRepo
                // Read before the label check, because the resumed path does not use it and the
                // first run needs it as the emitted preferences.
                val emitted = input
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val collector = owner as `CoroutinesExtKt$startWithReplayCache$1$1`
                    val preferences = emitted as PtoPreferences
                    val flow = (repo.mEmojiCharArray as PageContentService).currentContent.buffer(Channel.CONFLATED)
                    val hintsCollector = `PageHintsPresenter$hints$2$1`(collector, repo, preferences, 0)
                    input = null
                    label = 1
                    if (suspending { flow.collect(hintsCollector) } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Producer body. It wraps the producer scope in a collector and launches a child that
            // works with owner, captured and that collector. It then parks in awaitClose until the
            // channel is closed or the coroutine is cancelled. Bodies 6, 24 and 26 follow the same
            // pattern with other helper ids.
            2 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    val scope = input as ProducerScope<Any?>
                    result.getOrThrow()
                    val collector = `CoroutinesExtKt$startWithReplayCache$1$1`(scope, 1)
                    scope.launch(
                        block = `DayView$bind$1`(owner, scope, collector, null, captured, 4)
                            as suspend CoroutineScope.() -> Unit,
                    )
                    input = null
                    label = 1
                    // While this waits, the launched child runs in the same producer scope and can
                    // emit through the collector.
                    if (suspending { scope.awaitClose() } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Collects owner with collectLatest, so an action still running for an older value is
            // cancelled when a newer one arrives. Once the flow completes, on either path, the
            // producer scope in input is closed to end downstream collection. Bodies 21 and 22 do
            // the same with other actions.
            3 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val flow = owner as Flow<Any?>
                    val action = `CombineKt$combineInternal$2$1`(captured, null)
                    label = 1
                    if (suspending { flow.collectLatest(action as suspend (Any?) -> Unit) } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                (input as ProducerScope<*>).close()
                return Unit
            }
            // Waits until the record's retain policy first yields a value, then releases the
            // record. Under repo's mTypeface lock it removes the entry for the record's date from
            // repo's map and cancels the record's scope.
            4 -> {
                val scope = input as CoroutineScope
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val record = captured as PtoPageContentServiceProvider.InstanceRecord
                    // The scope is written back to input because the code after the suspension
                    // needs it for ensureActive.
                    input = scope
                    label = 1
                    val retainPolicy = record.instance.retainPolicy
                    // first() takes the first value and cancels the upstream channelFlow. The
                    // rendezvous buffer makes the producer wait until that value is taken.
                    val released = suspending {
                        channelFlow(
                            `PtoPageContentServiceProvider$retain$$inlined$myMapLatest$1`(retainPolicy, null, 0)
                                as suspend ProducerScope<Any?>.() -> Unit,
                        ).buffer(Channel.RENDEZVOUS).first()
                    }
                    if (released === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // Both the direct path and the resumed path reach this point, so the values are
                // read again from the fields.
                val repo = owner as MetadataRepo
                val record = captured as PtoPageContentServiceProvider.InstanceRecord
                // ensureActive inside the lock means a body cancelled while waiting removes
                // nothing. check requires the removed entry to be this exact record, so a missing
                // entry, or one replaced for the same date, throws IllegalStateException.
                synchronized(repo.mTypeface) {
                    scope.coroutineContext.ensureActive()
                    val currentDate = record.currentDate
                    val removed = (repo.mRootNode as LinkedHashMap<Any?, Any?>)
                        .remove(currentDate) as PtoPageContentServiceProvider.InstanceRecord?
                    check(removed === record)
                    removed!!.recordScope.cancel()
                }
                return Unit
            }
            // Runs a keep-alive session for the captured signal. A fresh token builds an Active
            // and an Inactive signal. Owner is collected with consecutive duplicates dropped, and
            // each value goes to a collector holding both signals. On every exit (normal end,
            // synchronous failure or failed resume), a coroutine is launched in the signal's scope
            // with the Inactive signal.
            5 -> {
                val signal = captured as KeepAliveSignal
                val coroutineScope = signal.coroutineScope
                val inactive: KeepAliveSignal.Signal.Inactive
                if (label == 0) {
                    result.getOrThrow()
                    // A new object for each run, so the Active and Inactive signals of one run
                    // share a token that no other run uses.
                    val token = Any()
                    val active = KeepAliveSignal.Signal.Active(token)
                    inactive = KeepAliveSignal.Signal.Inactive(token)
                    val collectResult = try {
                        val flow = (owner as Flow<Any?>).distinctUntilChanged()
                        val collector = `PageHintsPresenter$hints$2$1`(signal, active, inactive, 2)
                        // Inactive is saved in input because the resumed path must launch the same
                        // closing coroutine with the same signal.
                        input = inactive
                        label = 1
                        suspending { flow.collect(collector) }
                    } catch (e: Throwable) {
                        // Launched in the signal's own scope rather than this coroutine, so
                        // starting it does not depend on this coroutine still being active.
                        coroutineScope.launch(
                            block = `PtoApplication$onCreate$4`(signal, inactive, null, 10)
                                as suspend CoroutineScope.() -> Unit,
                        )
                        throw e
                    }
                    if (collectResult === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                } else {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // Recovered from input because the locals of the first run are gone after a
                    // resume.
                    inactive = input as KeepAliveSignal.Signal.Inactive
                    try {
                        result.getOrThrow()
                    } catch (e: Throwable) {
                        coroutineScope.launch(
                            block = `PtoApplication$onCreate$4`(signal, inactive, null, 10)
                                as suspend CoroutineScope.() -> Unit,
                        )
                        throw e
                    }
                }
                // Reached after the collection finished normally, either directly or on resume.
                coroutineScope.launch(
                    block = `PtoApplication$onCreate$4`(signal, inactive, null, 10)
                        as suspend CoroutineScope.() -> Unit,
                )
                return Unit
            }
            6 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    val scope = input as ProducerScope<Any?>
                    result.getOrThrow()
                    val collector = `CoroutinesExtKt$startWithReplayCache$1$1`(scope, 3)
                    scope.launch(
                        block = `DayView$bind$1`(owner, scope, collector, null, captured, 5)
                            as suspend CoroutineScope.() -> Unit,
                    )
                    input = null
                    label = 1
                    if (suspending { scope.awaitClose() } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Runs a block with the fragment, owner and captured each time the fragment's view
            // lifecycle reaches STARTED. The block is cancelled when the lifecycle drops below
            // STARTED. repeatOnLifecycle returns only once that lifecycle is destroyed, and then
            // the body ends.
            7 -> {
                val fragment = input as EditPageFragment
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // Read on the first run only; on resume the collection is over and nothing
                    // else needs the view owner.
                    val viewLifecycleOwner = fragment.viewLifecycleOwner
                    val state = Lifecycle.State.STARTED
                    val block = `DayView$bind$1`(fragment, owner, captured, null, 6)
                    label = 1
                    val repeated = suspending {
                        viewLifecycleOwner.repeatOnLifecycle(state, block as suspend CoroutineScope.() -> Unit)
                    }
                    if (repeated === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Collects explicitTag of the Timber.Forest in input as a StateFlow, into a collector
            // holding the fragment and captured. A StateFlow collection never completes normally,
            // so the body parks after starting it. A resume at label 1 only comes with a failure
            // or cancellation, which getOrThrow rethrows.
            8 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val explicitTag = (input as Timber.Forest).explicitTag as StateFlow<Any?>
                val fragment = owner as EditPageFragment
                val collector = `FlowKt__LimitKt$drop$2$1`(fragment, 4, captured)
                label = 1
                // Whether collect suspended or not, the body reports COROUTINE_SUSPENDED and keeps
                // label 1 for the eventual resume.
                suspending { explicitTag.collect(collector) }
                return COROUTINE_SUSPENDED
            }
            // Drives a reminder menu item. It finds the alarm time text and the icon in the item's
            // action view, launches a child with the icon, a shared job holder, the fragment and
            // the reminder status presenter, and then collects the presenter's explicitTag
            // StateFlow into a collector given the item, icon, holder and alarm text.
            9 -> {
                val fragment = owner as EditPageFragment
                val item = captured as MenuItem
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val scope = input as CoroutineScope
                // The presenter is obtained from the application reached through the fragment's
                // context. requireContext throws if the fragment is not attached.
                val reminderStatusPresenter = fragment.requireContext().ptoApplication.reminderStatusPresenter
                // actionView!! throws if the item has no action view. Both lookups search the same
                // view.
                val alarmTime = item.actionView!!.findViewById<TextView>(R.id.alarmTime)
                val icon = item.actionView!!.findViewById<ImageView>(R.id.icon)
                // One mutable holder is passed to both the launched child and the collector, so a
                // value either of them stores is visible to the other.
                val reminderJob = Ref.ObjectRef<Any?>()
                scope.launch(
                    block = `EditPageFragment$launchReminderStateMenuFlow$1$1`(
                        icon, reminderJob, fragment, reminderStatusPresenter, null,
                    ) as suspend CoroutineScope.() -> Unit,
                )
                val explicitTag = reminderStatusPresenter.explicitTag as StateFlow<Any?>
                val collector = `PreviewPageFragment$onViewCreated$5$1$1`(item, icon, reminderJob, alarmTime, fragment)
                input = null
                label = 1
                suspending { explicitTag.collect(collector) }
                return COROUTINE_SUSPENDED
            }
            // Launches two children for the fragment in the invoke scope, one with captured. It
            // then collects the calendar query view model's event results into a collector bound
            // to the fragment, and reports COROUTINE_SUSPENDED after starting it.
            10 -> {
                val fragment = owner as EditPageFragment
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val scope = input as CoroutineScope
                scope.launch(
                    block = `EditPageFragment$onCreate$1`(fragment, captured, null, 1)
                        as suspend CoroutineScope.() -> Unit,
                )
                scope.launch(
                    block = `EditPageFragment$onPause$1`(fragment, null, 1)
                        as suspend CoroutineScope.() -> Unit,
                )
                // The children are launched before the collection starts, so they run alongside it
                // in the same scope.
                val eventResults = fragment.calendarQueryViewModel._eventResults
                val collector = `EditPageFragment$onCreate$1$1$4`(fragment, 0)
                input = null
                label = 1
                suspending { eventResults.collect(collector) }
                return COROUTINE_SUSPENDED
            }
            // Runs a block built from the invoke scope and captured each time the lifecycle
            // registry in owner reaches RESUMED, cancelling it below RESUMED. The body ends when
            // repeatOnLifecycle returns because the registry is destroyed.
            11 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    val scope = input as CoroutineScope
                    result.getOrThrow()
                    val registry = owner as LifecycleRegistry
                    val state = Lifecycle.State.RESUMED
                    val block = `PtoApplication$onCreate$4`(scope, null, captured)
                    input = null
                    label = 1
                    val repeated = suspending {
                        registry.repeatOnLifecycle(state, block as suspend CoroutineScope.() -> Unit)
                    }
                    if (repeated === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Collects the preferences repository's report callbacks as a SharedFlow for the
            // fragment in input. The collector gets owner, the fragment and captured. A SharedFlow
            // collection never completes normally, so the body parks until a failure or
            // cancellation arrives at label 1.
            12 -> {
                val fragment = input as EditPageFragment
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val onReportCallbacks = fragment.viewModel.preferencesRepository.onReportCallbacks as SharedFlow<Any?>
                val collector = `PageHintsPresenter$hints$2$1`(owner, fragment, captured, 3)
                label = 1
                suspending { onReportCallbacks.collect(collector) }
                return COROUTINE_SUSPENDED
            }
            // Combines the view model's search matches with the fragment's content-loaded flow
            // through a transform, and passes each result to a hints collector. combine emits only
            // after both sources have emitted, then again whenever either one changes.
            13 -> {
                val fragment = input as EditPageFragment
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val searchMatches = fragment.viewModel.searchMatches
                    val isContentLoaded = fragment.isContentLoaded
                    val transform = `PageContentService$retainPolicy$1`(3, null, 2) as suspend (Any?, Any?) -> Any?
                    val collector = `PageHintsPresenter$hints$2$1`(owner, captured, fragment, 4)
                    label = 1
                    val combined = suspending {
                        combine(searchMatches, isContentLoaded, transform).collect(collector)
                    }
                    if (combined === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Collects the fragment's file hints while keeping both hint views in step. On every
            // exit (normal, failed or cancelled), both views go through setHintVisibility with
            // false as the second argument and different third arguments. The same two calls
            // appear on each exit path.
            14 -> {
                val hintView = owner as TextView
                val otherHintView = captured as TextView
                val fragment = input as EditPageFragment
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // A resume at label 1 means the collection ended. The views are hidden whether
                    // it ended with a value or an exception.
                    try {
                        result.getOrThrow()
                    } catch (e: Throwable) {
                        fragment.setHintVisibility(hintView, false, false)
                        fragment.setHintVisibility(otherHintView, false, true)
                        throw e
                    }
                    fragment.setHintVisibility(hintView, false, false)
                    fragment.setHintVisibility(otherHintView, false, true)
                    return Unit
                }
                result.getOrThrow()
                // The try also covers a failure while starting the collection, so the views are
                // hidden even if collect throws before suspending.
                try {
                    val hints = fragment.fileHintsViewModel.hints
                    val collector = `PageHintsPresenter$hints$2$1`(fragment, otherHintView, hintView, 5)
                    label = 1
                    suspending { hints.collect(collector) }
                    return COROUTINE_SUSPENDED
                } catch (e: Throwable) {
                    fragment.setHintVisibility(hintView, false, false)
                    fragment.setHintVisibility(otherHintView, false, true)
                    throw e
                }
            }
            // Collects the editor search input of the fragment in input, into a collector built
            // from owner and captured, and parks after starting it.
            15 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val searchInput = (input as EditPageFragment).editorSearchViewModel.searchInput
                val collector = `FlowKt__LimitKt$drop$2$1`(owner, 5, captured)
                label = 1
                suspending { searchInput.collect(collector) }
                return COROUTINE_SUSPENDED
            }
            // Collects the undo history counters of the fragment's file content service, into a
            // collector built from owner and captured, and parks after starting it.
            16 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val counters = (input as EditPageFragment).viewModel.fileContentService.undoHistory.counters
                val collector = `EditPageFragment$startBottomToolbar$19$1$3$2`(owner, captured, 0)
                label = 1
                suspending { counters.collect(collector) }
                return COROUTINE_SUSPENDED
            }
            // Like body 12, but a consecutive preference value that the comparator judges
            // equivalent to the previous one is dropped, so the collector runs only for values the
            // comparator treats as changed. The body returns Unit only if that collection
            // completes.
            17 -> {
                val fragment = input as EditPageFragment
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val onReportCallbacks = fragment.viewModel.preferencesRepository.onReportCallbacks as SharedFlow<Any?>
                    val areEquivalent = `CombinedContext$$ExternalSyntheticLambda0`(1)
                    val distinct = onReportCallbacks.distinctUntilChanged(areEquivalent as (Any?, Any?) -> Boolean)
                    val collector = `PageHintsPresenter$hints$2$1`(fragment, owner, captured, 6)
                    label = 1
                    if (suspending { distinct.collect(collector) } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Waits for the first value of the preference report flow, then shows the quick-notes
            // notification with the fragment's context and those preferences. The notifier and
            // context are saved in input and owner before suspending, because locals do not
            // survive a resume.
            18 -> {
                val fragment = captured as EditPageFragment
                val context: Context
                val preferencesResult: Any?
                val notifier: QuickNotesNotifier
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    context = owner as Context
                    notifier = input as QuickNotesNotifier
                    // On resume at label 1, the awaited preferences arrive as the result value.
                    preferencesResult = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    notifier = QuickNotesNotifier
                    // requireContext throws if the fragment is not attached, so this must run
                    // while the fragment is attached.
                    context = fragment.requireContext()
                    val onReportCallbacks = fragment.viewModel.preferencesRepository.onReportCallbacks as SharedFlow<Any?>
                    input = notifier
                    owner = context
                    label = 1
                    preferencesResult = suspending { onReportCallbacks.first() }
                    if (preferencesResult === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                val preferences = preferencesResult as PtoPreferences
                notifier.showNotification(context, preferences)
                return Unit
            }
            // Chooses the source for the collector in owner based on the Boolean in input. When
            // true, it forwards the search presenter's StateFlow through a wrapping collector and
            // parks for good, since that collection never completes normally. When false, it emits
            // one empty list and returns Unit unless emit suspended. Labels 1 and 2 tell the
            // branches apart on resume.
            19 -> {
                var returnValue: Any? = Unit
                val enabled = input
                if (label != 0) {
                    if (label != 1 && label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val collector = owner as `CoroutinesExtKt$startWithReplayCache$1$1`
                    if (enabled as Boolean) {
                        val matches = (captured as EditPageViewModel).searchPresenter
                            .mProviderToLifecycleContainers as StateFlow<Any?>
                        input = null
                        label = 1
                        suspending { matches.collect(`SearchViewModel$searchFiles$1$1$3`(collector, 5)) }
                    } else {
                        input = null
                        label = 2
                        if (suspending { collector.emit(emptyList<Any?>()) } !== COROUTINE_SUSPENDED) {
                            return Unit
                        }
                    }
                    // Reached after starting the StateFlow collection, or when the empty-list emit
                    // suspended. Both cases report suspension.
                    returnValue = COROUTINE_SUSPENDED
                }
                return returnValue
            }
            // With a true input, emits one ToolbarState with TimeButtonState.Gone and all three
            // flags false. With false, forwards every value of a flow built from the text type
            // presenter's text types. The rendezvous buffer makes that producer wait until each
            // value is taken.
            20 -> {
                val enabled = input
                if (label != 0) {
                    if (label != 1 && label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val collector = owner as `CoroutinesExtKt$startWithReplayCache$1$1`
                    if (enabled as Boolean) {
                        val state = ToolbarState(TimeButtonState.Gone, false, false, false)
                        input = null
                        label = 1
                        if (suspending { collector.emit(state) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        val textTypes = (captured as EditPageViewModel).textTypePresenter.textTypes
                        val flow = channelFlow(
                            `PtoPageContentServiceProvider$retain$$inlined$myMapLatest$1`(textTypes, null, 2)
                                as suspend ProducerScope<Any?>.() -> Unit,
                        ).buffer(Channel.RENDEZVOUS)
                        input = null
                        label = 2
                        if (suspending { collector.emitAll(flow) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                }
                return Unit
            }
            // Same shape as body 3: collectLatest over owner with an action built from captured,
            // then closes the producer scope in input once the flow completes.
            21 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val flow = owner as Flow<Any?>
                    val action = `PtoApplication$onCreate$4`(captured, null, 16)
                    label = 1
                    if (suspending { flow.collectLatest(action as suspend (Any?) -> Unit) } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                (input as ProducerScope<*>).close()
                return Unit
            }
            // Same shape as body 3, using an action from the file hints transform built from
            // captured.
            22 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val flow = owner as Flow<Any?>
                    val action = `FileHintsViewModel$hints$1$1$invokeSuspend$$inlined$myTransformLatest$1$2$1`(
                        captured, null,
                    )
                    label = 1
                    if (suspending { flow.collectLatest(action as suspend (Any?) -> Unit) } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                (input as ProducerScope<*>).close()
                return Unit
            }
            // With a true input, forwards all values of the captured flow. With false, emits
            // Pair(null, null) once. Labels 1 and 2 tell the branches apart on resume, but both
            // end the same way.
            23 -> {
                val enabled = input
                if (label != 0) {
                    if (label != 1 && label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val collector = owner as `CoroutinesExtKt$startWithReplayCache$1$1`
                    if (enabled as Boolean) {
                        val flow = captured as Flow<Any?>
                        input = null
                        label = 1
                        if (suspending { collector.emitAll(flow) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        val pair = Pair(null, null)
                        input = null
                        label = 2
                        if (suspending { collector.emit(pair) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                }
                return Unit
            }
            24 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    val scope = input as ProducerScope<Any?>
                    result.getOrThrow()
                    val collector = `CoroutinesExtKt$startWithReplayCache$1$1`(scope, 8)
                    scope.launch(
                        block = `DayView$bind$1`(owner, scope, collector, null, captured, 13)
                            as suspend CoroutineScope.() -> Unit,
                    )
                    input = null
                    label = 1
                    if (suspending { scope.awaitClose() } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Classifies the emitted StringWithSelection with the captured TextTypePresenter and
            // emits the resulting list to the collector in owner. Classification runs before the
            // suspension, so the resumed path needs no saved state.
            25 -> {
                val emitted = input
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val collector = owner as `CoroutinesExtKt$startWithReplayCache$1$1`
                    val selection = emitted as StringWithSelection
                    val list = (captured as TextTypePresenter).classifyContent(selection)
                    input = null
                    label = 1
                    if (suspending { collector.emit(list) } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            26 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    val scope = input as ProducerScope<Any?>
                    result.getOrThrow()
                    val collector = `CoroutinesExtKt$startWithReplayCache$1$1`(scope, 9)
                    scope.launch(
                        block = `DayView$bind$1`(owner, scope, collector, null, captured, 16)
                            as suspend CoroutineScope.() -> Unit,
                    )
                    input = null
                    label = 1
                    if (suspending { scope.awaitClose() } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Writes an exception to the day log. It waits for the logger's init job and reads the
            // StateFlow that job returns. If the flow's value is a file helper and date pair, it
            // runs the write on Dispatchers.IO with the Throwable from owner and the String from
            // captured. A null value ends the body without writing.
            27 -> {
                val logger = input as DayFileLogger
                val logState: Any?
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        result.getOrThrow()
                        return Unit
                    }
                    // On resume at label 1, the result is the value of the awaited init job.
                    logState = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val initJob = logger.initJob
                    label = 1
                    logState = suspending { initJob.await() }
                    if (logState === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // The pair is read from the StateFlow's current value, so a value set after this
                // read is not used by this run.
                val value = (logState as StateFlow<*>).value as Pair<*, *>? ?: return Unit
                val fileHelper = value.first as PtoFileHelper
                val date = value.second as LocalDate
                val writeLog = `DayFileLogger$suspendLogException$2$1`(
                    logger, fileHelper, date, owner as Throwable, captured as String, null,
                )
                // Label 2 marks the IO write. Resuming there just rethrows any failure and returns
                // Unit.
                label = 2
                val written = suspending {
                    withContext(Dispatchers.IO, writeLog as suspend CoroutineScope.() -> Any?)
                }
                if (written !== COROUTINE_SUSPENDED) {
                    return Unit
                }
                return COROUTINE_SUSPENDED
            }
            // Producer body for preference changes. It registers a listener that feeds the
            // producer scope, sends one Unit so the first value arrives before any change, and
            // then waits until cancelled. Every exception, including the cancellation that ends
            // awaitCancellation, unregisters the listener before it is rethrown.
            28 -> {
                val preferences = (captured as FullyDrawnReporter).lock as SharedPreferences
                val listener: SharedPreferences.OnSharedPreferenceChangeListener
                if (label != 0) {
                    if (label != 1 && label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // The listener was saved in owner before suspending, because unregistering
                    // needs the same instance that was registered.
                    listener = owner as SharedPreferences.OnSharedPreferenceChangeListener
                    try {
                        result.getOrThrow()
                        // Waiting for cancellation never completes normally.
                        if (label == 2) {
                            throw StartupException()
                        }
                    } catch (e: Throwable) {
                        preferences.unregisterOnSharedPreferenceChangeListener(listener)
                        throw e
                    }
                } else {
                    val scope = input as ProducerScope<Any?>
                    result.getOrThrow()
                    // The listener is bound to this producer scope, so changes are delivered to
                    // this collection only.
                    listener = `PtoPreferencesRepositoryImpl$preferencesFlow$1$$ExternalSyntheticLambda0`(scope)
                    try {
                        // Registration comes before the initial send, so a change made while that
                        // send is pending still reaches the scope.
                        preferences.registerOnSharedPreferenceChangeListener(listener)
                        input = null
                        owner = listener
                        label = 1
                        // Label 1 marks the initial send. A resume there continues to the wait
                        // below through the resume branch.
                        if (suspending { scope.send(Unit) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } catch (e: Throwable) {
                        preferences.unregisterOnSharedPreferenceChangeListener(listener)
                        throw e
                    }
                }
                try {
                    input = null
                    owner = listener
                    label = 2
                    // awaitCancellation never returns normally. This path always reports
                    // suspension, and the later resume brings the cancellation into the resume
                    // branch's catch, which unregisters the listener.
                    suspending { awaitCancellation() }
                    return COROUTINE_SUSPENDED
                } catch (e: Throwable) {
                    preferences.unregisterOnSharedPreferenceChangeListener(listener)
                    throw e
                }
            }
            else -> {
                // Handles an error and may reset preferences. It first calls the handler in owner
                // with the Throwable from input and this as continuation. Then, if the captured
                // reporter's reportedFullyDrawn flag is set, it clears every preference except the
                // log file settings, commits, clears the flag and returns true. Otherwise it
                // returns false, so the body's result is a Boolean, not Unit.
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    val error = input as Throwable
                    result.getOrThrow()
                    val onError = owner as `MainActivity$onResume$1$1`
                    input = null
                    label = 1
                    onError.invoke(error, this)
                }
                val reporter = captured as FullyDrawnReporter
                // The reporter's lock field is used as the SharedPreferences to reset.
                val preferences = reporter.lock as SharedPreferences
                var cleared = false
                if (reporter.reportedFullyDrawn) {
                    // Reset all preferences, keeping only the log file settings.
                    val editor = preferences.edit()
                    // An editor applies clear before its puts at commit time, so the values put
                    // back after this line survive the clear.
                    editor.clear()
                    // Read from stored state, so the old values are still visible even though the
                    // editor has already been cleared.
                    val all = preferences.all
                    val useLogfile = all["pref_use_logfile"]
                    // The log file flag is kept only when it is stored as a Boolean true. Any
                    // other value, or none, leaves it cleared along with the date.
                    if ((useLogfile as? Boolean) == true) {
                        editor.putBoolean("pref_use_logfile", true)
                        val dateString = all["pref_logfile_date"] as? String
                        if (dateString != null) {
                            // A string that LocalDate.parse rejects becomes null instead of
                            // failing the reset.
                            val parsed = try {
                                LocalDate.parse(dateString)
                            } catch (e: Exception) {
                                null
                            }
                            // The date is kept only if its year lies in Constants.YEAR_RANGE.
                            // Otherwise the log file flag stays true but no date is written back.
                            val date = if (parsed != null && parsed.year in Constants.YEAR_RANGE) parsed else null
                            if (date != null) {
                                editor.putString("pref_logfile_date", date.toString())
                            }
                        }
                    }
                    // commit writes synchronously, so the reset is stored before the flag is
                    // cleared and the result returned.
                    editor.commit()
                    // Once the flag is cleared, a later run of this body leaves preferences
                    // untouched and returns false until the flag is set again.
                    reporter.reportedFullyDrawn = false
                    cleared = true
                }
                return cleared
            }
        }
    }
}
