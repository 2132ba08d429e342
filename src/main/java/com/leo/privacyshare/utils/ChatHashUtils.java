package com.leo.privacyshare.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/**
 * Chat message texts: links shown in a colour, report and recommendation texts (bases as
 * "#name code").
 */
public final class ChatHashUtils {

    private ChatHashUtils() {
    }

    /** The text with its web links made clickable and drawn in the colour resource. */
    public static CharSequence buildLinkText(Context context, String text, int colorRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        Linkify.addLinks(builder, Linkify.WEB_URLS);
        int color = ContextCompat.getColor(context, colorRes);
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            builder.setSpan(new ForegroundColorSpan(color), builder.getSpanStart(span), builder.getSpanEnd(span),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** The whole base text drawn in the colour resource, marking it as the base's link. */
    public static CharSequence buildBaseLinkText(Context context, SpannableStringBuilder text, String baseId, int colorRes) {
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** The text followed by the base name, which is drawn in the colour resource. */
    public static CharSequence buildFileLinkText(Context context, String text, String baseId, String fileId,
                                                 String baseName, int colorRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(format(text));
        if (!TextUtils.isEmpty(baseName)) {
            builder.append(' ');
            int start = builder.length();
            builder.append(baseName);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start,
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** A report text as shown in lists and notifications: trimmed, "" for none. */
    public static String format(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * A recommendation text: the message, then one "#name code" line per recommended base. The
     * codes and names come comma-joined, in the same order.
     */
    public static String buildHash(String text, String codes, String names) {
        StringBuilder sb = new StringBuilder(format(text));
        String[] codeList = TextUtils.isEmpty(codes) ? new String[0] : codes.split(",");
        String[] nameList = TextUtils.isEmpty(names) ? new String[0] : names.split(",");
        for (int i = 0; i < codeList.length; i++) {
            sb.append("\n#").append(i < nameList.length ? nameList[i] : "").append(' ').append(codeList[i]);
        }
        return sb.toString();
    }
}
