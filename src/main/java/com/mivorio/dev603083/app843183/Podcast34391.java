/*
 * Runs a podcast episode list screen: it shows a Playlist in a RecyclerView, plays tracks through
 * a bound AudioService, and tracks downloads through a bound AudioCacheService. onCreate builds
 * the playlist from resource arrays, or asks Podcast34391_PlaylistManager to load or expand it;
 * that service answers with local broadcasts that PlaylistManagerReceiver turns into the shown
 * list. onStart binds both services and registers four local receivers, and onStop saves, unbinds
 * and unregisters them in a fixed order. The two ServiceConnection callbacks push the screen's
 * playlist into the audio service and start a CacheSyncTask, which matches cache states to files
 * on disk and to the player. Per-row context menus drive playback, downloads, sharing, track info
 * dialogs and setting a track as a system sound, with a two-step permission flow.
 */
package com.mivorio.dev603083.app843183;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, episode-click and context-menu listener; setupList passes this to
 * the EpisodeListAdapter for all three roles.
 */
public class Podcast34391 extends
   MivorioActivity implements View.OnClickListener,
   EpisodeListAdapter.EpisodeClickListener,
   EpisodeListAdapter.ContextMenuListener
{
   // Context menu groups. The ringtone, notification and alarm groups double as permission request codes.
   private static final int CONTEXT_GROUP_RINGTONE = 1;
   private static final int CONTEXT_GROUP_NOTIFICATION = 2;
   private static final int CONTEXT_GROUP_ALARM = 3;
   private static final int CONTEXT_GROUP_SHARE = 4;
   private static final int CONTEXT_GROUP_SHOW_INFO = 6;
   /**
    * Each context menu entry is added with one of these constants as its group and the row
    * position as its item id, and onContextItemSelected reads both back to pick the action and the
    * track.
    */
   private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_GROUP_DOWNLOAD = 12;
   private static final int CONTEXT_GROUP_STOP_DOWNLOAD = 13;
   private static final int CONTEXT_GROUP_STREAM = 14;
   private static final int CONTEXT_GROUP_PLAY = 15;
   private static final int CONTEXT_GROUP_PAUSE = 16;
   private static final int CONTEXT_GROUP_STOP = 17;
   private static final int CONTEXT_GROUP_REWIND = 18;
   private static final int CONTEXT_GROUP_DELETE = 19;

   /**
    * Static, so it is shared by every instance; onCreateEpisodeContextMenu offers the download
    * entries only while it is true.
    */
   private static boolean downloadActionEnabled = true;

   /**
    * Shared helper that isParentReachable asks about the "material" parent.
    */
   private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

   /**
    * Set in onCreate; onStart registers all four receivers with it and onStop unregisters them, so
    * only in-process local broadcasts reach this screen.
    */
   private LocalBroadcastManager localBroadcaster;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Each receiver is non-null only between onStart and onStop; onStart checks for null so a
    * receiver is never registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheServiceReceiver;

   /**
    * At most one sync task is kept; startCacheSync cancels the old one before starting a new one,
    * and onStop cancels and drops it.
    */
   private CacheSyncTask cacheSyncTask;
   private CacheStatusProvider cacheStatusSource;

   /**
    * Kept so the status line survives recreation through the "StatusText" bundle key.
    */
   private String statusText;

   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayMode playerMode = PlayMode.STREAM;

   /**
    * onContextItemSelected acts on the ringtone, notification and alarm groups only when the
    * matching flag is true.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotification = false;
   private boolean canSetAlarm = false;

   /**
    * shareEnabled controls the share entry of each row's context menu; shareMenuEnabled decides
    * whether the toolbar share item is kept or removed.
    */
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Holds the visibility the blink timer applies on its next tick.
    */
   private boolean timeTextVisible = false;

   private int windowColor = -536870913;
   private int windowTextColor = -536870913;
   /**
    * Updated by onToolbarSwatchReady, which ignores a color of -1.
    */
   private int toolbarSwatchColor;

   /**
    * Used on Android 6 and later when the app may not yet change system settings. The sound type
    * and track are stored first; OK opens the system screen with request code 50, and
    * onActivityResult re-checks the permission there and resumes through setSoundWithPermission.
    * Cancel, any other button or dismissing the dialog clears the pending pair, so a refused
    * request is never replayed later.
    */
   private void requestWriteSettingsPermission(int type, int trackIndex)
   {
      this.pendingSoundType = type;
      this.pendingTrackIndex = trackIndex;

      String message = getString(R.string.write_settings_permission_request);
      showPermissionRationale(message, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The "package:" URI makes the system screen open on this app's own entry.
                  permissionIntent.setData(Uri.parse("package:com.mivorio.dev603083.app843183"));
                  // 50 is the request code onActivityResult checks for to resume the pending
                  // sound.
                  startActivityForResult(permissionIntent, 50);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               // The negative button falls through to default, so every answer but OK drops the
               // pending request.
               default:
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Needs storage write permission in addition to the settings permission. The type doubles as
    * the permission request code, so onRequestPermissionsResult knows which sound to set; for
    * example type 2 with track 5 requests with code 2, and a grant leads to setSystemSound(5,
    * TYPE_NOTIFICATION) using the stored pendingTrackIndex. The pending pair is stored before
    * anything else because the dialog and permission callbacks read it instead of the parameters.
    */
   private void setSoundWithPermission(int type, int trackIndex)
   {
      this.pendingSoundType = type;
      this.pendingTrackIndex = trackIndex;
      int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if (permissionCheck == PackageManager.PERMISSION_GRANTED)
      {
         // Have permission.
         switch (type)
         {
            case CONTEXT_GROUP_RINGTONE:
               setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case CONTEXT_GROUP_NOTIFICATION:
               setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case CONTEXT_GROUP_ALARM:
               setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         // Cleared at once after a direct set, since no callback will come to use the pair.
         this.pendingSoundType = -1;
         this.pendingTrackIndex = -1;
      }
      else
      {
         // Don't have permission.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            String message = getString(R.string.file_save_permission_request);
            showPermissionRationale(message, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored pendingSoundType as the request code, which equals type
                        // as long as nothing changed the field while the dialog was open.
                        ActivityCompat.requestPermissions(Podcast34391.this,
                           new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                           pendingSoundType);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else
         {
            // No explanation is needed, so the system prompt appears directly; its answer arrives
            // in onRequestPermissionsResult with type as the request code.
            ActivityCompat.requestPermissions(this,
               new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
               type);
         }
      }
   }

   /**
    * Both buttons share one click handler, which tells them apart by the which argument; pressing
    * back or touching outside goes to the cancel handler instead.
    */
   private void showPermissionRationale(String message,
      DialogInterface.OnClickListener clickHandler,
      DialogInterface.OnCancelListener cancelHandler)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickHandler)
         .setNegativeButton(android.R.string.cancel, clickHandler)
         .setOnCancelListener(cancelHandler)
         .create()
         .show();
   }

   // Sound type and track waiting for a permission grant.
   private int pendingSoundType = -1;
   /**
    * -1 in either field means nothing is waiting; onActivityResult resumes only when both are set.
    */
   private int pendingTrackIndex = -1;

   /**
    * Set by audioConnection and nulled only in onDestroy, so most code checks it for null before
    * use.
    */
   private AudioService audioService;
   /**
    * audioBinding is raised before bindService and audioBound on connection; onStart binds only
    * when both are false, and onStop unbinds when either is true.
    */
   private boolean audioBinding = false;
   private boolean audioBound = false;

   private AudioCacheService audioCacheService;
   /**
    * Same binding/bound pair as the audio service, for the cache service connection.
    */
   private boolean cacheServiceBinding;
   private boolean cacheServiceBound;

   /**
    * -1 until onCreate fills it; the share actions use it to look up the app name for their
    * fallback text.
    */
   int appId = -1;
   private int initialRotation = -1;

   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private MenuItem refreshMenuItem;

   /**
    * One toast is reused by setRepeatMode, so quick repeated taps replace the text instead of
    * queuing several toasts.
    */
   private Toast toast = null;
   /**
    * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is played once,
    * either by the audio connection or by setupList, and then reset to -1.
    */
   private int autoPlayTrack = -1;
   private boolean autoPlayFirst;

   /**
    * The list shown on screen; it is replaced when the manager broadcasts a loaded or expanded
    * list, and after connection it can be the same object the audio service holds.
    */
   private Playlist playlist;

   /**
    * True when the resource arrays describe a list that must be loaded or expanded by the manager
    * service rather than built in place; saved across recreation.
    */
   private boolean playlistExpandable;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item is kept; it is true whenever the list
    * is expandable.
    */
   private boolean needRefreshAction;
   /**
    * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
    * starts it once the refresh item is found.
    */
   private boolean progressWhenReady;
   /**
    * Raised when the framework retains an instance for a configuration change and lowered again in
    * onPause.
    */
   private boolean configurationChanging;

   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder carries a reference to the running service; if get() returns null the
         // playlist block below is skipped and only the menu is refreshed.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

         audioBound = true;

         isDebugLogging();

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service already plays a non-empty list that is the same playlist, its
            // object is adopted so the screen and the player share one current index and playback
            // state; a different non-empty list is left playing untouched.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 2;
                  audioService.setPlaylistChanged(keepsPlaylistInSync());
                  keepsPlaylistInSync();

                  EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // The service has no list or an empty one, so it receives this screen's playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setPlaylistChanged(keepsPlaylistInSync());
            }

            keepsPlaylistInSync();
            // The sync starts here so its snapshot includes the now-connected audio service.
            startCacheSync();

            // An explicit track wins over autoPlayFirst. For example, a launch with AutoPlayTrack
            // 3 plays index 3 and resets the field to -1, so a later reconnect does not play it
            // again.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         // The goto_current_track item depends on the service, so the menu is rebuilt once it is
         // known.
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; the audioService reference stays until onDestroy.
         audioBound = false;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

         cacheServiceBound = true;

         // onStart repeats these two calls, in this order, when it finds the cache service still
         // bound.
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.mergeFile("Podcast34391_cache.dat");

         keepsPlaylistInSync();

         // The service's list is flagged as changed only when it is this screen's playlist.
         if (audioService != null && playlist != null
                 && playlist.isSamePlaylist(audioService.getPlaylist()))
         {
            audioService.setPlaylistChanged(true);
         }

         // The adapter takes the service as its cache status provider; onStop and
         // onServiceDisconnected set the provider back to null.
         EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setCacheStatusProvider(audioCacheService);
         }

         // Both connections call startCacheSync, and each call cancels the task before it, so the
         // sync that runs last sees whichever services are connected by then.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // audioCacheService itself is kept until onStop; only the bound flag and the adapter's
         // provider are cleared here.
         cacheServiceBound = false;

         cacheStatusSource = null;

         keepsPlaylistInSync();

         EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setCacheStatusProvider(null);
         }
      }
   };

   // Toggles the current time text on and off.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // The view is found lazily by setCurrentTimeText, so it may still be null on early ticks.
         if (timeCurrentView != null)
         {
            // The current flag is applied first and then flipped, so consecutive ticks alternate
            // between visible and invisible.
            timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
            timeTextVisible = !timeTextVisible;
         }
      }
   });

   /**
    * Wraps the play intent as a service PendingIntent with flags 0. The caller supplies a fresh
    * request code because PendingIntents whose intents differ only in extras are otherwise treated
    * as the same one and reuse the first extras.
    */
   static PendingIntent createPlayPendingIntent(Context context,
           Playlist playlist,
           int trackIndex,
           String trackTitle,
           int requestCode)
   {
      Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);

      PendingIntent pendingIntent = PendingIntent.getService(context,
         requestCode,
         intent,
         0);

      return pendingIntent;
   }

   /**
    * The PLAY intent targets AudioService with the track index and player type 2, the playlist id
    * when a list is given, the manager's action prefix and the title when it is non-empty. It also
    * carries a PendingIntent that starts the manager's load of the saved playlist file.
    */
   private static Intent createPlayIntent(Context context,
           Playlist playlist,
           int trackIndex,
           String trackTitle)
   {
      Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.PLAY", null, context,
              AudioService.class);
      intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);

      // With a null playlist the id extra is left out.
      if (playlist != null)
      {
         intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_ID", playlist.id);
      }

      intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_MANAGER_PREFIX",
              Podcast34391_PlaylistManager.getActionPrefix());

      if (trackTitle != null && !trackTitle.isEmpty())
      {
         intent.putExtra("com.mivorio.dev603083.app843183.extra.TITLE", trackTitle);
      }

      Intent playlistLoadIntent = Podcast34391_PlaylistManager.createLoadIntent(context, "Podcast34391_playlist.json");
      // A new request code per call keeps each load PendingIntent separate from earlier ones.
      PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context,
         RequestCodeGenerator.next(),
         playlistLoadIntent,
         0);
      intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

      return intent;
   }

   /**
    * Builds the text for sharing a track. With a title, album, artist and date are added in
    * brackets, separated by commas, and the uri follows after a space; for example title "Intro"
    * with artist "Band" only gives "Intro (Band) " plus the uri. Without a title the uri alone is
    * used, and with neither the text is empty; in every case the result is wrapped in the
    * listening_to string.
    */
   private String buildTrackLabel(AudioItem item)
   {
      String buffer = "";
      if (item != null)
      {
         String value = item.title;
         if (value != null && value.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.date;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear)
            {
               String label = value + " (";
               if (hasAlbum)
               {
                  label += album;
                  if (hasArtist)
                  {
                     label += ", " + artist;
                  }
                  if (hasYear)
                  {
                     // The date string is parsed by DateParser and formatted as an abbreviated
                     // date in the user's locale.
                     Date date = DateParser.parse(year);
                     label += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
               }
               else
               {
                  if (hasArtist)
                  {
                     label += artist;
                     if (hasYear)
                     {
                        Date date = DateParser.parse(year);
                        label += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                     }
                  }
                  else
                  {
                     // Only the year is known.
                     Date date = DateParser.parse(year);
                     label += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
               }
               value = label + ")";
            }

            // Here value always holds the title, possibly with details, and one space joins it to
            // the uri.
            buffer = (value.length() > 0 ? value + " " : value) + item.uri;
         }
         else
         {
            // Without a title only a non-empty uri is used; otherwise buffer stays empty.
            String fileName = item.uri;
            if (fileName != null && fileName.length() > 0)
            {
               buffer = item.uri;
            }
         }
      }

      String message = getString(R.string.listening_to, buffer);

      return message;
   }

   /**
    * Lower-cases the fixed word and appends "_event", giving "podcast_event".
    */
   private static String analyticsEventName()
   {
      return String.format("%s_event", "Podcast".toLowerCase());
   }

   /**
    * Reports whether the device has a phone radio; a missing TelephonyManager counts as having
    * one, so the ringtone is not refused in that case.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephony == null)
      {
         return true;
      }
      int phoneType = telephony.getPhoneType();

      boolean phoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
      return phoneService;
   }

   private static boolean isExternalStorageMounted()
   {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      boolean mounted = "mounted".equals(Environment.getExternalStorageState());
      return mounted;
   }

   /**
    * Checks, in order, for mounted storage, a playlist, a valid index, a non-stream item and, for
    * ringtones only, a phone radio; each failure shows a toast and returns. On success
    * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
    * reports back through the RINGTONE_SET or ERROR broadcast.
    */
   private void setSystemSound(int trackIndex, int soundType)
   {
      if (!isExternalStorageMounted())
      {
         String message = getString(R.string.unable_to_set_no_external_storage,
                 soundTypeName(soundType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null)
      {
         Toast.makeText(this,
                 R.string.error_no_playlist,
                 Toast.LENGTH_LONG).show();
         return;
      }

      // An out-of-range index gives a null item and the could-not-get-item toast.
      AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (item != null)
      {
         if (item.type.isLiveStream())
         {
            String message = getString(R.string.unable_to_set_live_stream,
                    soundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
         }

         // Only a ringtone needs a phone; notification and alarm sounds are allowed on devices
         // without one.
         if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
         {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
         }

         Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_ITEM", item);
         intent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
         intent.putExtra("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_TYPE", soundType);
         startService(intent);
      }
      else
      {
         Toast.makeText(this,
                 R.string.error_could_not_get_selected_item,
                 Toast.LENGTH_LONG).show();
      }
   }

  /**
   * Maps the three RingtoneManager types to their display names for toast messages; any other
   * value throws IllegalArgumentException, and setSystemSound is only ever called with these
   * three.
   */
  private String soundTypeName(int soundType)
  {
    int messageId;

    switch (soundType)
    {
      case RingtoneManager.TYPE_ALARM:
        messageId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        messageId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        messageId = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return getString(messageId);
  }

   /**
    * Creates the adapter on first use and afterwards only swaps the playlist in, then restores the
    * saved scroll position. A pending auto-play runs only when both a playlist and the audio
    * service exist; it plays when the service is stopped, or paused on another list, and leaves a
    * playing service or one paused on this list alone.
    */
   private void setupList()
   {
      // Still null before onCreate has found the view.
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         // The cache service may not be bound yet; cacheConnection hands it to the adapter later.
         recyclerView.setAdapter(new EpisodeListAdapter(this,
                 this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast34391));
      }
      else
      {
         EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
            // A null cache service is not pushed here, so the adapter keeps its current provider
            // until onStop or a disconnect clears it.
            if (audioCacheService != null)
            {
               adapter.setCacheStatusProvider(audioCacheService);
            }
         }
      }

      // Runs on every rebuild, so a list reloaded by a broadcast returns to the row saved at the
      // last pause or refresh.
      restoreScrollPosition();

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean listMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            // Play when stopped, or when paused on another list.
            if (audioService.isStopped() || audioService.isPaused() && !listMatch)
            {
               playTrack(autoPlayTrack);
            }
            // Cleared even when nothing was played, so a later rebuild never starts this track.
            autoPlayTrack = -1;
         }
         else
         {
            // With no pending auto-play this returns early; autoPlayFirst is already false in that
            // case.
            if (!autoPlayFirst)
            {
               return;
            }
            boolean listMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !listMatch)
            {
               playTrack(0);
            }
         }

         autoPlayFirst = false;
      }
   }

   /**
    * True when the service holds the same playlist, whether or not it is playing; the audio
    * receiver drops every broadcast when this is false.
    */
   private boolean isPlayingThisPlaylist()
   {
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
      {
         return true;
      }

      return false;
   }

   /**
    * Precedence is the screen's playlist, then the service's order, then SEQUENTIAL when neither
    * exists.
    */
   private Playlist.PlayOrder getPlayOrder()
   {
      Playlist.PlayOrder order = null;

      if (order == null)
      {
         if (playlist != null)
         {
            order = playlist.playOrder;
         }
         else
         {
            if (audioService != null)
            {
               order = audioService.getPlayOrder();
            }
            else
            {
               order = Playlist.PlayOrder.SEQUENTIAL;
            }
         }
      }

      return order;
   }

   private void restoreScrollPosition()
   {
      // Reads the activity-private preferences, where saveListState writes the same key.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         final String INDEX_FIELD = "listIndex";

         // Scroll to previous location.
         int listIndex = preferences.getInt(INDEX_FIELD, 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, plus the playback state and current index when a playlist
    * exists; restoreScrollPosition reads back only the row.
    */
   private void saveListState()
   {
      if (layoutManager == null)
      {
         return;
      }

      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, as with an empty list or one row taller than the screen,
      // and is stored as 0.
      if (listIndex == -1)
      {
         listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         final String INDEX_FIELD = "listIndex";
         final String STATE_FIELD = "playerState";
         final String TRACK_FIELD = "currentTrack";

         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putInt(INDEX_FIELD, listIndex);
            if (playlist != null)
            {
               editor.putString(STATE_FIELD, playlist.playbackState.name());
               editor.putInt(TRACK_FIELD, playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are stored before onPause returns.
            editor.commit();
         }
      }
   }

   /**
    * Before Android 6 this permission is granted at install, so the answer is true; from Android 6
    * it asks Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWriteSettings = Settings.System.canWrite(this);
      }

      return canWriteSettings;
   }

   // Cached objects for the track info dialog.

   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * isNewBadHtml treats a uri equal to this value as not new, which makes onPrepareDialog skip
    * the stream metadata fetch for it.
    */
   volatile String lastBadHtml;

   // Objects for the long running track info task, so it can be cancelled.
   AudioItem pendingTrackInfoItem;
   /**
    * Held so onDestroy and the progress dialog's cancel can cancel it; showTrackInfo clears it
    * when a result arrives.
    */
   MetadataTask trackInfoLoader;

   /**
    * Expands the refresh item's action view when the item exists; otherwise it only sets
    * progressWhenReady, and onCreateOptionsMenu calls this again once the item is found, as
    * happens for calls made from onCreate.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else
      {
         progressWhenReady = true;
      }
   }

   /**
    * The flag is cleared even without an item, so a deferred start does not fire later.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * Builds a new root playlist with manual expansion, the current play order and repeat off,
    * makes it the manager's current playlist, then starts EXPAND with the four resource arrays and
    * save-after-expanding. The PLAYLIST_EXPANDED broadcast later replaces the shown list and stops
    * the animation started here; an ERROR_EXPANDING status stops it too.
    */
   private void refreshPlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Podcast34391_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Podcast34391/podcast_playlist_843183_603083_34391";
      expander.expandMode = Playlist.ExpandMode.MANUAL;
      // The order is taken from the current list so a refresh keeps the shuffle setting.
      expander.playOrder = getPlayOrder();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.detailClassName = "com.mivorio.dev603083.app843183.Podcast34391_Episode";
      Playlist rootPlaylist = expander.build();
      // The static current playlist is replaced before the service is started with the EXPAND
      // intent.
      Podcast34391_PlaylistManager.setCurrentPlaylist(rootPlaylist);

      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34391_track_files);
      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34391_track_titles);
      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34391_track_descriptions);
      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34391_track_types);
      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", "Podcast34391_playlist.json");
      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Asks the manager to load the saved playlist file, passing a maximum age in milliseconds:
    * 86400000 is 24 hours, and onCreate passes 0 when track info was open or pending. The answer
    * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long expiredAge)
   {
      Intent intent = new Intent("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.action.LOAD", null,
              this, Podcast34391_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", "Podcast34391_playlist.json");
      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredAge);

      startService(intent);
   }

   /**
    * Makes this playlist the manager's current one and asks for it to be written to the same file
    * loadPlaylist reads; it runs from onStop and after every PLAYLIST_LOADED.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.action.SAVE", null,
              this, Podcast34391_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.FILENAME", "Podcast34391_playlist.json");

      Podcast34391_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   /**
    * Applies the mode to the service and the playlist and stores its name, which
    * getDefaultRepeatMode reapplies after each load or expand. A toast appears only for a
    * non-empty message, so the menu entries, which pass null, change the mode silently while the
    * repeat button announces it.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      // getDefaultRepeatMode reads the same file and key.
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         if (message != null && message.length() > 0)
         {
            // The single toast is created once and then only re-texted and shown again.
            if (toast == null)
            {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * True while the track info dialog is open; saved across recreation, and in onCreate it forces
    * a playlist load with a maximum age of 0.
    */
   boolean showingTrackInfo;

   /**
    * Scroll offset inside the info dialog: saved in onSaveInstanceState, applied after the
    * description is set, and reset to 0 when fresh info is shown.
    */
   int trackInfoScrollY;

   /**
    * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
    */
   private View trackInfoView;

   /**
    * Stores the text for the bundle and shows it in a lazily found view; playTrack and onStop drop
    * the view so the next call looks it up again.
    */
   private void showStatusText(String text)
   {
      statusText = text;
      if (trackTitleView == null)
      {
         trackTitleView = findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * The playlist's current index moves first, so the list reflects the choice even when the
    * service is not connected yet. With an adapter item and a service, the list is pushed to the
    * service, marked as changed, and a play action starts with the index and any saved progress; a
    * bind follows if none exists.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setPlaylistChanged(true);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", index);

         if (audioCacheService != null)
         {
            int progress = audioCacheService.getProgress(item.uri);
            // A negative progress adds no SEEK_TO, so the track plays from the service's default
            // start; a value such as 120000 is passed on unchanged.
            if (progress >= 0)
            {
               intent.putExtra("com.mivorio.dev603083.app843183.extra.SEEK_TO", progress);
            }
         }

         startService(intent);

         // Dropped so the next showStatusText finds the view again.
         trackTitleView = null;

         // audioBinding is raised before binding so onStart does not bind a second time.
         if (!audioBound)
         {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Shows the service's position on the seek bar and time text, and reposts itself every 1000 ms
    * while the service plays; the loop ends on the first tick after playback stops or once the
    * seek bar is gone.
    */
   private Runnable progressUpdater = new Runnable()
   {
     @Override
     public void run()
     {
       if (audioService != null)
       {
         if (seekBar != null)
         {
           int seekPosition = audioService.getPosition();
           // -1 is shown as "0:00" rather than passed to the formatter.
           if (seekPosition != -1)
           {
             seekBar.setProgress(seekPosition);
             setCurrentTimeText(formatTime(seekPosition));
           }
           else
           {
             seekBar.setProgress(seekPosition);
             setCurrentTimeText("0:00");
           }

           boolean playing = audioService.isPlaying();
           if (playing)
           {
             // postDelayed on the seek bar uses the view's main-thread queue.
             seekBar.postDelayed(progressUpdater, 1000L);
           }
           return;
         }
         isDebugLogging();
       }
     }
   };

   // Fixed feature switches of this player.
   private static boolean isDebugLogging()
   {
      return false;
   }

   private static boolean isNowPlayingTextEnabled()
   {
      return false;
   }

   private static boolean isAutoPlayEnabled()
   {
      return false;
   }

   private static boolean keepsPlaylistInSync()
   {
      return true;
   }

   /**
    * The mode setRepeatMode last stored under REPEAT_MODE, or OFF when none is stored.
    */
   private Playlist.RepeatMode getDefaultRepeatMode()
   {
      // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
      // constant; setRepeatMode only ever stores mode.name().
      return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app843183.SoundBoardActivity", MODE_PRIVATE)
              .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }

   private static String formatTime(int position)
   {
      // The position is treated as milliseconds by TimeFormatter.formatMillis.
      return TimeFormatter.formatMillis(position);
   }

   private void setCurrentTimeText(String text)
   {
      // Found lazily because the view may not exist when the first update arrives.
      if (timeCurrentView == null)
      {
         timeCurrentView = findViewById(R.id.time_current);
      }
      if (timeCurrentView != null)
      {
         timeCurrentView.setText(text);
      }
   }

   /**
    * False without a cache service or with an empty path. The path is resolved through the given
    * service before the disk is checked.
    */
   private boolean cachedFileExists(AudioCacheService audioCacheService, String path)
   {
      // Short-circuiting keeps getFilePath from being called with a null or empty name.
      return audioCacheService != null && path != null && path.length() > 0
              && new File(audioCacheService.getFilePath(path)).exists();
   }

   /**
    * Each call cancels the task before it and starts a fresh one, which onStop cancels. execute
    * runs tasks one after another on AsyncTask's serial executor.
    */
   private void startCacheSync()
   {
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null)
      {
         // The task ignores its parameters, so an empty array is passed.
         cacheSyncTask.execute(new Void[0]);
      }
   }

   // Makes the service's playlist follow the given one, keeping the playing track where possible.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null)
         {
            Playlist.checkThread();
            // Both callers assign the field before calling, so playlist and newPlaylist are the
            // same object here; when the service's list already equals it, the index matching is
            // skipped and only the playback state is copied.
            if (!audioPlaylist.isEqualTo(playlist))
            {
               // A different playlist in the service is left alone, and this method returns
               // without handing it the new one.
               if (!audioPlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // If the service's own index still points at its current item, that same index is
               // used in the new list; otherwise the current item is searched in the new list
               // first as an item, then by uri. For example, a track playing at index 4 that moved
               // to index 6 after a refresh is found at 6.
               int audioIndex = audioPlaylist.getCurrentIndex();
               if (audioIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioIndex), audioService.getCurrentItem()))
               {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null)
                  {
                     audioIndex = newPlaylist.indexOfItem(serviceItem);
                     if (audioIndex == -1)
                     {
                        audioIndex = newPlaylist.indexOfUri(serviceItem.uri);
                     }
                  }
                  else
                  {
                     // With no current item in the service there is nothing to match, so the index
                     // becomes -1.
                     audioIndex = -1;
                  }
               }
               // An index of -1 or out of range leaves the new list's current index as it was.
               if (newPlaylist.isValidIndex(audioIndex))
               {
                  newPlaylist.setCurrentIndex(audioIndex);
               }
            }
            // onCreateEpisodeContextMenu reads playlist.playbackState, so copying it keeps the
            // menu in step with the player.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // When the service had no list at all, the new one is set without any index matching.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent class names come from the activity_000_classes string array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

   /**
    * Picks where the playlist comes from. If the manager is idle and the resource arrays need
    * expanding, a load is requested and the list waits for the broadcast; if they do not, the list
    * is built here and shown at once. If the manager is busy, its current list is shown and the
    * refresh animation starts while it expands. Saved state is restored first so these branches
    * can use it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
     super.onCreate(savedInstanceState);
     localBroadcaster = LocalBroadcastManager.getInstance(this);

     setToolbarTitle(R.string.Podcast34391_activity_title);

     recyclerView = findViewById(R.id.recycler);
     // Row changes do not alter the RecyclerView's own size.
     recyclerView.setHasFixedSize(true);
     layoutManager = new LinearLayoutManager(this);
     recyclerView.setLayoutManager(layoutManager);

      // Looked up only once per instance.
      if (appId == -1)
      {
         appId = ActivityIds.getId(this);
      }

      boolean fileUpdated = false;

      Intent intent;
      if (savedInstanceState != null)
      {
        // Restore any track information retrieval that was in progress.

        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        // The key must match the one onSaveInstanceState writes.
        lastBadHtml = savedInstanceState.getString("LastBad7Html");

        pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        // A track info fetch that was pending when the activity was destroyed marks the playlist
        // as needing a fresh load.
        fileUpdated = pendingTrackInfoItem != null;

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null)
        {
           showStatusText(statusText);
        }

        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction =  savedInstanceState.getBoolean("NeedRefreshAction");
        // These restored values are used by the busy-manager branch, which recomputes them only
        // for a fresh start.
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      intent = getIntent();
      if (intent != null)
      {
         // -1 by default, so only an explicit extra triggers auto-play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      // Always false at creation, so only an explicit track index plays by itself.
      autoPlayFirst = false;

     if (!Podcast34391_PlaylistManager.isLoadingOrExpanding(this))
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34391_track_types, R.array.Podcast34391_track_files);

        if (playlistExpandable)
        {
          needRefreshAction = true;

          // For example, recreating while the info dialog is open gives showingTrackInfo true and
          // a maximum age of 0; otherwise the file may be up to 86400000 ms, which is 24 hours,
          // old.
          long expiredAge = showingTrackInfo || fileUpdated
                  ? 0L : 86400000L;
          loadPlaylist(expiredAge);
        }
        else
        {
          // The four resource arrays become tracks of a list built synchronously, so setupList can
          // run at once without any manager broadcast.
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.path = "Podcast34391/podcast_playlist_843183_603083_34391";
          Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                  R.array.Podcast34391_track_files,
                  R.array.Podcast34391_track_titles,
                  R.array.Podcast34391_track_descriptions,
                  R.array.Podcast34391_track_types);
          trackExpander.expandMode = Playlist.ExpandMode.MANUAL;
          // A new instance has neither a playlist nor a service yet, so this gives SEQUENTIAL.
          trackExpander.playOrder = getPlayOrder();
          trackExpander.repeatMode = Playlist.RepeatMode.OFF;
          trackExpander.detailClassName = "com.mivorio.dev603083.app843183.Podcast34391_Episode";
          playlist = trackExpander.build();

          setupList();
        }
      }
      else
     {
       // Only a fresh start recomputes these; after recreation the bundle's values stand.
       if (savedInstanceState == null)
       {
          playlistExpandable =
            Playlist.isExpandable(this,
              R.array.Podcast34391_track_types,
              R.array.Podcast34391_track_files);
          needRefreshAction = playlistExpandable;
       }

       // While expanding, the animation is requested now and actually starts when the menu is
       // created.
       if (Podcast34391_PlaylistManager.isExpanding(this))
       {
          startRefreshAnimation();
       }

       // The list the manager holds is shown until its broadcast brings the one it is loading.
       playlist = Podcast34391_PlaylistManager.getCurrentPlaylist();
       // With no list yet, the screen stays empty until a manager broadcast arrives.
       if (playlist != null)
       {
          setupList();
       }
     }

      // Monitor the volume keys with Android's music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The banner goes into the contentAdLayout container; onDelayedAdLoad loads it again.
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
        // The rotation at creation is kept in initialRotation.
        initialRotation = display.getRotation();
      }
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      if (trackInfoLoader != null)
      {
         // cancel(true) may interrupt the worker thread, and dropping the task keeps a late result
         // from being matched to it.
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }
      pendingTrackInfoItem = null;

      // Unbinding already happened in onStop; here only the reference is dropped.
      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
     super.onRestoreInstanceState(savedInstanceState);
   }

  @Override
  public void onPause()
  {
    super.onPause();

    // Saves the scroll row and playback position each time the screen leaves the foreground.
    saveListState();

    configurationChanging = false;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Only a pending item is stored; onCreate then reads null and treats the fetch as finished.
    if (pendingTrackInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset can be read only from the live dialog view, so it is taken only while the
    // dialog is showing.
    if (showingTrackInfo && trackInfoView != null)
    {
      // Save the scrollview position.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);


    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The framework calls this only when it keeps the instance across a configuration change.
    configurationChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Reads the play mode, binds the audio service, starts and binds the cache service, re-merges
   * the cache files when that service is still bound, and registers the four receivers. Each bind
   * and each registration is skipped when already done, and onStop reverses all of them.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioBound && !audioBinding)
    {
      audioBinding = true;

      // The audio service is only bound, not started; BIND_AUTO_CREATE creates it for the binding.
      Intent intent = new Intent("com.mivorio.dev603083.app843183.audio.action.START",
      null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBinding)
    {
      cacheServiceBinding = true;

      Intent intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.START",
      null, getApplicationContext(), AudioCacheService.class);
      // Starting the cache service as well as binding it keeps it running after onStop unbinds.
      startService(intent);
      // BIND_IMPORTANT asks the system to raise the cache service to this screen's foreground
      // priority.
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else
    {
      // This branch also runs while a bind is still in progress, in which case the condition is
      // false and nothing happens.
      if (cacheServiceBound && audioCacheService != null)
      {
        audioCacheService.switchFile("audio_cache.dat");

        audioCacheService.mergeFile("Podcast34391_cache.dat");
      }
    }

    if (cacheServiceReceiver == null)
    {
       IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED");
       filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE");
       filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE");
       filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED");
       filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED");
       filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED");
       filter.addAction("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR");
       // An intent with no categories still matches, but one carrying any category other than
       // DEFAULT does not.
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       cacheServiceReceiver = new AudioCacheServiceReceiver();
       if (cacheServiceReceiver != null)
       {
         localBroadcaster.registerReceiver(cacheServiceReceiver, filter);
       }
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev603083.app843183.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcaster.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev603083.app843183.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcaster.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
       IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.PLAYLIST_LOADED");
       filter.addAction("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       filter.addAction("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.PLAYLIST_SAVED");
       filter.addAction("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
       filter.addAction("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       playlistReceiver = new PlaylistManagerReceiver();
       if (playlistReceiver != null)
       {
         localBroadcaster.registerReceiver(playlistReceiver, filter);
       }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    // Runs when a stopped screen comes back, before onStart binds again.
    super.onRestart();

    // Only manager-driven lists check the manager's saved status: EXPANDED re-runs the expansion
    // and returns, SAVED reloads with a 24-hour maximum age, and any other status does nothing.
    if (playlistExpandable)
    {
      AdLoader.resetInterstitial();

      PlaylistStatus status = Podcast34391_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * The order matters: the playlist is saved, the sync is cancelled, the audio service is unbound,
   * the adapter loses its provider, the cache save is requested while the service reference is
   * still held, and only then is the cache service unbound and dropped, followed by the receivers
   * and cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // The save is skipped while the manager is already saving or expanding, and for lists built
    // directly from resources.
    if (playlistExpandable && !Podcast34391_PlaylistManager.isSavingOrExpanding(this))
    {
       savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // audioBinding alone means bindService was called but the connection had not arrived;
    // unbindService is still needed to release it.
    if (audioBound || audioBinding)
    {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
    }

    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
    if (adapter != null)
    {
      adapter.setCacheStatusProvider(null);
    }

    // Runs before audioCacheService is set to null below, so it receives the current reference,
    // which may itself be null.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    if (cacheServiceBound || cacheServiceBinding)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;

      audioCacheService = null;
    }

    if (cacheServiceReceiver != null)
    {
      localBroadcaster.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcaster.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcaster.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcaster.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    // Also clears any deferred start, since the menu item may be stale when the screen returns.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    // -1 is taken to mean no swatch color.
    if (color != -1)
    {
      toolbarSwatchColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the player buttons by view id; play, pause and stop need the audio service, while
   * previous and next also work on the local list without it.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }

    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play pushes this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev603083.app843183.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 2);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service holds this list, the service moves back; otherwise only the local current
      // index moves and the rows are redrawn, and with no playlist a toast explains why nothing
      // happened.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        // MANUAL advance mode is used for a button press on the local list.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder and stores the result only on
      // the screen's playlist.
      if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL)
      {
        Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
        if (playlist != null)
        {
          playlist.playOrder = order;
        }
        return;
      }
      Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
      getString(R.string.audio_shuffle_is_off);
      if (playlist != null)
      {
        playlist.playOrder = order;
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step; with no playlist
      // the mode counts as OFF, so the first tap sets ONE_TRACK in the service and in preferences.
      Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Reacts to the audio service's broadcasts only while the service holds this playlist: state
   * changes redraw the rows, position changes update the seek bar and time text, and errors show
   * the message as status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ignore broadcasts about other playlists.
      if (!isPlayingThisPlaylist())
      {
        return;
      }

      if ("com.mivorio.dev603083.app843183.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev603083.app843183.extra.STATE");
        intent.getIntExtra("com.mivorio.dev603083.app843183.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.mivorio.dev603083.app843183.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra counts as 0.
          int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app843183.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTimeText(formatTime(seekPosition));
          return;
        }
        isDebugLogging();
        return;
      }

      if ("com.mivorio.dev603083.app843183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingTextEnabled();
        return;
      }

      if ("com.mivorio.dev603083.app843183.broadcast.TRACK_CHANGED".equals(action))
      {
        return;
      }

      if ("com.mivorio.dev603083.app843183.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
        if (message != null)
        {
          showStatusText(message);
        }
      }
    }
  }

  /**
   * Runs on AsyncTask's worker thread and returns a Boolean that says whether any cache state
   * changed; onPostExecute then redraws the rows if the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask
  {
     // Taken on the main thread when the task is made, because onStop and a new playlist null or
     // replace the screen's fields while doInBackground still runs.
     private final Playlist playlist = Podcast34391.this.playlist;
     private final AudioCacheService audioCacheService = Podcast34391.this.audioCacheService;
     private final AudioService audioService = Podcast34391.this.audioService;

     public CacheSyncTask()
     {
     }

     @Override
     protected final void onCancelled()
     {
     }

     @Override
     protected final Object doInBackground(Object[] params)
     {
        // Brings the cache states in line with the files on disk and the player state.
        boolean changed = false;

        if (playlist != null && audioCacheService != null)
        {
           // Storage availability is read once per run and used for every item.
           boolean storageReadable = StorageUtils.isStorageAvailable();
           boolean storageWritable = StorageUtils.canDownload();

           if (audioService != null)
           {
              // When the service plays another list, the current item is compared against
              // AudioItem.empty() instead, and the playing-status block at the end of the loop is
              // skipped because playlistMatch is false.
              boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
              AudioItem activeItem =
                 playlistMatch
                    ? audioService.getCurrentItem()
                    : AudioItem.empty();
              int listCount = playlist.size();
              // isCancelled is checked before each item, so a cancel from startCacheSync or onStop
              // stops the scan between items.
              for (int i = 0; i < listCount && !isCancelled(); i++)
              {
                 AudioItem item = playlist.getItem(i);
                 if (item != null)
                 {
                    String fileUri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(activeItem);

                    if (audioCacheService.hasItem(fileUri))
                    {
                       CacheItem cacheItem = audioCacheService.getItem(fileUri);

                       // An entry marked downloaded whose file is missing, or whose storage cannot
                       // be read, loses its in-cache mark.
                       if (cacheItem.downloaded)
                       {
                          boolean exists = storageReadable && cachedFileExists(audioCacheService, cacheItem.fileName);
                          if (!exists)
                          {
                             audioCacheService.setInCache(fileUri, false);
                             changed = true;
                          }
                       }
                       else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                       {
                          boolean exists = storageReadable && cachedFileExists(audioCacheService, cacheItem.fileName);
                          if (exists)
                          {
                             audioCacheService.setInCache(fileUri, true);
                          }
                          else
                          {
                             audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                          }

                          changed = true;
                       }

                       // The state is read from the same cacheItem object fetched at the top of
                       // this block.
                       CacheItem.CacheState state = cacheItem.state;

                       // Queued items start downloading only when storage is writable and the item
                       // is downloadable and not a live stream.
                       if (storageWritable && state == CacheItem.CacheState.QUEUED)
                       {
                          if (item.isDownloadable() && !item.type.isLiveStream())
                          {
                             audioCacheService.download(item.uri, false);
                          }
                       }
                       else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                               && (!playlistMatch || !isCurrentTrack))
                       {
                          audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                          changed = true;
                       }
                    }

                    // The current track takes STREAMING or PLAYING while the service plays, or
                    // PAUSED while it is paused; a stopped service leaves the status as it is.
                    if (playlistMatch && isCurrentTrack)
                    {
                       if (audioService.isPlaying())
                       {
                          audioCacheService.setStatus(fileUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                          changed = true;
                       }
                       else if (audioService.isPaused())
                       {
                          audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                          changed = true;
                       }
                    }
                 }
              }
           }
           else
           {
              // Without an audio service only the disk checks run, with the same rules as above;
              // no queued downloads start and no play states change.
              int listCount = playlist.size();
              for (int i = 0; i < listCount && !isCancelled(); i++)
              {
                 AudioItem item = playlist.getItem(i);
                 if (item != null)
                 {
                    String fileUri = item.uri;

                    if (audioCacheService.hasItem(fileUri))
                    {
                       CacheItem cacheItem = audioCacheService.getItem(fileUri);

                       if (cacheItem.downloaded)
                       {
                          boolean exists = storageReadable && cachedFileExists(audioCacheService, cacheItem.fileName);
                          if (exists)
                          {
                             continue;
                          }
                          audioCacheService.setInCache(fileUri, false);
                       }
                       else
                       {
                          if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                          {
                             continue;
                          }
                          boolean exists = storageReadable && cachedFileExists(audioCacheService, cacheItem.fileName);
                          if (exists)
                          {
                             audioCacheService.setInCache(fileUri, true);
                          }
                          else
                          {
                             audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                          }
                       }
                       // Reached only by entries that were repaired, since matching ones continue
                       // before this line.
                       changed = true;
                    }
                 }
              }
           }
        }
        else if (playlist != null)
        {
          AudioCacheService service = audioCacheService;
        }

        // Autoboxed to the Boolean that onPostExecute reads.
        return changed;
     }

     @Override
     protected final void onPostExecute(Object result)
     {
        // doInBackground always returns a boxed boolean, so this cast holds.
        Boolean changed = (Boolean) result;

        if (!isCancelled() && changed && recyclerView != null)
        {
           RecyclerView.Adapter adapter = recyclerView.getAdapter();
           if (adapter != null)
           {
              adapter.notifyDataSetChanged();
           }
        }
     }
  }

  /**
   * Handles cache service broadcasts: status changes redraw the rows, a deletion of a track in
   * this list shows a toast, a loaded cache file triggers a fresh sync and redraw, and errors with
   * text are shown as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      keepsPlaylistInSync();

      String action = intent.getAction();

      String uri;

      if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DOWNLOADED".equals(action)
              || "com.mivorio.dev603083.app843183.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (playlist != null)
          {
            playlist.indexOfUri(uri);
          }
        }
      }
      else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.DELETED".equals(action))
      {
        uri = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (playlist != null)
          {
            int index = playlist.indexOfUri(uri);
            if (index != -1)
            {
              Toast.makeText(Podcast34391.this,
                      R.string.downloaded_file_deleted,
                      Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.FILENAME");
        // Only these two names trigger a resync, and they are the same two files that onStart and
        // cacheConnection switch to and merge.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast34391_cache.dat")))
        {
          startCacheSync();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.mivorio.dev603083.app843183.AudioCache.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev603083.app843183.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0)
        {
          Toast.makeText(Podcast34391.this,
                  message,
                  Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * A loaded or expanded list from the manager replaces the shown list, gets the saved repeat mode
   * and the current play order, is synced into the audio service and rebuilds the adapter. A
   * failed load falls back to a full expand, and both a finished expand and an ERROR_EXPANDING
   * status stop the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the list is replaced, so it compares the service's list with the old
        // screen list; a service with no list counts as a match.
        boolean playlistMatch = audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        // Read from the old list before it is replaced, so a reload keeps the shuffle setting.
        Playlist.PlayOrder playMode = getPlayOrder();

        Playlist manager = Podcast34391_PlaylistManager.getCurrentPlaylist();
        if (manager != null)
        {
          playlist = manager;

          playlist.repeatMode = repeatMode;
          playlist.playOrder = playMode;

          // When playlistMatch holds, the new list is also pushed below, even if
          // syncServicePlaylist returned early because the service's list did not match the new
          // one.
          syncServicePlaylist(playlist);

          setupList();

          // Each loaded list is written back through the manager straight away.
          savePlaylist();

          if (playlistMatch)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          isAutoPlayEnabled();
          isDebugLogging();
          keepsPlaylistInSync();
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A failed load falls back to a full expand from the resource arrays, which shows the
        // refresh animation.
        refreshPlaylist();
      }
      else if ("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistMatch = audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.PlayOrder playMode = getPlayOrder();

        Playlist manager = Podcast34391_PlaylistManager.getCurrentPlaylist();
        if (manager != null)
        {
          playlist = manager;

          playlist.repeatMode = repeatMode;
          playlist.playOrder = playMode;

          syncServicePlaylist(playlist);

          setupList();

          if (playlistMatch)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          keepsPlaylistInSync();
          supportInvalidateOptionsMenu();
        }

        // Runs even when the manager had no list, so the animation never stays on after an
        // expansion finishes.
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Do nothing.
      }
      else if ("com.mivorio.dev603083.app843183.Podcast34391.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString =
                intent.getStringExtra("com.mivorio.dev603083.app843183.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.mivorio.dev603083.app843183.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev603083.app843183.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * The share item is kept and always shown as an icon only when shareMenuEnabled; the refresh
   * item is kept only when needRefreshAction, and a refresh requested earlier starts now that the
   * item exists. The base class finishes the menu using the same inflater.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
     MenuInflater inflater = getMenuInflater();
     inflater.inflate(R.menu.podcast_list_options_menu, menu);

     if (shareMenuEnabled)
     {
        MenuItem share = menu.findItem(R.id.share);
        if (share != null)
        {
           share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           if (share != null)
           {
              share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              share.setIcon(R.drawable.ic_share_black_24dp);
           }
        }
     }
     else
     {
        menu.removeItem(R.id.share);
     }

     if (needRefreshAction)
     {
       refreshMenuItem = menu.findItem(R.id.refresh);
       if (progressWhenReady)
       {
         startRefreshAnimation();
       }
     }
     else
     {
       // Cleared so later animation calls defer instead of touching a removed item.
       refreshMenuItem = null;
       menu.removeItem(R.id.refresh);
     }

     return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * The goto_current_track item shows only when the service holds this playlist and it has a
   * current index; supportInvalidateOptionsMenu calls after connection and after each list load
   * make this run again.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null)
    {
      menuItem.setVisible(playlist != null && audioService != null
              && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.getCurrentIndex() != -1);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true for every action it handles; the shuffle entries leave handled false, so
   * super.onOptionsItemSelected still runs for them, as it does for unknown ids.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    boolean handled = false;

    switch (item.getItemId())
    {
      default:
         break;

      case R.id.refresh:
        // The scroll row is saved first so setupList restores it after the expanded list arrives.
        saveListState();
        refreshPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;

      // Opens the episode screen for the service's current track with CLEAR_TOP; the manager's
      // static current playlist is set to this list before the activity starts.
      case R.id.goto_current_track:
        handled = true;

        boolean error = true;
        if (playlist != null && audioService != null)
        {
          boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          if (playlistMatch && currentIndex != -1)
          {
            intent = new Intent(this, Podcast34391_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast34391_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);

            error = false;
          }
        }

        if (error)
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        break;

      case R.id.stop:
        handled = true;
        if (audioService != null)
        {
          intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // First submenu.

      case R.id.repeat_mode_off:
        // The repeat submenu changes the mode silently and counts as handled only when a playlist
        // exists.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // Second submenu.

      case R.id.shuffle_mode_on:
        {
          Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
          if (playlist != null)
          {
            playlist.playOrder = order;
          }
          break;
        }

      case R.id.shuffle_mode_off:
        {
          Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
          if (playlist != null)
          {
            playlist.playOrder = order;
          }
          break;
        }

      // Prefers the service's now-playing text and current item's uri, then a label for the list's
      // current item, and falls back to the app name. For example, now-playing "Track A" with uri
      // u gives the listening_to text for "Track A", a space and u.
      case R.id.share:
        {
          String value = "";

          if (audioService != null && audioService.hasCurrentTrack())
          {
            String nowPlaying = audioService.getNowPlayingText();

            // Text equal to the no_track string is treated as no text.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            {
              value = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              if (value.length() > 0)
              {
                value += " ";
              }
              value += audioItem.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            value = buildTrackLabel(playlist.getCurrentItem());
          }

          String shareText = value.length() == 0
                  ? getString(R.string.listening_to, ActivityIds.getName(this, appId))
                  : value;

          intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
          startActivity(intent);

          handled = true;
        }
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Result callback of every track info loader. It clears the loader and pending item, then posts
   * to the main thread's handler, which removes the progress dialog, fills the fields, resets the
   * scroll and shows the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackData metadata)
  {
    trackInfoLoader = null;
    pendingTrackInfoItem = null;

    // Posting makes the dialog work run on the main thread's queue whatever thread the loader
    // calls back on.
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          applyTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * With real metadata, the stream's song title follows the item title after a blank line, and the
   * stream text gets five lines: online status, current and unique listeners, peak, maximum and
   * bitrate. Otherwise only the item title is used. Artist, album and year are always set empty
   * and the description comes from the item.
   */
  private void applyTrackInfo(AudioItem item, TrackData metadata)
  {
    String shoutcastText;
    // The comparison is by reference with the object TrackData.empty() returns.
    if (metadata != null && metadata != TrackData.empty())
    {
      // line.separator is the platform's line break, "\n" on Android.
      final String terminator = System.getProperty("line.separator");

      trackInfoTitle = metadata.getSongTitle().length() > 0
              ? item.title + terminator + terminator + metadata.getSongTitle()
              : item.title;

      StringBuilder buffer = new StringBuilder();
      buffer.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      buffer.append(terminator);
      buffer.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
      buffer.append(terminator);
      buffer.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
      buffer.append(terminator);
      buffer.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
      buffer.append(terminator);
      buffer.append(getString(R.string.metadata_bitrate, metadata.bitrate));

      shoutcastText = buffer.toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isNewBadHtml(String text)
  {
    // A null text is never new.
    boolean isNew = text != null && !text.equals(lastBadHtml);
    return isNew;
  }

  /**
   * Managed dialogs: onCreateDialog runs once per id and onPrepareDialog before each show, until
   * removeDialog discards the instance so the next showDialog builds it again. Id 2 is the info
   * dialog and id 3 the progress dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case 2:
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Both OK and cancel clear the flag, so a closed dialog is not saved as open.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case 3:
        {
          ProgressDialog progress = new ProgressDialog(this);
          dialog = progress;
          progress.setMessage(getString(R.string.getting_track_info));
          progress.setIndeterminate(true);

          progress.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              // Cancelling acts only while a loader runs; it then cancels the loader and removes
              // the dialog so the next request builds it afresh.
              if (trackInfoLoader != null)
              {
                trackInfoLoader.cancel(true);
                trackInfoLoader = null;
                pendingTrackInfoItem = null;
                removeDialog(3);
              }
            }
          });
        }
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Each time the progress dialog shows, a loader is started for the pending item according to its
   * kind; each time the info dialog shows, its views are filled from the cached fields.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 3:
        {
          final AudioItem item = pendingTrackInfoItem;
          if (item != null)
          {
            // For a live stream, metadata is fetched only when the uri differs from lastBadHtml;
            // otherwise the info dialog opens at once with empty metadata.
            if (item.type.isLiveStream())
            {
               if (isNewBadHtml(item.uri))
               {
                  pendingTrackInfoItem = item;

                  StreamMetadataTask.DownloadListener listener = new StreamMetadataTask.DownloadListener()
                  {
                     @Override
                     public void onMetadataLoaded(TrackData metadata)
                     {
                        showTrackInfo(item, metadata);
                     }

                     @Override
                     public void onError(String text, int code)
                     {
                        showTrackInfo(item, TrackData.empty());
                     }
                  };

                  StreamMetadataTask task = new StreamMetadataTask(listener);
                  trackInfoLoader = task;
                  task.execute(new String[] { item.uri });
               }
               else
               {
                  showTrackInfo(item, TrackData.empty());
               }
            }
            else
            {
               // For non-stream items the listener opens the dialog with empty metadata, so it
               // shows the item's title and description.
               pendingTrackInfoItem = item;

               TrackInfoListener listener = new TrackInfoListener()
               {
                  @Override
                  public void onTrackInfoLoaded(TrackInfo trackInfo)
                  {
                     showTrackInfo(item, TrackData.empty());
                  }
               };

               // Assets are opened from the app's assets, under the playlist folder when one is
               // set; openFd throws IOException for a missing or compressed asset, and then the
               // state is cleared and empty info is shown.
               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoLoader = task;
                  try
                  {
                     String filename = item.uri;

                     String subrootPath = playlist != null ? playlist.folder : null;
                     // For example, folder "podcasts" with uri "ep1.mp3" gives "podcasts/ep1.mp3",
                     // and an empty folder gives "ep1.mp3".
                     String fullPath = subrootPath != null && !"".equals(subrootPath)
                             ? subrootPath + "/" + filename
                             : filename;

                     task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();

                     trackInfoLoader = null;
                     pendingTrackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(item, TrackData.empty());
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Other local items are read by their uri.
                  LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                  trackInfoLoader = task;
                  task.execute(new String[] { item.uri });
               }
            }
          }
          else
          {
            // Nothing to load, so just close the progress dialog.
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3);
                }
              });
            }
          }
        }
        break;

      case 2:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleView = trackInfoView.findViewById(R.id.title_text);
          if (titleView != null)
          {
            // An empty or missing title is replaced by the track_has_no_title text.
            titleView.setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
          // Each section follows the same rule: heading, divider and text are shown together when
          // the value is non-empty and all set GONE otherwise.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeaderView != null)
            {
              artistHeaderView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null)
            {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null)
            {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeaderView != null)
            {
              artistHeaderView.setVisibility(View.GONE);
            }
            if (artistLineView != null)
            {
              artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null)
            {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeaderView != null)
            {
              albumHeaderView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null)
            {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null)
            {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeaderView != null)
            {
              albumHeaderView.setVisibility(View.GONE);
            }
            if (albumLineView != null)
            {
              albumLineView.setVisibility(View.GONE);
            }
            if (albumTextView != null)
            {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeaderView != null)
            {
              yearHeaderView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null)
            {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null)
            {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeaderView != null)
            {
              yearHeaderView.setVisibility(View.GONE);
            }
            if (yearLineView != null)
            {
              yearLineView.setVisibility(View.GONE);
            }
            if (yearTextView != null)
            {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeaderView != null)
            {
              shoutcastHeaderView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null)
            {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null)
            {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeaderView != null)
            {
              shoutcastHeaderView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null)
            {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null)
            {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeaderView != null)
            {
              descriptionHeaderView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null)
            {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null)
            {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Scrolling is posted so it runs after layout has measured the new description;
                // scrolling earlier could be clamped to the old content height.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeaderView != null)
            {
              descriptionHeaderView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null)
            {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null)
            {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
    }
  }

  /**
   * Request code 50 returns from the write-settings screen, which gives no grant result, so the
   * permission is checked again; the result code is not used. On success the pending sound resumes
   * through setSoundWithPermission, which may still ask for storage permission.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingSoundType != -1 && pendingTrackIndex != -1)
        {
          setSoundWithPermission(pendingSoundType, pendingTrackIndex);
        }
      }
      else
      {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, resultIntent);
  }

  @Override
  public void onRequestPermissionsResult(
           int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from setSoundWithPermission; an empty grantResults array, as when the
    // prompt is interrupted, counts as refused.
    switch (requestCode)
    {
      case CONTEXT_GROUP_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_GROUP_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_GROUP_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending pair is cleared after every answer, including codes handled by super.
    this.pendingSoundType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * The item id is the row position and the group picks the action; an id of -1 and unknown groups
   * go to super, and every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    if (trackIndex == -1)
    {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();

    Intent intent;

    switch (groupId)
    {
      case CONTEXT_GROUP_RINGTONE:
        // Setting a sound needs the write-settings permission first and then storage permission,
        // each asked for in turn when missing.
        if (canSetRingtone)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(CONTEXT_GROUP_RINGTONE, trackIndex);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, trackIndex);
          }
        }
        break;

      case CONTEXT_GROUP_NOTIFICATION:
        if (canSetNotification)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(CONTEXT_GROUP_NOTIFICATION, trackIndex);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, trackIndex);
          }
        }
        break;

      case CONTEXT_GROUP_ALARM:
        if (canSetAlarm)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(CONTEXT_GROUP_ALARM, trackIndex);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, trackIndex);
          }
        }
        break;

      case CONTEXT_GROUP_SHARE:
      {
        if (shareEnabled)
        {
          intent = null;

          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              // The label is always wrapped in the listening_to text, so the share text is built
              // from this item.
              String value = buildTrackLabel(audioItem);

              String shareText = value.length() == 0
                      ? getString(R.string.listening_to, ActivityIds.getName(this, appId))
                      : value;

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      }

      case CONTEXT_GROUP_SHOW_INFO:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            // The item is stored before showDialog, because onPrepareDialog reads it to start the
            // loader.
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;

      case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          // Only downloadable, non-stream items qualify. The play PendingIntent goes to the cache
          // service, by direct call when bound or inside a DOWNLOAD intent with AUTOPLAY true when
          // not.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // A fresh request code keeps the PendingIntents for different tracks distinct.
            int requestCode = RequestCodeGenerator.next();
            PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            if (playIntent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
              }
              else
              {
                intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY_INTENT", playIntent);
                startService(intent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case CONTEXT_GROUP_PLAY:
      // Play and stream entries both go through playTrack.
      case CONTEXT_GROUP_STREAM:
        {
          playTrack(trackIndex);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }

      case CONTEXT_GROUP_DOWNLOAD:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // An unbound cache service gets a DOWNLOAD intent with AUTOPLAY false; a bound one is
            // called directly.
            if (audioCacheService == null)
            {
              intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev603083.app843183.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
            {
              audioCacheService.download(audioItem.uri, false);
            }
          }
        }
        break;

      case CONTEXT_GROUP_STOP_DOWNLOAD:
        // Cancelling needs the bound service; otherwise the entry does nothing.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case CONTEXT_GROUP_DELETE:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            if (audioCacheService == null)
            {
              intent = new Intent("com.mivorio.dev603083.app843183.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev603083.app843183.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            else
            {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;

      case CONTEXT_GROUP_PAUSE:
        // Pause and stop apply only to the row that is the service's current track on this list.
        if (audioService != null && playlist != null
           && playlist.isSamePlaylist(audioService.getPlaylist())
           && playlist.isCurrentIndex(trackIndex))
        {
          audioService.playerType = 2;
          audioService.setPlaylistChanged(true);

          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case CONTEXT_GROUP_STOP:
        if (audioService != null && playlist != null
           && playlist.isSamePlaylist(audioService.getPlaylist())
           && playlist.isCurrentIndex(trackIndex))
        {
          audioService.playerType = 2;
          audioService.setPlaylistChanged(true);

          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // Rewinding the current track seeks the player to 0 and clears its saved progress; any other
      // track only has its saved progress cleared, which needs the cache service. For example, a
      // paused-elsewhere track with saved progress 90000 becomes 0, and its menu no longer offers
      // rewind because that needs progress above 0.
      case CONTEXT_GROUP_REWIND:
        if (audioService != null && playlist != null)
        {
          boolean rewound = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);

            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            }
            rewound = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            rewound = true;
          }

          if (rewound)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Both analytics values are fixed for this screen.
    return getString(R.string.Podcast34391_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  /**
   * Created while the activity is constructed on the main thread, so its posts run on the UI
   * thread; showTrackInfo and onPrepareDialog use it.
   */
  private final Handler handler = new Handler();

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

  @Override
  public final void onEpisodeClick(int position)
  {
     // RecyclerView reports -1 for a row that no longer has a position, so such clicks are
     // ignored.
     if (position < 0)
     {
        return;
     }

    Intent intent = new Intent(this, Podcast34391_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);

    // The episode screen is launched through an ActivityLaunchTask passed to
    // AdLoader.showInterstitial, after the manager's current playlist is set to this list.
    Podcast34391_PlaylistManager.setCurrentPlaylist(playlist);

    AdLoader.showInterstitial(this, new ActivityLaunchTask(this, intent));
  }

  /**
   * Builds each row's menu. Without the cache service only share is offered. Otherwise the row
   * takes one of two paths: playable items, meaning local, not downloadable or already downloaded,
   * get play, pause, stop, rewind and delete entries; remote items not yet downloaded get
   * download, cancel, stream, pause, stop and rewind entries based on their cache state.
   */
  @Override
  public final void onCreateEpisodeContextMenu(ContextMenu menu, int position)
  {
     if (playlist != null && playlist.isValidIndex(position))
     {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
           menu.setHeaderTitle(item.title);
        }
        else
        {
           menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null)
        {
           // The row counts as current only when the service holds this list and the row is its
           // current index.
           boolean currentTrack = audioService != null
              && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position);

           // The negation sends null items, local files, items that are not downloadable and items
           // already downloaded to the playable path; for example a downloaded remote episode
           // lands here and gets a delete entry.
           if (!(item != null
              && item.isDownloadable()
              && !item.isLocalFile()
              && !audioCacheService.isDownloaded(item.uri)))
           {
              // Read from the playlist, whose playback state syncServicePlaylist copies from the
              // service.
              AudioService.PlaybackState state = playlist.playbackState;

              // Play is offered unless this row is current and already playing.
              if (!currentTrack || state != AudioService.PlaybackState.Playing)
              {
                 menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
              }
              if (currentTrack)
              {
                 // On the current row, pause appears while Playing or Preparing, stop unless
                 // Stopped, and rewind when the position is above 0.
                 if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                 {
                    menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                 }
                 if (state != AudioService.PlaybackState.Stopped)
                 {
                    menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                 }
                 if (audioService != null && audioService.getPosition() > 0)
                 {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                 }
              }
              else
              {
                 // Other rows offer rewind only when saved progress is above 0.
                 int progress = audioCacheService.getProgress(item.uri);
                 if (progress > 0)
                 {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                 }
              }

              if (item != null && audioCacheService.isDownloaded(item.uri))
              {
                 menu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
              }
           }
           else
           {
              if (downloadActionEnabled)
              {
                 String fileUri = item.uri;
                 CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
                 // Download entries need a state other than QUEUED, DOWNLOADING, DOWNLOADED or
                 // PLAYING; download-and-play is also left out while STREAMING, so a streaming row
                 // gets only "download".
                 boolean download = state != CacheItem.CacheState.QUEUED
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING;

                 if (download)
                 {
                    if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                    {
                       menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                 }
              }

              String fileUri = item.uri;
              CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
              // Cancel is offered only while the file is downloading.
              boolean cancel = state == CacheItem.CacheState.DOWNLOADING;
              if (cancel)
              {
                 menu.add(CONTEXT_GROUP_STOP_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
              }

              fileUri = item.uri;
              state = audioCacheService.getStatus(fileUri);
              // Stream is offered unless the row is already streaming, downloading, downloaded or
              // playing.
              boolean stream = state != CacheItem.CacheState.STREAMING
                 && state != CacheItem.CacheState.DOWNLOADING
                 && state != CacheItem.CacheState.DOWNLOADED
                 && state != CacheItem.CacheState.PLAYING;

              if (stream)
              {
                 menu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
              }

              // This path uses the service's live flags rather than the playlist's copied state;
              // currentTrack is true only with a non-null service.
              if (currentTrack && audioService.isPlaying())
              {
                 menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
              }
              if (currentTrack && (audioService.isPlaying() || audioService.isPaused()))
              {
                 menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                 if (audioService != null && audioService.getPosition() > 0)
                 {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                 }
              }
              else
              {
                 int progress = audioCacheService.getProgress(item.uri);
                 if (progress > 0)
                 {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                 }
              }
           }
        }

        // Share is added whenever enabled, even without the cache service.
        if (shareEnabled)
        {
           menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
     }
  }
}
