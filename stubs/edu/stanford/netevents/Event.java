/*
 * Stand-in for the event service client library: one event, one file in java.util.Properties
 * form (referenceId, domain, topic, parm1, parm2, ...).
 */
package edu.stanford.netevents;

import java.io.File;
import java.util.Properties;

public class Event {

  final File file;
  final Properties props;

  Event(File file, Properties props) {
    this.file = file;
    this.props = props;
  }

  public String getReferenceId() {
    return props.getProperty("referenceId");
  }

  public String getDomain() {
    return props.getProperty("domain");
  }

  public String getTopic() {
    return props.getProperty("topic");
  }

  public String getParm(int n) {
    return props.getProperty("parm" + n);
  }
}
