package app.message;

/**
 * Names the protocol a message belongs to.
 */
public final class Protocol {
  private final String name;

  public Protocol(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
