/*
 * Forwards every gd_policy_update event to applyHostingPolicies, ignoring the event's contents, so
 * HostingApp's current policies replace the internal set.
 */
package com.solmetro.launcher.policies;

import com.solmetro.launcher.utils.EventBus;

class PolicyRefreshListener implements EventBus.EventListener<EventBus.Event> {
        final PolicyManager manager;

        PolicyRefreshListener(PolicyManager owner) {
            manager = owner;
        }

        @Override
        public void onEvent(EventBus.Event event) {
            manager.applyHostingPolicies();
        }

    }
