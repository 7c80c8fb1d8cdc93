package com.fenvetix.updates.data;

/**
 * A product that the update server offers releases of.
 */
public class Product {

	private String productName;

	public Product(final String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return this.productName;
	}
}
