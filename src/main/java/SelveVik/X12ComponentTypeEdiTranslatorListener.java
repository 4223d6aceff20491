package SelveVik;

/**
 * Adds no members; it only marks a type as a StatementLogger.
 */
public interface X12ComponentTypeEdiTranslatorListener extends StatementLogger {
} // X12ComponentTypeEdiTranslatorListener
