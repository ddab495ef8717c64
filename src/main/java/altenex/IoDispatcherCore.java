/*
 * Sends every block to the DefaultScheduler's shared queue with the second flag set to true;
 * dispatchYield differs only in setting the third flag. limitParallelism checks its argument first
 * and returns this singleton when the request is at least SchedulerConfig.maxPoolSize, because no
 * tighter limit applies.
 */
package altenex;

import coroutinecontext.CoroutineContext;

import coroutines.Dispatcher;

import coroutinesupport.PropertyUtils;

public final class IoDispatcherCore extends Dispatcher {
   public static final IoDispatcherCore INSTANCE = new IoDispatcherCore();

   @Override
   public final void dispatch(CoroutineContext context, Runnable block) {
      DefaultScheduler.INSTANCE.queue.dispatch(block, true, false);
   }

   @Override
   public final void dispatchYield(CoroutineContext context, Runnable block) {
      DefaultScheduler.INSTANCE.queue.dispatch(block, true, true);
   }

   @Override
   public final Dispatcher limitParallelism(int parallelism) {
      PropertyUtils.checkParallelism(parallelism);
      // Below the pool maximum, the base class builds the limited view.
      return (Dispatcher)(parallelism >= SchedulerConfig.maxPoolSize ? this : super.limitParallelism(parallelism));
   }

   @Override
   public final String toString() {
      return "Dispatchers.IO";
   }
}
