package com.zzhoujay.richtext;

/**
 * Stand-in for RichText (com.zzhoujay.richtext:richtext, not served): only the members called.
 * HTML is handed on to android.text.Html (see RichTextConfig.RichTextConfigBuild.into).
 */
public class RichText {

    public static RichTextConfig.RichTextConfigBuild from(String source) {
        return new RichTextConfig.RichTextConfigBuild(source);
    }
}
