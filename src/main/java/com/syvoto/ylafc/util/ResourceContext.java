/*
 * Holds one shared, mutable set of resource settings: a name, a base directory and a class loader.
 */
package com.syvoto.ylafc.util;

/**
 * Helper class for resource loading.
 */
public final class ResourceContext {
  /**
   * The only instance, since the constructor is private; every caller shares its settings.
   */
  public static final ResourceContext INSTANCE = new ResourceContext();

  private String name;
  private String baseDir;
  private ClassLoader classLoader;

  private ResourceContext() {
    // Defaults to the loader of this class; name and baseDir stay null until set.
    classLoader = getClass().getClassLoader();
  }

  public final String getName() {
    return name;
  }

  public final void setName(String value) {
    this.name = value;
  }

  public String getBaseDir() {
    return baseDir;
  }

  public void setBaseDir(String baseDir) {
    this.baseDir = baseDir;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }
}
