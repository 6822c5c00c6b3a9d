/*
 * Minimal list-backed base for building views by position without an Android adapter: subclasses
 * supply getView(position, parent) and can read the stored context and resource id. A null list
 * acts as empty, so add and remove return false, getCount is 0 and getItem returns null.
 */
package com.bravatro.thanks.touch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class UIAdapter<T> {
	private List<T>	mList;
	private Context mContext;
	private int mResouceId;

	public UIAdapter(Context context, int resource, List<T> objects) {
		mList = objects;
		mContext = context;
		mResouceId = resource;
	}

	public boolean add(T object) {
		boolean ret = false;

		if (mList != null) {
			ret = mList.add(object);
		}
		return ret;
	}

	public boolean remove(T object) {
		boolean ret = false;
		
		if (mList != null) {
			ret = mList.remove(object);
		}
		return ret;
	}

	public T getItem(int position) {
		T ret = null;
		// Also returns null for a position at or past the end, for example position 3 on a
		// three-item list.
		if (mList != null && position<mList.size()) {
			ret = mList.get(position);
		}
		return ret;
	}
	
	public abstract View getView(int position, ViewGroup parent);

	public boolean isEmpty() {
		return mList == null || mList.size() == 0; 
	}

	public int getCount() {
		return (mList != null) ? mList.size() : 0;
	}

	public Context getContext() {
		return mContext;
	}

	public int getResourceId() {
		return mResouceId;
	}

	/**
	 * Does nothing in this class, so add or remove refresh nothing unless a subclass overrides
	 * this method.
	 */
	public void notifyDataSetChanged() {
	}
}
