/*
 * Job that writes one downloaded body to its destination when run.
 */
package com.fenvetix.updater.client;

import java.io.IOException;

public interface DownloadProcessor {

	void run() throws IOException;

}
