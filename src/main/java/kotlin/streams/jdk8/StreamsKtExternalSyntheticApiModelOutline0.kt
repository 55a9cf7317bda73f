/*
 * Most methods forward their arguments unchanged to one JDK call: a get(type) lookup on one of
 * three cache objects, or a constructor for FileSystemException, NoSuchFileException or
 * StringJoiner. No state is held, so calls may come in any order.
 */
package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.StringJoiner
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import kotlinx.serialization.internal.`ClassValueCache$initClassValue$1`
import kotlinx.serialization.internal.`ClassValueParametrizedCache$initClassValue$1`

// Thin static wrappers around newer JDK APIs, so callers reach them through a single entry point.
object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(cache: `ClassValueCtorCache$cache$1`, type: Class<*>): Any? {
        // The three m overloads differ only in cache type and return the lookup result as Any?.
        return cache.get(type)
    }

    @JvmStatic
    fun m(cache: `ClassValueCache$initClassValue$1`, type: Class<*>): Any? {
        return cache.get(type)
    }

    @JvmStatic
    fun m(cache: `ClassValueParametrizedCache$initClassValue$1`, type: Class<*>): Any? {
        return cache.get(type)
    }

    @JvmStatic
    fun m(file: String?, other: String?, reason: String?): FileSystemException {
        // Null file, other or reason values pass through unchecked.
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
        return NoSuchFileException(file, other, reason)
    }

    /**
     * For example, delimiter ", ", prefix "[" and suffix "]" join "a" and "b" into "[a, b]".
     */
    @JvmStatic
    fun m(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
        return StringJoiner(delimiter, prefix, suffix)
    }

    @JvmStatic
    fun m() {
    }
}
