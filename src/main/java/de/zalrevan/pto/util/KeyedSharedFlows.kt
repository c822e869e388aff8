/*
 * Gives each key one creator-built flow object, reused by all collectors active at the same time,
 * with each collector running its own emitAll of it. A user count under the createdFlows lock
 * decides when the record is added to the map and when it is removed.
 */
package de.zalrevan.pto.util

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

typealias KsfKey = File

/**
 * Shares one created flow per key between concurrent collectors; the flow is
 * dropped once its last collector finishes.
 */
class KeyedSharedFlows(
    private val creator: (key: KsfKey) -> Flow<Any>,
) {

    private data class FlowRecord(
        val flow: Flow<Any>,
    ) {
        @Volatile var users: Int = 0
    }

    private val createdFlows = mutableMapOf<KsfKey, FlowRecord>()

    fun get(key: KsfKey): Flow<Any> = flow {
        // The lookup, creation and count change happen under one lock, so creator runs at most
        // once per active key, while the lock is held.
        val record = synchronized(createdFlows) {
            (createdFlows[key] ?: FlowRecord(creator(key)))
                .apply {
                    users += 1
                    // A count of 1 means this record was just created: the count goes from 0 to 1
                    // and the record is stored.
                    if (users == 1) {
                        val oldcount = createdFlows.put(key, this)
                        check(oldcount == null)
                    }
                }
        }
        // The finally block also runs on error or cancellation, so the count still goes down.
        try {
            emitAll(record.flow)
        } finally {
            synchronized(createdFlows) {
                record.apply {
                    users -= 1
                    if (users < 0) throw IllegalStateException("users undercounted")
                    // Once the count is back at zero the record is removed, and the next collector
                    // gets a new flow from creator.
                    if (users == 0) {
                        val actual = createdFlows.remove(key)
                        check(actual == this)
                    }
                }
            }
        }
    }

}
