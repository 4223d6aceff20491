/*
 * Marker interface: it adds no members to ResultReporter.
 */
package SelveVik;

public interface ReporterListener extends ResultReporter {}
