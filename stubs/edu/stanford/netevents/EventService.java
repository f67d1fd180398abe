/*
 * Stand-in for the event service client library: the file-backed service of one event folder.
 */
package edu.stanford.netevents;

import java.io.File;

public class EventService {

  private final File eventDir;
  private final int cacheSize;

  EventService(File eventDir, int cacheSize) {
    this.eventDir = eventDir;
    this.cacheSize = cacheSize;
  }

  public Subscription getSubscription() {
    return new Subscription(eventDir, cacheSize);
  }
}
