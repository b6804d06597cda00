/*
 * Deserialization stream that resolves only ServicesRegistryEntry, ArrayList and ServiceItem; any
 * other class descriptor fails with ClassNotFoundException before that class is loaded. Strings
 * need no entry because serialization writes them without a class descriptor.
 */
package com.solmetro.gt.gfe.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public final class WhitelistObjectInputStream extends ObjectInputStream {

	public WhitelistObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
	
	@Override
    protected final Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        final String name = desc.getName();
        if (name.equals(ServicesRegistryEntry.class.getName()) || name.equals(ArrayList.class.getName()) || name.equals(ServiceItem.class.getName())) {
            return super.resolveClass(desc);
        } else {
            throw new ClassNotFoundException();
        }
    }
}
