/*
 * Stand-in for net.sourceforge.zbar.SymbolSet of the ZBar Android SDK (the served build needs
 * Android-only native libraries). The symbols of one scan, in the order they were found.
 */
package net.sourceforge.zbar;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols) {
		this.symbols = symbols;
	}

	@Override
	public Iterator<Symbol> iterator() {
		return Collections.unmodifiableList(symbols).iterator();
	}
}
