/* A one-argument Kotlin function: kotlin.jvm.functions.Function1 under another name. */
package functions;

import kotlin.jvm.functions.Function1;

public interface Callback extends Function1<Object, Object> {
}
