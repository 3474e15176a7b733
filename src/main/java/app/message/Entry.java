package app.message;

/**
 * One key and value of a message.
 */
public final class Entry {
  private final String key;
  private final String value;

  public Entry(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return this.key;
  }

  public String getValue() {
    return this.value;
  }
}
