/*
 * Lazily creates one application-wide holder of two unbounded cached thread pools and an executor
 * that posts to the main looper. release shuts both pools down with shutdownNow, nulls them, and
 * clears the singleton, so the next getInstance builds fresh pools, while an instance that has
 * been released returns null from getCachedPool.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用级 线程 执行器
 *
 */
public class ExecutorManager {


    /**
     * Volatile so that double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile ExecutorManager instance;

    public static ExecutorManager getInstance(){
        if (instance == null) {
            synchronized (ExecutorManager.class){
                if(instance == null){
                    instance = new ExecutorManager();
                }
            }
        }
        return instance;
    }

    private ExecutorManager(ExecutorService cachedPool ,ExecutorService workerPool , Executor mainExecutor){
        this.cachedPool = cachedPool;
        this.workerPool = workerPool;
        this.mainExecutor= mainExecutor;
    }

    private ExecutorManager(){

        this(Executors.newCachedThreadPool(),Executors.newCachedThreadPool(),new MainThreadExecutor());
    }

    private void shutdownCachedPool(){
        if (cachedPool!= null) {
            // shutdownNow interrupts running tasks and discards queued ones instead of letting
            // them finish.
            cachedPool.shutdownNow();
        }
        cachedPool = null;
    }

    private void shutdownWorkerPool(){
        if (workerPool!= null) {
            workerPool.shutdownNow();
        }
        workerPool = null;
    }

    private void clearInstance(){
        instance = null;
    }

    private ExecutorService cachedPool;
    private Executor mainExecutor;

    private ExecutorService workerPool;


    public ExecutorService getCachedPool() {
        return cachedPool;
    }

    /**
     * Runs each command on the main thread.
     */
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    public void release(){
        shutdownCachedPool();
        shutdownWorkerPool();

        clearInstance();
    }


    private static class MainThreadExecutor implements Executor{

        private Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            // The command is queued on the main looper and runs later, even when execute is itself
            // called on the main thread.
            mainHandler.post(command);
        }
    }
}
