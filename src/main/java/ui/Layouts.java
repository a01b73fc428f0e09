package ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import con.netspark.mobile.R;

/**
 * Views built in code for screens that have no layout resource.
 */
public final class Layouts {
    private Layouts() {
    }

    public static final class LayoutResolver {
        private LayoutResolver() {
        }

        /**
         * A page with the text of the string resource named "<name>_text" (when there is one) and
         * an OK button that calls listener.
         */
        public static View buildView(View.OnClickListener listener, String name) {
            Context context = CyviFenApplication.instance;
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            int textId = context.getResources().getIdentifier(name + "_text", "string", context.getPackageName());
            if (textId != 0) {
                TextView text = new TextView(context);
                text.setText(textId);
                page.addView(text);
            }
            Button ok = new Button(context);
            ok.setText(R.string.button_continue);
            ok.setOnClickListener(listener);
            page.addView(ok);
            return page;
        }
    }
}
