package com.handmark.mpp.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds objects weakly so listing them does not keep them alive; every access locks on items.
 */
public class CleanWeakReferenceArray<T> {
	private ArrayList<WeakReference<T>> items = new ArrayList<WeakReference<T>>();

	/**
	 * Skips objects already present by equals; the lock is re-entered inside contains.
	 */
	public void add(T strongObjReference) {
		// Synchronize
		synchronized (items) {
			// Add if not already present
			if (!contains(strongObjReference)) {
				// Now create a weak reference for the object
				WeakReference<T> objRef = new WeakReference<T>(
						strongObjReference);

				// Now add the reference to the array
				items.add(objRef);
			}
		}
	}

	/**
	 * Returns a new list, so callers may change it without affecting this array.
	 */
	public ArrayList<T> getItems() {
		// Create a list for the strong references
		ArrayList<T> liveItems = new ArrayList<T>();

		// Synchronize
		synchronized (items) {
			// First purge any dead objects
			purgeDeadObjects();

			// Go through each remaining item to find all of the live items, add
			// it to the array list.
			for (WeakReference<T> objRef : items) {
				T obj = objRef.get();
				if (obj != null)
					liveItems.add(obj);
			}
		}

		// Return the list of strong object references
		return liveItems;
	}

	public boolean contains(Object strongObjReference) {
		// Synchronize
		synchronized (items) {
			// Declare a purged object references list
			ArrayList<WeakReference<T>> deadObjects = null;

			// Dead entries are removed in finally, after the loop, since removing inside the
			// for-each loop would throw ConcurrentModificationException; this also runs on the
			// early return.
			try {
				// Go through all of the items and clean up dead objects
				for (WeakReference<T> objRef : items) {
					// Check to see if object died, if so move on
					T obj = objRef.get();
					if (obj == null) {
						// Check to see if array list was created for dead
						// objects
						if (deadObjects == null)
							deadObjects = new ArrayList<WeakReference<T>>(1);

						// Add dead object to the array
						deadObjects.add(objRef);

						continue;
					}

					// Check to see if the item matches
					if (obj.equals(strongObjReference))
						return true;
				}

				return false;
			} finally {
				// Now remove all dead objects
				if (deadObjects != null)
					for (WeakReference<T> deadRef : deadObjects)
						items.remove(deadRef);
			}
		}
	}

	/**
	 * Only the first equal entry is removed.
	 */
	public void remove(Object strongObjRef) {
		// Synchronize
		synchronized (items) {
			// Declare a purged object references list
			ArrayList<WeakReference<T>> deadObjects = null;

			try {
				// Go through all of the items and clean up dead objects
				for (WeakReference<T> objRef : items) {
					// Check to see if object died, if so move on
					T obj = objRef.get();
					if (obj == null) {
						// Check to see if array list was created for dead
						// objects
						if (deadObjects == null)
							deadObjects = new ArrayList<WeakReference<T>>(1);

						// Add dead object to the array
						deadObjects.add(objRef);

						continue;
					}

					// Check to see if the item matches
					if (obj.equals(strongObjRef)) {
						// Removing right away is only done when no dead entries were gathered,
						// because the method returns at once; otherwise the match joins the batch
						// removed in the finally block.
						if (deadObjects == null)
							items.remove(objRef);
						else
							deadObjects.add(objRef);

						return;
					}
				}
			} finally {
				// Now remove all dead objects
				if (deadObjects != null)
					for (WeakReference<T> deadRef : deadObjects)
						items.remove(deadRef);
			}
		}
	}

	// Purge all of the dead objects
	private void purgeDeadObjects() {
		// Declare a purged object references list
		ArrayList<WeakReference<T>> deadObjects = null;

		// Go through all of the items in the array
		for (WeakReference<T> objRef : items) {
			// Check to see if object died
			if (objRef.get() == null) {
				// Check to see if array list was created for dead objects
				if (deadObjects == null)
					deadObjects = new ArrayList<WeakReference<T>>(1);

				// Add dead object to the array
				deadObjects.add(objRef);
			}
		}

		// Check to see if array has to be purged of dead objects
		if (deadObjects != null)
			// Now remove all dead objects
			for (WeakReference<T> deadRef : deadObjects)
				items.remove(deadRef);
	}
}
