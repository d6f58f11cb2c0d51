/*
 * Callback with the same signature as Activity.onActivityResult.
 */
package com.jalnedex.mobson.view;

import android.content.Intent;

public interface NavitActivityResult {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
