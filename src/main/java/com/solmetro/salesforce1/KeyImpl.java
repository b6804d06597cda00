package com.solmetro.salesforce1;

import android.util.Base64;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.solmetro.gd.runtime.GDRuntime;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives the Salesforce SDK the key it encrypts its stored data with: a SHA-256 hash of the
 * container's own secret key and the key's name within this application.
 */
public class KeyImpl implements SalesforceSDKManager.KeyInterface {

   @Override
   public String getKey(String name) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         // The container key goes in first and then the application id and name, so each name gets
         // its own key. Every key changes when the container key does.
         digest.update(GDRuntime.getInstance().getContainerKey());
         digest.update((BuildConfig.APPLICATION_ID + "/" + name).getBytes(Charset.forName("UTF-8")));
         return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
      } catch (NoSuchAlgorithmException e) {
         // Every Java platform must provide SHA-256, so this is not expected to happen.
         throw new IllegalStateException(e);
      }
   }
}
