package com.welrevel.jnwn.liuyihui;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
