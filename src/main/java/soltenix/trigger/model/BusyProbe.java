package soltenix.trigger.model;

/** A probe of whether the host is busy. */
public interface BusyProbe {

    /** A fresh probe of the host. */
    BusyStatus probe();
}
