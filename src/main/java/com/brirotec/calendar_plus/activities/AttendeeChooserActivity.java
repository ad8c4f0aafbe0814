package com.brirotec.calendar_plus.activities;

import android.app.Activity;

public class AttendeeChooserActivity extends Activity {
}
