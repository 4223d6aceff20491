package SelveVik;

/**
 * A trial licence request from the trial dialog: the name and email the user gave, and whether
 * installing the trial failed.
 */
class TrialLicenseRequest {
  private final String name;
  private final String email;
  private boolean failed;

  public TrialLicenseRequest(String name, String email) {
    this.name = name;
    this.email = email;
  }

  public String getName() {
    return name;
  }

  public String getEmail() {
    return email;
  }

  public boolean isFailed() {
    return failed;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }
}
