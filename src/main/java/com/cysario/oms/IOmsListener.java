package com.cysario.oms;

/**
 * Told when the user takes the action of a "gopro" or "blutrumpet" message.
 */
public interface IOmsListener {
	void onGoProClicked();

	void onBluTrumpetClicked();
}
