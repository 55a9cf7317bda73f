/*
 * Names the anonymous ClassValue subclass ClassValueCache$initClassValue$1 of kotlinx-serialization-core-jvm 1.4.1, which the
 * outline helpers in kotlin/streams/jdk8 take as a parameter type: the Kotlin compiler cannot name
 * an anonymous class from a jar, so this declaration stands in for it at compile time.
 */
package kotlinx.serialization.internal;

public abstract class ClassValueCache$initClassValue$1 extends ClassValue<Object> {
}
