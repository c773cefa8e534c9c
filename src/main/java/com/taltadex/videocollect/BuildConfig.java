package com.taltadex.videocollect;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
