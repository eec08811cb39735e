package com.talnora.android.followme.myprofile;

import com.talnora.android.followme.TimedFragment;

/**
 * The user's profile screen (tag "MyProfileFragment"); it gets the results of the activities it
 * starts (request codes 1001-1003) from ScreenRendererActivity.
 */
public class MyProfileFragment extends TimedFragment {
}
