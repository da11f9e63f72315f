/*
 * Builds a styled dialog that loads the given page in a WebView and shows a spinner until the page
 * finishes loading. The close button dismisses the dialog, and the action row stays hidden until a
 * caller sets its text and listener.
 */
package com.cysario.oms;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.handmark.mmlib.R;

/**
 * Shows an OMS message page in a WebView, with a close button and, only when its text is set, an
 * action button.
 */
public class OmsMessageDialog extends Dialog {
	public OmsMessageDialog(Activity activity, String url) {
		super(activity, R.style.OmsDialog);
		setContentView(R.layout.oms_message_dialog);
		final View progress = findViewById(R.id.progressbar);
		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The spinner is hidden once the page has loaded.
				progress.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(url);
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The action row starts hidden, and only setActionButtonText with non-empty text shows it.
		findViewById(R.id.action_button_wrapper).setVisibility(View.GONE);
	}

	public void setActionButtonText(String text) {
		// Null or empty text hides the row again, so a caller can clear the action.
		boolean show = text != null && text.length() > 0;
		((Button) findViewById(R.id.action_button)).setText(text);
		findViewById(R.id.action_button_wrapper).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setActionButtonClickListener(View.OnClickListener listener) {
		findViewById(R.id.action_button).setOnClickListener(listener);
	}
}
