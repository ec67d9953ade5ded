/*
 * Holds the saved locals of P2PManager.fetchRanges across a suspension, including the iterator
 * over items, so the position in that list is kept between calls.
 */
package app.p2p;

import p2p.P2PManager;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class ContinuationState extends ContinuationImpl {
    public PieceBuffer scope;
    public SegmentMeta state;
    public ArrayList items;
    public Iterator iterator;
    public long offset;
    public String key;
    public Ref.ObjectRef source;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        P2PManager p2PManager = P2PManager.instance;
        // Re-enters fetchRanges with null arguments and this frame, after storing the result and
        // setting the sign bit of label.
        return P2PManager.fetchRanges(null, null, null, this);
    }

    public Object result;

    public ContinuationState(Continuation completion) {
        super(completion);
    }
}
