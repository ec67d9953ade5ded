/*
 * Groups timing values kept in volatile fields for reads across threads, with speed starting at
 * 1.0, alongside two i_2 queues and a session reference.
 */
package app.p2p;

import h2.r0_2;
import L1.i_2;

public final class TimingState {
    public volatile long startTime;
    public volatile long endTime;
    public volatile double speed = 1.0d;

    public final i_2 queueA = new i_2();
    public final i_2 queueB = new i_2();
    public r0_2 session;
}
