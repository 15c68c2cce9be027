package com.mivorio.dev531981.app502656;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
  public GlideConfiguration() {
    super();
  }

  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Decode images as ARGB_8888 where possible.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
    // No components of its own: Glide's defaults stay.
  }
}
