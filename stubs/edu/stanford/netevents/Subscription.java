/*
 * Stand-in for the event service client library: a subscription's two queues, the folders
 * eventDir/events and eventDir/exceptions.
 */
package edu.stanford.netevents;

import java.io.File;

public class Subscription {

  private final File eventDir;
  private final int cacheSize;

  Subscription(File eventDir, int cacheSize) {
    this.eventDir = eventDir;
    this.cacheSize = cacheSize;
  }

  public SubscriptionQueue getEvents() {
    return new SubscriptionQueue(new File(eventDir, "events"), new File(eventDir, "exceptions"), cacheSize);
  }

  public SubscriptionQueue getExceptions() {
    File exceptions = new File(eventDir, "exceptions");
    return new SubscriptionQueue(exceptions, exceptions, cacheSize);
  }
}
