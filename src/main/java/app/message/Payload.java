package app.message;

/**
 * The raw bytes a message carries.
 */
public final class Payload {
  private final byte[] data;

  public Payload(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return this.data;
  }
}
