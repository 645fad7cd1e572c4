package com.welrevel.jnwn.liuyihui;

public final class Manifest {
  public static final class permission {
    /**
     * Permission name is this app's package followed by .permission.JPUSH_MESSAGE.
     */
    public static final String JPUSH_MESSAGE="com.welrevel.jnwn.liuyihui.permission.JPUSH_MESSAGE";
  }
}
