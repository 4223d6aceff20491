package SelveVik;

/**
 * Has no members beyond those of EdiWriterListener.
 */
public interface X12EdiWriterListener extends EdiWriterListener
{
}
