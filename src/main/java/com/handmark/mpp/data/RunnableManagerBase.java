/*
 * Runs queued Runnables on a bounded pool of worker threads. mRequests holds the queue, and
 * mRequestMap holds toString keys, so a request with the same key is dropped while it is queued or
 * running. Pushing wakes a waiting worker through csLock, or starts a new worker below mMaxThreads
 * when none is waiting. Workers drain the queue, then wait up to mThreadTTL (30 s). A worker exits
 * when a wait ends with nothing run.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class RunnableManagerBase {
	protected abstract String TAG();

	protected final ArrayList<RunnableRequest> mRequests = new ArrayList<RunnableRequest>();
	protected final HashMap<String,Boolean> mRequestMap = new HashMap<String,Boolean>();
	protected int mThreadsWaiting = 0;
	protected int mThreadCount = 0;
	protected int mMaxThreads = 5;

	protected class RunnableRequest {
		public Runnable mReq = null;
		public Object mTag = null;

		public RunnableRequest(Runnable req) {
			mReq = req;
		}
		public RunnableRequest(Runnable req, Object tag) {
			mReq = req;
			mTag = tag;
		}
		public String toString() {
			String str = mReq.toString();
			if (mTag != null) {
				str += mTag.toString();
			}

			return str;
		}
	}

	protected RunnableManagerBase() {
	}

	public void pushRequestAtFront(Runnable item) {
		pushRequestAtFront(item, null);
	}
	/**
	 * Inserts at index 0, so the newest request runs first.
	 */
	public void pushRequestAtFront(Runnable item, Object tag) {
		synchronized (mRequests) {
			String key = item.toString();
			if (!mRequestMap.containsKey(key)) {
				RunnableRequest req = new RunnableRequest(item, tag);
				mRequestMap.put(key, true);
				mRequests.add(0, req);

				startNextThread();
			}
		}
	}

	public void pushRequest(Runnable item) {
		pushRequest(item, null);
	}
	public void pushRequest(Runnable item, Object tag) {
		synchronized (mRequests) {
			String key = item.toString();
			// Duplicates are ignored silently, and the tag of the first push is kept.
			if (!mRequestMap.containsKey(key)) {
				RunnableRequest req = new RunnableRequest(item, tag);
				mRequestMap.put(key, true);
				mRequests.add(req);
				startNextThread();
			}
		}
	}

	/**
	 * Only queued requests are removed; a request already popped by a worker keeps running.
	 */
	public void removeRequestsWithTag(Object tag) {
		Diagnostics.d(TAG(), "removeRequestsWithTag tag=" + tag.toString());
		synchronized (mRequests) {
			ArrayList<RunnableRequest> toRemove = new ArrayList<RunnableRequest>();
			for (RunnableRequest req : mRequests) {
				if (req.mTag != null) {
					if (req.mTag.equals(tag)) {
						toRemove.add(req);
					}
				}
			}

			// Removal happens after the scan because changing mRequests while iterating it would
			// throw.
			for (RunnableRequest req : toRemove) {
				mRequestMap.remove(req.mReq.toString());
				mRequests.remove(req);
			}
		}
	}

	protected Runnable popRequest() {
		Runnable item = null;
		synchronized (mRequests)
		{
			if (mRequests.size() > 0) {
				RunnableRequest req = mRequests.remove(0);
				item = req.mReq;
			}
		}

		return item;
	}

	/**
	 * Callers hold the mRequests lock, which keeps mThreadCount and mThreadsWaiting consistent. A
	 * new thread starts only when no worker is idle; otherwise the notify wakes one.
	 */
	private void startNextThread() {
		if (mThreadCount < mMaxThreads) {
			if (mThreadsWaiting == 0) {
				mThreadCount++;
				Thread mImageThread = new Thread(new RunnableProc());
				mImageThread.setName(TAG()+" "+nextthreadid++);
				mImageThread.start();
			}
		}

		synchronized (csLock) {
			csLock.notify();
		}
	}

	protected class RunnableProc implements Runnable {
		public void run() {
			try {
				Runnable req = null;
				boolean bFirstpass= true;
				boolean anythingRan;
				while (true) {
					anythingRan = false;
					synchronized (mRequests) {
						if (mThreadsWaiting > 0) {
							mThreadsWaiting--;
						}
					}

					// The map entry is removed only after run() returns, so the same key cannot be
					// queued again while it runs.
					while (null != (req = popRequest())) {
						req.run();
						anythingRan = true;
						synchronized (mRequests) {
							mRequestMap.remove(req.toString());
						}
					}

					// bFirstpass makes a fresh worker wait at least once before exiting, even if
					// it found nothing to run.
					if (anythingRan || bFirstpass) {
						//we don't have anything to do, and we have been alive this last pass. We will die unless we wait
						synchronized (mRequests) {
							mThreadsWaiting++;
						}
						synchronized (csLock) {
							csLock.wait(mThreadTTL);
							bFirstpass = false;
						}
					} else {
						//then we don't have anything to run and after our wait we still have nothing to run
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Diagnostics.d(TAG(), "---------- " + TAG() + " EXIT ---------------");

			// Lowering the count lets startNextThread create replacement threads. A request pushed
			// while this thread was leaving, when the count was still at the cap, gets one now.
			synchronized (mRequests) {
				mThreadCount--;
				if (mRequests.size() > 0) {
					startNextThread();
				}
			}
		}
	}

	protected Object csLock = new Object();
	private int nextthreadid = 0;
	protected long mThreadTTL = 30000;
}
