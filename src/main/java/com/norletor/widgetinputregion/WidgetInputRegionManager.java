package com.norletor.widgetinputregion;

import android.graphics.Region;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Helper class for managing widget input regions through hidden
 * View methods invoked by reflection.
 *
 */
public class WidgetInputRegionManager {

	/**
	 * Every call looks up a hidden View method by reflection; failures are logged at debug level
	 * and never reach the caller.
	 */
	private View mView;

	public WidgetInputRegionManager(View view) {
		Log.d("WidgetInputRegionM", "in c'tor");
		mView = view;
	}
	
	/**
	 * Add an input region to the view. The returned ID can be used with
	 * updates and to delete the region.
	 * @param newRegion The region that specifies the touchable area.
	 * @return Identifier for the new region.
	 */
	public String addWidgetInputRegion(Region newRegion) {
		Log.d("WidgetInputRegionM", "in addWidgetInputRegion");
		// Stays null on any failure, so the method then returns the string "null", not a null
		// reference.
		Object retVal = null;
		try {
			// getDeclaredMethod sees only methods declared on View itself; NoSuchMethodException
			// is thrown where the platform lacks it.
			Method method = View.class.getDeclaredMethod("setWidgetInputRegion", Region.class);
			// Needed when the hidden method is not public.
			method.setAccessible(true);
			
			Log.d("WidgetInputRegionM", "invoking setWidgetInputRegion");
			// Serializes calls made through this manager only; another manager on the same View
			// takes a different lock.
			synchronized (this) {
				retVal = method.invoke(mView, newRegion);
			}
		} catch (NoSuchMethodException e) {
			Log.d("WidgetInputRegionM", "Caught NoSuchMethodException", e);
		} catch (Exception e) {
			// Covers IllegalAccessException and InvocationTargetException, whose cause is the View
			// method's own exception.
			Log.d("WidgetInputRegionM", "Caught unhandled exception", e);
		}
		// The returned object is only converted to a string for easy return
		return String.valueOf(retVal);
	}
	
	/**
	 * Delete the input region with the given ID.
	 * @param regionId The identifier of the region.
	 */
	public void removeWidgetInputRegion(String regionId) {
		Log.d("WidgetInputRegionM", "in removeWidgetInputRegion");
		try {
			// Of course, you can prepare this within constructor (for performance concerns)
			Method method = View.class.getDeclaredMethod("removeWidgetInputRegion", String.class);
			method.setAccessible(true);
			
			Log.d("WidgetInputRegionM", "invoking removeWidgetInputRegion");
			synchronized (this) {
				// An ID from a failed add arrives here as the string "null".
				method.invoke(mView, regionId);
			}
		} catch (NoSuchMethodException e) {
			Log.d("WidgetInputRegionM", "Caught NoSuchMethodException", e);
		} catch (Exception e) {
			Log.d("WidgetInputRegionM", "Caught unhandled exception", e);
		}
	}
	
	/**
	 * Update the input region with the given ID.
	 * @param regionId The identifier for the region.
	 * @param newRegion The new input region.
	 */
	public void updateWidgetInputRegion(String regionId, Region newRegion) {
		Log.d("WidgetInputRegionM", "in updateWidgetInputRegion");
		try {
			// Of course, you can prepare this within constructor (for performance concerns)
			Method method = View.class.getDeclaredMethod("updateWidgetInputRegion", String.class, Region.class);
			method.setAccessible(true);
			
			Log.d("WidgetInputRegionM", "invoking updateWidgetInputRegion");
			synchronized (this) {
				method.invoke(mView, regionId, newRegion);
			}
		} catch (NoSuchMethodException e) {
			Log.d("WidgetInputRegionM", "Caught NoSuchMethodException", e);
		} catch (Exception e) {
			Log.d("WidgetInputRegionM", "Caught unhandled exception", e);
		}
	}
	
	/**
	 * Get all of the regions that exist.
	 * @return Map of region identifiers to regions, or null on failure.
	 */
	public Map<String, Region> getAllWidgetInputRegions() {
		Log.d("WidgetInputRegionM", "in getAllWidgetInputRegions");
		Object retVal = null;
		try { 
			// Of course, you can prepare this within constructor (for performance concerns)
			Method method = View.class.getDeclaredMethod("getAllWidgetInputRegions");
			method.setAccessible(true);
			
			synchronized (this) {
				retVal = method.invoke(mView);
			}
			// Only the Map type is checked at run time; a non-Map result throws ClassCastException
			// and yields null below.
			return (Map<String, Region>) retVal;
		} catch (NoSuchMethodException e) {
			Log.d("WidgetInputRegionM", "Caught NoSuchMethodException", e);
			return null;
		} catch (Exception e) {
			Log.d("WidgetInputRegionM", "Caught unhandled exception", e);
			return null;
		}
	}
	
	/**
	 * Removes all of the input regions.
	 */
	public void removeAllWidgetInputRegions() {
		Log.d("WidgetInputRegionM", "in removeAllWidgetInputRegions");
		try {
			// Of course, you can prepare this within constructor (for performance concerns)
			Method method = View.class.getDeclaredMethod("removeAllWidgetInputRegions");
			method.setAccessible(true);
			
			synchronized (this) {
				method.invoke(mView);
			}
		} catch (NoSuchMethodException e) {
			Log.d("WidgetInputRegionM", "Caught NoSuchMethodException", e);
		} catch (Exception e) {
			Log.d("WidgetInputRegionM", "Caught unhandled exception", e);
		}
	}
}
