/*
 * Decides, from a serialized class descriptor, whether deserialization may load that class.
 */
package org.springframework.remoting.httpinvoker;

import java.io.ObjectStreamClass;

public interface DeserializationResolutionStrategy {

	boolean shouldResolveClass(ObjectStreamClass classDesc);
}
