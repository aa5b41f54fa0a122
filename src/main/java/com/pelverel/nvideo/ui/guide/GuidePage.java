package com.pelverel.nvideo.ui.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ui.UiKit;

public final class GuidePage extends Fragment {

	protected Context mContext;
	protected int imageId;
	
	private ImageView mImageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View guidePage = inflater.inflate(ResourceManager.getLayout("os_guide_page"), container, false);
		mImageView = (ImageView)guidePage.findViewById(ResourceManager.getId("guide_page"));
		
		// setImageId must be called before the view is created.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), imageId);
		BitmapDrawable bd= new BitmapDrawable(getResources(), bm);
		mImageView.setBackgroundDrawable(bd);
		return guidePage;
	}
	
	public void setImageId(int id) {
		imageId = id;
	}
	
	/**
	 * Clears the image and references and sets imageId to -1. Call it only once this page will
	 * not be shown again.
	 */
	public void release() {
		UiKit.releaseViewMem(mImageView);
		mImageView = null;
		
		mContext = null;
		imageId = -1;
	}
}
