package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The gallery's grid. */
public class GridViewWithHeaderAndFooter extends GridView {

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
