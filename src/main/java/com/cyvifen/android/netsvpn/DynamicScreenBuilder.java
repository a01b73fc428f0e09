/*
 * Builds the app's screens in code on top of the main_screen layout. setLayout sets that layout as
 * the activity's content view, stores its main_layout container in mainLayout, and sets its
 * direction and gravity for right-to-left or left-to-right. The add and create methods then append
 * titles, styled text, icons, scroll areas, check boxes and buttons to that container. setLayout
 * runs in the constructor and again at the start of addTitleSection, showAutoInstallationScreen
 * and addInflatedView, so each of those starts from a fresh copy of the layout. The main button is
 * not created here; it is taken from the layout and moved to the end of the container, and any
 * support text is moved after it.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import logging.AppLogger;
import ui.StringResources;

public class DynamicScreenBuilder {
    /**
     * 10dp converted to pixels once, when the class loads, using the application's display
     * metrics; at density 2.0 this is 20px. CyviFenApplication.instance must be set before first
     * use.
     */
    private static final int smallMargin = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 10, CyviFenApplication.instance.getResources().getDisplayMetrics());
    /**
     * Supplies the content view and every findViewById lookup; createTextView alone builds its
     * views on the application context instead.
     */
    private android.app.Activity activity;
    /**
     * Rebound to the new layout's main_layout on each setLayout call, so views added before that
     * call are no longer reached through it.
     */
    public android.view.ViewGroup mainLayout = null;
    /**
     * Set by addSupportText and never cleared, even when setLayout replaces the screen; while it
     * is true, addMainButton moves the support text below the main button.
     */
    private boolean supportTextShown;

    /**
     * setLayout runs at once, so building the object replaces the activity's current content view.
     */
    public DynamicScreenBuilder(android.app.Activity activity) {
        setActivity(activity);
        setLayout();
    }

    /**
     * Height is always wrap content (-2); a negative weight or margin leaves that field at its
     * default. For example, matchParentParams(40, -1, -1) gives width -1 (match parent), no
     * weight, and only a 40px bottom margin.
     */
    private static android.widget.LinearLayout.LayoutParams layoutParamsWithMargins(int width, float weight, int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
        android.widget.LinearLayout.LayoutParams param = layoutParamsWeighted(width, -2, weight);
        if (topMargin >= 0) {
            param.topMargin = topMargin;
        }
        if (bottomMargin >= 0) {
            param.bottomMargin = bottomMargin;
        }
        if (leftMargin >= 0) {
            param.leftMargin = leftMargin;
        }
        if (rightMargin >= 0) {
            param.rightMargin = rightMargin;
        }
        return param;
    }

    private static android.widget.LinearLayout.LayoutParams newLayoutParams(int width, int height) {
        return new android.widget.LinearLayout.LayoutParams(width, height);
    }

    private static android.widget.LinearLayout.LayoutParams layoutParamsWeighted(int width, int height, float weight) {
        android.widget.LinearLayout.LayoutParams param = newLayoutParams(width, height);
        // Weight is set only when it is zero or more, so callers pass -1 to keep the default.
        if (weight >= 0.0f) {
            param.weight = weight;
        }
        return param;
    }

    /**
     * Full width and no weight; the top margin is never set here, and a -1 side margin leaves that
     * side at its default.
     */
    private static android.widget.LinearLayout.LayoutParams matchParentParams(int bottomMargin, int leftMargin, int rightMargin) {
        return layoutParamsWithMargins(-1, -1.0f, -1, bottomMargin, leftMargin, rightMargin);
    }

    /**
     * Width is the screen width in pixels divided by columnCount, which must be above zero: a
     * 1080px screen with 2 columns gives 540px each. Weight 1 splits the row evenly. At density
     * 2.0 the top margin is 60px and each side margin is 40px, with the bottom left at its
     * default.
     */
    private android.widget.LinearLayout.LayoutParams columnParams(int columnCount) {
        int width = this.activity.getResources().getDisplayMetrics().widthPixels / columnCount;
        return layoutParamsWithMargins(width, 1.0f, smallMargin * 3, -1, smallMargin * 2, smallMargin * 2);
    }

    /**
     * When reverse is set, the order is mirrored for right-to-left screens.
     */
    private LinearLayout rowLayout(boolean reverse, View... views) {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        if (reverse) {
            // Arrays.asList is backed by the varargs array, so reversing the list reorders views
            // itself; with (cancel, confirm) the row then receives confirm first.
            java.util.List<View> list = java.util.Arrays.asList(views);
            java.util.Collections.reverse(list);
            views = list.toArray(views);
        }
        // Children are added in array order, so the first view becomes the row's first child.
        int length = views.length;
        int i = 0;
        while (i < length) {
            layout.addView(views[i]);
            i++;
        }
        return layout;
    }

    private void setActivity(android.app.Activity activity) {
        this.activity = activity;
    }

    /**
     * A CharSequence is shown as is, and an Integer is read as a string resource id. Any other
     * type is ignored, and null throws a NullPointerException at getClass.
     */
    private static void setTextOrResource(android.widget.TextView textView, Object data) {
        if (data instanceof CharSequence) {
            textView.setText((CharSequence) data);
        } else if (data.getClass().equals(Integer.class)) {
            textView.setText(((Integer) data).intValue());
        }
    }

    /**
     * A bgColorRes of 0 or less keeps the my_button drawable; a positive one replaces it with a
     * flat color.
     */
    private static Button createButton(Context context, Object data, android.widget.LinearLayout.LayoutParams param, int bgColorRes, OnClickListener listener) {
        android.widget.Button button = new android.widget.Button(context);
        setTextOrResource(button, data);
        button.setBackgroundResource(R.drawable.my_button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);
        button.setLayoutParams(param);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setTextColor(android.graphics.Color.parseColor("#ffffff"));
        if (bgColorRes > 0) {
            button.setBackgroundColor(context.getResources().getColor(bgColorRes));
        }
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        return button;
    }

    /**
     * Builds a text view with the given dp size, resolved ARGB color and layout params, and
     * appends it to mainLayout only when shouldAdd is true; the auto-installation screen builds
     * unattached views this way for its scroll area.
     */
    private android.widget.TextView createTextView(Object text, android.widget.LinearLayout.LayoutParams param, int textSizeDp, int color, boolean shouldAdd) {
        android.widget.TextView textView = new android.widget.TextView(CyviFenApplication.instance);
        setTextOrResource(textView, text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        textView.setLayoutParams(param);
        textView.setTextColor(color);
        // The typeface is loaded from the app's assets again for every view made here.
        textView.setTypeface(android.graphics.Typeface.createFromAsset(CyviFenApplication.instance.getAssets(), "fonts/assistant_regular.ttf"));
        // Padding is in pixels, one fifth of the dp size: 20dp gives 4px.
        int padding = textSizeDp / 5;
        textView.setPadding(padding, padding, padding, padding);
        if (shouldAdd) {
            addToLayout(textView);
        }
        return textView;
    }

    /**
     * createStyledText always appends the view, so the id is set after it is already in
     * mainLayout; setTextById can later find it by that id.
     */
    private void addTextViewWithId(Object text, android.widget.LinearLayout.LayoutParams param, int textSizeDp, String colorStr, int viewId) {
        createStyledText(text, param, textSizeDp, colorStr).setId(viewId);
    }

    /**
     * Direction follows DeviceInfo.isRtl at the time setLayout runs.
     */
    private void applyLayoutDirection() {
        this.mainLayout.setLayoutDirection(DeviceInfo.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Shows the icon in an ImageView inserted at index 0, above everything already in mainLayout.
     */
    private void addIcon(Drawable icon) {
        Drawable iconToShow = icon;
        int originalHeight = iconToShow.getIntrinsicHeight();
        // Icons taller than 210px are scaled down to a height of 192px
        if (originalHeight > 210) {
            try {
                // Only a BitmapDrawable can be scaled; any other drawable fails the cast, the
                // error is logged, and the icon is shown at full size.
                android.graphics.Bitmap bitmap = ((BitmapDrawable) iconToShow).getBitmap();
                double targetHeight = 192.0d;
                // Width and height share one factor, which keeps the aspect ratio: a 300x420 icon
                // gives 192/420, about 0.457, and becomes about 137x192.
                double scaleFactor = targetHeight / originalHeight;
                iconToShow = new android.graphics.drawable.BitmapDrawable(this.activity.getResources(), android.graphics.Bitmap.createScaledBitmap(bitmap, (int) (((double) iconToShow.getIntrinsicWidth()) * scaleFactor), (int) (((double) originalHeight) * scaleFactor), true));
            } catch (Throwable e) {
                AppLogger.warn("DynamicScreens", "addIcoToLayout - resize got error: " + e);
            }
        }
        android.widget.ImageView imageView = new android.widget.ImageView(getActivity());
        imageView.setImageDrawable(iconToShow);
        // Padding is 20 raw pixels on each side, not dp.
        imageView.setPadding(20, 20, 20, 20);
        addToLayoutAt(imageView, 0);
    }

    /**
     * Indents the whole text by 5px on the first line of each paragraph and by 25px on the lines
     * after it.
     */
    private static android.text.SpannableString indentText(CharSequence text) {
        android.text.SpannableString spannableString = new android.text.SpannableString(text);
        spannableString.setSpan(new android.text.style.LeadingMarginSpan.Standard(5, 25), 0, text.length(), 0);
        return spannableString;
    }

    /**
     * Returns null when there are no views. A single view goes straight into the ScrollView, which
     * holds one child. Several views are stacked in a vertical LinearLayout with null entries
     * skipped, which lets a caller pass a view whose creation failed.
     */
    private android.widget.ScrollView createScrollView(int scrollbarPosition, View... views) {
        if (views.length <= 0) {
            return null;
        }
        android.widget.ScrollView scrollView = new android.widget.ScrollView(this.activity);
        if (views.length == 1) {
            scrollView.addView(views[0]);
        } else {
            android.widget.LinearLayout scrollContent = new android.widget.LinearLayout(this.activity);
            scrollContent.setOrientation(LinearLayout.VERTICAL);
            for (View view : views) {
                if (view != null) {
                    scrollContent.addView(view);
                }
            }
            scrollView.addView(scrollContent);
        }
        scrollView.setVerticalScrollBarEnabled(true);
        // With fading off, the scrollbar stays visible; the caller picks its side.
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        scrollView.setVerticalScrollbarPosition(scrollbarPosition);
        // Wrap-content width, a height of 10px and weight 1: in a vertical LinearLayout the weight
        // gives this area the leftover height rather than the height of its content.
        scrollView.setLayoutParams(layoutParamsWeighted(-2, 10, 1.0f));
        return scrollView;
    }

    private android.widget.LinearLayout.LayoutParams matchWidthParams() {
        return newLayoutParams(-1, -2);
    }

    /**
     * The view is made invisible while its text changes, then visible again. An id that is not
     * in the current content view causes a NullPointerException.
     */
    public void setTextById(Object data, int textId) {
        android.widget.TextView view = getActivity().findViewById(textId);
        view.setVisibility(View.INVISIBLE);
        setTextOrResource(view, data);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Errors, such as a null mainLayout or a view that already has a parent, are logged at debug
     * level and dropped, and the view is then not shown.
     */
    public void addToLayout(View view) {
        try {
            this.mainLayout.addView(view);
        } catch (Exception e) {
            AppLogger.debug("DynamicScreens", "AddToLayout " + e);
        }
    }

    /**
     * Works like addToLayout but at a position; index 0 puts the view first.
     */
    public void addToLayoutAt(View view, int index) {
        try {
            this.mainLayout.addView(view, index);
        } catch (Exception e) {
            AppLogger.debug("DynamicScreens", "AddToLayout with index" + e);
        }
    }

    /**
     * Passes -1 so the my_button drawable stays, and sets no listener; the caller attaches one to
     * the returned button.
     */
    public Button addButton(Context context, Object data, android.widget.LinearLayout.LayoutParams param) {
        Button button = createButton(context, data, param, -1, null);
        addToLayout(button);
        return button;
    }

    public void addHeader(Object title, Object subTitle, Object buttonText) {
        addTitleSection(title, subTitle, buttonText, null);
    }

    /**
     * Resets the screen with setLayout, then adds each part for which Utils.isUnset is false: a
     * 25dp title in StringResources.getTitleColor(), a 20dp grey subtitle, and the main button
     * with clickListener. The title and subtitle get fixed ids so setTextById can change them
     * later.
     */
    public void addTitleSection(Object title, Object subTitle, Object buttonText, OnClickListener clickListener) {
        setLayout();
        android.widget.LinearLayout.LayoutParams params = layoutParamsWeighted(-2, 0, 1.0f);
        if (!Utils.isUnset(title)) {
            addTextViewWithId(title, params, 25, StringResources.getTitleColor(), R.id.dynamic_screen_title_text);
        }
        if (!Utils.isUnset(subTitle)) {
            // Reuses the title's params object, changing its weight to 2 and its height to wrap
            // content for the subtitle.
            params.weight = 2.0f;
            params.height = -2;
            addTextViewWithId(subTitle, params, 20, "#919191", R.id.dynamic_screen_sub_title_text);
        }
        if (!Utils.isUnset(buttonText)) {
            addMainButton(buttonText, clickListener);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse; the view is
     * always appended to mainLayout.
     */
    public TextView createStyledText(Object text, android.widget.LinearLayout.LayoutParams param, int textSizeDp, String colorStr) {
        return createTextView(text, param, textSizeDp, android.graphics.Color.parseColor(colorStr), true);
    }

    /**
     * addHeader resets the screen and shows the title, with 0 passed for subtitle and button text.
     * Three grey paragraphs at 20, 20 and 15dp follow, sharing one params object, and
     * addContinueButton then moves the main button below them.
     */
    public void showPreVpnScreen() {
        addHeader(Integer.valueOf(R.string.sc_install_pre_vpn_text1), 0, 0);
        android.widget.LinearLayout.LayoutParams params = layoutParamsWeighted(-2, 0, 1.0f);
        createStyledText(Integer.valueOf(R.string.sc_install_pre_vpn_text2), params, 20, "#919191");
        createStyledText(Integer.valueOf(R.string.sc_install_pre_vpn_text3), params, 20, "#919191");
        createStyledText(Integer.valueOf(R.string.sc_install_pre_vpn_text4), params, 15, "#919191");
        addContinueButton(Integer.valueOf(R.string.button_continue));
    }

    public void removeFromLayout(View view) {
        try {
            // Any error, such as a null mainLayout, is ignored without logging.
            this.mainLayout.removeView(view);
        } catch (Exception e) {
        }
    }

    public void addContinueButton(Object data) {
        addMainButton(data, null);
    }

    /**
     * Reuses the main_button view from main_screen instead of creating one. Removing and re-adding
     * it places it after every view added so far. A null listener keeps whatever listener the
     * button already has.
     */
    public void addMainButton(Object data, OnClickListener listener) {
        android.widget.Button button = getActivity().findViewById(R.id.main_button);
        removeFromLayout(button);
        setTextOrResource(button, data);
        button.setVisibility(View.VISIBLE);
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        addToLayout(button);
        // Moving the support text after the button makes it the last child again.
        if (this.supportTextShown) {
            android.widget.TextView supportText = getActivity().findViewById(R.id.dynamic_screen_support_text);
            removeFromLayout(supportText);
            addToLayout(supportText);
        }
    }

    /**
     * Any failure is only logged, so mainLayout can stay null.
     */
    public void setLayout() {
        try {
            // setContentView replaces the whole content, so every view added by earlier calls is
            // dropped.
            getActivity().setContentView(R.layout.main_screen);
            this.mainLayout = getActivity().findViewById(R.id.main_layout);
            if (this.mainLayout == null) {
                throw new Exception("DynamicScreens-SetLayout: Main is null");
            }
            applyLayoutDirection();
            // Only a LinearLayout container gets gravity; any other container type keeps the
            // gravity from the layout file.
            if (this.mainLayout instanceof LinearLayout) {
                android.widget.LinearLayout mainLinearLayout = (android.widget.LinearLayout) this.mainLayout;
                if (DeviceInfo.isRtl()) {
                    mainLinearLayout.setGravity(Gravity.RIGHT);
                } else {
                    mainLinearLayout.setGravity(Gravity.LEFT);
                }
            }
        } catch (Exception e) {
            AppLogger.log("DynamicScreens", "SetLayout got error: " + android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * addHeader resets the screen first. The radio group is inflated with mainLayout as parent
     * only for its layout params, then added explicitly and checked according to
     * HaganatHasara.isAgreed(). Any throwable is logged, and the screen stays as built so far.
     */
    public void showUninstallProtectionScreen() {
        try {
            addHeader(Integer.valueOf(R.string.sc_install_pre_pass_text1), 0, 0);
            int layoutId = DeviceInfo.isRtl() ? R.layout.radio_group_rtl : R.layout.radio_group_ltr;
            android.widget.RadioGroup radioGroup = (android.widget.RadioGroup) getActivity().getLayoutInflater().inflate(layoutId, this.mainLayout, false);
            if (HaganatHasara.isAgreed()) {
                radioGroup.check(R.id.agree);
            } else {
                radioGroup.check(R.id.dont_agree);
            }
            this.mainLayout.addView(radioGroup);
            addContinueButton(Integer.valueOf(R.string.button_continue));
        } catch (Throwable e) {
            AppLogger.error("DynamicScreens", "SetUninstallProtectionScreen", e, 0);
        }
    }

    /**
     * Nothing is added when src is null or empty, or when Utils.loadDrawable returns null.
     */
    public void addIconFromSource(String src) {
        if (!Utils.isNullOrEmpty(src)) {
            Drawable image = Utils.loadDrawable(src);
            if (image == null) {
                return;
            }
            addIcon(image);
        }
    }

    public void addSupportText(boolean small, String support) {
        // Only a non-null result is tagged with the support id and turns on supportTextShown,
        // which addMainButton uses to keep the text below the button.
        View txtSupport = Utils.addSupportView(this.activity, this.mainLayout, small, support);
        if (txtSupport == null) {
            return;
        }
        txtSupport.setId(R.id.dynamic_screen_support_text);
        this.supportTextShown = true;
    }

    /**
     * Resets the screen, then builds an explanation and a two-button row. The title, prefix,
     * indented HTML list and suffix are formatted with the device info, and the three body views
     * go into one scroll area. If the list fails it stays null and is skipped; if the text part
     * fails as a whole only a warning is logged, so the cancel and continue buttons are added
     * either way.
     */
    public void showAutoInstallationScreen(OnClickListener onClickListener, OnClickListener cancelClickListener) {
        setLayout();
        boolean isRtl = DeviceInfo.isRtl();
        try {
            int textColor;
            // One brand value gets dark grey text; all others use the normal_paragraf_text color.
            if (CyviFenApplication.getBrand().equals("com.etrog.vpn")) {
                textColor = android.graphics.Color.DKGRAY;
            } else {
                textColor = this.activity.getResources().getColor(R.color.normal_paragraf_text);
            }
            String titleText = Utils.formatString(R.string.auto_installation_explain_title, CyviFenApplication.AppDetails.getDeviceInfo());
            // The bottom margin is 4×smallMargin, 80px at density 2.0.
            addTextViewWithId(titleText, matchParentParams(smallMargin * 4, -1, -1), 25, StringResources.getTitleColor(), R.id.dynamic_screen_title_text);
            TextView prefixText = createTextView(Utils.formatString(R.string.auto_installation_explain_text_prefix, CyviFenApplication.AppDetails.getDeviceInfo()), matchParentParams(smallMargin * 2, -1, -1), 20, textColor, false);
            TextView suffixText = createTextView(Utils.formatString(R.string.auto_installation_explain_text_suffix, CyviFenApplication.AppDetails.getDeviceInfo()), matchWidthParams(), 20, textColor, false);
            TextView explainList = null;
            try {
                // The 3×smallMargin margin goes on the leading side: left in LTR, right in RTL.
                explainList = createTextView(indentText(android.text.Html.fromHtml(Utils.formatString(R.string.auto_installation_explain_text_settings_list, CyviFenApplication.AppDetails.getDeviceInfo()))), matchParentParams(-1, isRtl ? -1 : smallMargin * 3, isRtl ? smallMargin * 3 : -1), 15, textColor, false);
            } catch (Throwable e) {
                AppLogger.debug("DynamicScreens", "afterAccessibilityScreen - feature list - Error: " + android.util.Log.getStackTraceString(e));
            }
            // The scrollbar sits on the left for RTL and on the right otherwise.
            addToLayout(createScrollView(isRtl ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT, prefixText, explainList, suffixText));
        } catch (Throwable e2) {
            AppLogger.warn("DynamicScreens", "afterAccessibilityScreen - Error: " + e2);
        }
        // Both buttons share this half-width params object.
        android.widget.LinearLayout.LayoutParams params = columnParams(2);
        Button confirmButton = createButton(this.activity, R.string.auto_installation_explain_continue, params, R.color.button_bkg_confirm_automation, onClickListener);
        // Cancel is passed first and confirm second; rowLayout swaps them in RTL.
        View horiz = rowLayout(isRtl, createButton(this.activity, R.string.auto_installation_explain_cancel, params, R.color.button_bkg_cancel_automation, cancelClickListener), confirmButton);
        addToLayout(horiz);
    }

    public android.widget.CheckBox createCheckBox(Object text) {
        // The layout is chosen by direction; the check box gets its text through setTextOrResource
        // and is appended to mainLayout.
        int layoutId = DeviceInfo.isRtl() ? R.layout.chckbox_rtl_layout : R.layout.chckbox_ltr_layout;
        android.widget.CheckBox checkBox = (android.widget.CheckBox) getActivity().getLayoutInflater().inflate(layoutId, null);
        setTextOrResource(checkBox, text);
        addToLayout(checkBox);
        return checkBox;
    }

    /**
     * Resets the screen with setLayout, then adds the inflated view with the given params; any
     * failure is dropped without logging.
     */
    void addInflatedView(int layoutResId, android.widget.LinearLayout.LayoutParams param) {
        try {
            setLayout();
            View view = LayoutInflater.from(getActivity()).inflate(layoutResId, null);
            this.mainLayout.addView(view, param);
        } catch (Throwable th) {
        }
    }

    public Activity getActivity() {
        return this.activity;
    }
}
