/*
 * Shows a two-page split-billing tutorial in a ViewPager, with the activity locked to portrait and
 * every label localized. The constructor inflates the layout, then opens the pager on the page
 * that matches the SplitBillingHandler's stored tutorial state. Each page change writes the new
 * state back to the handler, so the tutorial reopens on the last page seen. Next slides to the
 * second page, Done hands control back to the handler, and two indicator views are brightened or
 * dimmed to show the current page.
 */
package com.solmetro.gd.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.ui.splitbilling.SplitBillingHandler;
import com.solmetro.gd.utils.LocaleUtils;

public class BillingTutorialView
  extends BaseUiView
{
  private Activity activity = null;
  private ViewPager pager = null;
  
  public BillingTutorialView(Context context, UiManager uiManager)
  {
    super(context, uiManager);
    // The context must be an Activity, or this cast throws ClassCastException; the activity is
    // kept for setting orientation and finishing the tutorial.
    activity = ((Activity)context);
    SplitBillingHandler.getInstance();
    SplitBillingHandler.setPortraitOrientation(activity);
    // The layout must be inflated before setupPager and setupViews run, because both look up its
    // views by id.
    inflateLayout(R.layout.gd_split_billing_tutorial_view, this);
    setupPager();
    setupViews();
  }
  
  private void finishTutorial()
  {
    SplitBillingHandler.getInstance().onTutorialFinished(activity);
  }
  
  private String getAppLabel()
  {
    ApplicationInfo applicationInfo = getContext().getApplicationInfo();
    // The label comes from the application's label string resource and becomes empty when null.
    CharSequence label = getContext().getString(applicationInfo.labelRes);
    return label == null ? "" : label.toString();
  }
  
  private void setupPager()
  {
    SplitBillingHandler.TutorialState tutorialState = SplitBillingHandler.getInstance().getTutorialState();
    pager = ((ViewPager)findViewById(R.id.gd_sb_view_pager));
    TutorialPagerAdapter adapter = new TutorialPagerAdapter();
    pager.setAdapter(adapter);
    int page;
    // GD_TUTORIAL_VIEW_START maps to page 0, GD_TUTORIAL_VIEW_END to page 1, and any other state
    // falls back to page 0.
    switch (tutorialState)
    {
    case GD_TUTORIAL_VIEW_START: 
      page = 0;
      break;
    case GD_TUTORIAL_VIEW_END: 
      page = 1;
      break;
    default: 
      page = 0;
      break;
    }
    pager.setCurrentItem(page);
    // The listener is attached only after the first page is set, so the indicator is updated by
    // hand here and the initial selection writes no state.
    updateIndicator(page);
    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public final void onPageSelected(int position)
      {
        // Only positions 0 and 1 exist; any other position is ignored.
        switch (position)
        {
        case 0: 
          SplitBillingHandler.getInstance().setTutorialState(SplitBillingHandler.TutorialState.GD_TUTORIAL_VIEW_START);
          updateIndicator(position);
          break;
        case 1: 
          SplitBillingHandler.getInstance().setTutorialState(SplitBillingHandler.TutorialState.GD_TUTORIAL_VIEW_END);
          updateIndicator(position);
          break;
        default: 
          break;
        }
      }
    });
  }
  
  private void setupViews()
  {
    ((TextView)findViewById(R.id.gt_text_covered)).setText(LocaleUtils.getString("GDSplitBillingTutorial textCovered"));
    ((TextView)findViewById(R.id.gd_text_covered_explanation)).setText(String.format(LocaleUtils.getString("GDSplitBillingTutorial messageKey"), getAppLabel()));
    ((TextView)findViewById(R.id.gd_covered)).setText(LocaleUtils.getString("GDSplitBillingTutorial textCovered"));
    ((TextView)findViewById(R.id.gd_not_covered)).setText(LocaleUtils.getString("GDSplitBillingTutorial textNotCovered"));
    TextView nextView = (TextView)findViewById(R.id.gd_sb_tutorial_next);
    nextView.setText(LocaleUtils.getString("Next"));
    nextView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        if (pager != null) {
          // Smooth-scrolls to page 1, which fires onPageSelected and records GD_TUTORIAL_VIEW_END.
          pager.setCurrentItem(1, true);
        }
      }
    });
    TextView doneView = (TextView)findViewById(R.id.gd_sb_tutorial_done);
    doneView.setText(LocaleUtils.getString("Done"));
    doneView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        finishTutorial();
      }
    });
  }
  
  /**
   * Page 0 makes the first indicator fully opaque and the second half transparent; any other value
   * reverses this, so page 1 gives 0.5 and 1.0.
   */
  private void updateIndicator(int page)
  {
    View firstIndicator = findViewById(R.id.gd_indicator_p0);
    View secondIndicator = findViewById(R.id.gd_indicator_p1);
    if (page == 0)
    {
      firstIndicator.setAlpha(1.0F);
      secondIndicator.setAlpha(0.5F);
      return;
    }
    firstIndicator.setAlpha(0.5F);
    secondIndicator.setAlpha(1.0F);
  }
  
  // Pages are views already present in the layout; the adapter only looks them up.
  private final class TutorialPagerAdapter
    extends PagerAdapter
  {
    private TutorialPagerAdapter() {}
    
    @Override
    public final int getCount()
    {
      return 2;
    }
    
    @Override
    public final boolean isViewFromObject(View view, Object object)
    {
      // Keys are compared by identity because instantiateItem returns the page view itself as its
      // key.
      return view == object;
    }
    
    @Override
    public final Object instantiateItem(ViewGroup container, int position)
    {
      // Position 0 maps to the start page and position 1 to the end page.
      int viewId = 0;
      switch (position)
      {
      case 0: 
        viewId = R.id.gd_tutorial_start;
        break;
      case 1: 
        viewId = R.id.gd_tutorial_end;
        break;
      default: 
        break;
      }
      return findViewById(viewId);
    }
  }
}
