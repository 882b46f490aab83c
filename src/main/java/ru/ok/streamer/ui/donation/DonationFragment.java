/*
 * Donation form: shows the selected donation's image, amount and price, takes an optional message
 * and an anonymity choice, and passes them to a DonationListener when the make-donation control is
 * tapped. The donation and price are kept in the arguments bundle, so setDonate can be called
 * before or after the view exists. bindDonate copies them into the views whenever both a view and
 * a donation are present. Colors come from the donation when it has them; otherwise they come from
 * the defaults captured from the EditText in onViewCreated. The listener comes from newInstance or
 * from the host Context, and is cleared on detach.
 */
package ru.ok.streamer.ui.donation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ru.ok.live.R;
import ru.ok.model.donate.Donate;
import ru.ok.streamer.app.pms.PmsFlags;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public final class DonationFragment extends androidx.fragment.app.Fragment {
    /**
     * Callbacks for the two buttons. onMakeDonation also receives the typed message and whether
     * the anonymous box is checked.
     */
    public interface DonationListener {
        void onBack();

        void onMakeDonation(DonationFragment donationFragment, Donate donate, String text, boolean anonymousDonation);
    }

    private TextView amountView;
    private View background;
    private CheckBox checkBox;
    /**
     * Created on the first bind and reused afterwards. It unregisters itself on each request, so
     * only the load started right after bindDonate registers it gets the fade.
     */
    private ImageGlideUrlView.GlideRequestListener glideListener;
    /**
     * These two fields hold the EditText's own text and hint colors, read in onViewCreated. They
     * are restored whenever a donation has no textColor.
     */
    private int hintColor;
    private ImageGlideUrlView imageView;
    private DonationListener listener;
    private TextView priceView;
    private EditText textInput;
    private int textColor;
    private View backView;
    private View makeDonationView;

    private void onBackClick(View v) {
        DonationListener listener = this.listener;
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * Does nothing without a listener or a donation. The message is passed exactly as typed,
     * possibly empty.
     */
    private void onMakeDonationClick(View v) {
        if (listener != null) {
            Donate donation = getDonate();
            if (donation != null) {
                listener.onMakeDonation(this, donation, textInput.getText().toString(), checkBox.isChecked());
            }
        }
    }

    /**
     * A listener passed here is only a field. A host Context that implements DonationListener
     * replaces it in onAttach(Context).
     */
    public static DonationFragment newInstance(DonationListener listener) {
        DonationFragment fragment = newInstance();
        fragment.listener = listener;
        return fragment;
    }

    public static DonationFragment newInstance() {
        final DonationFragment fragment = new DonationFragment();
        // An empty bundle is always set, so setDonate can store into it even before the view
        // exists.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Does nothing when the bundle is missing. bindDonate returns early while getView() is null, and
     * onViewCreated(View, Bundle) calls it again, so values stored earlier still show.
     */
    public void setDonate(Donate donation, String price) {
        final Bundle args = getArguments();
        if (args != null) {
            args.putParcelable("donate", donation);
            args.putString("price", price);
            bindDonate();
        }
    }

    /**
     * The controls are assigned in onViewCreated(View, Bundle), so this call is ignored before then.
     */
    public void setControlsEnabled(boolean enabled) {
        if (getView() != null) {
            textInput.setEnabled(enabled);
            checkBox.setEnabled(enabled);
            backView.setEnabled(enabled);
            makeDonationView.setEnabled(enabled);
        }
    }

    public Donate getDonate() {
        final Bundle args = getArguments();
        return args != null ? (Donate) args.getParcelable("donate") : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DonationListener) {
            this.listener = (DonationListener) context;
        }
    }

    @Override
    public void onDetach() {
        // This also drops a listener passed to newInstance(DonationListener), since both use the
        // same field. After a reattach, only a host that implements DonationListener supplies one
        // again.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donation, container, false);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard each time the fragment pauses.
        UiUtils.hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        background = view.findViewById(R.id.background);
        // SRC_IN replaces the anonymity block's background color with the translucent black while
        // keeping its shape.
        view.findViewById(R.id.anonym_background).getBackground().setColorFilter(getColor(R.color.black_30_transparent), PorterDuff.Mode.SRC_IN);
        imageView = (ImageGlideUrlView) view.findViewById(R.id.image);
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        amountView = (TextView) view.findViewById(R.id.amount);
        amountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_oks_30, 0, 0, 0);
        priceView = (TextView) view.findViewById(R.id.price);
        textInput = (EditText) view.findViewById(R.id.text);
        final int maxLength = PmsFlags.getDonateMaxLength();
        // The length limit is read from PmsFlags when the view is created. setFilters replaces any
        // filters set in the layout.
        textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        final int maxLines = PmsFlags.getDonateMaxLines();
        // Reverts an edit that makes the text exceed the allowed line count
        textInput.addTextChangedListener(new TextWatcher() {
            String previousText;
            int selectionStart = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Saves the text and the start of the edit before every change, so
                // afterTextChanged can restore them.
                previousText = s.toString();
                selectionStart = i;
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // getLineCount counts layout lines, so wrapping as well as newlines can trigger
                // the revert. For example, with maxLines 3, a change that produces a fourth line
                // restores the text from before that change.
                if (textInput.getLineCount() > maxLines) {
                    // The watcher is removed around setText so that restoring the text does not
                    // re-enter this method. The caret then goes back to where the edit began.
                    textInput.removeTextChangedListener(this);
                    textInput.setText(previousText);
                    textInput.addTextChangedListener(this);
                    textInput.setSelection(selectionStart);
                }
            }
        });
        // Captured before any bind changes them, so these are the layout's own colors.
        textColor = textInput.getCurrentTextColor();
        hintColor = textInput.getCurrentHintTextColor();
        backView = view.findViewById(R.id.back);
        backView.setOnClickListener(v -> DonationFragment.this.onBackClick(v));
        makeDonationView = view.findViewById(R.id.make_donation);
        makeDonationView.setOnClickListener(v -> DonationFragment.this.onMakeDonationClick(v));
        // Shows a donation that was set before the view existed.
        bindDonate();
    }


    private void bindDonate() {
        // Skipped without a view, because the view fields are only assigned in onViewCreated.
        if (getView() != null) {
            Donate donate = getDonate();
            if (donate != null) {
                // Tints the panel with the donation's background color, or with donation_bg when
                // it has none.
                background.getBackground().setColorFilter(donate.backgroundColor != null ? donate.backgroundColor : getColor(R.color.donation_bg), PorterDuff.Mode.SRC_ATOP);
                if (donate.textColor != null) {
                    // Keeps the default hint's alpha but uses the donation's RGB. For example,
                    // hint 0x80FFFFFF with text 0xFFFF0000 gives 0x80FF0000.
                    final int hintColorTransparent = argb(Color.alpha(hintColor), Color.red(donate.textColor), Color.green(donate.textColor), Color.blue(donate.textColor));
                    textInput.setTextColor(donate.textColor);
                    textInput.setHintTextColor(hintColorTransparent);
                    amountView.setText(formatAmountText(getContext(), donate.amount, donate.textColor));
                    checkBox.setText(formatAnonymousText(getContext(), donate.textColor, hintColorTransparent));
                } else {
                    textInput.setTextColor(textColor);
                    textInput.setHintTextColor(hintColor);
                    amountView.setText(formatAmountText(getContext(), donate.amount, textColor));
                    checkBox.setText(formatAnonymousText(getContext(), textColor, hintColor));
                }
                // Each bind clears the message, unchecks anonymity, and reloads the image and
                // price, so every new donation starts from an empty form.
                textInput.setText("");
                if (glideListener == null) {
                    glideListener = new ImageGlideUrlView.GlideRequestListener() {
                        com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions transition;

                        @Override
                        public void onRequestCreated(ImageGlideUrlView view, com.bumptech.glide.RequestBuilder<Drawable> request) {
                            // Unregistering first means the view's later requests load without
                            // this transition until bindDonate registers the listener again.
                            view.setGlideRequestListener(null);
                            if (transition == null) {
                                // The crossfade lasts half the default ValueAnimator duration,
                                // which is 150 ms with the platform's 300 ms default. It is built
                                // once and cached in the field.
                                transition = com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder((int) new ValueAnimator().getDuration() / 2).setCrossFadeEnabled(true).build());
                            }
                            request.transition(transition);
                        }
                    };
                }
                imageView.setGlideRequestListener(glideListener);
                imageView.setUrl(donate.imageUrl);
                checkBox.setChecked(false);
                // Shows whatever price string setDonate stored.
                priceView.setText(formatPayText(getContext(), getPrice()));
            }
        }
    }

    private String getPrice() {
        Bundle args = getArguments();
        // Returns an empty string only when there are no arguments; a bundle with no stored price
        // yields null.
        return args != null ? args.getString("price") : "";
    }

    private static CharSequence formatAmountText(Context context, int amount, int textColor) {
        Resources resources = context.getResources();
        // The formatted number and the hint form one string. The two parts get separate sizes but
        // share the same font and color.
        String number = DonationPanel.getAmountFormat().format(amount);
        String text = resources.getString(R.string.donation_amount_hint);
        String fontPath = resources.getString(R.string.font_roboto_medium);
        final int numberSize = resources.getDimensionPixelSize(R.dimen.donation_amount_text_size);
        final int textSize = resources.getDimensionPixelSize(R.dimen.donation_amount_hint_size);
        final int spaceWidth = resources.getDimensionPixelSize(R.dimen.donation_amount_hint_left_margin);
        // Shifts the hint's baseline by half the size difference. For example, a 14 px hint next
        // to a 30 px number gives (14 - 30) / 2 = -8, so the hint is drawn 8 px higher.
        final int baselineShift = (textSize - numberSize) / 2;
        SpannableStringBuilder amountText = new SpannableStringBuilder(number + text);
        amountText.setSpan(new TextAppearanceSpan(fontPath, 0, numberSize, ColorStateList.valueOf(textColor), null), 0, number.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        amountText.setSpan(new TextAppearanceSpan(fontPath, 0, textSize, ColorStateList.valueOf(textColor), null), number.length(), amountText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        amountText.setSpan(new ReplacementSpan() {
            @Override
            public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
                // Reserves spaceWidth in front of the hint and rounds the measured text width up.
                return spaceWidth + (int) Math.ceil(paint.measureText(charSequence, start, end));
            }

            @Override
            public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                // Draws the hint after the reserved gap, on the shifted baseline.
                canvas.drawText(charSequence, start, end, x + spaceWidth, baselineShift + y, paint);
            }
        }, number.length(), amountText.length(), 17);
        return amountText;
    }

    private static CharSequence formatAnonymousText(Context context, int textColor, int hintColor) {
        Resources resources = context.getResources();
        String text = resources.getString(R.string.donation_anonym_text);
        String hint = resources.getString(R.string.donation_anonym_hint);
        String textFontPath = resources.getString(R.string.font_roboto_medium);
        String hintFontPath = resources.getString(R.string.font_roboto_regular);
        final int textSize = resources.getDimensionPixelSize(R.dimen.donation_anonym_text_size);
        final int hintSize = resources.getDimensionPixelSize(R.dimen.donation_anonym_hint_size);
        // A newline separates the label from the hint. The newline itself falls inside the hint
        // span, which uses the regular font and the hint color.
        SpannableStringBuilder anonymousText = new SpannableStringBuilder(text + '\n' + hint);
        anonymousText.setSpan(new TextAppearanceSpan(textFontPath, 0, textSize, ColorStateList.valueOf(textColor), null), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        anonymousText.setSpan(new TextAppearanceSpan(hintFontPath, 0, hintSize, ColorStateList.valueOf(hintColor), null), text.length(), anonymousText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return anonymousText;
    }

    private static CharSequence formatPayText(Context context, String price) {
        Resources resources = context.getResources();
        String text = resources.getString(R.string.donation_to_pay);
        // The label uses the regular font and the appended price uses the medium font.
        SpannableStringBuilder payText = new SpannableStringBuilder(text + price);
        payText.setSpan(new TypefaceSpan(resources.getString(R.string.font_roboto_regular)), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        payText.setSpan(new TypefaceSpan(resources.getString(R.string.font_roboto_medium)), text.length(), payText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return payText;
    }

    private int getColor(int resId) {
        return androidx.core.content.ContextCompat.getColor(getContext(), resId);
    }

    private static int argb(int alpha, int red, int green, int blue) {
        return Color.argb(alpha, red, green, blue);
    }
}
