/*
 * Wraps a Runnable as a Task that carries a timestamp and a blocking flag. run simply calls the
 * wrapped block, and toString shows the block's class, hex address, timestamp and blocking mode.
 */
package altenex;

import coroutines.CoroutineScopeFactory;

public final class DispatchTask extends Task {
   public final Runnable block;

   public DispatchTask(Runnable block, long timestamp, boolean blocking) {
      super(timestamp, blocking);
      this.block = block;
   }

   @Override
   public final void run() {
      this.block.run();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Task[");
      Runnable block = this.block;
      // append returns the same builder, so details and builder are one object and the final
      // builder.toString() includes every piece appended through details.
      StringBuilder details = builder.append(block.getClass().getSimpleName());
      details.append('@');
      details.append(CoroutineScopeFactory.hexAddress(block));
      details.append(", ");
      details.append(this.timestamp);
      details.append(", ");
      details.append(this.blocking ? "Blocking" : "Non-blocking");
      details.append(']');
      return builder.toString();
   }
}
