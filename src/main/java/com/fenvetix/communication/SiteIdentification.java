/*
 * Holds a site's identity: its registration and its database name, read from the installation
 * database. Engines use it to keep only the messages of their own site, so equals and hashCode
 * depend on both fields.
 */
package com.fenvetix.communication;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.LogFactory;

/**
 * The identity of a site: its registration and the name of its database.
 */
public class SiteIdentification {

	private String registration;

	private String database;

	public SiteIdentification(final String registration, final String database) {
		this.registration = registration;
		this.database = database;
	}

	/**
	 * Reads the site's identity from its installation database.
	 *
	 * @return null when it can't be read.
	 */
	public static SiteIdentification populateFromConnection(final Connection conn) {
		try {
			final Statement stmt = conn.createStatement();
			try {
				// db_name() returns the name of the connection's current database; only the first
				// row is used, and no row gives null.
				final ResultSet rs = stmt.executeQuery("SELECT system_verification, db_name() FROM accuro_modules");
				return rs.next() ? new SiteIdentification(rs.getString(1), rs.getString(2)) : null;
			} finally {
				// Closing the statement also closes its result set.
				stmt.close();
			}
		} catch (final SQLException e) {
			LogFactory.getLog(SiteIdentification.class).warn("Unable to read the site identification.", e);
			return null;
		}
	}

	String getRegistration() {
		return this.registration;
	}

	String getDatabase() {
		return this.database;
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof SiteIdentification)) {
			return false;
		}
		final SiteIdentification site = (SiteIdentification) other;
		// Both fields are compared with equals, so neither may be null.
		return this.registration.equals(site.registration) && this.database.equals(site.database);
	}

	@Override
	public int hashCode() {
		// Made from the same two fields as equals, so equal sites hash alike.
		return this.registration.hashCode() * 31 + this.database.hashCode();
	}
}
