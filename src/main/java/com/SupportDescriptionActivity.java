package com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.brirotec.calendar_plus.R;

/**
 * Shows the help picture whose drawable id comes in the int extra "image". Started with
 * SINGLE_TOP, so a second help topic arrives through onNewIntent.
 */
public class SupportDescriptionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_description);
		showImage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showImage(intent);
	}

	private void showImage(Intent intent) {
		((ImageView) findViewById(R.id.support_description)).setImageResource(intent.getIntExtra("image", 0));
	}
}
