/* Bound function reference (kotlin.jvm.internal.FunctionReferenceImpl) to P2PManager.tieneHuella. */
package app.p2p;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import p2p.P2PManager;

public final class MethodReference extends FunctionReferenceImpl implements Function1 {
    public MethodReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public Object invoke(Object seq) {
        // Same check as tieneHuella: a published fingerprint exists for the number.
        return P2PManager.segmentInfos.containsKey(seq);
    }
}
