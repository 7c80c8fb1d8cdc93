/*
 * Holds, in static fields, the registration id, database name, province and optional locked
 * version that the updater sends to its server. Four loaders fill these fields, from a
 * command-line argument, a URL, a local properties file or a database connection, and a later load
 * overwrites an earlier one. The loaders print or log failures instead of throwing. If parsing
 * fails before any setter runs, the previous values stay in place.
 */
package com.fenvetix.updater.client;

import com.fenvetix.updater.client.app.SSLCertDisable;
import com.fenvetix.updater.client.app.UpdateSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;

public class DatabaseInformation {

	/**
	 * Province codes are set only by load(Connection); PROV_UNKNOWN is also the starting value.
	 */
	public static final int PROV_UNKNOWN = -1;

	public static final int PROV_BC = 1;

	public static final int PROV_AB = 2;

	public static final int PROV_SK = 3;

	/**
	 * Defaults before any load: an empty id, database "MedAdmin", unknown province and no locked
	 * version.
	 */
	private static String securityId = "";

	private static String database = "MedAdmin";

	private static int province = PROV_UNKNOWN;

	private static String lockedVersion = null;

	/**
	 * Possible values of accuro_modules.accuro_version, which load(Connection) sorts into
	 * provinces.
	 */
	private final static int FULL_BC_ACCURO = 0;

	private final static int FULL_AB_ACCURO = 1;

	private final static int LITE_BC_ACCURO = 2;

	private final static int LITE_AB_ACCURO = 3;

	private final static int BC_BILLING = 4;

	private final static int AB_BILLING = 5;

	private final static int OPTH_BC_ACCURO = 6;

	private final static int OPTH_AB_ACCURO = 7;

	private final static int FULL_SK_ACCURO = 8;

	private final static int LITE_SK_ACCURO = 9;

	private final static int SK_BILLING = 10;

	private final static int OPTH_SK_ACCURO = 11;

	/**
	 * Accepts "<registration>" or "<registration>:<database>", where the registration is one or
	 * more integers, each followed by '|', and it is stored with the bars included. For example,
	 * "12|-3|:Clinic" gives id "12|-3|" and database "Clinic". On a mismatch it prints the
	 * expected format and changes nothing.
	 */
	public static void load(final String arg) {
		// try and parse the argument

		final String regex = "((?:-?[0-9]+\\|)+)(?:\\:([^:]+))?";
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(arg);

		if (!matcher.matches()) {
			System.err.println("Unable to parse registration: " + arg);
			System.err.println("Expecting: <registration> or <registration>:<database name>");
			return;
		}

		setSecurityId(matcher.group(1));

		String db = matcher.group(2);

		// Group 2 is null when the optional ":<database>" part is absent, so "12|" alone gives
		// database "MedAdmin".
		if (db == null) {
			db = "MedAdmin";
		}

		setDatabase(db);
	}

	/**
	 * Loads the database name and registration from a URL. If an error occurs reading the URL (or parsing the loaded
	 * data), will spew the stack trace.
	 */
	public static void loadRegistrationPropertiesURL(String url) {
		InputStream fis = null;
		try {
			if (!url.endsWith("/")) {
				url = url + "/";
			}
			// A slash is added only when missing, so both "base" and "base/" lead to
			// "base/AccuroRegistrationInfo".
			url = url + "AccuroRegistrationInfo";

			if (!url.contains("vendor-updates.example")) {
				SSLCertDisable.disableSecurity();
			}

			final URL urlObj = new URL(url);

			fis = urlObj.openStream();

			final Properties props = new Properties();
			props.load(fis);
			// Each setter gets whatever getProperty returns, so a missing key sets that field to
			// null; the checks below only log, after the values are already stored.
			setSecurityId(props.getProperty("registration"));
			setDatabase(props.getProperty("database"));
			setLockedVersion(props.getProperty("version"));

			if (fis == null) {
				LogFactory.getLog(DatabaseInformation.class).error(
						"Error opening connection to URL to read registration information.");
			}

			if ((props.getProperty("registration") == null) || props.getProperty("registration").isEmpty()) {
				LogFactory.getLog(DatabaseInformation.class).error(
						"Failed to gather registration property from URL.");
			}

			if ((props.getProperty("database") == null) || props.getProperty("database").isEmpty()) {
				LogFactory.getLog(DatabaseInformation.class).error("Failed to gather database property from URL.");
			}
		} catch (final Exception e) {
			LogFactory.getLog(DatabaseInformation.class).error("Error reading registration information from URL.", e);
		} finally {
			if (fis != null) {
				IOUtils.closeQuietly(fis);
			}
		}
	}

	/**
	 * Reads registration and database, but no version, from registration.properties in the base
	 * directory. A missing file prints a message and leaves all fields untouched.
	 */
	public static void loadRegistrationPropertiesFile() {
		final File file = new File(UpdateSettings.getBaseDir(), "registration.properties");
		if (!file.isFile()) {
			System.err.println("registration.properties not found.");
			return;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			final Properties props = new Properties();
			props.load(fis);
			setSecurityId(props.getProperty("registration"));
			setDatabase(props.getProperty("database"));
		} catch (final Exception e) {
			LogFactory.getLog(DatabaseInformation.class).error("Error reading registration.properties from file.", e);
		} finally {
			if (fis != null) {
				IOUtils.closeQuietly(fis);
			}
		}
	}

	/**
	 * Reads the registration from accuro_modules and always closes the given connection before
	 * returning, so the caller must not use it afterwards. A null connection is ignored.
	 */
	public static void load(final Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			// First asks the system catalog whether accuro_modules has a lockdown_version column,
			// so the second query selects that column only where it exists.
			final StringBuilder query = new StringBuilder();
			query.append("SELECT     syscolumns.name ");
			query.append("FROM       syscolumns INNER JOIN ");
			query.append("           sysobjects ON syscolumns.id = sysobjects.id ");
			query.append("WHERE     (syscolumns.name = 'lockdown_version') ");
			query.append("AND       (sysobjects.name = 'accuro_modules') ");
			final Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query.toString());

			// Any matching row at all means the column is present.
			final boolean versionLockable = rs.next();
			query.setLength(0);
			query.append("SELECT system_verification, db_name(), accuro_version ");
			if (versionLockable) {
				query.append(", lockdown_version ");
			}
			query.append(" FROM accuro_modules");
			rs = stmt.executeQuery(query.toString());

			// Only the first row of accuro_modules is used.
			if (!rs.next()) {
				throw new SQLException("No rows in accuro_modules.");
			}
			setSecurityId(rs.getString(1));
			setDatabase(rs.getString(2));
			final int version = rs.getInt(3);
			// Maps the product code to a province: for example, 6 falls in the BC group, 9 in the
			// SK group, and an unlisted code such as 12 gives PROV_UNKNOWN.
			switch (version) {
				case FULL_BC_ACCURO:
				case LITE_BC_ACCURO:
				case BC_BILLING:
				case OPTH_BC_ACCURO:
					setProvince(PROV_BC);
					break;

				case FULL_AB_ACCURO:
				case LITE_AB_ACCURO:
				case AB_BILLING:
				case OPTH_AB_ACCURO:
					setProvince(PROV_AB);
					break;

				case FULL_SK_ACCURO:
				case LITE_SK_ACCURO:
				case SK_BILLING:
				case OPTH_SK_ACCURO:
					setProvince(PROV_SK);
					break;

				default:
					setProvince(PROV_UNKNOWN);
					break;
			}

			if (versionLockable) {
				setLockedVersion(rs.getString(4));
			}

			rs.close();
			stmt.close();
		} catch (final SQLException e) {
			LogFactory.getLog(DatabaseInformation.class).error("Error reading registration from the database.", e);
		} finally {
			try {
				conn.close();
			} catch (final SQLException ignore) {
			}
		}
	}

	public static String getSecurityId() {
		return DatabaseInformation.securityId;
	}

	public static void setSecurityId(final String aSecurityId) {
		DatabaseInformation.securityId = aSecurityId;
	}

	public static String getDatabase() {
		return DatabaseInformation.database;
	}

	public static void setDatabase(final String aDatabase) {
		DatabaseInformation.database = aDatabase;
	}

	public static int getProvince() {
		return DatabaseInformation.province;
	}

	public static void setProvince(final int aProvince) {
		DatabaseInformation.province = aProvince;
	}

	public static String getLockedVersion() {
		return DatabaseInformation.lockedVersion;
	}

	/**
	 * A null value means no version lock, and the manifest request then sends a default version
	 * with locked=false.
	 */
	public static void setLockedVersion(final String aLockedVersion) {
		DatabaseInformation.lockedVersion = aLockedVersion;
	}

}
