/*
 * Function1 callback that, whatever argument it receives, detaches one stored observer from one
 * stored LifecycleRegistry and returns Unit.
 */
package de.zalrevan.pto.util;

import androidx.lifecycle.DefaultLifecycleObserverAdapter;
import androidx.lifecycle.LifecycleRegistry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LifecycleExtKt$waitForAtMost$2$1 implements Function1 {
    public final LifecycleRegistry $this_waitForAtMost;
    public final DefaultLifecycleObserverAdapter $observer;

    public LifecycleExtKt$waitForAtMost$2$1(LifecycleRegistry lifecycleRegistry, DefaultLifecycleObserverAdapter defaultLifecycleObserverAdapter) {
        this.$this_waitForAtMost = lifecycleRegistry;
        this.$observer = defaultLifecycleObserverAdapter;
    }

    /**
     * The argument is ignored; calling this more than once just repeats removeObserver on the same
     * registry and observer.
     */
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        this.$this_waitForAtMost.removeObserver(this.$observer);
        return Unit.INSTANCE;
    }
}
