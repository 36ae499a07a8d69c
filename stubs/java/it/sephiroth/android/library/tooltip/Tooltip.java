package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for target-tooltip-library 1.3.x (it.sephiroth.android.library.targettooltip, not
 * served): only the members called. The tooltip is shown as a plain PopupWindow holding a TextView
 * styled with the builder's style, placed beside its anchor; it stays until hidden.
 */
public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    public enum Gravity {
        RIGHT
    }

    public interface TooltipView {
        void show();

        void hide();

        void setText(CharSequence text);
    }

    public static final class AnimationBuilder {
        long duration = 400;
        int radius = 8;

        public AnimationBuilder setDuration(long value) {
            duration = value;
            return this;
        }

        public AnimationBuilder setRadius(int value) {
            radius = value;
            return this;
        }

        public AnimationBuilder build() {
            return this;
        }
    }

    public static final class Builder {
        View view;
        Gravity gravity;
        CharSequence text;
        int maxWidth = -1;
        boolean arrow = true;
        boolean overlay = true;
        int styleId;
        AnimationBuilder floatingAnimation;

        public Builder() {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.view = view;
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean show) {
            this.arrow = show;
            return this;
        }

        public Builder withOverlay(boolean value) {
            this.overlay = value;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder builder) {
            this.floatingAnimation = builder;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    static class TooltipViewImpl implements TooltipView {
        private final Builder builder;
        private final TextView textView;
        private final PopupWindow popup;

        TooltipViewImpl(Context context, Builder builder) {
            this.builder = builder;
            textView = new TextView(context, null, 0, builder.styleId);
            if (builder.maxWidth > 0)
                textView.setMaxWidth(builder.maxWidth);
            textView.setText(builder.text);
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Always places the popup beside the anchor's right edge and draws no arrow, overlay or
         * floating animation, whatever the Builder holds, unlike the library, which uses the
         * gravity and shows those parts when they are set.
         */
        @Override
        public void show() {
            View anchor = builder.view;
            if (anchor == null || anchor.getWindowToken() == null || popup.isShowing())
                return;
            // RIGHT: beside the anchor's right edge, level with its top
            popup.showAsDropDown(anchor, anchor.getWidth(), -anchor.getHeight());
        }

        @Override
        public void hide() {
            if (popup.isShowing())
                popup.dismiss();
        }

        @Override
        public void setText(CharSequence text) {
            textView.setText(text);
            if (popup.isShowing())
                popup.update(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
