package se.gu3.shared;

public final class R {
  private R() {}
}
