/*
 * Small I/O helpers load resources that sit beside a given class and open UTF-8 readers and
 * writers on files and URLs. Failures while loading resources are logged as warnings and give
 * empty results instead of exceptions, while the open methods pass IOException to the caller.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;

class ResourceIo {
  private static final String charsetName = "UTF-8";

  private ResourceIo() {
  }

  static Properties loadProperties(Class<?> anchorClass) {
    Properties answer = new Properties();
    // getResource resolves a relative name in the anchor class's package, so for example
    // PropertyLookup looks for PropertyLookup.properties next to itself.
    String resourceName = anchorClass.getSimpleName() + ".properties";
    URL propsUrl = anchorClass.getResource(resourceName);
    if (propsUrl == null) {
      Log.warn3("Failed to resolve " + resourceName + '.');
      return answer;
    }
    try {
      Reader reader = openUrlReader(propsUrl);
      try {
        answer.load(reader);
      } finally {
        closeQuietly(reader);
      }
    } catch (Exception ex) {
      Log.warn2("Failed to read " + resourceName + ':', ex);
    }
    // If reading fails partway, entries loaded before the failure are kept.
    return answer;
  }

  static String readLicense(Class<?> anchorClass) {
    StringBuilder licenseTextBuilder = new StringBuilder();
    URL licenseUrl = anchorClass.getResource("license.xml");
    if (licenseUrl == null) {
      Log.warn3("Failed to resolve license.xml.");
      return licenseTextBuilder.toString();
    }
    try {
      BufferedReader licenseFileReader = new BufferedReader(openUrlReader(licenseUrl));
      try {
        String delim = "";
        for (String line = licenseFileReader.readLine(); line != null; line = licenseFileReader.readLine()) {
          licenseTextBuilder.append(delim).append(line);
        }
      } finally {
        closeQuietly(licenseFileReader);
      }
    } catch (Exception ex) {
      Log.warn2("Failed to read license.xml:", ex);
    }
    return licenseTextBuilder.toString();
  }

  static Reader openReader(File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    return new InputStreamReader(fis, charsetName);
  }

  static Writer openWriter(File file, boolean append) throws IOException {
    // With append false, an existing file is truncated.
    FileOutputStream fos = new FileOutputStream(file, append);
    return new OutputStreamWriter(fos, charsetName);
  }

  static Reader openUrlReader(URL url) throws IOException {
    return new InputStreamReader(url.openStream(), charsetName);
  }

  /**
   * Any exception from close is swallowed, including the NullPointerException that a null argument
   * leads to.
   */
  static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (Exception ignored) {
    }
  }

}
