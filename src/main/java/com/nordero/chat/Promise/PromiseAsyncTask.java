/*
 * Runs one promise step as an AsyncTask on a fixed shared pool; runTask() stores a pre, a
 * background and a post Runnable and starts the task. AsyncTask runs the pre step on the starting
 * thread before queueing, the background step on a pool thread and the post step on the main
 * thread. Each step runs with its thread renamed to the creating promise's stack trace, and each
 * logs the pool's active count and queue size.
 */
package com.nordero.chat.Promise;

import android.os.AsyncTask;

import com.nordero.chat.Utils.UtilsDebug;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PromiseAsyncTask extends AsyncTask<Void, Void, Void>
{
  private static final String TAG = "PromiseAsyncTask";

  private Runnable preRunnable;
  private Runnable runnable;
  private Runnable postRunnable;
  
  // dedicated pool shared by all promise tasks, separate from AsyncTask's default executor
  private static final ThreadPoolExecutor threadPoolExecutor =
      new ThreadPoolExecutor(20, 20, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1024));

  private String      stackTrace = "";
  
  public PromiseAsyncTask(String stackTrace)
  {
    this.stackTrace = stackTrace;
  }

  public void runTask(Runnable preRunnable, Runnable runnable, Runnable postRunnable)
  {
    this.preRunnable  = preRunnable;
    this.runnable     = runnable;
    this.postRunnable = postRunnable;
    // Once all 20 threads are busy, tasks wait in the 1024-slot queue; past that, the pool's
    // default policy throws RejectedExecutionException.
    this.executeOnExecutor(threadPoolExecutor);
  }
  
  @Override
  protected void onPreExecute()
  {
    UtilsDebug.logD(TAG, "start task:" + threadPoolExecutor.getActiveCount() + ", q:" + threadPoolExecutor.getQueue().size());
    String threadName = Thread.currentThread().getName();
    // The old name is restored in finally because this is the caller's thread, not a pool thread.
    Thread.currentThread().setName(stackTrace);
    try
    {
      if (preRunnable != null)
      {
        preRunnable.run();
      }
    }
    finally
    {
      Thread.currentThread().setName(threadName);
    }
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    UtilsDebug.logD(TAG, "execute task:" + threadPoolExecutor.getActiveCount() + ", q:" + threadPoolExecutor.getQueue().size());
    // No restore here: a pool thread keeps this name until its next task renames it.
    Thread.currentThread().setName(stackTrace);
    if (runnable != null)
    {
      runnable.run();
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result)
  {
    UtilsDebug.logD(TAG, "end task:" + threadPoolExecutor.getActiveCount() + ", q:" + threadPoolExecutor.getQueue().size());
    String threadName = Thread.currentThread().getName();
    Thread.currentThread().setName(stackTrace);
    try
    {
      if (postRunnable != null)
      {
        postRunnable.run();
      }
    }
    finally
    {
      Thread.currentThread().setName(threadName);
    }
  }
}
