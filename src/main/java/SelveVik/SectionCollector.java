package SelveVik;

import java.util.Vector;

/**
 * Groups incoming messages into sections, each closed by onComplete.
 */
class SectionCollector implements EventCallback {
  private Vector<Vector> completedSections;
  private Vector currentSection;

  @Override
  public void onMessage(final String message) {
    if (currentSection == null) {
      currentSection = new Vector();
    }
    currentSection.add(message);
  }

  /**
   * Completes the current section.
   */
  @Override
  public void onComplete() {
    if (completedSections == null) {
      completedSections = new Vector<Vector>();
    }
    // A section completed without any messages is added as null.
    completedSections.add(currentSection);
    currentSection = null;
  }

  /**
   * Returns the completed sections.
   * @return A vector of section messages, or null if none was completed.
   */
  public Vector<Vector> getCompletedSections() {
    return completedSections;
  }
}
