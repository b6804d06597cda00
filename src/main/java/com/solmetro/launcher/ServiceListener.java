/*
 * Client listener for GD service events that holds its HostingApp. All four callbacks (message
 * sent, attachment file, attachments, message received) have empty bodies, so every event is
 * accepted and ignored.
 */
package com.solmetro.launcher;

import com.solmetro.gd.icc.GDServiceClientListener;

class ServiceListener implements GDServiceClientListener {
    final HostingApp hostingApp;

    ServiceListener(HostingApp hostingApp) {
        this.hostingApp = hostingApp;
    }

    @Override
    public void onMessageSent(String msgId, String appData, String[] attachments) {
    }

    @Override
    public void onReceivingAttachmentFile(String msgId, String name, long size, String msg) {
    }

    @Override
    public void onReceivingAttachments(String serviceId, int noOfAttachments, String msg) {
    }

    @Override
    public void onReceiveMessage(String msg, Object appData, String[] attachments,
                                 String messageId) {
    }
}
