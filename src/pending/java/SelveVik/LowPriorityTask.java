package SelveVik;

/**
 * Record set created with the default kind and a priority of -5.
 */
class LowPriorityTask extends RecordSet
{
  public LowPriorityTask()
  {
    super(DEFAULT_KIND, -5);
  }

};
