/*
 * Runnable that multiplexes unrelated posted tasks by id, so one class can serve handler posts and
 * animation-frame callbacks. Id 0 is the stall-monitor loop, which reposts itself every 500 ms. Id
 * 1 drives an auto-scroll ramp on each animation frame. Id 2 fades a fast scroll bar out, and id 3
 * runs pending item animations of a RecyclerView. Ids 4 to 7 forward to a layout manager, a popup,
 * a toolbar or scheduled work. The MenuHolder constructor gives id 8.
 */
package app.p2p;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import widget.ActionMenuView;
import widget.Toolbar;
import recycler.RecyclerView;
import recycler.StaggeredGridLayoutManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import autoscroll.AutoScroller;
import autoscroll.RampScroller;
import kotlin.ResultKt;
import helpers.Support;
import helpers.ViewSupport;
import recycler.DefaultItemAnimations;
import recycler.FastScrollBar;
import recycler.ItemAnimations;
import tasks.ScheduledWork;
import widget.ListPopupView;
import widget.MenuHolder;

/**
 * Runnable compartido: según {@link #id} ejecuta el vigía del reproductor (0) u otras tareas
 * de la interfaz (autoscroll, animaciones, menú de desbordamiento...).
 */
public final class TaskDispatcher implements Runnable {
        /**
         * Branch selector for run; target must have the type that branch casts to, or run throws
         * ClassCastException.
         */
        public final int id;
        public final Object target;

        public TaskDispatcher(int n, Object obj) {
            this.id = n;
            this.target = obj;
        }

        @Override
        public final void run() { switch (id) {
                            // Nothing runs and nothing is reposted once the monitor is inactive,
                            // so clearing activo ends the loop even if a post is already queued.
                            case 0: { StallMonitor monitor = (StallMonitor) target; if (monitor.activo) {
                    // The tick is read before the check; if tickCount differs afterwards, this
                    // chain is not reposted, so only a chain matching the current tick keeps
                    // polling.
                    int myTick = monitor.tickCount;
                    try {
                        // A throw from checkStall is caught, so one failed reading does not end
                        // the 500 ms polling.
                        StallMonitor.checkStall(monitor);
                    } catch (Throwable trace) { ResultKt.createFailure(trace); }
                    if (monitor.activo && myTick == monitor.tickCount) monitor.handler.postDelayed(this, 500L);
                } return; }
            case 1: {
                    AutoScroller scroller = (AutoScroller) target;
                    int scrollBy;
                    ListPopupView view = scroller.targetView;
                    RampScroller ramp = scroller.scroller;
                    if (scroller.animating) {
                        // First frame after a restart: the ramp clock and stop time are reset, so
                        // timing begins at this frame.
                        if (scroller.needsReset) {
                            scroller.needsReset = false;
                            ramp.startTime = AnimationUtils.currentAnimationTimeMillis();
                            ramp.stopTime = -1L;
                            ramp.deltaTime = ramp.startTime;
                            ramp.stopValue = .5f;
                        }
                        // Scrolling stops once the ramp-down after stopTime has fully elapsed or
                        // shouldAnimate refuses; returning without reposting ends the frame
                        // callbacks.
                        if (ramp.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ((long)ramp.rampDownDuration) || !scroller.shouldAnimate()) {
                            scroller.animating = false;
                            return;
                        }
                        // Sends one ACTION_CANCEL (action 3) event, so the view drops its current
                        // touch gesture before programmatic scrolling takes over.
                        if (scroller.needsCancel) {
                            scroller.needsCancel = false;
                            long uptime = SystemClock.uptimeMillis();
                            MotionEvent motionEvent = MotionEvent.obtain(uptime, uptime, 3, 0.0f, 0.0f, 0);
                            view.onTouchEvent(motionEvent);
                            motionEvent.recycle();
                        }
                        // A deltaTime of 0 means the ramp was never started, so no elapsed time
                        // can be measured.
                        if (ramp.deltaTime == 0L) throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = ramp.valueAt(now);
                        long elapsed = now - ramp.deltaTime;
                        ramp.deltaTime = now;
                        // 4v - 4v² peaks at 1 for v = 0.5; e.g. v 0.5, 16 ms elapsed and deltaY
                        // 0.5 give 16 * 1 * 0.5 = 8 px, and the float is truncated toward zero.
                        scrollBy = (int)((float)elapsed * (value * 4.0f + -4.0f * value * value) * (float)ramp.deltaY);
                        scroller.listTarget.scrollListBy(scrollBy);
                        Field viewField = ViewSupport.cachedField;
                        // Reposting on the next animation frame keeps the scroll going until a
                        // stop condition above returns.
                        view.postOnAnimation(this);
                    } return; }
            case 2: {  FastScrollBar bar = (FastScrollBar) target; ValueAnimator valueAnimator = bar.showHideAnimator;
                    int state = bar.animationState;
                    // State 1 cancels the running animation first, state 2 goes straight to the
                    // fade, and any other state leaves the bar alone.
                    if (state == 1) {
                        valueAnimator.cancel();
                    } else {
                        if (state != 2) return;
                    }
                    bar.animationState = 3;
                    // Animates from the current animated value down to 0 over 500 ms, so a
                    // half-shown bar fades from where it is instead of jumping.
                    valueAnimator.setFloatValues(new float[]{((Float)valueAnimator.getAnimatedValue()).floatValue(), 0.0f});
                    valueAnimator.setDuration(500);
                    valueAnimator.start(); return; }
            case 3: {
      ItemAnimations animations = ((RecyclerView) target).M;
                    if (animations != null) {
                        DefaultItemAnimations defaults = (DefaultItemAnimations) animations;
                        ArrayList pendingRemovals = defaults.pendingRemovals;
                        ArrayList additionsList = defaults.additionsList;
                        ArrayList changesList = defaults.changesList;
                        ArrayList movesList = defaults.movesList;
                        boolean noRemovals = pendingRemovals.isEmpty();
                        ArrayList pendingMoves = defaults.pendingMoves;
                        boolean noMoves = pendingMoves.isEmpty();
                        ArrayList pendingChanges = defaults.pendingChanges;
                        boolean noChanges = pendingChanges.isEmpty();
                        ArrayList pendingAdditions = defaults.pendingAdditions;
                        boolean noAdditions = pendingAdditions.isEmpty();
                        // Work happens only when at least one pending list has entries; with all
                        // four empty the pass does nothing.
                        if (!noRemovals || !noMoves || !noAdditions || !noChanges) {
                            Iterator iterator = pendingRemovals.iterator();
                            if (iterator.hasNext()) {
                                iterator.next();
                                throw new ClassCastException();
                            }
                            pendingRemovals.clear();
                            // Each non-empty pending list is copied into a new batch that is added
                            // to its running list, and the pending list is then emptied.
                            if (!noMoves) {
                                ArrayList moves = new ArrayList();
                                moves.addAll(pendingMoves);
                                movesList.add(moves);
                                pendingMoves.clear();
                                if (!noRemovals) { Support.failCast(moves.get(0)); throw null; } else {
                                    Iterator iterator2 = moves.iterator();
                                    if (iterator2.hasNext()) { Support.failCast(iterator2.next()); throw null; }
                                moves.clear();
                                movesList.remove(moves); }
                            }
                            if (!noChanges) {
                                ArrayList changes = new ArrayList();
                                changes.addAll(pendingChanges);
                                changesList.add(changes);
                                pendingChanges.clear();
                                if (!noRemovals) { Support.failCast(changes.get(0)); throw null; } else {
                                    if (changes.size() > 0) { Support.failCast(changes.get(0)); throw null; }
                                changes.clear();
                                changesList.remove(changes); }
                            }
                            if (!noAdditions) {
                                ArrayList additions = new ArrayList();
                                additions.addAll(pendingAdditions);
                                additionsList.add(additions);
                                pendingAdditions.clear();
                                if (!noRemovals || !noMoves || !noChanges) {
                                    Math.max(!noMoves ? defaults.moveDuration : 0L, !noChanges ? defaults.changeDuration : 0L);
                                    throw Support.elementCastError(0, additions); }
                                Iterator iterator3 = additions.iterator();
                                if (iterator3.hasNext()) {
                                    iterator3.next();
                                    throw new ClassCastException();
                                }
                                additions.clear();
                                additionsList.remove(additions);
                            }
                        }
                    } return; }
            case 4: {
                    ((StaggeredGridLayoutManager) target).J(); return; }
            case 5: {
                    ListPopupView popupView = (ListPopupView) target;
                    // The hover task reference is cleared first, so the popup no longer records a
                    // queued hover task when it refreshes its drawable state.
                    popupView.pendingHoverTask = null;
                    popupView.drawableStateChanged(); return; }
            case 6: {
    // The overflow is shown only when both the toolbar's j and that menu view's B are non-null;
    // otherwise the task does nothing.
    ActionMenuView actionMenuView; Toolbar toolbar = (Toolbar) target; if ((actionMenuView = toolbar.j) != null && (actionMenuView.B != null)) actionMenuView.B.showOverflow(); return; }
            case 7: {
   ((ScheduledWork) target).perform(); return; }
            default: {
     Object content = ((MenuHolder) target).content; return; } }
        }

        /**
         * n is not stored: this constructor always yields id 8, which run handles in its default
         * branch.
         */
        public TaskDispatcher(MenuHolder holder, int n) {
            this.id = 8;
            this.target = holder;
        }
}
