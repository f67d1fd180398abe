/*
 * Stand-in for the event service client library: a queue of event files in one folder, read in
 * file-name order, cacheSize files a batch. Harvested events are deleted by checkpoint or moved
 * to the exceptions folder by except; no event is harvested twice by one queue.
 */
package edu.stanford.netevents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class SubscriptionQueue {

  private final File dir;
  private final File exceptionDir;
  private final int cacheSize;
  private final Set<String> seen = new HashSet<String>();
  private final List<Event> batch = new ArrayList<Event>();
  private final List<Event> harvested = new ArrayList<Event>();

  SubscriptionQueue(File dir, File exceptionDir, int cacheSize) {
    this.dir = dir;
    this.exceptionDir = exceptionDir;
    this.cacheSize = cacheSize;
  }

  public boolean isProcessingBatch() {
    return !batch.isEmpty();
  }

  public Event harvestNext() throws EndOfQueueException {
    if (batch.isEmpty()) {
      readBatch();
    }
    Event event = batch.remove(0);
    harvested.add(event);
    return event;
  }

  public Event[] harvest() throws EndOfQueueException {
    List<Event> group = new ArrayList<Event>();
    Event first = harvestNext();
    group.add(first);
    for (Event event : new ArrayList<Event>(batch)) {
      String refId = event.getReferenceId();
      if (refId != null && refId.equals(first.getReferenceId())) {
        batch.remove(event);
        harvested.add(event);
        group.add(event);
      }
    }
    return group.toArray(new Event[0]);
  }

  public void checkpoint() throws EmptyQueueException {
    if (harvested.isEmpty()) {
      throw new EmptyQueueException("Nothing harvested since the last checkpoint");
    }
    for (Event event : harvested) {
      event.file.delete();
    }
    harvested.clear();
  }

  public void except(String code, int count, String message) {
    exceptionDir.mkdirs();
    for (Event event : harvested) {
      event.props.setProperty("code", code);
      event.props.setProperty("count", String.valueOf(count));
      event.props.setProperty("message", message == null ? "" : message);
      File target = new File(exceptionDir, event.file.getName());
      try (OutputStream out = new FileOutputStream(target)) {
        event.props.store(out, null);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      if (!target.equals(event.file)) {
        event.file.delete();
      }
    }
    harvested.clear();
  }

  private void readBatch() throws EndOfQueueException {
    File[] files = dir.listFiles(File::isFile);
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        if (batch.size() == cacheSize) {
          break;
        }
        if (seen.add(file.getName())) {
          batch.add(new Event(file, load(file)));
        }
      }
    }
    if (batch.isEmpty()) {
      throw new EndOfQueueException("No event left in " + dir);
    }
  }

  private static Properties load(File file) {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return props;
  }
}
