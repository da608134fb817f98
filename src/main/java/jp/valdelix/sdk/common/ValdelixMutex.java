package jp.valdelix.sdk.common;

import android.os.Handler;

public class ValdelixMutex {

    private static final long WAIT_INTERVAL_MS = 10;
    private static final long WAIT_TIMEOUT_MS = 30000;

    /**
     * Polls checkHandler.check() on a thread of its own until it is true or the wait times out, then
     * calls onFinish. onFinish is posted to resultHandler, or called on the waiting thread when it
     * is null.
     */
    public static void WaitFor(final Handler resultHandler, final ValdelixMutexCheckHandler checkHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long limit = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
                boolean ready;
                while (!(ready = checkHandler.check()) && System.currentTimeMillis() < limit) {
                    try {
                        Thread.sleep(WAIT_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                final boolean status = ready;
                Runnable finish = new Runnable() {
                    @Override
                    public void run() {
                        checkHandler.onFinish(status);
                    }
                };
                if (resultHandler != null) {
                    resultHandler.post(finish);
                } else {
                    finish.run();
                }
            }
        }).start();
    }
}
