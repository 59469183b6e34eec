// Stand-in for the Paper API (no registry reachable here serves paper-api).
package org.bukkit.event;

/** Holds the cancelled flag of the events that implement Cancellable. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
