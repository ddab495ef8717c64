/*
 * Abstract dispatcher that hands each block to WorkQueue.submit with its queue; dispatch and
 * dispatchYield differ only in the integer passed.
 */
package altenex;

import coroutinecontext.CoroutineContext;

import coroutines.ExecutorDispatcher;

public abstract class QueuedDispatcher extends ExecutorDispatcher {
   public WorkQueue queue;

   @Override
   public final void dispatchYield(CoroutineContext context, Runnable block) {
      WorkQueue.submit(this.queue, block, 2);
   }

   @Override
   public final void dispatch(CoroutineContext context, Runnable block) {
      WorkQueue.submit(this.queue, block, 6);
   }
}
