package SelveVik;

/**
 * The state machine an ExecutionState holds. ExecutionState only creates it; no caller in the
 * tree reads or drives it, so it has no members of its own.
 */
class StateMachine {
}
