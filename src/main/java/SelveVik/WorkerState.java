package SelveVik;

/** Indication of whether the worker is currently active. */
public enum WorkerState
{
  /** The worker state indicating that it is idle. */
  Idle,
  /** The worker state indicating that it is busy. */
  Busy
}
