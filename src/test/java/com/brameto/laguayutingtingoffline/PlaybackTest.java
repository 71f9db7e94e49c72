/*
 * Drives the launcher screen and the AudioService it binds to, through Host. Before each test,
 * Host.install runs, every media source reports a 3000 ms duration with no preparation delay, and
 * a local receiver records each playback state or error broadcast into events. Each test then
 * launches the screen and acts on it by tapping rows, clicking buttons, picking menu items or
 * moving the main looper's clock. After every action Host.pump runs, so started-service intents
 * and background work finish before the assertions read the views, the service's playlist and
 * state, the foreground notification or the shared text.
 */
package com.brameto.laguayutingtingoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback as a user drives it from the launcher screen (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
   private static final String P = "com.brameto.laguayutingtingoffline.";
   /**
    * Every source reports this length, so it is also the seek bar maximum and the clock step that
    * carries a track to its end.
    */
   private static final int DURATION = 3000;

   /**
    * Holds one entry per broadcast, in arrival order. tapRow clears it, so after a tap it holds
    * only that tap's sequence.
    */
   private final List<String> events = new ArrayList<>();
   private Audio594687 activity;
   private AudioService service;

   @Before
   public void setUp()
   {
      // Must run before the receiver below is registered: install drops the previous
      // LocalBroadcastManager, so the getInstance call below makes the new one that the services
      // and screen will also use.
      Host.install();
      // MediaInfo takes a duration and a preparation delay, so with a delay of 0 preparing
      // finishes as soon as the looper runs.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
      final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
      filter.addAction(P + "broadcast.ERROR");
      // Every category an intent carries must appear in the filter, so this lets broadcasts that
      // carry the default category match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            final String state = intent.getStringExtra(P + "extra.STATE");
            // Any broadcast without the state extra, which includes the error action, is recorded
            // as "ERROR".
            events.add(state != null ? state : "ERROR");
         }
      }, filter);
   }

   private void launch()
   {
      activity = Host.launch().get();
      // install already built the AudioService in order to bind it, so this returns the same
      // instance the screen bound to.
      service = Host.service(AudioService.class);
   }

   @Test
   public void tappingTheSecondRowPlaysIt()
   {
      launch();
      tapRow(1);

      // Preparing is followed at once by Playing, because the preparation delay is 0.
      assertEquals(Arrays.asList("Preparing", "Playing"), events);
      assertEquals("Tone C", title());
      // The seek bar maximum is taken from the duration the player reported.
      assertEquals(DURATION, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
      assertEquals(1, service.getPlaylist().getCurrentIndex());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
   }

   @Test
   public void whilePlayingTheServiceIsInTheForegroundWithANotificationThatReopensTheScreen()
   {
      launch();
      tapRow(2);

      final Notification notification = shadowOf(service).getLastForegroundNotification();
      assertEquals("Tone E", shadowOf(notification).getContentTitle().toString());
      final Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(Audio594687.class.getName(), reopen.getComponent().getClassName());
      // The notification's content intent reopens this activity and marks itself with the
      // fromNotification extra.
      assertTrue(reopen.getBooleanExtra("fromNotification", false));

      click(R.id.pause);
      // Pausing takes the service out of the foreground.
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   @Test
   public void nextPreviousPauseAndPlay()
   {
      launch();
      tapRow(0);

      click(R.id.next);
      assertEquals(1, service.getPlaylist().getCurrentIndex());
      assertEquals("Tone C", title());
      click(R.id.prev);
      assertEquals(0, service.getPlaylist().getCurrentIndex());
      assertEquals("Tone A", title());
      assertTrue(service.isPlaying());

      // Moves the clock 1000 ms so the playback position has passed 1000 before the pause.
      advance(1000);
      click(R.id.pause);
      assertTrue(service.isPaused());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      final int position = service.getPosition();
      assertTrue(position >= 1000);
      click(R.id.play);
      assertTrue(service.isPlaying());
      // Play resumes from the paused position and does not restart at zero.
      assertTrue(service.getPosition() >= position);

      shadowOf(activity).clickMenuItem(R.id.stop);
      // clickMenuItem does not pump, so the stop is delivered here explicitly.
      Host.pump();
      assertEquals(AudioService.PlayerState.Stopped, service.getState());
      assertEquals(activity.getString(R.string.no_track), title());
      assertFalse(service.hasCurrentTrack());
   }

   @Test
   public void goToCurrentTrackBringsThePlayingRowIntoView()
   {
      launch();
      shadowOf(activity).clickMenuItem(R.id.goto_current_track);
      // With nothing played yet, the menu entry only shows a toast.
      assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

      tapRow(1);
      final RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      final LinearLayoutManager rows = (LinearLayoutManager)list.getLayoutManager();
      // A width of -1 is MATCH_PARENT. The height is cut to one row so only one row is visible,
      // which makes the first visible position show exactly which row is in view.
      list.setLayoutParams(new LinearLayout.LayoutParams(-1, list.getChildAt(0).getHeight()));
      list.requestLayout();
      list.scrollToPosition(2);
      advance(100);
      assertEquals(2, rows.findFirstVisibleItemPosition());

      shadowOf(activity).clickMenuItem(R.id.goto_current_track);
      advance(100);
      assertEquals(1, rows.findFirstVisibleItemPosition());
      // The second jump shows no toast, because a track is current by then.
      assertEquals(1, ShadowToast.shownToastCount());
   }

   @Test
   public void theSeekBarSeeksTheTrack()
   {
      launch();
      tapRow(0);

      // The listener is called directly with fromUser true, as a drag to 2000 ms would call it.
      shadowOf((SeekBar)activity.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
         .onProgressChanged((SeekBar)activity.findViewById(R.id.seekbar), 2000, true);
      Host.pump();
      assertEquals(2000, service.getPosition());
      // 2000 ms shows as 0:02 in minutes and seconds.
      assertEquals("0:02", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
   }

   @Test
   public void theRepeatModeDecidesWhatFollowsTheEndOfATrack()
   {
      launch();
      tapRow(2);
      // Running the clock for a full duration ends the last row's track. In the starting repeat
      // mode playback stops and the index stays at 2.
      advance(DURATION);
      assertEquals(AudioService.PlayerState.Stopped, service.getState());
      assertEquals(2, service.getPlaylist().getCurrentIndex());

      // Each click on the repeat indicator steps the mode: the first gives ONE_TRACK and the
      // second gives ALL_TRACKS.
      click(R.id.indicator_repeat);
      assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
      tapRow(2);
      advance(DURATION);
      assertEquals(2, service.getPlaylist().getCurrentIndex());
      assertTrue(service.isPlaying());

      click(R.id.indicator_repeat);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
      // With ALL_TRACKS the end of the last track wraps around to index 0 and playback continues.
      advance(DURATION);
      assertEquals(0, service.getPlaylist().getCurrentIndex());
      assertTrue(service.isPlaying());
   }

   @Test
   public void withShuffleOnNextFollowsTheShuffleOrder()
   {
      launch();
      click(R.id.indicator_shuffle);
      assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
      // A fixed order replaces the random one. Starting at 2, next goes to 0 and then to 1.
      service.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1);

      tapRow(2);
      click(R.id.next);
      assertEquals(0, service.getPlaylist().getCurrentIndex());
      click(R.id.next);
      assertEquals(1, service.getPlaylist().getCurrentIndex());
   }

   @Test
   public void aTrackWhoseAssetIsMissingEndsInAnErrorShownOnScreen()
   {
      launch();
      // Item 1 is replaced with a local file that has no asset, so playing it fails.
      service.getPlaylist().items.set(1, item("missing.ogg", "Lost", AudioItem.AudioItemType.LOCAL));

      tapRow(1);
      // The failed track reports Stopped and then the error, and the title view shows the error
      // text built from the item's title.
      assertEquals(Arrays.asList("Stopped", "ERROR"), events);
      assertEquals(activity.getString(R.string.error_unable_to_play, "Lost"), title());
   }

   @Test
   public void aStreamPlaysFromItsUriAndShareAppendsIt()
   {
      launch();
      // Shares before any row is tapped; the text names Tone A.
      share();
      assertEquals("Listening to Tone A", sharedText());

      // The .invalid top-level domain is reserved and never resolves.
      final String uri = "http://stream.invalid/live.ogg";
      service.getPlaylist().items.set(1, item(uri, "Radio", AudioItem.AudioItemType.STREAM));
      tapRow(1);
      assertTrue(service.isStreaming());
      share();
      // For a stream, the shared text has the stream's URI appended after its title.
      assertEquals("Listening to Radio " + uri, sharedText());

      // Sharing from row 2's context menu names that row's track, not the one now playing.
      assertTrue(Host.pickFromContextMenu(activity, 2, R.string.audio_context_menu_share));
      assertEquals("Listening to Tone E", sharedText());
   }

   @Test
   public void aDownloadThenPlayIntentLoadsItsPlaylistFirst() throws Exception
   {
      final Context app = RuntimeEnvironment.getApplication();
      final Playlist.Builder builder = new Playlist.Builder(Audio594687.class.getName(), "Songs");
      builder.path = "Audio594687/playlist_1034322_804629_594687";
      builder.items = new ArrayList<>(Arrays.asList(item("tone_a.ogg", "Tone A", AudioItem.AudioItemType.LOCAL),
         item("tone_e.ogg", "Tone E", AudioItem.AudioItemType.LOCAL)));
      // The playlist file is written before anything runs, so the PLAY intent below finds only
      // what the load reads from disk.
      try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio594687_playlist.json", 0)))
      {
         new Playlist.Store(builder.build()).write(out);
      }

      // Starts playback with no screen: the service gets the track index and a PendingIntent that
      // loads the playlist file into the playlist manager. Host hands the sent PendingIntent's
      // intent to that service, so the load finishes and index 1 of the two items plays.
      app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
         .putExtra(P + "extra.TRACK_INDEX", 1)
         .putExtra(P + "extra.PLAYLIST_ID", Audio594687.class.getName())
         .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1,
            Audio594687_PlaylistManager.createLoadIntent(app, "Audio594687_playlist.json"), 0)));
      Host.pump();

      // launch was not called in this test, so the field is still unset.
      service = Host.service(AudioService.class);
      assertTrue(service.isPlaying());
      assertEquals("Tone E", service.getTitle());
      assertEquals(Audio594687.class.getName(), service.getPlaylist().playlistId);
   }

   private static AudioItem item(final String uri, final String title, final AudioItem.AudioItemType type)
   {
      final AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
      builder.uri = uri;
      builder.title = title;
      builder.type = type;
      return builder.build();
   }

   private void tapRow(final int row)
   {
      // Clears the log first, so assertions see only the broadcasts caused by this tap.
      events.clear();
      ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
      Host.pump();
   }

   private void click(final int id)
   {
      activity.findViewById(id).performClick();
      Host.pump();
   }

   private void share()
   {
      // The share intent is read by sharedText and not pumped.
      shadowOf(activity).clickMenuItem(R.id.share);
   }

   private String sharedText()
   {
      // getNextStartedActivity removes the intent it returns, so each share can be read only once.
      return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
   }

   private static void advance(final long millis)
   {
      // idleFor moves the main looper's clock and runs the tasks that fall due. pump then delivers
      // any service work those tasks start, such as the end of a track.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      Host.pump();
   }

   private String title()
   {
      return ((TextView)activity.findViewById(R.id.track_title)).getText().toString();
   }
}
