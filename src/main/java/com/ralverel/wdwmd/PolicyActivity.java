/*
 * Shows one policy, named by the extra "policy" (terms, privacy or ads), with the title that the
 * privacy menu uses and its text below, scrollable; the action bar's up arrow goes back.
 */
package com.ralverel.wdwmd;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class PolicyActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String type = String.valueOf(getIntent().getStringExtra("policy"));
        int title, text;
        switch (type) {
            case "terms": title = R.string.policy_terms; text = R.string.policy_terms_text; break;
            case "privacy": title = R.string.policy_privacy; text = R.string.policy_privacy_text; break;
            case "ads": title = R.string.policy_ads; text = R.string.policy_ads_text; break;
            default: finish(); return;
        }
        setTitle(title);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
        TextView body = new TextView(this);
        body.setText(text);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        setContentView(scroll);
    }

    @Override public boolean onNavigateUp() {
        finish();
        return true;
    }
}
