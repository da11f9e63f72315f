/*
 * Callbacks for when a server session starts and when it finishes, with an integer result.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.server.MppServerBase;

public interface ISupportProgress {

	public void onStartProgress(MppServerBase session);

	public void onFinishedProgress(MppServerBase base, int result);
}
