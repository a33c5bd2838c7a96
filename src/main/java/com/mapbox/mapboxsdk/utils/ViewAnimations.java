/*
 * Animates a view's rotation or alpha from its current value to a target. The view uses a hardware
 * layer while the animation runs and goes back to no layer when it ends. fadeTo is animateAlpha
 * without a completion callback.
 */
package com.mapbox.mapboxsdk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class ViewAnimations {

  /**
   * Starts from the view's current rotation, so a call made mid-animation begins wherever the view
   * is now; degree is an absolute angle, not an increment.
   */
  public static void animateRotation(final View view, float degree) {
    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    float fromDegree = view.getRotation();
    ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(view, View.ROTATION, fromDegree, degree);
    rotateAnim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        view.setLayerType(View.LAYER_TYPE_NONE, null);
      }
    });
    rotateAnim.start();
  }

  /**
   * Fades a view in or out according to value of endAlpha
   */
  public static void animateAlpha(final View view, float endAlpha, final AnimationCallback callback) {
    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    float fromAlpha = view.getAlpha();

    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, endAlpha);
    alphaAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // Making the view visible at the start lets a fade-in work on a hidden view; a fade to 0
        // leaves the view VISIBLE with zero alpha, since visibility is not changed at the end.
        view.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        view.setLayerType(View.LAYER_TYPE_NONE, null);
        // The callback is optional and runs after the layer type has been reset.
        if (callback != null) {
          callback.onAnimationEnd();
        }
      }
    });
    alphaAnimator.start();
  }

  public static void fadeTo(View view, float alpha) {
    animateAlpha(view, alpha, null);
  }

  public interface AnimationCallback {
    void onAnimationEnd();
  }
}
