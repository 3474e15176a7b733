package app.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a message as: label, protocol name ("" when null), entry count and each key and value
 * (modified UTF-8, length first), then the payload's length and bytes (-1 when null).
 */
public final class MessageEncoder {

  private MessageEncoder() {}

  public static byte[] encode(Message message) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeUTF(message.getLabel());
      out.writeUTF(message.getProtocol() == null ? "" : message.getProtocol().getName());
      out.writeInt(message.getEntries().size());
      for (Entry entry : message.getEntries()) {
        out.writeUTF(entry.getKey());
        out.writeUTF(entry.getValue());
      }
      if (message.getPayload() == null) {
        out.writeInt(-1);
      } else {
        out.writeInt(message.getPayload().getData().length);
        out.write(message.getPayload().getData());
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }
}
