package app.cache.store;

public interface StatusListener {

    boolean isActive();

    void notifySuccess(String message);

    void notifyFailure(String message);
}
