package com.galvero.utils.fonts;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * EditText in the app's Gotham face (see CustomFontTextView) that reports the back key pressed
 * while the soft keyboard is up.
 */
public class CustomFontEditText extends AppCompatEditText {

    /**
     * Called when back is pressed while the keyboard is shown, with the current text.
     */
    public interface EditTextImeBackListener {
        void onImeBack(CustomFontEditText ctrl, String text);
    }

    private EditTextImeBackListener mOnImeBack;

    public CustomFontEditText(Context context) {
        super(context);
        CustomFontTextView.applyFont(this, context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontTextView.applyFont(this, context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomFontTextView.applyFont(this, context);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    /**
     * The key is not consumed, so the keyboard still closes.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnImeBack != null) {
            mOnImeBack.onImeBack(this, getText() != null ? getText().toString() : "");
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
