package app.task;

public interface TaskCallback {

    void runInBackground() throws Exception;

    // e is null on success
    void onTaskResult(Exception e);
}
