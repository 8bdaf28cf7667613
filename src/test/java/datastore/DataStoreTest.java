/*
 * Exercises a file-backed DataStore holding plain UTF-8 text from Java, calling its suspend
 * functions through runBlocking. Each test gets its own store file in a fresh temporary folder.
 * Tests read the first value of the data flow and apply updates whose transform appends to or
 * replaces the current string. One test builds DataStoreElement chains directly to check the
 * coroutine-context key lookup and the refusal of a nested update on the same store.
 */
package datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.datastore.core.DataStoreFactory;
import androidx.datastore.core.DataStoreImpl;
import androidx.datastore.core.Serializer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DataStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // Stores the whole file as one UTF-8 string; the default is the empty string, which is what
    // the first read of a new store returns.
    private static final Serializer<String> TEXT = new Serializer<String>() {
        @Override
        public String getDefaultValue() {
            return "";
        }

        @Override
        public Object readFrom(InputStream in, Continuation c) {
            try {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // The Java signature of this suspend override declares no checked exceptions, so
                // the IOException is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Object writeTo(String value, OutputStream out, Continuation c) {
            try {
                out.write(value.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // A suspend function returning Unit hands back Unit.INSTANCE as its direct result.
            return Unit.INSTANCE;
        }
    };

    private androidx.datastore.core.DataStore store(String name) throws IOException {
        // newFolder makes a new directory on each call, so two stores in one test never share a
        // file.
        File file = new File(tmp.newFolder(), name);
        // The producer lambda returns the same File every time it is asked.
        return DataStoreFactory.INSTANCE.create(TEXT, () -> file);
    }

    // Runs one suspend call to its end; the call resumes the blocking coroutine with its result.
    private static Object await(Function1<Continuation, Object> call) throws InterruptedException {
        // The block's Continuation is passed as the call's last argument; an exception thrown by
        // the call surfaces from runBlocking, which failingUpdateKeepsTheOldValue relies on.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> call.invoke((Continuation) cont));
    }

    @Test
    public void updateThenRead() throws Exception {
        androidx.datastore.core.DataStore store = store("a.txt");
        assertEquals("", await(c -> FlowKt.first(store.getData(), c)));
        // updateData returns the new value: "" + "hello" gives "hello", then "hello" + "!" gives
        // "hello!", which the final read must also see.
        assertEquals("hello", await(c -> store.updateData((value, k) -> value + "hello", c)));
        assertEquals("hello!", await(c -> store.updateData((value, k) -> value + "!", c)));
        assertEquals("hello!", await(c -> FlowKt.first(store.getData(), c)));
    }

    @Test
    public void failingUpdateKeepsTheOldValue() throws Exception {
        androidx.datastore.core.DataStore store = store("b.txt");
        await(c -> store.updateData((value, k) -> "kept", c));
        // The transform throws before any new value exists, so the exception comes out of await
        // and the stored "kept" must remain.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> await(c -> store.updateData((value, k) -> { throw new IllegalStateException("rejected"); }, c)));
        assertEquals("rejected", e.getMessage());
        assertEquals("kept", await(c -> FlowKt.first(store.getData(), c)));
    }

    @Test
    public void nestedUpdateOfTheSameStoreIsRefused() throws Exception {
        DataStoreImpl first = (DataStoreImpl) store("c.txt");
        DataStoreImpl second = (DataStoreImpl) store("d.txt");
        // outer wraps first with no parent; inner wraps second and points to outer, forming the
        // chain a nested update would see.
        DataStoreElement outer = new DataStoreElement(null, first);
        DataStoreElement inner = new DataStoreElement(outer, second);

        CoroutineContext context = EmptyCoroutineContext.INSTANCE.plus(inner);
        // inner is found under DataStoreKey.instance, and removing that key leaves the empty
        // context, so the context holds nothing else.
        assertSame(inner, context.get(DataStoreKey.instance));
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(DataStoreKey.instance));

        // first is reachable through inner's parent outer, so an update of first inside this chain
        // is refused.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> inner.checkNotNested(first));
        assertTrue(e.getMessage().startsWith("Calling updateData inside updateData on the same DataStore instance"));
        // An element for second with no parent does not contain first, so the same check passes
        // without throwing.
        new DataStoreElement(null, second).checkNotNested(first);
    }
}
