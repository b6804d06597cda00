package com.solmetro.gd.ndkproxy;

import android.content.Context;

import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.tamutils.GTCTrustletInfo;
import com.solmetro.gd.tamutils.LocalImageStore;
import com.solmetro.gd.tamutils.TAImageRecord;

import java.io.File;

public class TEELoader 
{
	/*
	 *  location of TAs (in storage)
	 */
	private static File		imageDir = null;		  
	/*
	 *  data directory handed to the TEE (in storage)
	 */
	private static File		dataDir = null;
	
	private static LocalImageStore imageStore = null;
	
	/* initialize to something broken */
	private static int errorCode = 230000;
	
	/**
	 * Contacts a provider to find the TAs to load into the TEE.
	 * The 'password' TA is required; the 's/mime' TA only when S/MIME is supported.
	 * 
	 * @return true if successful
	 */
	public static boolean setup(Context context)
	{
		boolean success = false;
		GDLog.log(18, "TEELoader::setup() IN");
		// When the TEE is unsupported, the store and directories stay null. getTAImages then fails
		// with 230001.
		if (!isTEESupported())
		{
			errorCode = 230001;
			GDLog.log(13, "TEELoader::setup() - not supported or disabled");
		}
		else
		{
			imageStore = new LocalImageStore(context);
			imageDir = imageStore.getImageDir();
			dataDir = new File(context.getFilesDir(), ".gtcdata");
			success = getTAImages();
		}
		return success;
	}	
	
	
	/**
	 * Contact registered provider(s) and request TAs
	 * 
	 * @return true if successful
	 */
	private static boolean getTAImages() 
	{
		boolean success = false;
		GDLog.log(16, "TEELoader::getTAImages()");
		// imageDir and dataDir are set together with imageStore. This check guards their use when
		// setup has not run or the TEE is unsupported.
		if (imageStore == null)
		{
			errorCode = 230001;
		}
		else if (!imageStore.checkAvailableUpdates())
		{
			errorCode = 230002;
			GDLog.log(13, "TEELoader::getTAImages() OUT: could not contact provider");
		}
		else
		{
			// can we figure out which we want?
			TAImageRecord ta = imageStore.resolveVersionToRecord(GTCTrustletInfo.PASSWD_NAME, GTCTrustletInfo.PASSWD_MAJOR, GTCTrustletInfo.PASSWD_MINOR, GTCTrustletInfo.PASSWD_VSN);
			// The password TA is always required. The S/MIME TA only matters when
			// isSMIMESupported() is true.
			if ((ta != null) && (!isSMIMESupported() || (imageStore.resolveVersionToRecord(GTCTrustletInfo.SMIME_NAME, GTCTrustletInfo.SMIME_MAJOR, GTCTrustletInfo.SMIME_MINOR, GTCTrustletInfo.SMIME_VSN) != null)))
			{
				// create data directory if it doesn't exist
				if (!dataDir.isDirectory())
				{
					GDLog.log(18, " - creating " + dataDir);
					dataDir.mkdirs();
				}
				GDLog.log(18, "TEELoader::getTAImages() using '" + ta.toString() + "'");
				// Only the password TA's VSN is passed on.
				boolean result = configureTEE(dataDir.getAbsolutePath(), imageDir.getAbsolutePath(), ta.getVSN());
				if (!result)
				{
					errorCode = 230004;
					GDLog.log(12, "TEELoader::getTAImages() OUT: init failed");
				}
				else
				{
					GDLog.log(18, "TEELoader::getTAImages() OUT: success");
					errorCode = 0;
					success = true;
				}
			}
			else
			{
				// did not get all the images
				errorCode = 230003;
				GDLog.log(13, "TEELoader::getTAImages() OUT: could not fetch image");
			}
		}
		return success;
	}

	
	public static int getErrorCode() 
	{
		return errorCode;
	}
	
	
	public static void retryTEE()
	{
		GDLog.log(18, "TEELoader::retryTEE()");
		// try again to find a provider, and re-init TEE
		if (errorCode != 0)
		{
			getTAImages();
		}	
	}

	
	private static boolean isTEESupported() { return GDRuntimeUI.getInstance().isTEESupported(); }
	private static boolean configureTEE(String dataPath, String imagePath, int vsn) { return GDRuntimeUI.getInstance().configureTEE(dataPath, imagePath, vsn); }
	private static boolean isSMIMESupported() { return GDRuntimeUI.getInstance().isSMIMESupported(); }
	
}
