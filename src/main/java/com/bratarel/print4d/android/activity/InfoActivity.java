/*
 * Shows a help fragment built from the instructions_file_path string. An asset sent from a push is
 * returned to the caller instead: the screen sets a RESULT_OK result with an asset_id extra and an
 * optional layer_id extra, then finishes.
 */
package com.bratarel.print4d.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.fragments.HelpDetailsFragment;

public class InfoActivity extends BaseActivity {

    public static final String TAG = InfoActivity.class.getSimpleName();

    public static void startInstance(Context context) {
        Intent intent = new Intent(context, InfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Creating activity...");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        fillContent();
    }

    /*
     * Fragment management
     */

    private void fillContent() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment helpFragment = null;

        // Reuses a fragment the manager restored under its tag after recreation, so only a first
        // launch builds a new one from the file path and no duplicate is added.
        if (manager.findFragmentByTag(HelpDetailsFragment.TAG) == null) {
            helpFragment = HelpDetailsFragment.newInstance(getString(R.string.instructions_file_path));
        } else {
            helpFragment = manager.findFragmentByTag(HelpDetailsFragment.TAG);
        }

        transaction.replace(R.id.content_fragment, helpFragment, HelpDetailsFragment.TAG);
        transaction.commit();
    }

    @Override
    public void showAssetFromPushNotification(String assetId, String layerId) {
        // layer_id is only put when a layer was given, so the extra is absent rather than null.
        Intent data = new Intent();
        data.putExtra("asset_id", assetId);
        if(layerId != null) {
            data.putExtra("layer_id", layerId);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
