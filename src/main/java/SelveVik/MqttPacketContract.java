package SelveVik;

/**
 * Adds no members; it only marks a type as a StatementLogger.
 */
public interface MqttPacketContract extends StatementLogger {
} // MqttPacketContract
