package com.zzhoujay.richtext;

import android.text.Html;
import android.widget.TextView;

/**
 * Stand-in for RichText's RichTextConfig (com.zzhoujay.richtext:richtext, not served): only the
 * members called. The source is rendered as HTML (RichText's default type) by android.text.Html.
 */
public final class RichTextConfig {

    public static final class RichTextConfigBuild {
        final String source;

        RichTextConfigBuild(String source) {
            this.source = source;
        }

        public RichText into(TextView textView) {
            // Images are not fetched here, unlike RichText, which loads them.
            textView.setText(source == null ? null : Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY));
            return new RichText();
        }
    }
}
