package SelveVik;

/**
 * An operation a session started on one of its channels and has not seen complete: its
 * transaction id and the channel that runs it, so that it can be cancelled.
 */
class ChannelOperation
{
  String id;
  SessionItem channel;

  ChannelOperation(String id, SessionItem channel)
  {
    this.id = id;
    this.channel = channel;
  }
}
