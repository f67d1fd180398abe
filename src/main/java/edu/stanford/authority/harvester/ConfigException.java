/*
 * Checked, message-only exception the harvester throws when a required setting is missing or the
 * processor cannot be loaded or initialized.
 */
package edu.stanford.authority.harvester;

public class ConfigException extends Exception {

	public ConfigException(String msg) {
		super(msg);
	}

}
