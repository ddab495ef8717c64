/*
 * Provides one Executor-compatible dispatcher that forwards dispatch, dispatchYield and execute to
 * a parallelism-limited view of IoDispatcherCore, built once in the static initializer. close
 * always throws, so the shared instance cannot be shut down through this API.
 */
package altenex;

import java.util.concurrent.Executor;

import coroutinecontext.CoroutineContext;
import coroutinecontext.EmptyCoroutineContext;

import coroutines.Dispatcher;
import coroutines.ExecutorDispatcher;

import coroutinesupport.PropertyUtils;
import coroutinesupport.SystemInfo;

public final class IoDispatcher extends ExecutorDispatcher implements Executor {
   /**
    * INSTANCE is created before the static block assigns dispatcher, but the methods only read
    * dispatcher when they are called, so no call may happen during class initialization.
    */
   public static final IoDispatcher INSTANCE = new IoDispatcher();
   public static final Dispatcher dispatcher;

   static {
      IoDispatcherCore core = IoDispatcherCore.INSTANCE;
      // The system property kotlinx.coroutines.io.parallelism replaces the default; with 8
      // processors the default is 64, and with 96 processors it is 96.
      int processors = SystemInfo.availableProcessors;
      // Default parallelism is the larger of 64 and the processor count
      dispatcher = core.limitParallelism(PropertyUtils.intProperty(64 >= processors ? 64 : processors, 12, "kotlinx.coroutines.io.parallelism"));
   }

   @Override
   public final void dispatchYield(CoroutineContext context, Runnable block) {
      dispatcher.dispatchYield(context, block);
   }

   @Override
   public final void dispatch(CoroutineContext context, Runnable block) {
      dispatcher.dispatch(context, block);
   }

   @Override
   public final void execute(Runnable runnable) {
      // Plain Executor callers supply no coroutine context, so the empty context is used.
      this.dispatch(EmptyCoroutineContext.INSTANCE, runnable);
   }

   @Override
   public final void close() {
      throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
   }

   @Override
   public final String toString() {
      return "Dispatchers.IO";
   }
}
