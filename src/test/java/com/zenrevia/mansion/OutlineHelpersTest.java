/*
 * Checks three static helpers on StreamsKt$$ExternalSyntheticApiModelOutline0 against the JDK
 * types they return: a StringJoiner, file-system exceptions and a per-class value cache.
 */
package com.zenrevia.mansion;

import static org.junit.Assert.assertEquals;

import kotlin.streams.jdk8.StreamsKt$$ExternalSyntheticApiModelOutline0;
import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

import org.junit.Test;

import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class OutlineHelpersTest {

    @Test
    public void joinerTakesPrefixAndSuffix() {
        CharSequence delimiter = ", ", prefix = "[", suffix = "]";
        StringJoiner joiner = StreamsKt$$ExternalSyntheticApiModelOutline0.m(delimiter, prefix, suffix);
        // Before any add, the joiner prints only the prefix and suffix; afterwards the delimiter
        // sits between the elements.
        assertEquals("[]", joiner.toString());
        assertEquals("[a, b]", joiner.add("a").add("b").toString());
    }

    @Test
    public void exceptionsNameTheFilesAndReason() {
        FileSystemException busy = StreamsKt$$ExternalSyntheticApiModelOutline0.m("save.dat", "save.bak", "busy");
        // FileSystemException builds its message from the file, an arrow, the other file, a colon
        // and the reason.
        assertEquals("save.dat -> save.bak: busy", busy.getMessage());
        NoSuchFileException missing =
                StreamsKt$$ExternalSyntheticApiModelOutline0.newNoSuchFileException("save.dat", null, null);
        assertEquals("save.dat", missing.getFile());
        assertEquals("save.dat", missing.getMessage());
    }

    @Test
    public void classValueIsComputedOncePerClass() {
        List<Class<?>> computed = new ArrayList<>();
        ClassValueCtorCache$cache$1 cache = new ClassValueCtorCache$cache$1() {
            @Override
            protected Object computeValue(Class<?> type) {
                computed.add(type);
                return type.getSimpleName();
            }
        };
        assertEquals("String", StreamsKt$$ExternalSyntheticApiModelOutline0.m(cache, String.class));
        assertEquals("String", StreamsKt$$ExternalSyntheticApiModelOutline0.m(cache, String.class));
        // The list records every computeValue call, so a single entry proves that the second
        // lookup for String reused the first result.
        assertEquals(List.of(String.class), computed);
    }
}
