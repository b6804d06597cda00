/*
 * Layout transition listener that removes the transition from its view group when any transition
 * ends, so later child changes there are not animated unless a transition is set again; start
 * events are ignored.
 */
package com.solmetro.launcher;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

class TransitionEndListener implements LayoutTransition.TransitionListener {
  final LauncherButton.ButtonLayoutTransition transitionHolder;
  final LauncherButton button;

  TransitionEndListener(LauncherButton.ButtonLayoutTransition buttonLayoutTransition, LauncherButton button){
    this.transitionHolder=buttonLayoutTransition;
    this.button=button;
  }

  public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int transition){
    viewGroup.setLayoutTransition(null);
  }

  public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int transition){
  }
}
