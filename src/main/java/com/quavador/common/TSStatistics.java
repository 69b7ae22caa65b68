package com.quavador.common;

import java.util.ArrayList;

public class TSStatistics {

	private static ArrayList<TimeStamp> timeStamps = new ArrayList<TimeStamp>();
	/**
	 * One worker thread runs the adds in the order they are queued, so the list stays in call
	 * order.
	 */
	private static WorkQueue workQueue = new WorkQueue(1);

	public static void addTs(String tsName) {
		// The time is taken on the caller's thread, not when the worker gets to the add.
		final TimeStamp timeStamp = new TimeStamp(tsName, System.currentTimeMillis());
		workQueue.execute(new Runnable() {
			public final void run() {
				String originalName = Thread.currentThread().getName();
				Thread.currentThread().setName(originalName + " - TSStatistics : add TS");

				try {
					timeStamps.add(timeStamp);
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
			// 暂停一下，保证向时间戳队列中添加数据的线程完成任务，否则可能导致输出不完成
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		for (TimeStamp ts : timeStamps) {
			String tsName = ts.getName();
			Long tsTime = ts.getTime();
			if (firstTime) {
				// The first stamp is the zero point. Each line is the name, the ms since the first
				// stamp, then the absolute time.
				initTime = tsTime;
				firstTime = false;
			}
			outPutStr.append('<').append(tsName).append('>').append(",\t").append(tsTime - initTime).append(',')
					.append('\t').append(tsTime).append('\n');
		}

		// The list is emptied after each output, so the next output starts a new zero point.
		timeStamps.clear();

		return outPutStr;
	}

	protected void finalize() throws Throwable {
		workQueue.destory();
		super.finalize();
	}

}
