package SelveVik;

/**
 * The state machine an FileTransferHdfsClient holds. FileTransferHdfsClient only creates it; no caller in the
 * tree reads or drives it, so it has no members of its own.
 */
class StateMachine {
}
