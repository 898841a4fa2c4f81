package app.task;

// a running background job
public interface Task {
}
