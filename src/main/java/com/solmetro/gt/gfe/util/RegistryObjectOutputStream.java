/*
 * A plain ObjectOutputStream subclass; it adds no behaviour, so every write uses the base class.
 */
package com.solmetro.gt.gfe.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class RegistryObjectOutputStream extends ObjectOutputStream {

	public RegistryObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}

}
