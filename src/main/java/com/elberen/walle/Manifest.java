/*
 * Holds a single permission name string under Manifest.permission.
 */
package com.elberen.walle;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="it.trump.permission.C2D_MESSAGE";
  }
}
