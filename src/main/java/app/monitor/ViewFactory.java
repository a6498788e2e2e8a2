/*
 * Builds styled views in code, and each helper returns a new view or drawable. Sizes go through
 * dpToPx using the screen density. Text sizes go through scaledTextSize, which, like setupTvFocus,
 * decides by the UI mode manager's TV mode. createButton combines the scaled text, the selector
 * background and layout params for a vertical LinearLayout.
 */
package app.monitor;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import vn.quavator.quanlymaycon.R;

/** UI helpers shared by the screens, which build their views in code. */
public final class ViewFactory {
    private ViewFactory() {
    }

    public static int dpToPx(Context ctx, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.625, 16 dp is
        // 42.0 + 0.5, giving 42, and 3 dp is 7.875 + 0.5 = 8.375, giving 8.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Vertical layout with a 16 dp padding; callers that need none reset it. */
    public static LinearLayout createVerticalLayout(Context ctx) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(ctx, 16);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    /**
     * Full-width 52 dp button. A primary button is filled with the app colour and has white text;
     * the other kind is white with text in the app colour.
     */
    public static Button createButton(Context ctx, String text, boolean primary) {
        Button button = new Button(ctx);
        button.setText(text);
        button.setTextSize(scaledTextSize(ctx, 18f));
        // Both kinds of button share the pressed colour; the focus outline is the accent colour on
        // a primary button and the app colour on the other kind.
        int appColor = ctx.getResources().getColor(R.color.background);
        int white = ctx.getResources().getColor(android.R.color.white);
        int pressed = ctx.getResources().getColor(R.color.primary_dark);
        if (primary) {
            button.setTextColor(white);
            button.setBackground(createSelectorBackground(ctx, appColor, pressed, ctx.getResources().getColor(R.color.accent)));
        } else {
            button.setTextColor(appColor);
            button.setBackground(createSelectorBackground(ctx, white, pressed, appColor));
        }
        // These are LinearLayout params, so the button expects a LinearLayout parent; with the 8
        // dp top margin, stacked buttons sit 8 dp apart.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(ctx, 52));
        lp.topMargin = dpToPx(ctx, 8);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Rounded background: fill colour normally, the pressed colour while pressed, and a 3 dp
     * outline in the focused colour while focused (D-pad).
     */
    public static Drawable createSelectorBackground(Context ctx, int fill, int pressed, int focused) {
        // Each state gets its own GradientDrawable. The focused one keeps the normal fill and only
        // adds the stroke, so focus changes just the outline.
        float radius = dpToPx(ctx, 8);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(pressed);
        pressedDrawable.setCornerRadius(radius);
        GradientDrawable focusedDrawable = new GradientDrawable();
        focusedDrawable.setColor(fill);
        focusedDrawable.setCornerRadius(radius);
        focusedDrawable.setStroke(dpToPx(ctx, 3), focused);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(fill);
        normalDrawable.setCornerRadius(radius);
        StateListDrawable states = new StateListDrawable();
        // The first matching state wins, so the empty state set comes last.
        states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        states.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        states.addState(new int[0], normalDrawable);
        return states;
    }

    public static boolean isTv(Context ctx) {
        Object service = ctx.getSystemService(Context.UI_MODE_SERVICE);
        // instanceof is also false for a null service, which then counts as not a TV.
        return service instanceof UiModeManager
                && ((UiModeManager) service).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Text size in sp, 1.3 times larger on a TV. */
    public static float scaledTextSize(Context ctx, float sp) {
        // For example, the 18 sp button text becomes 23.4 sp on a TV.
        return isTv(ctx) ? sp * 1.3f : sp;
    }

    /** On a TV, makes the buttons under root focusable and gives focus to the first one. */
    public static void setupTvFocus(ViewGroup root) {
        if (!isTv(root.getContext())) return;
        List<Button> buttons = new ArrayList<>();
        collectButtons(root, buttons);
        for (Button button : buttons) {
            button.setFocusable(true);
        }
        if (!buttons.isEmpty()) {
            View first = buttons.get(0);
            // The focus request is posted, so it runs on the UI thread after the current work, by
            // which time the button has been attached.
            first.post(first::requestFocus);
        }
    }

    /** Entrance animation: the view fades in while it slides up 24 dp into place. */
    public static void animateIn(View view) {
        // The start values are set before animate, so the view is already hidden and shifted down
        // when the animation starts from them.
        view.setAlpha(0f);
        view.setTranslationY(dpToPx(view.getContext(), 24));
        view.animate().alpha(1f).translationY(0f).setDuration(250).start();
    }

    private static void collectButtons(ViewGroup group, List<Button> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The search is depth-first in child order and does not look inside a Button, so
            // buttons.get(0) in setupTvFocus is the first button in layout order.
            if (child instanceof Button) {
                out.add((Button) child);
            } else if (child instanceof ViewGroup) {
                collectButtons((ViewGroup) child, out);
            }
        }
    }
}
