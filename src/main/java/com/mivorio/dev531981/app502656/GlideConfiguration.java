package com.mivorio.dev531981.app502656;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
  public GlideConfiguration() {
    super();
  }

  @Override
  public final void a(GlideBuilder builder) {
    // Decode images as ARGB_8888 where possible.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
