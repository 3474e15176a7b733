/*
 * Holds a protocol, an entry list, a payload and a label, all set through Builder. build wraps the
 * collected entries in a read-only list, and toBytes hands the finished message to MessageEncoder.
 */
package app.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Message {
  /**
   * Built with every builder default: null protocol and payload, and no entries.
   */
  private static final Message DEFAULT = builder().build();
  private final Protocol protocol;
  private final List<Entry> entries;
  private final Payload payload;
  private final String label;

  Message(Protocol protocol, List<Entry> entries, Payload payload, String label) {
    this.protocol = protocol;
    this.entries = entries;
    this.payload = payload;
    this.label = label;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getLabel() {
    return this.label;
  }

  public Payload getPayload() {
    return this.payload;
  }

  public List<Entry> getEntries() {
    return this.entries;
  }

  public Protocol getProtocol() {
    return this.protocol;
  }

  /**
   * Encoding is delegated on every call; no encoded result is cached here.
   */
  public byte[] toBytes() {
    return MessageEncoder.encode(this);
  }

  public static final class Builder {
    private Protocol protocol = null;
    private List<Entry> entries = new ArrayList<>();
    private Payload payload = null;
    private String label = "";

    Builder() {}

    /**
     * Entries keep insertion order; ArrayList accepts nulls and duplicates as given.
     */
    public Builder addEntry(Entry value) {
      this.entries.add(value);
      return this;
    }

    public Message build() {
      // The builder's list is wrapped, not copied, so callers get a read-only view. Later addEntry
      // calls on the same builder also show up in messages already built.
      return new Message(this.protocol, Collections.unmodifiableList(this.entries), this.payload, this.label);
    }

    public Builder setLabel(String value) {
      this.label = value;
      return this;
    }

    public Builder setPayload(Payload value) {
      this.payload = value;
      return this;
    }

    public Builder setProtocol(Protocol value) {
      this.protocol = value;
      return this;
    }
  }
}
