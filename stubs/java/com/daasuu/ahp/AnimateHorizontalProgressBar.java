/* Stand-in for the AnimateHorizontalProgressBar library's widget (not served here): a plain
 * horizontal ProgressBar whose progress can be animated. */
package com.daasuu.ahp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AnimateHorizontalProgressBar extends ProgressBar {
    private ObjectAnimator animator;

    public AnimateHorizontalProgressBar(Context context) {
        this(context, null);
    }

    public AnimateHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setProgressWithAnim(int progress) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofInt(this, "progress", getProgress(), progress);
        animator.setDuration(400);
        animator.start();
    }
}
