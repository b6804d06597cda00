/*
 * Runnable that carries one presence result to one listener, so a Handler can deliver it later by
 * calling back into PresenceService.notifySubscriber.
 */
package com.solmetro.launcher.presence;

class NotifyTask implements Runnable {
   final PresenceService presenceService;
   final SubscriptionListener listener;
   final PresenceInfo presence;
   
   NotifyTask(PresenceService presenceService, SubscriptionListener listener, PresenceInfo presence) {
      this.presenceService = presenceService;
      this.listener = listener;
      this.presence = presence;
   }

   @Override
   public void run() {
      presenceService.notifySubscriber(listener, presence);
   }
}
