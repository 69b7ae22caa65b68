/*
 * Records named timestamps and prints them relative to the first one. addTs reads the clock on the
 * calling thread but appends on a single worker thread, so stamps keep call order. outPutAll first
 * waits briefly for pending adds, then formats and clears the list under its lock.
 */
package com.quavador.common;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TSStatistics {

	private static ArrayList<TimeStamp> timeStamps = new ArrayList<TimeStamp>();
	/**
	 * One thread runs tasks in the order they were queued.
	 */
	private static WorkQueue workQueue = new WorkQueue(1);

	public static void addTs(String tsName) {
		// The clock is read before queueing, so queue delay does not shift the stamp.
		final TimeStamp timeStamp = new TimeStamp(tsName, System.currentTimeMillis());
		workQueue.execute(new Runnable() {
			public final void run() {
				String originalName = Thread.currentThread().getName();
				// The worker is renamed only while the task runs; finally restores the name even
				// if the add throws.
				Thread.currentThread().setName(originalName + " - TSStatistics : add TS");

				try {
					synchronized (timeStamps) {
						timeStamps.add(timeStamp);
					}
				} finally {
					Thread.currentThread().setName(originalName);
				}
			}
		});
	}

	public static StringBuffer outPutAll() {
		StringBuffer outPutStr = new StringBuffer();

		long initTime = 0;
		boolean firstTime = true;

		try {
			// 等待工作线程完成此前加入的时间戳（最多200毫秒），否则可能导致输出不完成
			final CountDownLatch added = new CountDownLatch(1);
			workQueue.execute(new Runnable() {
				public final void run() {
					added.countDown();
				}
			});
			added.await(200, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Held while reading and clearing, so the worker adds no stamp in between.
		synchronized (timeStamps) {
			for (TimeStamp ts : timeStamps) {
				String tsName = ts.getName();
				Long tsTime = ts.getTime();
				if (firstTime) {
					initTime = tsTime;
					firstTime = false;
				}
				// Each line is "<name>,\t<ms since first>,\t<epoch ms>"; a stamp 15 ms after the
				// first shows 15.
				outPutStr.append('<').append(tsName).append('>').append(",\t").append(tsTime - initTime).append(',')
						.append('\t').append(tsTime).append('\n');
			}

			timeStamps.clear();
		}

		return outPutStr;
	}

	protected void finalize() throws Throwable {
		workQueue.destory();
		super.finalize();
	}

}
