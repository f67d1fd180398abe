/*
 * Stand-in for the event service client library: no event is left in the queue.
 */
package edu.stanford.netevents;

public class EndOfQueueException extends Exception {

  public EndOfQueueException(String message) {
    super(message);
  }
}
