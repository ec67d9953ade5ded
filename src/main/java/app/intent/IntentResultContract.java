/*
 * Abstract contract that builds an Intent from an input and turns a returned Intent and result
 * code into an output; getActivityOptions gives null unless overridden.
 */
package app.intent;

import android.content.Intent;

import androidx.fragment.app.G_2;

import options.ContractOptions;

public abstract class IntentResultContract {
   public abstract Intent createIntent(G_2 context, Object input);

   public abstract Object parseResult(Intent intent, int resultCode);

   public ContractOptions getActivityOptions(G_2 context, Object input) {
      return null;
   }
}
