/*
 * A welcome screen that inflates its layout, applies custom branding from the GDClient singleton,
 * and hides the progress spinner on a simulator. The branding step replaces the logo only when one
 * is supplied, colors the banner, shows the application's label and reveals the secure logo.
 */
package com.solmetro.gd.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.client.GDClient;
import com.solmetro.gd.ndkproxy.GDDeviceInfo;

public class WelcomeView
  extends BaseUiView
{
  public WelcomeView(Context context, UiManager uiManager)
  {
    super(context, uiManager);
    // The layout must be inflated before updateView, because updateView looks up its views by id.
    inflateLayout(R.layout.gd_welcome_view, this);
    updateView();
    if (GDDeviceInfo.isSimulator())
    {
      ProgressBar spinner = (ProgressBar)findViewById(R.id.gd_spinner);
      if (spinner != null)
      {
        spinner.setEnabled(false);
        spinner.setVisibility(View.INVISIBLE);
      }
    }
  }
  
  private String getAppLabel()
  {
    ApplicationInfo applicationInfo = getContext().getApplicationInfo();
    // loadLabel resolves the label through the package manager and falls back to the package name
    // when there is no label.
    CharSequence label = applicationInfo.loadLabel(getContext().getPackageManager());
    return label == null ? "" : label.toString();
  }
  
  @Override
  protected final void updateView()
  {
    // The base update runs first, and branding is then applied over it.
    super.updateView();
    GDClient client = GDClient.getInstance();
    if (client.hasCustomBranding())
    {
      ImageView logoView = (ImageView)findViewById(R.id.gd_welcome_logo);
      // Without a branding logo, the logo from the layout stays in place.
      if (client.getBrandingLogo() != null) {
        logoView.setImageDrawable(client.getBrandingLogo());
      }
      findViewById(R.id.gd_welcome_banner).setBackgroundColor(client.getBrandingColor());
      ((TextView)findViewById(R.id.gd_application_name)).setText(getAppLabel());
      ((ImageView)findViewById(R.id.gd_secure_logo)).setVisibility(View.VISIBLE);
    }
  }
}
