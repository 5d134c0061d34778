/*
 * Glide module that sets ARGB_8888 as the preferred decode format for images Glide loads;
 * registerComponents adds nothing, so Glide's default loaders stay in place.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	  @Override
	  public final void applyOptions(Context context, GlideBuilder builder) {
	    // Apply options to the builder here.
	    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	  }

	  @Override
	  public final void registerComponents(Context context, Glide glide) {
	  }
}
