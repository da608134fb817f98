package jp.valdelix.sdk.common;

public interface ValdelixMutexCheckHandler {
    // true once the awaited state is reached
    boolean check();

    // status is false when the wait timed out
    void onFinish(boolean status);
}
