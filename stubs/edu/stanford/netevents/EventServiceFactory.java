/*
 * Stand-in for the event service client library, which no registry serves: a file-backed event
 * service. The harvester property eventDir names its folder; cacheSize (default 100) how many
 * event files a queue reads at a time.
 */
package edu.stanford.netevents;

import java.io.File;
import java.util.Properties;

public class EventServiceFactory {

  public static EventService getService(Properties props) {
    String eventDir = props.getProperty("eventDir");
    if (eventDir == null) {
      throw new IllegalArgumentException("No eventDir specified in properties file");
    }
    int cacheSize = Integer.parseInt(props.getProperty("cacheSize", "100").trim());
    return new EventService(new File(eventDir), cacheSize);
  }
}
