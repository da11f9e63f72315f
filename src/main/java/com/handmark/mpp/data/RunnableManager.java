/*
 * Lazily created, process-wide request queue built on RunnableManagerBase.
 */
package com.handmark.mpp.data;

public class RunnableManager extends RunnableManagerBase {
	private final String TAG = "RunnableManager";
	private static RunnableManager _SingleInstance = null;
	
	public static RunnableManager getInstance() {
		if (_SingleInstance == null) {
			_SingleInstance = new RunnableManager();
		}
		return _SingleInstance;
	}
	
	/**
	 * Constrained devices get 3 worker threads instead of the base limit of 5.
	 */
	private RunnableManager() {
		if (Configuration.isConstrainedDevice()) {
			mMaxThreads = 3;//only allow three
		}
	}	
	
	@Override
	protected String TAG() {
		return TAG;
	}

}
