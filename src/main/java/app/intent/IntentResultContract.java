/*
 * Abstract contract that builds an Intent from an input and turns a returned Intent and result
 * code into an output; getActivityOptions gives null unless overridden.
 */
package app.intent;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;

public abstract class IntentResultContract {
   public abstract Intent createIntent(Context context, Object input);

   public abstract Object parseResult(Intent intent, int resultCode);

   public ActivityOptions getActivityOptions(Context context, Object input) {
      return null;
   }
}
