package com.syvavia.App;

/**
 * The id of the thread that is on screen, set by ThreadActivity while it is resumed and null
 * otherwise. NotificationReceiver shows no push for that thread.
 */
public class CurrentResumedThread {

    private static CurrentResumedThread _instance = null;

    private String threadId;

    public static CurrentResumedThread getInstance() {
        if (_instance == null) {
            _instance = new CurrentResumedThread();
        }
        return _instance;
    }

    public void setCurrentThread(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadId() {
        return threadId;
    }
}
