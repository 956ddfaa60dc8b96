/*
 * An image view that shows a status by its background colour: complete, important or late, with
 * resetMark returning it to black. Each mark replaces the one before, since all four set the same
 * background.
 */
package com.ixnerel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixnerel.R;

public class Image extends ImageView {
	private Context context;

	public Image(Context context) {
		super(context);
		this.context = context;
	}
	
	public Image(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public Image(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void markComplete() { 
		this.setBackgroundColor(context.getResources().getColor(R.color.complete));
	}
	
	public void markImportant() { 
		this.setBackgroundColor(context.getResources().getColor(R.color.important));
	}
	
	public void markLate() { 
		this.setBackgroundColor(context.getResources().getColor(R.color.late));
	}
	
	public void resetMark() { 
		this.setBackgroundColor(context.getResources().getColor(R.color.black));
	}
}
