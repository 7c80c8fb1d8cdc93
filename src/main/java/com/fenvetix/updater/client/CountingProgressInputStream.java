/*
 * Wraps a stream so that every byte read is added to a running count, and the count is pushed to
 * an UpdateProcess each time it reaches the next multiple of 1024. All three read overloads send
 * their byte counts to one private method, which keeps the next threshold.
 */
package com.fenvetix.updater.client;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * Input stream that reports the number of bytes read so far to an {@link UpdateProcess}.
 */
public class CountingProgressInputStream extends ProxyInputStream {
	private static final long REPORT_EVERY = 1024;

	private UpdateProcess monitor;

	private long progress = 0;

	/**
	 * Starts at 0, so the first read that returns any bytes triggers a report.
	 */
	private long nextReport;

	public CountingProgressInputStream(final InputStream in, final UpdateProcess mon) {
		super(in);

		this.monitor = mon;
	}

	private void increaseProgress(final int i) {
		this.progress += i;

		if (this.progress >= this.nextReport) {
			if (this.monitor != null) {
				this.monitor.currentFileProgress(this.progress);

				// Rounds up to the next multiple of REPORT_EVERY above progress: with progress
				// 2500 this is 2500 + 1024 - 452 = 3072. With a null monitor the threshold never
				// moves, but nothing is reported either.
				this.nextReport = this.progress + REPORT_EVERY - this.progress % REPORT_EVERY;
			}
		}
	}

	@Override
	public int read() throws IOException {
		final int retValue = super.read();

		// -1 marks end of stream and adds nothing to the count.
		if (retValue >= 0) {
			this.increaseProgress(1);
		}

		return retValue;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int length) throws IOException {
		final int retValue = super.read(buffer, offset, length);

		// A return of 0 or -1 leaves the count unchanged.
		if (retValue > 0) {
			this.increaseProgress(retValue);
		}

		return retValue;
	}

	@Override
	public int read(final byte[] buffer) throws IOException {
		final int retValue = super.read(buffer);

		if (retValue > 0) {
			this.increaseProgress(retValue);
		}

		return retValue;
	}

}
