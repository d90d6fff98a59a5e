package com.obtanix.ponu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.obtanix.ponu.R;

import java.lang.ref.WeakReference;

//AsyncTask to decode and shrink bitmaps in the background.

public class BitmapDecoderTask extends AsyncTask<String, Void, Bitmap> {

	private Context context;
	
	
	/**
	 * A weak reference keeps a pending decode from holding the view alive. If the view is
	 * collected, the bitmap is simply not shown.
	 */
	private final WeakReference<ImageView> imageViewReference;

	//Pass in the imageview that should show the decoded bitmap.
	public BitmapDecoderTask(Context context, ImageView imageView) {
		this.context = context;
		imageViewReference = new WeakReference<ImageView>(imageView);
	}

	/**
	 * params[0] is required, so executing with no arguments throws. The decoded image is at most
	 * 250 pixels on each side.
	 */
	@Override
	protected Bitmap doInBackground(String... params) {

		//Shrink the bitmap to fit within 250x250
		Bitmap bitmap = ThumbnailUtility.shrinkBitmap(params[0], 250, 250);

		return bitmap;
	}

	
	 @Override
	 protected void onPostExecute(Bitmap bitmap) {
		 //Drop the result if the task was cancelled
		 if (isCancelled()) {
			 bitmap = null;
		 }
		 
		 if (imageViewReference != null) {
	        ImageView imageView = imageViewReference.get();
	        if (imageView != null) {
	        	final Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
	        	imageView.setImageBitmap(bitmap);
	        	imageView.startAnimation(fadeInAnimation);
	        }
		 }
	    }
}
