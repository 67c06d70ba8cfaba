/*
 * Shows text with widened letter spacing. It stores the caller's text, inserts a non-breaking
 * space between each pair of characters, and scales each inserted space horizontally by a factor
 * taken from the spacing value. setText and setSpacing both rebuild the shown text from the stored
 * original, and getText returns that original, not the padded text. XML attributes can set an
 * initial spacing and a custom font.
 */
package com.obravan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.utility.Utility;

public class KernTextView extends TextView {
    private float letterSpacing = LetterSpacing.NORMAL;
    private CharSequence originalText;

    public KernTextView(Context context) {
        super(context);
        updateAttrs(context, null);
    }

    public KernTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateAttrs(context, attrs);
    }

    public KernTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateAttrs(context, attrs);
    }

    private void updateAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray kernAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.KernTextViewOptions,  /* Attrs */
                    0, /* attr for default style */
                    0); /*attr for default style res */
            // The integer at index 0 of KernTextViewOptions becomes the spacing. Only values above
            // 0 are applied, so 0 or an absent attribute keeps NORMAL.
            float kern = kernAttrs.getInteger(0, 0);
            kernAttrs.recycle();
            if (kern > 0) {
                setSpacing(kern);
            }

            TypedArray fontAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.CustomFontOptions,  /* Attrs */
                    0, /* attr for default style */
                    0); /*attr for default style res */
            String customFont = fontAttrs.getString(0);
            fontAttrs.recycle();

            // Called with whatever string index 0 of CustomFontOptions held, including null when
            // the attribute is absent.
            Utility.setCustomFont(this, context, customFont);
        }
    }

    public float getSpacing() {
        return this.letterSpacing;
    }

    public void setSpacing(float spacing) {
        this.letterSpacing = spacing;
        applyLetterSpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The buffer type is ignored; applyLetterSpacing always passes SPANNABLE to the
        // superclass. Null is stored as an empty string so the loop below has something to
        // iterate.
        originalText = text == null ? "" : text;
        applyLetterSpacing();
    }

    @Override
    public CharSequence getText() {
        return originalText;
    }

    private void applyLetterSpacing() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < originalText.length(); i++) {
            builder.append(originalText.charAt(i));
            if (i + 1 < originalText.length()) {
                builder.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(builder.toString());
        // Text of 0 or 1 characters gets no inserted spaces, so no spans are added.
        if (builder.toString().length() > 1) {
            for (int i = 1; i < builder.toString().length(); i += 2) {
                finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(finalText, TextView.BufferType.SPANNABLE);
    }

    public class LetterSpacing {
        public final static float NORMAL = 0;
    }
}
