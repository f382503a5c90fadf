/*
 * Runs chains of background steps: each then() call adds a group whose runnables run in parallel
 * on PromiseAsyncTask, and the groups run one after another, each getting the previous group's
 * results array. fulfill() starts the chain with a one-element array. Each task's post step runs
 * on the main thread, lowers the shared groupSize counter, and checkIfGroupRunFinished moves on
 * when the counter reaches zero. A step may return another Promise, which is awaited through that
 * promise's private onComplete hook. The first exception cancels the tasks and rejects; then()
 * must come before fulfill(), and fulfill() may run only once.
 */
package com.nordero.chat.Promise;

import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;

import java.util.Vector;

public class Promise
{
  private static final String TAG = "Promise";

  /**
   * then() is only allowed in UNFULFILLED, and fulfill() moves to PENDING. FULFILLED, REJECTED and
   * CANCELED are set by the completion, exception and cancel paths.
   */
  public enum State 
  {
    UNFULFILLED,
    PENDING,
    FULFILLED,
    REJECTED,
    CANCELED
  }
 
  /**
   * Tracks one step: its task, the value it returned (which may be a nested Promise) and any
   * exception it threw.
   */
  private class Runner
  {
    public PromiseAsyncTask task;
    public boolean isRunning;
    public PromiseRunnableThen runnable;
    public Object result;
    public Exception exception;
  }
 
  /**
   * The outer vector is the ordered list of groups from then(); each inner vector holds the
   * runners of one group, which run in parallel.
   */
  private Vector<Vector<Runner>> vectorGroupsOfRunners = new Vector<Vector<Runner>>();
  /**
   * Counts the runners of the current group that have not reported yet. runGroup resets it and
   * each completion lowers it, so the group is done at zero.
   */
  private int                    groupSize             = 0;
  /**
   * Starts as {arg} and is replaced by each successful runner's group array; an outer promise
   * reads it when this one had already finished before being nested.
   */
  private Object[]               lastGroupResults      = null;
  /**
   * Only set by an outer promise that received this one as a step's return value.
   */
  private PromiseRunnableComplete onComplete = null;
  private PromiseRunnableReject    onReject   = null;
  private PromiseRunnableCancel    onCancel   = null;
  /**
   * Cleared once any then() gets more than one runnable; the final callback then gets the whole
   * array, so then(a, b).then(c) delivers {resultOfC} instead of resultOfC.
   */
  private boolean                isSingleTask = true;
  /**
   * Captured at construction and handed to each task, which names its threads with it.
   */
  public  String                 stackTrace   = null;
  private State state = State.UNFULFILLED;
  
  public Promise()
  {
    stackTrace = Utils.getCurrentStackTrace();
  }

  public Promise then (PromiseRunnableThen ... runnableArray)
  {
    if (state != State.UNFULFILLED)
    {
      throw new RuntimeException("Promise error: attempt to run then() after fulfill()");
    }
    
    Vector<Runner> vectorRunners = new Vector<Runner>();
    for (PromiseRunnableThen runnable: runnableArray)
    {
      Runner runner = new Runner();
      runner.task       = null;
      runner.isRunning  = true;
      runner.runnable   = runnable;
      runner.result     = null;
      runner.exception  = null;
      vectorRunners.add(runner);
    }
    vectorGroupsOfRunners.add(vectorRunners);
    if (runnableArray.length > 1)
    {
      isSingleTask = false;
    }
    return this;
  }

  public Promise onReject(PromiseRunnableReject runnable)
  {
    onReject = runnable;
    return this;
  }

  public Promise onCancel(PromiseRunnableCancel runnable)
  {
    onCancel = runnable;
    return this;
  }

  public Promise fulfill(final Object arg)
  {
    if (state != State.UNFULFILLED)
    {
      throw new RuntimeException("Promise error: attempt to run fulfill() twice");
    }
    state = State.PENDING;
    
    // Wrapped because every step receives Object[]. With no groups, the finished chain hands back
    // arg itself, since isSingleTask stays true.
    lastGroupResults = new Object[] {arg};
    runGroup(0, lastGroupResults);
    
    return this;
  }

  private void runGroup(final int groupIndex, final Object[] arg)
  {
    // With no groups at all, or an empty group, the chain goes on at once with the argument,
    // because groupSize is still 0.
    if (vectorGroupsOfRunners.size() == 0 || vectorGroupsOfRunners.get(groupIndex).size() == 0)
    {
      checkIfGroupRunFinished(groupIndex, arg, null);
    }
    else 
    {
      Vector<Runner> vectorRunners = vectorGroupsOfRunners.get(groupIndex);
      // Shared across groups, so a group must fully finish before the next runGroup overwrites it.
      groupSize = vectorRunners.size();
      
      // Each runner writes only its own slot, so slot i holds the result of the i-th runnable
      // passed to then().
      final Object[]  groupResults = new Object[groupSize];

      for (int i = 0; i < vectorRunners.size(); i++)
      {
        final Runner    runner      = vectorRunners.get(i);
        final int       runnerIndex = i;
        runner.task = new PromiseAsyncTask(stackTrace);
        runner.task.runTask(new Runnable() 
        {
          @Override public void run() 
          {
          }
        },
        new Runnable() 
        {
          @Override public void run() 
          {
            try
            {
              // Runs on a pool thread. A thrown exception leaves result null, so the post step
              // takes the plain path and passes the exception on.
              runner.result = runner.runnable.run(arg);
              groupResults[runnerIndex] = runner.result;
              lastGroupResults = groupResults;
            }
            catch (Exception e)
            {
              UtilsDebug.logD(TAG, "promise exception: " + e.toString() + ", exception details: " + runner.runnable);
              runner.exception = e;
              e.printStackTrace();
            }
          }}, 
        new Runnable() 
        {
          @Override public void run() 
          {
            // Post steps run on the main thread, so groupSize is only changed there, one
            // completion at a time.
            runner.isRunning = false;
            // A step that returns a Promise counts as done only when that promise completes, and
            // its value replaces the Promise in the results slot.
            if (runner.result instanceof Promise)
            {
              Promise promise = (Promise)runner.result;
              promise.onComplete = new PromiseRunnableComplete()
              {
                @Override public void run(Object arg, Exception exception)
                {
                  groupResults[runnerIndex] = arg;
                  runner.exception = exception;
                  groupSize--;
                  checkIfGroupRunFinished(groupIndex, groupResults, runner.exception);
                }
              };
              // A nested promise that has already finished will never call the hook, so its last
              // results are replayed now.
              if ((promise.state == State.FULFILLED) || (promise.state == State.REJECTED))
              {
                promise.onComplete.run(promise.isSingleTask ? promise.lastGroupResults[0] : promise.lastGroupResults, runner.exception);
              }
            } 
            else
            {
              groupSize--;
              checkIfGroupRunFinished(groupIndex, groupResults, runner.exception);
            }
          }});
      }
    }
  }
  
  private void checkIfGroupRunFinished(int groupIndex, Object[] groupResults, Exception exception)
  {
    // After cancel(), late completions are dropped, so neither the next group nor the callbacks
    // run.
    if (state == State.CANCELED)
    {
      return;
    }
    else if (exception != null)
    {
      onException(groupResults, exception);
    }
    else
    {
      // Empty groups arrive here with the counter already at zero and pass straight through.
      if (groupSize <= 0)
      {
        if (groupIndex < vectorGroupsOfRunners.size()-1)
        {
          // The whole results array becomes the argument of every runner in the next group.
          runGroup(groupIndex + 1, groupResults);
        }
        else
        {
          state = State.FULFILLED;
          if (onComplete != null)
          {
            onComplete.run(isSingleTask ? groupResults[0] : groupResults, exception);
          }
        }
      }
    }
  }

  private void onException(Object[] groupResults, Exception exception)
  {
    // If onReject handles the exception, an outer promise nesting this one is given null and
    // carries on with this slot's value.
    Exception exceptionToReport = exception;
    
    // Only groups that have already started have tasks to cancel; later groups still have a null
    // task.
    for (Vector<Runner> vecotrRunners: vectorGroupsOfRunners)
    {
      for (Runner runner: vecotrRunners)
      {
        runner.isRunning = false;
        if (runner.task != null) 
        {
          runner.task.cancel(true);
        }
      }
    }
    
    state = State.REJECTED;
    if (onReject != null)
    {
      onReject.run(exception);
      exceptionToReport = null;
    }
    if (onComplete != null)
    {
      onComplete.run(isSingleTask ? groupResults[0] : groupResults, exceptionToReport);
    }
    else if (onReject == null)
    {
      // With neither handler set, the failure is raised on the current thread, which for a step's
      // exception is the main thread.
      throw new RuntimeException(Utils.getCurrentStackTrace(exception));
    }
  }

  public State getState()
  {
    return state;
  }

  public void cancel()
  {
    // Set before the tasks are cancelled, so that any post step still delivered is ignored by
    // checkIfGroupRunFinished.
    state = State.CANCELED;
    for (Vector<Runner> runnerArray: vectorGroupsOfRunners)
    {
      for (Runner runner: runnerArray)
      {
        runner.isRunning = false;
        if (runner.task != null)
        {
          runner.task.cancel(true);
        }
      }
    }
    if (onCancel != null)
    {
      onCancel.run();
    }
  }
}
