package app.exec;

import java.util.concurrent.Executor;

/**
 * An Executor that runs each task directly on the calling thread.
 */
public final class DirectExecutor implements Executor {
  // shared instance
  public static final DirectExecutor INSTANCE = new DirectExecutor();

  /**
   * Exceptions from the task propagate to the caller; a null command throws NullPointerException.
   */
  @Override public final void execute(Runnable command) { command.run(); }
}
