package SelveVik;

/**
 * The frame state a message was received under; AmqpMessage.isHeaderValid asks whether it is ready.
 */
interface FrameInfo {
	boolean isReady();
}
