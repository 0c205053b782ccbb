/*
 * Turns the memory monitor's event history into screen state for an inspector view and publishes
 * it through a StateFlow. A polling coroutine calls refresh once a second, and refresh rebuilds
 * only when the newest event id differs from the one last shown. A child coroutine collecting the
 * monitor status calls forceRefresh on every emission, and forceRefresh clears that id and
 * rebuilds regardless. Both paths copy the buffer's events under its lock, then buildState derives
 * current values, deltas from the first INIT event, whole-history peaks and range-filtered chart
 * series. startPolling starts these updates and onCleared stops them.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.memory.presentation

import com.weldedor.android.xmediator.core.internal.EventKind
import com.weldedor.android.xmediator.core.internal.HistoryBuffer
import com.weldedor.android.xmediator.core.internal.MemoryEvent
import com.weldedor.android.xmediator.core.internal.MemoryHistory
import com.weldedor.android.xmediator.core.internal.MonitorStatus
import java.util.Collections
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Presentation state holder for the Memory Inspector screen.
 *
 * [refresh] reads a snapshot of the history buffer + current monitor status
 * and publishes a fresh [MemoryInspectorState] when a new sample is present.
 * [startPolling] launches a coroutine that calls [refresh] every
 * [POLL_INTERVAL_MS]; [onCleared] cancels it.
 */
internal class MemoryInspectorViewModel(
    private val history: MemoryHistory,
    private val monitorStatus: StateFlow<MonitorStatus>,
    private val scope: CoroutineScope,
) {

    /**
     * The screen starts disabled unless the monitor is already RUNNING when this object is
     * constructed.
     */
    private val _state = MutableStateFlow(
        MemoryInspectorState(disabled = monitorStatus.value != MonitorStatus.RUNNING)
    )
    internal val state: StateFlow<MemoryInspectorState> = _state

    private var pollJob: Job? = null

    private var chartRange = MemoryChartRange.ALL

    /**
     * Holds the id of the event last rendered; -1 makes the next refresh rebuild, because the id
     * check passes for any other id.
     */
    private var lastSampleId: Long = -1L

    fun startPolling() {
        // Keeps repeated calls from starting a second polling loop while one is running.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            // Runs as a child of pollJob, so onCleared cancels it too. A StateFlow emits its
            // current value on collection, so the first forceRefresh runs at once, and it runs
            // again on each status change.
            launch { monitorStatus.collect { forceRefresh() } }
            while (isActive) {
                refresh()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun onCleared() {
        pollJob?.cancel()
        pollJob = null
    }

    fun onRangeSelected(range: MemoryChartRange) {
        if (range == chartRange) return
        chartRange = range
        // Resetting the id makes the refresh below rebuild with the new range even when no new
        // sample has arrived.
        lastSampleId = -1L
        refresh()
    }

    /**
     * Rebuilds [_state] regardless of whether the latest sample was already shown.
     */
    private fun forceRefresh() {
        lastSampleId = -1L
        if (monitorStatus.value != MonitorStatus.RUNNING) {
            _state.value = _state.value.copy(disabled = true)
            return
        }
        // The cast requires history to be a HistoryBuffer, because the lock and the raw events
        // list are read directly.
        val buffer = history as HistoryBuffer
        val latest = buffer.lock.withLock { buffer.events.lastOrNull() }
        if (latest == null) {
            // An empty buffer while running yields an enabled state with default values and the
            // chosen range.
            _state.value = MemoryInspectorState(disabled = false, selectedRange = chartRange)
            return
        }
        lastSampleId = latest.id
        val snapshot = buffer.lock.withLock {
            Collections.unmodifiableList(buffer.events.toList())
        }
        _state.value = buildState(
            events = snapshot,
            anchor = latest,
        )
    }

    /**
     * Recompute [_state] from the current history when a new sample has arrived.
     */
    private fun refresh() {
        if (monitorStatus.value != MonitorStatus.RUNNING) {
            lastSampleId = -1L
            if (!_state.value.disabled) {
                _state.value = _state.value.copy(disabled = true)
            }
            return
        }
        val buffer = history as HistoryBuffer
        // An empty buffer leaves the current state untouched.
        val latest = buffer.lock.withLock { buffer.events.lastOrNull() } ?: return
        if (latest.id == lastSampleId) return
        lastSampleId = latest.id
        // The events are copied under the lock so buildState iterates a stable list while the
        // monitor keeps appending.
        val snapshot = buffer.lock.withLock {
            Collections.unmodifiableList(buffer.events.toList())
        }
        _state.value = buildState(
            events = snapshot,
            anchor = latest,
        )
    }

    private fun buildState(
        events: List<MemoryEvent>,
        anchor: MemoryEvent,
    ): MemoryInspectorState {
        // Falls back to the oldest event when no INIT event exists; first() throws if the snapshot
        // is empty.
        val baseline = events.firstOrNull { it.kind == EventKind.INIT } ?: events.first()
        val current = anchor.snapshot

        // For example, an anchor at 600000 ms with a range of 300000 ms keeps events at 300000 ms
        // or later.
        val cutoff = anchor.timeMillis - chartRange.durationMillis
        val inRange = events.filter { it.timeMillis >= cutoff }
        // Samples in range that carry process memory, paired with it.
        val inRangeProcess = inRange.mapNotNull { event -> event.processMemory?.let { event to it } }

        val lastProcessMemory = events
            .lastOrNull { it.processMemory != null }
            ?.processMemory
        // Reports 0 when no event carries process memory.
        val peakNativeHeap = events
            .mapNotNull { it.processMemory }
            .maxOfOrNull { it.nativeHeapKb } ?: 0L

        // For example, a current Java heap of 52000 KB against a baseline of 40000 KB gives a
        // delta of 12000 KB.
        val deltaInitJavaHeap = current.javaHeapKb - baseline.snapshot.javaHeapKb
        // Peaks, the minimum ratio and the trim count cover the whole history, not just the
        // selected range.
        val peakJavaHeap = events.maxOf { it.snapshot.javaHeapKb }
        val deltaInitSystemUsed = current.usedSystemKb - baseline.snapshot.usedSystemKb
        val peakSystemUsed = events.maxOf { it.snapshot.usedSystemKb }
        val minAvailableRatio = events.minOf { it.snapshot.availableSystemRatio }
        val trimMemoryCount = events.count { it.kind == EventKind.TRIM_MEMORY }

        // The arguments are positional, so their order must match the MemoryInspectorState
        // constructor's parameter order.
        return MemoryInspectorState(
            false,
            current.javaHeapKb,
            current.allocatedKb,
            current.heapRatio,
            current.remainingKb,
            current.usedSystemKb,
            current.availableSystemKb,
            current.totalSystemKb,
            current.thresholdKb,
            current.availableSystemRatio,
            current.maxHeapKb,
            current.lowMemory,
            current.lowRamDevice,
            current.memoryClassMb,
            current.largeMemoryClassMb,
            current.statusLabel,
            lastProcessMemory,
            peakNativeHeap,
            anchor.timeMillis,
            anchor.id,
            deltaInitJavaHeap,
            peakJavaHeap,
            deltaInitSystemUsed,
            peakSystemUsed,
            minAvailableRatio,
            trimMemoryCount,
            chartRange,
            inRange.map { MemoryChartPoint(it.timeMillis, it.snapshot.javaHeapKb.toDouble()) },
            inRange.map { MemoryChartPoint(it.timeMillis, it.snapshot.usedSystemKb.toDouble()) },
            inRange.map { MemoryChartPoint(it.timeMillis, it.snapshot.availableSystemRatio) },
            inRangeProcess.map { (event, process) -> MemoryChartPoint(event.timeMillis, process.nativeHeapKb.toDouble()) },
            inRangeProcess.map { (event, process) -> MemoryChartPoint(event.timeMillis, process.pssKb.toDouble()) },
            inRange.filter { it.kind == EventKind.TRIM_MEMORY }
                .map {
                    // A trim event without trim info is labelled "UNKNOWN".
                    MemoryTrimMarker(
                        timeMillis = it.timeMillis,
                        levelName = it.trimInfo?.reason ?: "UNKNOWN",
                    )
                },
        )
    }

    private companion object {
        /**
         * The delay between polling passes, in milliseconds, so one second.
         */
        const val POLL_INTERVAL_MS = 1_000L
    }
}
