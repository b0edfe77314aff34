/*
 * Supplies the current tenure value as a long.
 */
package soltenix.trigger.model;

public interface SchedulerTenure {

    long current();
}
