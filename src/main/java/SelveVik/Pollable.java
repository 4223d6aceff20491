/*
 * Pollable work: poll performs one step and returns a boolean, and isDone reports completion.
 */
package SelveVik;

public interface Pollable {
    boolean poll() throws Exception;

    boolean isDone();
}
