/*
 * Marks a schedule type, which reports its kind as a string.
 */
package soltenix.trigger.model;

public interface Schedule {

    String kind();
}
