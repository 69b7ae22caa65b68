package com.quavador.common;

import java.util.LinkedList;

/**
 * 
 * 工作队列，下层为固定大小的线程池. 线程池中的线程数量在创建时指定
 * <p>
 * 添加任务时，会从线程池中选择一个空闲线程执行任务，如果都是busy,将会等待直到一个线程完成当前的任务为止
 * 
 */
public class WorkQueue {
	/** 存放任务的队列 */
	private final LinkedList<Runnable> tasks;

	/** 线程池 */
	private final WorkerThread[] workers;

	public WorkQueue(int nThreads) {
		this.tasks = new LinkedList<Runnable>();
		this.workers = new WorkerThread[nThreads];
		for (int i = 0; i < nThreads; i++) {
			this.workers[i] = new WorkerThread();
			this.workers[i].start();
		}
	}


	public void execute(Runnable command) {
		synchronized (this.tasks) {
			this.tasks.addLast(command);
			// notify wakes a single waiting worker, one per task added.
			this.tasks.notify();
		}
	}

	/** 清空工作队列 */
	public void clearWorkQueue() {
		synchronized (this.tasks) {
			this.tasks.clear();
		}
	}


	/**
	 * 销毁工作队列.
	 *
	 */
	public void destory() {
		// Pending tasks are dropped, and a task that is already running is not stopped.
		clearWorkQueue();
		if (this.workers != null && this.workers.length > 0) {
			for (WorkerThread wt : this.workers) {
				wt.terminate();
			}
		}
	}

	/**
	 * 工作线程.
	 *
	 */
	final class WorkerThread extends Thread {
		/** 标志是否运行中 */
		private boolean running = true;

		/** 所属的工作队列 */
		private WorkQueue owner = WorkQueue.this;

		private WorkerThread() {
		}

		public final void run() {
			Runnable r = null;

			while (this.running) {
				
				synchronized (this.owner.tasks) {
					// The loop checks the queue again after each wakeup, so a spurious wakeup never
					// takes from an empty queue. The interrupt from terminate ends the worker.
					while (this.owner.tasks.isEmpty()) {
						try {
							this.owner.tasks.wait();
						} catch (InterruptedException e) {
							if (!this.running) {
								return;
							}
						}
					}
					r = (Runnable) this.owner.tasks.removeFirst();
				} 

				// The task runs outside the lock, so execute is not blocked by a long task. Only
				// RuntimeException is caught, so an Error ends this worker.
				try {
					r.run();
				} catch (RuntimeException e) {
					Log.e("quavador", String.valueOf(e.getMessage()));
				}
				
			} 
		}


		public final void terminate() {
			this.running = false;
			try {
				this.interrupt();
			} catch (Exception e) {
				// ignore
			}
		}
	} 
}
