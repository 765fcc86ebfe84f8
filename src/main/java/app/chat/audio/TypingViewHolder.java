/*
 * Shows a typing indicator as three dots that pulse in a staggered loop. The constructor gives all
 * dots one shared drawable and, for theme type 1, fills in the capitalised label. bind builds a
 * new AnimatorSet each time and restarts it from its own end callback, so it loops until
 * stopAnimation removes that listener and cancels it. pulseAnimator is the state shared between
 * bind and stopAnimation.
 */
package app.chat.audio;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import models.Chat;
import models.ChatMessage;
import sdk.StringRes;
import sdk.ViewIds;
import app.articles.ThemeUtils;

public class TypingViewHolder extends MessageViewHolder {
    private View firstDot, secondDot, thirdDot;
    private TextView loadingText;
    private AnimatorSet pulseAnimator;

    public TypingViewHolder(View mainView, boolean incoming) {
        super(mainView, incoming);
        firstDot = mainView.findViewById(ViewIds.typingDotFirst);
        secondDot = mainView.findViewById(ViewIds.typingDotSecond);
        thirdDot = mainView.findViewById(ViewIds.typingDotThird);
        // A single drawable object is set on all three dots, so they share one colour and one
        // shape.
        GradientDrawable dotDrawable = ThemeUtils.createBackground(1,ThemeUtils.getColor(firstDot.getContext(),android.R.attr.textColorTertiary));
        firstDot.setBackground(dotDrawable);
        secondDot.setBackground(dotDrawable);
        thirdDot.setBackground(dotDrawable);
        // The label is only looked up and filled for theme type 1. For other types loadingText
        // stays null.
        if(ThemeUtils.getThemeType(firstDot.getContext()) == 1) {
            loadingText=mainView.findViewById(ViewIds.typingText);
            // Capitalize the first letter of the typing text
            String str=loadingText.getContext().getResources().getString(StringRes.typingIndicatorText);
            // Upper-cases only the first character, so "typing" becomes "Typing". The string must
            // be non-empty or substring(0,1) throws.
            loadingText.setText(str.substring(0,1).toUpperCase()+str.substring(1));
        }
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        // Stops a set left running by an earlier bind, so two sets never scale the same dots at
        // once.
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            stopAnimation();
        }
        // Each dot grows to 1.6 times its size on both axes and back to 1.
        ObjectAnimator firstDotScaleAnimationX = ObjectAnimator.ofFloat(firstDot, "scaleX", 1, 1.6f, 1);
        ObjectAnimator firstDotScaleAnimationY = ObjectAnimator.ofFloat(firstDot, "scaleY", 1, 1.6f, 1);
        AnimatorSet firstDotScaleAnimation = new AnimatorSet();
        firstDotScaleAnimation.playTogether(firstDotScaleAnimationX, firstDotScaleAnimationY);

        ObjectAnimator secondDotScaleAnimationX = ObjectAnimator.ofFloat(secondDot, "scaleX", 1, 1.6f, 1);
        ObjectAnimator secondDotScaleAnimationY = ObjectAnimator.ofFloat(secondDot, "scaleY", 1, 1.6f, 1);
        AnimatorSet secondDotScaleAnimation = new AnimatorSet();
        secondDotScaleAnimation.playTogether(secondDotScaleAnimationX, secondDotScaleAnimationY);
        // The dots start 0, 250 and 500 ms apart. With the 500 ms duration set below, one cycle
        // ends at 500 + 500 = 1000 ms, so the first dot rests for 500 ms between pulses.
        secondDotScaleAnimation.setStartDelay(250);

        ObjectAnimator thirdDotScaleAnimationX = ObjectAnimator.ofFloat(thirdDot, "scaleX", 1, 1.6f, 1);
        ObjectAnimator thirdDotScaleAnimationY = ObjectAnimator.ofFloat(thirdDot, "scaleY", 1, 1.6f, 1);
        AnimatorSet thirdDotScaleAnimation = new AnimatorSet();
        thirdDotScaleAnimation.playTogether(thirdDotScaleAnimationX, thirdDotScaleAnimationY);
        thirdDotScaleAnimation.setStartDelay(500);

        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(firstDotScaleAnimation, secondDotScaleAnimation, thirdDotScaleAnimation);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Duration and interpolator set on the outer set apply to every child animator, while the
        // start delays above are kept.
        pulseAnimator.setDuration(500);
        pulseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarting on end makes the pulse loop without limit, with the start delays
                // applied again on each cycle.
                pulseAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        pulseAnimator.start();
    }

    /**
     * Must only be called after bind has created pulseAnimator, otherwise it is null here.
     */
    public void stopAnimation() {
        // Listeners are removed before cancel, because cancel also triggers onAnimationEnd, which
        // would otherwise start the loop again.
        pulseAnimator.removeAllListeners();
        pulseAnimator.cancel();
        // cancel leaves the dots at whatever scale they had reached, so each one is reset to 1.
        firstDot.setScaleX(1);
        firstDot.setScaleY(1);
        secondDot.setScaleX(1);
        secondDot.setScaleY(1);
        thirdDot.setScaleX(1);
        thirdDot.setScaleY(1);
    }
}
