package SelveVik;

class LowPriorityTask2 extends RecordSet {

  public LowPriorityTask2() {
    // Passes DEFAULT_NAME with the fixed value -5.
    super(DEFAULT_NAME, -5);
  }



}
