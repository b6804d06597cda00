/*
 * Shows the signed-in user's name, photo and presence status. On resume it subscribes to presence
 * for the current user id and starts a background thread; the thread fetches the profile and posts
 * a ProfileUpdateRunnable to the main looper, which merges the result into the static
 * sharedProfile and redraws. A network listener starts another load when the network returns and
 * no loader is pending. The listener and the presence subscription are both dropped in onPause.
 * Profile and presence data are static, so they outlive any single fragment instance.
 */
package com.solmetro.launcher;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmetro.gd.widget.GDTextView;
import com.solmetro.launcher.presence.PresenceInfo;
import com.solmetro.launcher.presence.PresenceManager;
import com.solmetro.launcher.presence.SubscriptionListener;
import com.solmetro.launcher.profile.ProfileData;
import com.solmetro.launcher.profile.ProfileManager;
import com.solmetro.launcher.utils.AvatarDrawable;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.UserIdProvider;

import java.util.Collections;

public class ProfileFragment extends Fragment implements SubscriptionListener {
    /**
     * Shared across fragment instances and written only by ProfileUpdateRunnable on the main
     * thread; null until the first load finishes.
     */
    static ProfileInfo sharedProfile = null;
    private static PresenceInfo presenceInfo = null;
    private View fragmentView;
    /**
     * Set when a load starts and cleared by ProfileUpdateRunnable. While it is non-null, neither
     * onResume nor the network listener starts another load.
     */
    ProfileLoaderThread loaderThread;
    private final EventBus.EventListener networkListener = new NetworkStateListener(this);

    /**
     * Builds a fresh fallback avatar from a bundled bitmap on each call.
     */
    private static Drawable createDefaultPhoto(Context context) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.generic_photo_cc);
        return new AvatarDrawable(bm);
    }

    final void updateProfileView() {
        Activity activity = this.getActivity();
        // The update can arrive from a posted runnable after the screen has closed, so a missing
        // or finishing activity skips it. The name falls back to the raw user id when the profile
        // has no non-empty name.
        if ((activity != null) && !activity.isFinishing()) {
            GDTextView name = ( GDTextView ) this.fragmentView.findViewById(R.id.profileName);
            ImageView photo = ( ImageView ) this.fragmentView.findViewById(R.id.profilePhoto);
            name.setText(sharedProfile != null && !TextUtils.isEmpty(sharedProfile.name) ? sharedProfile.name : UserIdProvider.getUserId());
            photo.setImageDrawable(sharedProfile != null && sharedProfile.photo != null ? sharedProfile.photo : createDefaultPhoto(activity));
        }
    }

    private void updatePresenceView() {
        Activity activity = this.getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            ImageView statusIcon = ( ImageView ) this.fragmentView.findViewById(R.id.presenceIcon);
            if (presenceInfo != null) {
                statusIcon.setImageResource(presenceInfo.getStatusIconRes());
                statusIcon.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.GONE);
            }
            GDTextView personalMessage = ( GDTextView ) this.fragmentView.findViewById(R.id.personalMessage);
            // Missing presence counts as an empty message, which hides the text view.
            String message = presenceInfo != null ? presenceInfo.getStatusMessage() : "";
            if (TextUtils.isEmpty(message)) {
                personalMessage.setVisibility(View.GONE);
            } else {
                personalMessage.setVisibility(View.VISIBLE);
                personalMessage.setText(message);
            }
        }
    }

    @Override
    public void onSubscriptionResult(PresenceInfo presence) {
        // The result is stored statically before the redraw, so a later onResume shows it right
        // away.
        presenceInfo = presence;
        this.updatePresenceView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // The presence and profile managers are initialized only for an authorized host with a
        // live activity.
        if (HostingApp.getInstance().isAuthorized() &&
                (activity != null) && !activity.isFinishing()) {
            PresenceManager.initialize(activity);

            ProfileManager.init(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.fragmentView = inflater.inflate(R.layout.launchpad_profile_fragment, container, false);
        return this.fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the bus registration and presence subscription made in onResume.
        EventBus.unregister(this.networkListener);
        PresenceManager.getInstance().removeSubscriptionListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        String userId = UserIdProvider.getUserId();
        // With an empty user id, the redraw, subscription, loader and listener registration are
        // all skipped.
        if (!TextUtils.isEmpty(userId)) {
            this.updateProfileView();
            this.updatePresenceView();
            PresenceManager.getInstance().addSubscription(
                    Collections.singletonList(userId), this);
            if (loaderThread == null) {
                loaderThread = new ProfileLoaderThread("onResume-launcher");
                this.loaderThread.start();
            }
            EventBus.register(this.networkListener, Boolean.class, "network_availability_state");
        }
    }

    class ProfileInfo {
        String userId;
        String name;
        Drawable photo;

        ProfileInfo(String userId, String name, Drawable photo) {
            this.userId = userId;
            this.name = name;
            this.photo = photo;
        }
    }

    class ProfileLoaderThread extends HandlerThread {
        final ProfileFragment fragment = ProfileFragment.this;

        public ProfileLoaderThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Runs on the loader thread. Because run is overridden without calling super, no
            // looper is started and the thread ends once the fetch returns.
            Drawable profilePhoto = null;
            String user = UserIdProvider.getUserId();
            if (!TextUtils.isEmpty(user)) {
                ProfileData pd = ProfileManager.getInstance().fetchProfile(user);
                // A null ProfileData still produces a ProfileInfo with a null name and photo, so
                // the view redraws with its fallbacks.
                String name = pd == null ? null : pd.getName();
                if (pd != null) {
                    profilePhoto = pd.getIcon();
                }

                ProfileInfo profileInfo = new ProfileInfo(user, name, profilePhoto);
                // Posted to the main looper because views and sharedProfile are changed there.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ProfileUpdateRunnable(this, profileInfo));
            }

        }
    }
}
