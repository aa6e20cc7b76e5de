/*
 * Extends TextView with HTML text and half-second alpha fades: a caller sets the text, then plays
 * the fade-in, or later fades it out, which empties the text once that animation finishes.
 */
package com.velvetia.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * The status line: a TextView that fades a new message in and an expired one out. Visibility is
 * left to the pages; an expired message is hidden by clearing the text once it has faded.
 */
public class AnimatedTextView extends TextView {
    /**
     * Length in milliseconds of both the fade-in and the fade-out.
     */
    private static final int animDuration = 500;

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtml(String html) {
        // Html.fromHtml turns tags into styled spans, so callers pass markup rather than plain
        // text.
        setText(Html.fromHtml(html));
    }

    /**
     * Fades the text just set in.
     */
    public void playAnimation() {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(animDuration);
        startAnimation(animation);
    }

    /**
     * Fades the text out, then clears it.
     */
    public void fadeOut() {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(animDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animator) {
            }

            @Override
            public void onAnimationEnd(Animation animator) {
                // Clearing only after the fade ends keeps the old text visible while it fades;
                // cleared at the start, the view would just go blank.
                setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animator) {
            }
        });
        startAnimation(animation);
    }
}
