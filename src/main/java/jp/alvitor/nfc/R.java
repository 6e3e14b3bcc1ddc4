package jp.alvitor.nfc;

public final class R {
  private R() {}
}
