/*
 * Marker interface extending StatusListener6 without adding any methods.
 */
package SelveVik;

public interface ProgressStatusListener extends StatusListener6 {

}
