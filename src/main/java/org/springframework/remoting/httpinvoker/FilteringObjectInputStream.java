/*
 * Checks each class descriptor against a replaceable strategy before loading it during
 * deserialization. A refused class raises InvalidClassException, which stops reading that object.
 * A permitted class goes on to the codebase-aware resolution in the parent. The default strategy
 * is built when the stream is created.
 */
package org.springframework.remoting.httpinvoker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;

import org.springframework.remoting.rmi.CodebaseAwareObjectInputStream;

public class FilteringObjectInputStream extends CodebaseAwareObjectInputStream {

	protected DeserializationResolutionStrategy resolutionStrategy = new WhitelistBlacklistDeserializationResolutionStrategy();


	public FilteringObjectInputStream(InputStream in, ClassLoader classLoader, boolean acceptProxyClasses) throws IOException {
		super(in, classLoader, acceptProxyClasses);
	}

	public FilteringObjectInputStream(InputStream in, ClassLoader classLoader, boolean acceptProxyClasses, DeserializationResolutionStrategy resolutionStrategy) throws IOException {
		super(in, classLoader, acceptProxyClasses);
		// The field initializer has already run by this point, so the default strategy is built
		// and then replaced here.
		setDeserializationResolutionStrategy(resolutionStrategy);
	}


	public void setDeserializationResolutionStrategy(DeserializationResolutionStrategy resolutionStrategy) {
		this.resolutionStrategy = resolutionStrategy;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass classDesc) throws IOException, ClassNotFoundException {
		if (resolutionStrategy.shouldResolveClass(classDesc)) {
			return super.resolveClass(classDesc);
		}
		else {
			// Throwing before super.resolveClass means a refused class is never loaded through
			// this stream.
			throw new InvalidClassException("Class " + classDesc.getName() + " is not allowed to be deserialized.");
		}
	}
}
