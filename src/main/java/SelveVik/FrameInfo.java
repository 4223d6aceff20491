package SelveVik;

/**
 * The frame state a message was received under; Message2.isHeaderValid asks whether it is ready.
 */
interface FrameInfo {
	boolean isReady();
}
