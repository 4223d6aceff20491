package SelveVik;

/**
 * A body part spooled in its container (a file or the received message) rather than held in
 * memory: its body is read on first access, and its charset may be guessed from the body.
 */
class FileAttachment extends MimeBodyPart
{
  public FileAttachment(boolean loaded, PartContainer container)
  {
    super(loaded, container);
    setSpooled(true);
  }
}
