/*
 * A quick-action popover that inflates the quickaction_dialog layout in place of the default
 * quickaction_popup_day layout.
 */
package com.handmark.quickaction;

import android.view.View;

import com.handmark.mmlib.R;

public class QuickActionDialog extends QuickActionPopover
{

	public QuickActionDialog(View anchor)
	{
		super(anchor, R.layout.quickaction_dialog);
	}

}
