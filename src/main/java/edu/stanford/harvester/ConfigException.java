/*
 * Checked exception thrown for missing or invalid harvester configuration.
 */
package edu.stanford.harvester;

public class ConfigException extends Exception {

  public ConfigException(String msg) {
    super(msg);
  }
  
}
