/*
 * Set-like list holding soft references to its items, so they can be reclaimed under memory
 * pressure. Each method sweeps out references the collector has cleared as it scans, and all of
 * them lock on the backing list. Equality uses equals() on the live referents.
 */
package com.handmark.mpp.data;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

public class SoftReferenceArray<T> {
	private ArrayList<SoftReference<T>> items = new ArrayList<SoftReference<T>>();
	
	
	public void add(T strongObjReference) {
		synchronized (items) {
			// The contains check runs under the same lock, so two threads cannot add the same
			// object twice.
			if ( contains(strongObjReference) == false ) {
				SoftReference<T> objRef = new SoftReference<T>(strongObjReference);
				items.add(objRef);
			}
		}
	}

	/**
	 * Returns a fresh list of strong references, so the caller can iterate it without holding the
	 * lock.
	 */
	public ArrayList<T> getItems() {
		ArrayList<T> liveItems = new ArrayList<T>();
		synchronized (items) {
			
			// A reference cleared between the purge and get is skipped.
			purgeDeadObjects();
			for ( SoftReference<T> objRef : items ) {
				T obj = objRef.get();
				if ( obj != null ) {
					liveItems.add( obj );
				}
			}
		}
		return liveItems;
	}	
	
	/**
	 * On a match, only the cleared references seen before it are removed; a full miss removes
	 * every one it found.
	 */
	public boolean contains(Object strongObjReference) {
		synchronized (items) {
			
			ArrayList<SoftReference<T>> deadObjects = null;
			Iterator <SoftReference<T>> iterator = items.iterator(); 
			while (iterator.hasNext()) {
				SoftReference<T> objRef = iterator.next();
				T obj = objRef.get();
				if ( obj == null ) {
					if ( deadObjects == null ) {
						deadObjects = new ArrayList<SoftReference<T>>(1);
					}
					deadObjects.add( objRef );
				} else if ( obj.equals(strongObjReference) ) {
					if ( deadObjects != null ) {
						for ( SoftReference<T> deadRef : deadObjects ) {
							items.remove( deadRef );
						}
					}
					return true;
				}
			}
			
			if ( deadObjects != null ) {
				iterator = deadObjects.iterator(); 
				while (iterator.hasNext()) {
					SoftReference<T> deadRef = iterator.next();
					items.remove( deadRef );
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Removes only the first equal item and stops there, together with the cleared references
	 * passed on the way.
	 */
	public void remove(Object strongObjRef) {
		synchronized (items) {
			
			ArrayList<SoftReference<T>> deadObjects = null; // will contain the dead objects on the first dead object encountered
			
			Iterator <SoftReference<T>> iterator = items.iterator(); 
			while (iterator.hasNext()) {
				SoftReference<T> objRef = iterator.next();
				T obj = objRef.get();
				if ( obj == null ) {
					if ( deadObjects == null ) {
						deadObjects = new ArrayList<SoftReference<T>>(1);
					} 
					deadObjects.add(objRef);
				} else if ( obj.equals(strongObjRef) ) {
					// found the original, now also remove any nulls we encountered on the way here
					if ( deadObjects == null ) {
						items.remove( objRef );
					} else {
						deadObjects.add( objRef );
					}
					break;
				}
			}
			
			if ( deadObjects != null ) {
				iterator = deadObjects.iterator(); 
				while (iterator.hasNext()) {
					SoftReference<T> deadRef = iterator.next();
					items.remove( deadRef );
				}
			}
		}
	}	
	
	/**
	 * Collects dead references first and removes them afterwards, because removing during
	 * iteration would throw ConcurrentModificationException. Callers must hold the items lock.
	 */
	private void purgeDeadObjects() {
		ArrayList<SoftReference<T>> deadObjects = null;
		Iterator <SoftReference<T>> iterator = items.iterator(); 
		while (iterator.hasNext()) {
			SoftReference<T> objRef = iterator.next();
			if ( objRef.get() == null ) {
				if ( deadObjects == null ) {
					deadObjects = new ArrayList<SoftReference<T>>(1);
				}
				deadObjects.add( objRef );
			} 
		}
		
		if ( deadObjects != null ) {
			iterator = deadObjects.iterator(); 
			while (iterator.hasNext()) {
				SoftReference<T> deadRef = iterator.next();
				items.remove( deadRef );
			}
		}
	}
}
