/*
 * Checks the support and feedback screens under Robolectric. Each help button must start the
 * picture screen with a single-top intent naming its drawable. The picture screen must show the
 * drawable from the intent it was started with, and again from a later intent delivered to it. The
 * feedback row must either start a mail intent or toast that no mail app exists.
 */
package com.brirotec.calendar_plus.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.SupportDescriptionActivity;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.SupportActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Help pictures and the feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {

    /**
     * The buttons and pictures arrays are paired by index, so a new topic needs an entry at the
     * same position in both.
     */
    @Test
    public void helpButtonsShowTheirPictures() {
        SettingsActivity settings = Robo.start(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.setting_support).performClick();
        SupportActivity help = (SupportActivity) Robo.startNext();
        int[] buttons = {R.id.day_view, R.id.week_view, R.id.month_view, R.id.make_new_canendars, R.id.attendees, R.id.add_reminder};
        int[] pictures = {R.drawable.day_description, R.drawable.week_description, R.drawable.month_description,
                R.drawable.make_new_calendars_description, R.drawable.attendees_description, R.drawable.add_reminder_description};
        Intent[] sent = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            help.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each pass sees the one
            // its own click started.
            sent[i] = shadowOf(help).getNextStartedActivity();
            assertEquals(SupportDescriptionActivity.class.getName(), sent[i].getComponent().getClassName());
            assertEquals(pictures[i], sent[i].getIntExtra("image", 0));
            // FLAG_ACTIVITY_SINGLE_TOP lets a picture screen already on top take the next topic
            // through onNewIntent instead of stacking another copy.
            assertTrue((sent[i].getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        }
        // Started with sent[0], the day view topic.
        ActivityController<SupportDescriptionActivity> shown = Robolectric.buildActivity(SupportDescriptionActivity.class, sent[0]).setup();
        ImageView image = shown.get().findViewById(R.id.support_description);
        assertEquals(R.drawable.day_description, shadowOf(image.getDrawable()).getCreatedFromResId());
        // On top already, the screen takes the next topic itself.
        shown.newIntent(sent[4]);
        // The ImageView fetched before newIntent is checked again, so the screen must keep that
        // view and only replace its drawable.
        assertEquals(R.drawable.attendees_description, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void feedbackOpensMailOrTellsThereIsNone() {
        SettingsActivity settings = Robo.start(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.setting_watsup).performClick();
        Intent mail = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(settings.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(settings.getString(R.string.support_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // No app takes the mail.
        shadowOf(Robo.app()).checkActivities(true);
        settings.findViewById(R.id.setting_watsup).performClick();
        assertEquals(settings.getString(R.string.support_mail_not_found), ShadowToast.getTextOfLatestToast());
    }
}
