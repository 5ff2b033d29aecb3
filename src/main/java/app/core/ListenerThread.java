/*
 * Wraps a subclass's execute() in start and stopping notifications to the listeners of the host's
 * registry. Each round takes a fresh snapshotListeners() copy, and a listener that throws is
 * routed to reportCallbackError so the others still run.
 */
package app.core;

/**
 * Base class for a {@link Host}-owned {@link Thread}: {@link #run()} fires
 * {@link Listener#onThreadStarted}, calls the subclass's {@link #execute()} body, then
 * fires {@link Listener#onThreadStopping}.
 */
public abstract class ListenerThread extends Thread {

    public final Host host;
    public final ThreadState threadState;

    public ListenerThread(String name, Host host, ThreadState threadState) {
        super(name);
        this.host = host;
        this.threadState = threadState;
    }

    /**
     * Final so subclasses cannot skip the callbacks; the stopping callbacks fire only when
     * execute() returns normally, and both loops are skipped when the host has no registry.
     */
    @Override
    public final void run() {
        ListenerRegistry registry = host.registry;
        ThreadState ts = threadState;

        if (registry != null) {
            for (Listener listener : registry.snapshotListeners()) {
                try {
                    listener.onThreadStarted((Host) registry.host, ts, this);
                } catch (Throwable t) {
                    registry.reportCallbackError(listener, t);
                }
            }
        }

        execute();

        if (registry != null) {
            for (Listener listener : registry.snapshotListeners()) {
                try {
                    listener.onThreadStopping((Host) registry.host, ts, this);
                } catch (Throwable t) {
                    registry.reportCallbackError(listener, t);
                }
            }
        }
    }

    /** The actual work of the thread; called by {@link #run()} between its lifecycle callbacks. */
    public abstract void execute();
}
