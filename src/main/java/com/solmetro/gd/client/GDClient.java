package com.solmetro.gd.client;

import android.graphics.drawable.Drawable;

/** The application's own look for the GD screens: its logo and colour, when it set them. */
public final class GDClient
{
  private static final GDClient instance = new GDClient();
  private Drawable brandingLogo;
  private Integer brandingColor;

  public static GDClient getInstance()
  {
    return instance;
  }

  public final synchronized void configureUI(Drawable logo, Integer color)
  {
    brandingLogo = logo;
    brandingColor = color;
  }

  public final synchronized boolean hasCustomBranding()
  {
    return brandingLogo != null || brandingColor != null;
  }

  public final synchronized Drawable getBrandingLogo()
  {
    return brandingLogo;
  }

  public final synchronized int getBrandingColor()
  {
    return brandingColor != null ? brandingColor : 0;
  }
}
