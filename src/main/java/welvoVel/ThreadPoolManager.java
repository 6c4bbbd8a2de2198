/*
 * One process-wide fixed thread pool behind a static singleton; getInstance().executeTask queues
 * Runnables that run in parallel up to the pool size.
 */
package welvoVel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理
 */
public class ThreadPoolManager {


    private static final ThreadPoolManager manager = new ThreadPoolManager();

    private ExecutorService service = null;


    private ThreadPoolManager() {
        // Twenty threads per core: 4 cores give 80.
        int count = Runtime.getRuntime().availableProcessors() * 20;
        //最大线程数
        service = Executors.newFixedThreadPool(count);
    }


    public static ThreadPoolManager getInstance() {
        return manager;
    }

    /**
     * 往线程池添加任务
     */
    public void executeTask(Runnable runnable) {
        service.execute(runnable);
    }

}
