/*
 * Shows the privacy layout and waits for either button; both buttons store the choice, set a
 * result and close the screen.
 */
package com.ixdalio.android.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixdalio.contests.R;

/**
 * Shows the privacy policy; the answer is stored in PrivacyDao, where the caller reads it.
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
    }

    /**
     * The answer is committed before finish, so a caller reading PrivacyDao when the result
     * arrives sees it. Leaving with Back skips this method: the stored value stays as it was and
     * the result is RESULT_CANCELED.
     */
    private void answer(boolean accept) {
        new PrivacyDao(this).setAcceptPrivacy(accept);
        setResult(accept ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
