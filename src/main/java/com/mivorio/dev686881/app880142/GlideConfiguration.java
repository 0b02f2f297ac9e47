package com.mivorio.dev686881.app880142;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefer 32-bit ARGB bitmaps, trading memory for colour quality.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
