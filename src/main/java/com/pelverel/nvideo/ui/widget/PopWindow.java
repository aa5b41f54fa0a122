/*
 * Extends PopupWindow so a popup can be built around a content view and shown at a gravity inside
 * a parent or dropped below an anchor. The view-based constructors default to full-width,
 * content-height sizing and an empty background, and one of them also sets an animation style. Two
 * show variants make a parent view visible while the popup is up and set it to GONE again from a
 * dismiss listener.
 */
package com.pelverel.nvideo.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopWindow extends PopupWindow {

	public PopWindow(Context mContext) {
		super(mContext);
	}

	//popwindow显示动画效果、
	public PopWindow(View mView,int anim) {
		super(mView,
			  ViewGroup.LayoutParams.FILL_PARENT,
			  ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background, even an empty one, is what lets PopupWindow dismiss on outside
		// touches and the back key on platforms that require one.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setAnimationStyle(anim);
	}
	public PopWindow(View mView) {
		super(mView,
			  ViewGroup.LayoutParams.FILL_PARENT,
		      ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setBackgroundDrawable(new BitmapDrawable());
	}
	
	public PopWindow(View mView,int width,int height) {
		super(mView,width,height);
		this.setBackgroundDrawable(new BitmapDrawable());
	}
	
	public void showPopWindow(int gravity,View parent)
	{
		parent.setVisibility(View.VISIBLE);
		this.showAtLocation(parent, gravity, 0, 0);
		this.update();
	
	}
	/**
	 * The parent is hidden again only through this dismiss listener, and each call replaces any
	 * listener set earlier.
	 */
	public void showPopWindow(int gravity,final View parent,float alpha)
	{	    
		this.showAtLocation(parent, gravity, 0, 0);
		this.update();
		parent.setVisibility(View.VISIBLE);
		this.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss() {			
				parent.setVisibility(View.GONE);
			}		
		});
	}
	
	/**
	 * Both offsets are zero, so the popup's top-left sits at the anchor's bottom-left corner.
	 */
	public void showPopWindow(View anchor)
	{		
		this.showAsDropDown(anchor, 0, 0);
		this.update();	
	}
	
			
			
	public void showPopWindow(View anchor, float alpha,final View parent) 
	{		
		this.showAsDropDown(anchor, 0, 0);
		this.update();
		// The parent is shown only after the popup is placed, and hidden again in the dismiss
		// listener below.
		parent.setVisibility(View.VISIBLE);
		this.setOnDismissListener(new OnDismissListener() 
		{	
			@Override
			public void onDismiss() 
			{
				parent.setVisibility(View.GONE);
			}
		});
	}
	
	  public void dismissPopWindow()
	  {
		  this.dismiss();
	  }
	  
	  public void dismissPopWindow(Activity mContext)
	  {
		  this.dismiss();
	  }
}
