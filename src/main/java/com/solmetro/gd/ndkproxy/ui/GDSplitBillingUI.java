/*
 * Eagerly created singleton that connects the GD runtime's split-billing prompts to
 * SplitBillingHandler. initializeInstance registers the instance with GDRuntimeUI, and each
 * private method logs its name and then delegates to the handler. Alert methods return the chosen
 * BillingChoice as its integer code.
 */
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.ui.splitbilling.SplitBillingHandler;

/**
 * This class provides the set of methods within GD SDK for data usage.
 */
public class GDSplitBillingUI
{

	/**
	 * Built during class initialization, so the handler field below is resolved then, before
	 * initializeInstance runs.
	 */
	private static final GDSplitBillingUI instance = new GDSplitBillingUI();

	public static GDSplitBillingUI getInstance() {

		return instance;

	}

	public static void initializeInstance() {

		GDSplitBillingUI.getInstance().ndkInit();
	}
	
	/**
	 * Codes run from 1 to 5; for example a user choosing SB_DISABLE_DATA makes the alert methods
	 * return 3.
	 */
	public enum BillingChoice
	{
	    SB_AGREE_DONT_SHOW_AGAIN(1),
	    SB_AGREE_THIS_TIME_ONLY(2),
	    SB_DISABLE_DATA(3),
	    SB_AGREE(4),
	    SB_OFFLINE(5);
	    
	    private final int code;
	    private BillingChoice(int code)
	    {
	        this.code = code;
	    }
	}
	
	private final SplitBillingHandler handler = SplitBillingHandler.getInstance();
    
	/**
	 * Registration is the only step that links this object to the runtime; until
	 * initializeInstance calls it, the runtime has no reference to this instance.
	 */
	private void ndkInit() { GDRuntimeUI.getInstance().setSplitBillingUI(this); }
	
	private GDSplitBillingUI() {
	    
	      
	}

	private void showTutorialView()
	{
	    GDLog.log(16, "GDSplitBillingUI.showTutorialView()\n");
	    handler.showTutorialView();
	}

	private void showDataPlanIcon()
	{
	    GDLog.log(16, "GDSplitBillingUI.showDataPlanIcon()\n");
	    handler.showDataPlanIcon();
	}

	private void hideDataPlanIcon()
	{
	    GDLog.log(16, "GDSplitBillingUI.hideDataPlanIcon()\n");
	    handler.hideDataPlanIcon();
	}

	private int showDataLimitAlert()
	{
	    GDLog.log(16, "GDSplitBillingUI.showDataLimitAlert()\n");
	    // Converts the handler's dialog choice to its integer code for the caller; the same
	    // pattern applies to the other int-returning alerts below.
	    return handler.showDataLimitDialog().code;
	}

	private int showRoamingDataLimitAlert()
	{
	    GDLog.log(16, "GDSplitBillingUI.showRoamingDataLimitAlert()\n");
	    return handler.showRoamingDataLimitDialog().code;
	}

	private void showRoamingDataBlockedAlert()
	{
	    GDLog.log(16, "GDSplitBillingUI.showRoamingDataBlockedAlert()\n");
	    // Unlike the other alerts, this one returns no choice, because the handler method is
	    // called only for its effect.
	    handler.showRoamingBlockedDialog();
	}

	private int showNoRoamingAlert()
	{
	    GDLog.log(16, "GDSplitBillingUI.showNoRoamingAlert()\n");
	    return handler.showNoRoamingDialog().code;
	}

	private int showNoDataPlanAlert()
	{
	    GDLog.log(16, "GDSplitBillingUI.showNoDataPlanAlert()\n");
	    return handler.showNoDataPlanDialog().code;
	}
}
