package com.ixlerel.dev863890.app957254;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	  /**
	   * Decodes images as ARGB_8888, favouring colour quality over memory.
	   */
	  @Override
	  public final void a(GlideBuilder builder) {
	    // Apply options to the builder here.
	    builder.g = DecodeFormat.PREFER_ARGB_8888;
	  }
}
