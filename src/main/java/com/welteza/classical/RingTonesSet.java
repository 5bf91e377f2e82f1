/*
 * Lets the user make one bundled audio resource the phone's ringtone, notification sound, alarm or
 * a contact's ringtone, and keeps a coin balance in shared preferences that rewarded Unity Ads
 * videos raise. The constructor finds the views and wires their click handlers. Each handler
 * checks write-settings, storage or contacts permission and either asks for it with the ring type
 * or 100 as request code, or goes straight to setRing. setRing copies the resource to external
 * storage once, then setUserCustomVoice adds or updates the media store row and applies the sound.
 * The coin count, isVideo and the views are shared between click handlers and the ad listener.
 */
package com.welteza.classical;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import modle.MyConstants;
import modle.MyRing;

/**
 * Holds the host activity for its whole life and acts through it: views come from its layout, and
 * permission and pick results come back to it under the request codes used here.
 */
public class RingTonesSet {
    Activity context;
    /**
     * Gives both the file name for the copied file and toasts, and the raw resource id that
     * setRing reads.
     */
    MyRing myRing;
    LinearLayout more1, settingll, notifill, alerm, phone;
    RelativeLayout contanct;
    SharedPreferences sharedPreferences;
    /**
     * One editor serves every commit, so each coin change is written the moment it happens.
     */
    SharedPreferences.Editor editor;
    AlertDialog.Builder alertDialog;
    TextView coinstv;
    /**
     * Coin balance, read from preferences with a default of 5, and changed by +10 after an
     * unskipped ad or -10 after a paid contact assignment.
     */
    int coins;
    /**
     * Built on first use in requestWriteSettings and reused after that.
     */
    Intent intent;
    /**
     * Set by the contact handler; when true, a successful contact assignment charges 10 coins.
     */
    boolean isVideo;

    /**
     * initView must run before setViewData, because setViewData sets text and listeners on the
     * views that initView finds.
     */
    public RingTonesSet(Activity context, MyRing ring) {
        this.context = context;
        this.myRing = ring;
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        initView();
        setViewData();
    }

    /**
     * unityAdsListener is a field initializer, so it already exists when this runs inside the
     * constructor.
     */
    void initView() {
        UnityAds.initialize(context, "YOUR_UNITY_GAME_ID", unityAdsListener);
        UnityAds.setListener(unityAdsListener);

        // The dialog is only built here; the contact handler shows it, and its positive button
        // plays the rewarded video whose finish callback adds coins.
        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.ringi_info_rewadTip));
        alertDialog.setMessage(context.getString(R.string.ringi_info_rewadContent));
        alertDialog.setNegativeButton(context.getString(R.string.ringi_info_rewadCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alertDialog.setPositiveButton(context.getString(R.string.ringi_info_rewadOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UnityAds.show(context, "rewardedVideo");
            }
        });

        coinstv = context.findViewById(R.id.setring_coinscount);
        more1 = context.findViewById(R.id.ring_info_more1);
        settingll = context.findViewById(R.id.ring_info_settingll);
        notifill = context.findViewById(R.id.ring_info_notifill);
        contanct = context.findViewById(R.id.ring_info_contactr);
        alerm = context.findViewById(R.id.ring_info_alerm);
        phone = context.findViewById(R.id.ring_info_phone);
    }

    /**
     * Each click handler follows the same order: API check, then permission, then setRing with
     * that button's ring type and no contact id or name.
     */
    void setViewData() {
        coins = sharedPreferences.getInt(MyConstants.COINS, 5);
        coinstv.setText(coins + " x ");
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button's request code is its ring type. On API 23 and up, write-settings
                // access is checked first because setting a system default needs it. Storage
                // permission is checked second because the file copy needs it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context)) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_RINGTONE);
                        } else {
                            setRing(myRing.getName(), RingtoneManager.TYPE_RINGTONE, null, null);
                        }
                    } else
                        requestWriteSettings(RingtoneManager.TYPE_RINGTONE);
                } else
                    setRing(myRing.getName(), RingtoneManager.TYPE_RINGTONE, null, null);

            }
        });

        notifill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context)) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_NOTIFICATION);
                        else
                            setRing(myRing.getName(), RingtoneManager.TYPE_NOTIFICATION, null, null);
                    } else {
                        requestWriteSettings(RingtoneManager.TYPE_NOTIFICATION);
                    }
                } else
                    setRing(myRing.getName(), RingtoneManager.TYPE_NOTIFICATION, null, null);
            }
        });

        alerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context)) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_ALARM);
                        else
                            setRing(myRing.getName(), RingtoneManager.TYPE_ALARM, null, null);
                    } else {
                        requestWriteSettings(RingtoneManager.TYPE_ALARM);
                    }
                } else
                    setRing(myRing.getName(), RingtoneManager.TYPE_ALARM, null, null);


            }
        });

        contanct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance is read again on each click because the ad listener and contact
                // assignment change it after construction. Trace: coins 5 with no ad ready opens
                // the picker free; coins 5 with an ad ready shows the reward dialog; coins 15
                // opens the picker and marks the assignment as costing 10.
                coins = sharedPreferences.getInt(MyConstants.COINS, 5);
                if (!UnityAds.isReady() && coins <= 5) {
                    isVideo = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED) {
                            checkPermission(Manifest.permission.READ_CONTACTS, 100);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    ContactsContract.Contacts.CONTENT_URI);
                            context.startActivityForResult(intent, 100);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        context.startActivityForResult(intent, 100);
                    }
                    // The SDK is initialized again here, so an ad may be ready on a later click.
                    UnityAds.initialize(context, "YOUR_UNITY_GAME_ID", unityAdsListener);
                    UnityAds.setListener(unityAdsListener);
                } else {
                    isVideo = true;
                    if (coins > 5) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                checkPermission(Manifest.permission.READ_CONTACTS, 100);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        ContactsContract.Contacts.CONTENT_URI);
                                context.startActivityForResult(intent, 100);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    ContactsContract.Contacts.CONTENT_URI);
                            context.startActivityForResult(intent, 100);
                        }
                    } else {
                        alertDialog.show();
                    }
                }
            }
        });

        more1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only starts the store search when some installed app can handle the market URI,
                // so devices without one do nothing instead of throwing.
                Uri uri = Uri.parse("market://search?q=pub:Sample Audio Works");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                if (it.resolveActivity(context.getPackageManager()) != null)
                    context.startActivity(it);
            }
        });
    }

    /**
     * When the system says a rationale should be shown, this only shows a toast and asks for
     * nothing, so the user has to press the button again. Otherwise the request goes out, and the
     * activity gets the result under requestCode.
     */
    void checkPermission(String permission, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                permission)) {

            Toast.makeText(context, "Authorization failed", Toast.LENGTH_SHORT).show();
        } else {

            ActivityCompat
                    .requestPermissions(
                            context,
                            new String[]{permission},
                            requestCode);
        }
    }

    /**
     * The same cached intent serves every ring type; only the request code passed to
     * startActivityForResult differs.
     */
    void requestWriteSettings(int requestCode) {

        if (intent == null) {
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivityForResult(intent, requestCode);

    }

    // Copies the raw resource to external storage before registering it as a ringtone
    void setRing(String name, int type, String id, String customname) {
        // Files go to a fixed folder under external storage, so the same ring name always maps to
        // the same path.
        String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/";
        final File systemDir = new File(sdpath);
        if (!systemDir.exists()) {
            systemDir.mkdirs();
        }

        final File picxDir = new File(sdpath + "/picx");
        if (!picxDir.exists()) {
            picxDir.mkdirs();
        }

        final File file = new File(sdpath + "/picx", name);
        // A file already present is reused as-is and no copy happens; only a missing file is
        // copied from the raw resource.
        if (!file.exists()) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                inputStream = context.getResources().openRawResource(myRing.getId());

                int size = 0;
                fileOutputStream = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                // read returns -1 at end of stream, so the loop writes 1024-byte chunks until
                // then.
                while ((size = inputStream.read(buf)) > 0) {
                    fileOutputStream.write(buf, 0, size);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy closes both streams and drops the partial file, so nothing is
                // registered now and the next call copies again.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
                file.delete();
                return;
            }
        }

        // Reached only when the file existed or the copy finished; the failed-copy branch returned
        // above.
        setUserCustomVoice(file.getAbsolutePath(), type, id, customname);
    }

    /**
     * Toasts name the ring without its last four characters, so "rain.mp3" shows as "rain". The
     * three ring types toast before the database is touched. Any other type, such as 100 for
     * contacts, just gets IS_RINGTONE and no toast here.
     */
    private void setUserCustomVoice(String path, int type, String id, String customname) {
        File sdfile = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                Toast.makeText(context, myRing.getName().substring(0, myRing.getName().length() - 4) + context.getText(R.string.ringi_info_setringtoast), Toast.LENGTH_SHORT).show();
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                Toast.makeText(context, myRing.getName().substring(0, myRing.getName().length() - 4) + context.getText(R.string.ringi_info_setnotifitoast),
                        Toast.LENGTH_SHORT).show();
                break;
            case RingtoneManager.TYPE_ALARM:
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                Toast.makeText(context, myRing.getName().substring(0, myRing.getName().length() - 4) + context.getText(R.string.ringi_info_setalarmtoast), Toast.LENGTH_SHORT).show();
                break;
            default:
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
        }

        Uri newUri = null;
        // Picks the internal or external audio table from where the path lies; the query, update
        // and insert all use this table.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());

        // 先查询有没有这个铃声的信息，有则更新，没有则插入
        if (context.getContentResolver() != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(uri,
                                null,
                                MediaStore.MediaColumns.DATA + "=?",
                                new String[]{sdfile.getAbsolutePath()}, null);
            } catch (Exception e) {
                // If the query throws, nothing is saved or applied and the user sees no message.
                return;
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) { // already exist in database
                    cursor.moveToFirst();
                    // The first column is parsed as a number and becomes the row id in the content
                    // URI built below.
                    String _id = cursor.getString(0);

                    try {
                        // A failed update is ignored; the URI to the existing row is still built,
                        // so the sound is applied anyway.
                        context.getContentResolver().update(uri, values,
                                MediaStore.MediaColumns.DATA + "=?",
                                new String[]{sdfile.getAbsolutePath()});
                    } catch (Exception e) {

                    }


                    newUri = ContentUris.withAppendedId(uri, Long.parseLong(_id));

                } else { // insert
                    // If insert returns null, the newUri check below skips the apply step.
                    newUri = context.getContentResolver().insert(uri, values);
                }
                cursor.close();
            }

            if (newUri != null) {
                // Type 100 is the same request code the contact picker uses. It sends the sound to
                // the contact whose _ID equals id, not to a system default.
                if (type == 100) {
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                    try {
                        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = ?", new String[]{id});
                        Toast.makeText(context, "successful assinged ringtone " + myRing.getName().substring(0, myRing.getName().length() - 4)
                                + " to " + customname, Toast.LENGTH_LONG).show();
                        // Only assignments begun in the paid branch cost coins, e.g. 15 becomes 5,
                        // and the label is updated to match.
                        if (isVideo) {
                            coins = coins - 10;
                            editor.putInt(MyConstants.COINS, coins);
                            editor.commit();
                            coinstv.setText(coins + " x ");
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, "Error" + myRing.getName().substring(0, myRing.getName().length() - 4)
                                + " to " + customname, Toast.LENGTH_LONG).show();
                    }

                } else {
                    // The three system ring types set the device default for that type to the
                    // media store URI.
                    RingtoneManager.setActualDefaultRingtoneUri(context, type,
                            newUri);
                }

            }
        }

    }

    /**
     * Among these callbacks, only onUnityAdsFinish does any work.
     */
    IUnityAdsListener unityAdsListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {

        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            // The SDK is initialized and the listener set again after each video, so the next one
            // can load.
            UnityAds.initialize(context, "YOUR_UNITY_GAME_ID", unityAdsListener);
            UnityAds.setListener(unityAdsListener);

            System.out.println("1onUnityAdsFinish" + finishState + "  " + s);
            // Any finish state other than SKIPPED adds 10 coins, e.g. 5 becomes 15. The new
            // balance is saved at once and shown on screen.
            if (finishState != UnityAds.FinishState.SKIPPED) {
                System.out.println("2onUnityAdsFinish" + finishState);
                coins = coins + 10;
                editor.putInt(MyConstants.COINS, coins);
                editor.commit();
                coinstv.setText(coins + " x ");
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

        }
    };
}
