/*
 * A no-op ISupportProgress whose start and finish callbacks do nothing, for callers that must
 * supply a listener.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class SimpleProgressListener implements ISupportProgress
{
	@Override
	public void onStartProgress(MppServerBase ps)
	{
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
	}
}
