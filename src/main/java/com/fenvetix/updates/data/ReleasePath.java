package com.fenvetix.updates.data;

/**
 * A line of releases of one product, e.g. its stable path.
 */
public class ReleasePath {

	private Product product;

	private String pathName;

	public ReleasePath(final Product product, final String pathName) {
		this.product = product;
		this.pathName = pathName;
	}

	public Product getProduct() {
		return this.product;
	}

	public String getPathName() {
		return this.pathName;
	}
}
