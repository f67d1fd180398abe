/*
 * Stand-in for the event service client library: a checkpoint with nothing harvested since the
 * last one.
 */
package edu.stanford.netevents;

public class EmptyQueueException extends Exception {

  public EmptyQueueException(String message) {
    super(message);
  }
}
