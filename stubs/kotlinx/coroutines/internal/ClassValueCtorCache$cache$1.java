/*
 * Names the anonymous ClassValue subclass ClassValueCtorCache$cache$1 of kotlinx-coroutines-core-jvm, which the
 * outline helpers in kotlin/streams/jdk8 take as a parameter type: the Kotlin compiler cannot name
 * an anonymous class from a jar, so this declaration stands in for it at compile time.
 */
package kotlinx.coroutines.internal;

public abstract class ClassValueCtorCache$cache$1 extends ClassValue<Object> {
}
