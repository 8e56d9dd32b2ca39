package com.telvefen.core;

import com.telvefen.api.JPxPrintPageParser;

// TODO skeleton, filled in next
public abstract class PxPrintPageParser implements JPxPrintPageParser {
	public static JPxPrintPageParser Create() {
		throw new UnsupportedOperationException();
	}
}
