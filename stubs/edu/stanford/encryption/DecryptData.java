/*
 * Stand-in for the maker's property-file decryption library, which no registry serves.
 * It loads the properties file and passes every value on as it is written.
 */
package edu.stanford.encryption;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DecryptData {

  public Properties getDecryptedPropertiesFile(String file, String key) throws IOException {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    return props;
  }
}
