/*
 * Holds the saved locals of P2PManager.fetchRanges across a suspension, including the iterator
 * over items, so the position in that list is kept between calls.
 */
package app.p2p;

import java.util.ArrayList;
import java.util.Iterator;

import O1.d_2;
import Q1.c_2;
import Y1.n;

public final class ContinuationState extends c_2 {
    public PieceBuffer scope;
    public SegmentMeta state;
    public ArrayList items;
    public Iterator iterator;
    public long offset;
    public String key;
    public n source;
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

    public ContinuationState(d_2 completion) {
        super(completion);
    }
}
