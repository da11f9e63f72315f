/*
 * Observable user name whose observers are kept in a CleanWeakReferenceArray instead of
 * Observable's own list.
 */
package com.handmark.mpp.data;

import java.util.Observable;
import java.util.Observer;

public class MppUser extends Observable {
	protected String mUser = "";
	
	CleanWeakReferenceArray<Observer> listeners;
	
	public MppUser() {}

	public MppUser(String user) {
		mUser = user;
	}

	@Override
	public void addObserver(Observer observer) {
		if ( listeners == null )
			listeners = new CleanWeakReferenceArray<Observer>();
		
		listeners.add( observer );
	}
	
	/**
	 * Calls the <code>update()</code> method on all registered Observers.
	 */	
	@Override
	public void notifyObservers() {
		if ( listeners != null ) {
			for ( Observer observer : listeners.getItems() ) {
				observer.update( this, null );
			}
		}
	}

	public String getUser() {
		return mUser;
	}

	public void setUser(String user) {
		this.mUser = user;
	}
}
