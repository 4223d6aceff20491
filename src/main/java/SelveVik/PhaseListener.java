package SelveVik;

/**
 * Told when the reader of a page moves to another phase of its run (ParallelPagedCursor's page slots
 * record the end time on phase 3, the end).
 */
interface PhaseListener {

	void onPhaseChanged(int event);
}
