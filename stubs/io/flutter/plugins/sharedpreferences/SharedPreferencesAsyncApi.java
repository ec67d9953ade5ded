/* Stand-in for the Flutter shared_preferences plugin's message codec holder, which only HttpClientFactory's merged library cases use; no job of this app constructs it. */
package io.flutter.plugins.sharedpreferences;

public interface SharedPreferencesAsyncApi {
    Companion Companion = new Companion();

    final class Companion {
        public Object k() {
            return new Object();
        }
    }
}
