/*
 * Checks that ScopedProvider runs its delegate once and rejects a reentrant call that yields
 * another value. It also checks that Message.toBytes lays out label, protocol, entries and payload
 * in the order a DataInputStream reads them back, and that the PriorityTask factories keep value
 * and priority.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.di.ScopedProvider;
import app.message.Entry;
import app.message.Message;
import app.message.Payload;
import app.message.Protocol;
import app.task.PriorityTask;
import app.task.TaskPriority;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Provider;

import org.junit.Test;

public class LibraryPiecesTest {

    @Test
    public void scopedProviderCallsItsDelegateOnceAndIsNotWrappedTwice() {
        AtomicInteger calls = new AtomicInteger();
        // Each delegate call makes a new array, so getting the same object twice proves the first
        // value was cached.
        Provider<Object> scoped = ScopedProvider.of(() -> new Object[] {calls.incrementAndGet()});
        Object first = scoped.get();
        assertSame(first, scoped.get());
        assertEquals(1, calls.get());
        // Scoping an already scoped provider returns it unchanged.
        assertSame(scoped, ScopedProvider.of(scoped));
    }

    @Test
    public void scopedProviderRejectsAReentrantCallWithAnotherValue() {
        // Inner and outer differ here, so the outer call must fail; with one object for both, that
        // object comes back.
        assertThrows(IllegalStateException.class, () -> reentrant(new Object(), new Object()).get());
        Object same = new Object();
        assertSame(same, reentrant(same, same).get());
    }

    /** A provider whose delegate first calls the provider itself, which yields inner, then yields outer. */
    private static Provider<Object> reentrant(Object inner, Object outer) {
        AtomicReference<Provider<Object>> self = new AtomicReference<>();
        AtomicInteger depth = new AtomicInteger();
        self.set(ScopedProvider.of(() -> {
            // The nested call sees depth 2 and returns inner; the outer call then finishes and
            // returns outer.
            if (depth.incrementAndGet() > 1) return inner;
            self.get().get();
            return outer;
        }));
        return self.get();
    }

    @Test
    public void messageBytesCarryItsLabelAndParts() throws Exception {
        Message message = Message.builder().setLabel("order").setProtocol(new Protocol("v2"))
                .addEntry(new Entry("dish", "risotto")).setPayload(new Payload(new byte[] {7, 8})).build();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.toBytes()));
        assertEquals("order", in.readUTF());
        assertEquals("v2", in.readUTF());
        // One entry follows, as key and then value.
        assertEquals(1, in.readInt());
        assertEquals("dish", in.readUTF());
        assertEquals("risotto", in.readUTF());
        // The payload's length comes first, then exactly its two bytes.
        assertEquals(2, in.readInt());
        assertArrayEquals(new byte[] {7, 8}, in.readNBytes(2));

        Message other = Message.builder().setLabel("order").addEntry(new Entry("dish", "polenta")).build();
        // A different entry value changes the bytes, and a message without entries differs from
        // one with an entry.
        assertFalse(Arrays.equals(message.toBytes(), other.toBytes()));
        assertFalse(Arrays.equals(other.toBytes(), Message.builder().setLabel("order").build().toBytes()));
    }

    @Test
    public void priorityTasksCarryTheirValueAndPriority() {
        PriorityTask<String> normal = PriorityTask.ofDefault("soup");
        PriorityTask<String> urgent = PriorityTask.ofHighest("sauce");
        assertEquals("soup", normal.getValue());
        assertEquals(TaskPriority.DEFAULT, normal.getPriority());
        assertEquals("sauce", urgent.getValue());
        assertEquals(TaskPriority.HIGHEST, urgent.getPriority());
    }
}
