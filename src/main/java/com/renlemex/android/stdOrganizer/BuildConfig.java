package com.renlemex.android.stdOrganizer;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
