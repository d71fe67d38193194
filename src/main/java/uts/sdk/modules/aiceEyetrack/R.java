package uts.sdk.modules.aiceEyetrack;

public final class R {
  private R(){}

}
