/* A two-argument Kotlin function: kotlin.jvm.functions.Function2 under another name. */
package functions;

import kotlin.jvm.functions.Function2;

public interface Lambda2 extends Function2<Object, Object, Object> {
}
