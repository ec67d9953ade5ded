/*
 * Groups timing values kept in volatile fields for reads across threads, with speed starting at
 * 1.0, alongside two i_2 queues and a session reference.
 */
package app.p2p;

import kotlin.collections.ArrayDeque;
import kotlin.Pair;
import kotlinx.coroutines.Job;

public final class TimingState {
    public volatile long startTime;
    public volatile long endTime;
    public volatile double speed = 1.0d;

    public final ArrayDeque<Pair<Long, Long>> queueA = new ArrayDeque<>();
    public final ArrayDeque<Long> queueB = new ArrayDeque<>();
    public Job session;
}
