/*
 * Base continuation that rejects any completion whose context is not EmptyCoroutineContext and
 * always reports EmptyCoroutineContext as its own context.
 */
package coroutines;

import coroutinecontext.CoroutineContext;
import coroutinecontext.EmptyCoroutineContext;
import coroutinecontext.SuspendContinuation;

public abstract class RestrictedSuspendContinuation extends PluginActionRunnable {
   public RestrictedSuspendContinuation(SuspendContinuation completion) {
      super(completion);
      // A null completion passes this check.
      if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
         throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
      }
   }

   @Override
   public final CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
   }
}
