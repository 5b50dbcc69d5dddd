/*
 * Joins two audio files end to end and lets the user play, share or delete the result. A picked
 * file not ending in ".mp3" is first converted by FFmpeg into a temporary mp3 in the editor
 * folder. Each slot's file is then read by SoundFile.create on a background thread, and a runnable
 * posted to the main thread fills its row. Once both rows are loaded, accept concatenates the two
 * inputs into a merged mp3, converts it to the spinner's format when that is not mp3, reads it for
 * the result row, and from then on acts as play. On Android Q and later the mobile-ffmpeg
 * asynchronous API runs each command; earlier versions use the libffmpeg binary wrapper and
 * AudioConverter. The loaded, swapped and merged flags, kept on the main thread, decide what each
 * button does.
 */
package com.garlato.silkaudioeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.garlato.silkaudioeditor.convert.AudioConverter;
import com.garlato.silkaudioeditor.model.ConvertFormat;
import com.garlato.silkaudioeditor.model.MyPreferences;
import com.garlato.silkaudioeditor.soudfile.SongMetadataReader;
import com.garlato.silkaudioeditor.soudfile.SoundFile;
import com.garlato.silkaudioeditor.ui.AudioLoadActivity;
import com.garlato.silkaudioeditor.utils.Constants;
import com.garlato.silkaudioeditor.utils.IConvertCallback;
import com.garlato.silkaudioeditor.utils.Utils;
import com.garlato.silkaudioeditor.views.ProgressDialogHorizontal;
import com.garlato.silkaudioeditor.views.ProgressDialogSpinner;
import com.garlato.silkaudioeditor.views.WaveformView;

import java.io.File;
import java.io.IOException;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

public class MergeActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaController.MediaPlayerControl, MediaPlayer.OnCompletionListener {

    /**
     * Log tag used when preparing playback of the merged file fails.
     */
    private static final String TAG = "MergeFiles";
    /**
     * Row one's name and detail labels; after a swap they show the second slot's file.
     */
    private TextView txtNameFirst, txtInfoFirst;
    private TextView txtNameSecond, txtInfoSecond;
    /**
     * The result row reads "not merged" until a merge and the later read of the result file
     * succeed.
     */
    private TextView txtNameResult, txtInfoResult;
    /**
     * btnAccept starts the merge and, once isFilesMerged is set, plays the result; btnDelete and
     * btnShare stay hidden and unclickable until a result file exists.
     */
    private ImageButton btnLoadFirst, btnLoadSecond, btnAccept, btnDelete, btnShare;
    /**
     * Request codes that tell onActivityResult which row the picker was opened from.
     */
    public int RequestCodeFirst = 102, RequestCodeSecond = 103;
    /**
     * fileInfoFirst and fileInfoSecond keep each row's detail text so the swap button can exchange
     * the rows without reading the files again; resultAudio is the path of the merged mp3 before
     * any conversion to another format.
     */
    private String fileInfoFirst, fileInfoSecond, resultAudio;
    /**
     * Built in code with no attributes and used to turn a loaded file's width in pixels into
     * seconds via maxPos and pixelsToSeconds.
     */
    private WaveformView mWaveformView;
    /**
     * The last file read by any of the three loaders; each loader overwrites it before posting its
     * row update.
     */
    private SoundFile soundFile;
    /**
     * fileFirst and fileSecond are the files that go into the merge, either the picked mp3 itself
     * or a temporary converted copy; fileResult is the file that play, share and delete act on;
     * filePath is the editor folder that holds all outputs.
     */
    private File fileFirst, fileSecond, fileResult, filePath;
    /**
     * fileNameFirst and fileNameSecond are the paths returned by the picker; extension is the
     * spinner's selected text, used as the final output's file extension.
     */
    private String fileNameFirst, fileNameSecond, extension;
    /**
     * isLoadingKeepGoing is returned by the progress listeners, so false asks a running read to
     * stop; isFinishActivity is set when the user cancels a loading dialog, so the loader thread
     * then closes the screen.
     */
    private boolean isLoadingKeepGoing, isFinishActivity;
    /**
     * Millisecond time of the last progress-bar update, used to limit updates to one per 100 ms.
     */
    private long loadingLastUpdateTime;
    /**
     * The most recently started loader thread, which onDestroy waits for.
     */
    private Thread loadSoundFileThread;
    /**
     * Bound to the main looper, so runnables posted from loader threads can touch views, and
     * delayed work runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to true only in the runnable posted after a successful read; the swap and accept buttons
     * require both.
     */
    private boolean isFirstLoaded = false, isSecondLoaded = false;
    /**
     * isChangeDirClicked true means the rows show the two slots swapped; isFilesMerged true means
     * fileResult holds a finished result, so accept plays instead of merging.
     */
    private boolean isChangeDirClicked = false, isFilesMerged = false;
    /**
     * Mapped from the spinner text; any text not listed maps to MP3.
     */
    private ConvertFormat convertFormat;
    /**
     * Null whenever nothing is playing; cancelMediaController, onCompletion and onStop release it
     * and set it back to null.
     */
    private MediaPlayer mediaPlayer = null;
    private MediaController mediaController;
    /**
     * True only when the slot's input is a temporary copy this screen made, which is the only case
     * in which a clear or onDestroy deletes it.
     */
    private boolean isFirstConverted = false, isSecondConverted = false;
    private ProgressDialogSpinner progressDialogSpinner;
    /**
     * firstNameConverted and secondNameConverted are the paths passed to FFmpeg as merge inputs;
     * titleFirst and titleSecond come from the picked file's metadata.
     */
    private String firstNameConverted, secondNameConverted, titleFirst, titleSecond;
    /**
     * Stays null when ads are switched off, which is why each lifecycle call checks it.
     */
    private AdView adView;
    /**
     * The view the playback controller is anchored to.
     */
    private View anchorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.merge);

        // The toolbar's back icon just finishes the screen, which runs onDestroy and its cleanup.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle(getString(R.string.merge));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // No loader has run and nothing has been read yet.
        loadSoundFileThread = null;
        soundFile = null;
        // One controller serves every playback; it is bound to this activity in onPrepared.
        mediaController = new MediaController(this);
        txtNameFirst = findViewById(R.id.txt_first);
        txtInfoFirst = findViewById(R.id.first_info);
        txtNameSecond = findViewById(R.id.txt_second);
        txtInfoSecond = findViewById(R.id.second_info);
        txtNameResult = findViewById(R.id.txt_result);
        txtNameResult.setText(getString(R.string.not_merged));
        txtInfoResult = findViewById(R.id.result_info);
        btnLoadFirst = findViewById(R.id.load_first);
        // Row one's button toggles: when the row is loaded it clears it, otherwise it opens the
        // picker.
        btnLoadFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a row also drops the merged result, since one of its inputs is gone.
                if (isFirstLoaded) {
                    txtNameFirst.setText(getString(R.string.file_not_loaded));
                    txtInfoFirst.setText(null);
                    btnLoadFirst.setImageResource(R.drawable.ic_dots32);
                    isFirstLoaded = false;
                    // Not swapped: row one stands for slot one, so slot one's temporary copy, if
                    // any, is deleted.
                    if (isChangeDirClicked == false) {
                        if (isFirstConverted) {
                            if (fileFirst.exists()) {
                                fileFirst.delete();
                            }
                        }
                        firstNameConverted = null;
                    } else {
                        // Swapped: row one shows the second slot, so it is the second slot's
                        // temporary copy that is removed.
                        if (isSecondConverted) {
                            if (fileSecond.exists()) {
                                fileSecond.delete();
                            }
                        }
                        // The second row still shows the first file, so that file moves to the
                        // second slot and the rows stop being swapped: each row's load then fills
                        // its own slot.
                        fileNameSecond = fileNameFirst;
                        secondNameConverted = firstNameConverted;
                        fileSecond = fileFirst;
                        isSecondConverted = isFirstConverted;
                        titleSecond = titleFirst;
                        fileInfoSecond = fileInfoFirst;
                        firstNameConverted = null;
                        isFirstConverted = false;
                        isChangeDirClicked = false;
                    }
                    // Same reset as the delete button and the spinner: result row back to "not
                    // merged" and play, share and delete hidden. The merged file on disk is left
                    // in place here.
                    btnAccept.setImageResource(R.drawable.ic_accept32);
                    btnShare.setVisibility(View.INVISIBLE);
                    btnShare.setClickable(false);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setClickable(false);
                    txtNameResult.setText(getString(R.string.not_merged));
                    txtInfoResult.setText(null);
                    resultAudio = null;
                    fileResult = null;
                    isFilesMerged = false;

                } else {
                    // The chosen path comes back to onActivityResult under RequestCodeFirst.
                    Intent i = new Intent(MergeActivity.this, AudioLoadActivity.class);
                    i.putExtra("intent", "mere");
                    startActivityForResult(i, RequestCodeFirst);
                }
            }
        });

        btnLoadSecond = findViewById(R.id.load_second);
        // Mirror of row one's button, with the slots exchanged.
        btnLoadSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSecondLoaded) {
                    txtNameSecond.setText(getString(R.string.file_not_loaded));
                    txtInfoSecond.setText(null);
                    btnLoadSecond.setImageResource(R.drawable.ic_dots32);
                    isSecondLoaded = false;
                    // Not swapped: row two stands for slot two, so slot two's temporary copy, if
                    // any, is deleted.
                    if (isChangeDirClicked == false) {
                        if (isSecondConverted) {
                            if (fileSecond.exists()) {
                                fileSecond.delete();
                            }
                        }
                        secondNameConverted = null;
                    } else {
                        // Swapped: row two shows the first slot, so the first slot's temporary
                        // copy is removed.
                        if (isFirstConverted) {
                            if (fileFirst.exists()) {
                                fileFirst.delete();
                            }
                        }
                        // The first row still shows the second file, which moves to the first
                        // slot, and the rows stop being swapped.
                        fileNameFirst = fileNameSecond;
                        firstNameConverted = secondNameConverted;
                        fileFirst = fileSecond;
                        isFirstConverted = isSecondConverted;
                        titleFirst = titleSecond;
                        fileInfoFirst = fileInfoSecond;
                        secondNameConverted = null;
                        isSecondConverted = false;
                        isChangeDirClicked = false;
                    }
                    // Same result reset as in row one's clear path.
                    btnAccept.setImageResource(R.drawable.ic_accept32);
                    btnShare.setVisibility(View.INVISIBLE);
                    btnShare.setClickable(false);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setClickable(false);
                    txtNameResult.setText(getString(R.string.not_merged));
                    txtInfoResult.setText(null);
                    resultAudio = null;
                    fileResult = null;
                    isFilesMerged = false;

                } else {
                    // The chosen path comes back to onActivityResult under RequestCodeSecond.
                    Intent i = new Intent(MergeActivity.this, AudioLoadActivity.class);
                    i.putExtra("intent", "merge");
                    startActivityForResult(i, RequestCodeSecond);
                }
            }
        });

        // Swaps the order in which the two files are joined.
        ImageButton btnChangeDir = findViewById(R.id.change_dir);
        btnChangeDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both rows must be loaded; otherwise only a toast is shown.
                if (isFirstLoaded == false || isSecondLoaded == false) {
                    Utils.showToast(MergeActivity.this, getString(R.string.files_not_loaded));
                } else {
                    // Only the labels and isChangeDirClicked change here. The combine commands
                    // read the flag to take the file shown in the first row as input 0, and the
                    // two clear buttons read it to decide which temporary file a row now stands
                    // for.
                    if (isChangeDirClicked) {
                        txtNameFirst.setText(titleFirst);
                        txtInfoFirst.setText(fileInfoFirst);
                        txtNameSecond.setText(titleSecond);
                        txtInfoSecond.setText(fileInfoSecond);
                        isChangeDirClicked = false;
                    } else {
                        txtNameFirst.setText(titleSecond);
                        txtInfoFirst.setText(fileInfoSecond);
                        txtNameSecond.setText(titleFirst);
                        txtInfoSecond.setText(fileInfoFirst);
                        isChangeDirClicked = true;
                    }
                }
            }
        });

        // Merges when there is no result yet, or plays the result once there is.
        btnAccept = findViewById(R.id.accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both rows must be loaded before anything is merged or played.
                if (isFirstLoaded == false || isSecondLoaded == false) {
                    Utils.showToast(MergeActivity.this, getString(R.string.files_not_loaded));
                } else {
                    // Once merged, the accept button acts as play. The last player is released,
                    // prepare() is synchronous, and onPrepared then starts playback and shows the
                    // controller.
                    if (isFilesMerged) {
                        // Stops and releases any earlier player and hides the controller, so only
                        // one player exists.
                        cancelMediaController();
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnPreparedListener(MergeActivity.this);
                        mediaPlayer.setOnCompletionListener(MergeActivity.this);
                        try {
                            // Plays the final file, which for a non-mp3 target is the converted
                            // copy, not the intermediate mp3.
                            mediaPlayer.setDataSource(fileResult.getPath());
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            Log.e(TAG, "prepare() failed");
                            // On failure the half-built player is released at once and a
                            // file-not-found toast is shown.
                            cancelMediaController();
                            Utils.showToast(MergeActivity.this, getString(R.string.file_not_found));
                        }
                    } else {
                        // This spinner stays open until the merge fails or loadResultFile cancels
                        // it.
                        progressDialogSpinner = new ProgressDialogSpinner(MergeActivity.this);
                        progressDialogSpinner.setTitleText(getString(R.string.preparing));
                        progressDialogSpinner.setMessageText(getString(R.string.merge));
                        progressDialogSpinner.show();
                        // The dialog is widened to the full screen width after show(), once its
                        // window exists.
                        progressDialogSpinner.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Touching outside cannot close the dialog while work runs.
                        progressDialogSpinner.setCanceledOnTouchOutside(false);
                        // The merge starts after a 1000 ms delay, so the spinner dialog can be
                        // drawn before the work starts. FFmpeg then runs off the main thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // On Q and later, mobile-ffmpeg runs asynchronously and returns a
                                // code. Older versions use the libffmpeg binary wrapper, which
                                // reports through callbacks.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    combineAudioFilesNewApi();
                                } else {
                                    combineAudioFiles();
                                }
                            }
                        }, 1000);
                    }
                }
            }
        });

        // Share stays hidden and unclickable until a result has been loaded.
        btnShare = findViewById(R.id.share);
        btnShare.setVisibility(View.INVISIBLE);
        btnShare.setClickable(false);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reached only while share is clickable, which happens only after fileResult was
                // set.
                File file = new File(fileResult.getPath());
                if (file.exists()) {
                    // FileProvider needs this authority to match a provider declared for the app,
                    // and getUriForFile throws IllegalArgumentException if it does not.
                    Uri uri = FileProvider.getUriForFile(MergeActivity.this,
                            "com.garlato.silkaudioeditor.provider", file);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    // A wildcard audio type lets any app that takes audio appear in the chooser.
                    share.setType("audio/*");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, getString(R.string.share_title)));
                } else {
                    Utils.showToast(MergeActivity.this, getString(R.string.file_not_found));
                }
            }
        });

        // Removes the result file and resets the result row.
        btnDelete = findViewById(R.id.delete);
        btnDelete.setVisibility(View.INVISIBLE);
        btnDelete.setClickable(false);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAccept.setImageResource(R.drawable.ic_accept32);
                btnShare.setVisibility(View.INVISIBLE);
                btnShare.setClickable(false);
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setClickable(false);
                txtNameResult.setText(getString(R.string.not_merged));
                txtInfoResult.setText(null);
                resultAudio = null;
                isFilesMerged = false;
                // The toast appears only when a file was actually on disk; the row is reset either
                // way.
                if (fileResult.exists()) {
                    fileResult.delete();
                    Utils.showToast(MergeActivity.this, getResources().getString(R.string.file_deleted));
                }
                // Cleared so share and play cannot point at the deleted file.
                fileResult = null;
            }
        });

        // Picks the output format of the merge.
        final Spinner spinner = findViewById(R.id.spinner);
        // Starts at position 5. extension is set only in the listener below, and the merge code
        // reads it.
        spinner.setSelection(5);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position,
                                       long id) {

                // The item text becomes the final extension, so "ogg" gives a result named
                // merged_<millis>.ogg.
                extension = spinner.getSelectedItem().toString();

                // The match is exact and case-sensitive; unmatched text still stays in extension
                // as it is, while convertFormat falls back to MP3.
                switch (extension) {
                    case "flac":
                        convertFormat = ConvertFormat.FLAC;
                        break;
                    case "3gp":
                        convertFormat = ConvertFormat.THREE_GP;
                        break;
                    case "mp3":
                        convertFormat = ConvertFormat.MP3;
                        break;
                    case "amr":
                        convertFormat = ConvertFormat.AMR;
                        break;
                    case "ogg":
                        convertFormat = ConvertFormat.OGG;
                        break;
                    case "m4a":
                        convertFormat = ConvertFormat.M4A;
                        break;
                    case "wma":
                        convertFormat = ConvertFormat.WMA;
                        break;
                    case "wav":
                        convertFormat = ConvertFormat.WAV;
                        break;
                    case "aac":
                        convertFormat = ConvertFormat.AAC;
                        break;
                    case "mp4":
                        convertFormat = ConvertFormat.MP4;
                        break;
                    default:
                        convertFormat = ConvertFormat.MP3;
                }

                // A new format drops any existing result, so the next accept merges again.
                btnAccept.setImageResource(R.drawable.ic_accept32);
                btnShare.setVisibility(View.INVISIBLE);
                btnShare.setClickable(false);
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setClickable(false);
                txtNameResult.setText(getString(R.string.not_merged));
                txtInfoResult.setText(null);
                resultAudio = null;
                fileResult = null;
                isFilesMerged = false;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Anchor for the playback controller.
        anchorView = findViewById(R.id.view_avchor);
        // Used only for its pixel and seconds conversions, with no attributes.
        mWaveformView = new WaveformView(this, null);

        // On Q and later the app-specific external folder is used; earlier versions use the shared
        // external storage root. Both append Constants.EDITOR_FOLDER.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filePath = new File(getExternalFilesDir(null) + Constants.EDITOR_FOLDER);
        } else {
            filePath = new File(Environment.getExternalStorageDirectory() + Constants.EDITOR_FOLDER);
        }
        // Creates the folder and any missing parents; an existing folder is left as it is.
        filePath.mkdirs();

        // Holder of the banner, hidden entirely when ads are off.
        final LinearLayout llAdsControl = findViewById(R.id.ll_ads_banner);

        if (MyPreferences.isAdsOff()) {
            // With ads off, adView is never looked up and stays null.
            llAdsControl.setVisibility(View.GONE);
        } else {
            // Initialize the Mobile Ads SDK.
            llAdsControl.setVisibility(View.VISIBLE);
            // The completion listener is empty; the ad request below is sent without waiting for
            // it.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            adView = findViewById(R.id.adView_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, such as the user backing out, shows "file not loaded"
        // and changes nothing.
        if (resultCode == RESULT_OK) {

            // The picker opened from btnLoadFirst.
            if (requestCode == RequestCodeFirst) {

                // The picker returns the path in the "filename" extra; without it nothing happens.
                if (data.hasExtra("filename")) {

                    fileNameFirst = data.getExtras().getString("filename");
                    // The extension keeps its dot, so "/music/a.wav" gives ".wav", and a name with
                    // no dot is taken whole. The check is case-sensitive: only ".mp3" skips
                    // conversion, so "A.MP3" is converted too.
                    int lastIndex = fileNameFirst.lastIndexOf(".");
                    String ext = fileNameFirst.substring(Math.max(lastIndex, 0));

                    if (fileNameFirst != null) {
                        File file = new File(fileNameFirst);
                        // Size in whole kilobytes: 1023 bytes gives 0 and is rejected, 2048 gives
                        // 2 and is accepted. File.length() returns 0 for a missing file, so a
                        // missing file is rejected too.
                        long fileLengthInKB = file.length() / 1024;
                        if (fileLengthInKB > 0) {
                            if (ext.equals(".mp3")) {
                                // An mp3 is merged in place: its own path becomes the merge input,
                                // no temporary file is made, and none is deleted for this slot.
                                firstNameConverted = fileNameFirst;
                                isFirstConverted = false;
                                loadFirstFile();
                            } else {
                                // Other formats first go through a conversion to mp3, with this
                                // spinner shown until loadFirstFile or a failure cancels it.
                                progressDialogSpinner = new ProgressDialogSpinner(MergeActivity.this);
                                progressDialogSpinner.setTitleText(getString(R.string.preparing));
                                progressDialogSpinner.setMessageText(getString(R.string.converting));
                                progressDialogSpinner.show();
                                progressDialogSpinner.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                progressDialogSpinner.setCanceledOnTouchOutside(false);
                                // Conversion is deferred by 1000 ms on the main thread so the
                                // spinner shows first. On Q and later FFmpeg then runs off this
                                // thread.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            convertFirstFileNewApi();
                                        } else {
                                            convertFirstFile();
                                        }
                                    }
                                }, 1000);
                            }
                        } else {
                            // Files under 1024 bytes get the "not correct" toast and the row stays
                            // unloaded.
                            Utils.showToast(MergeActivity.this, getString(R.string.not_correct));
                        }
                    }
                }
            }

            // The picker opened from btnLoadSecond.
            if (requestCode == RequestCodeSecond) {

                if (data.hasExtra("filename")) {

                    // The extension taken below keeps its dot, and only the exact text ".mp3"
                    // skips conversion.
                    fileNameSecond = data.getExtras().getString("filename");
                    int lastIndex = fileNameSecond.lastIndexOf(".");
                    String ext = fileNameSecond.substring(Math.max(lastIndex, 0));

                    if (fileNameSecond != null) {
                        File file = new File(fileNameSecond);
                        long fileLengthInKB = file.length() / 1024;
                        if (fileLengthInKB > 0) {
                            // An mp3 is used in place as the second merge input, with no temporary
                            // copy.
                            if (ext.equals(".mp3")) {
                                secondNameConverted = fileNameSecond;
                                isSecondConverted = false;
                                loadSecondFile();
                            } else {
                                // This spinner stays open until loadSecondFile or a conversion
                                // failure cancels it.
                                progressDialogSpinner = new ProgressDialogSpinner(MergeActivity.this);
                                progressDialogSpinner.setTitleText(getString(R.string.preparing));
                                progressDialogSpinner.setMessageText(getString(R.string.converting));
                                progressDialogSpinner.show();
                                progressDialogSpinner.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                progressDialogSpinner.setCanceledOnTouchOutside(false);
                                // Deferred by 1000 ms on the main thread so the spinner is drawn
                                // first.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            convertSecondFileNewApi();
                                        } else {
                                            convertSecondFile();
                                        }
                                    }
                                }, 1000);
                            }
                        } else {
                            Utils.showToast(MergeActivity.this, getString(R.string.not_correct));
                        }
                    }

                }
            }
        } else {
            Utils.showToast(MergeActivity.this, getString(R.string.file_not_loaded));
        }
    }

    /**
     * Converts the first picked file to a temporary mp3 with mobile-ffmpeg, then loads it into row
     * one.
     */
    private void convertFirstFileNewApi() {

        File inputPath = new File(fileNameFirst);
        // Named from the current millisecond in the editor folder, so each load normally gets its
        // own file.
        final File resultFile = new File(filePath, "temp_" + System.currentTimeMillis() + ".mp3");

        // -y overwrites an existing output without prompting. The output format follows the result
        // file's extension. FFmpeg runs off the main thread and hands its return code back on it;
        // a screen gone by then takes no result.
        FFmpeg.executeAsync(new String[]{"-y", "-i", inputPath.getPath(), resultFile.getPath()}, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int rc) {
                if (isDestroyed()) {
                    return;
                }
                // Only success records the converted path; the first slot keeps its old inputs
                // otherwise.
                if (rc == RETURN_CODE_SUCCESS) {
                    firstNameConverted = resultFile.getPath();
                    // Shows the path of the converted file.
                    Utils.showToast(MergeActivity.this, firstNameConverted);
                    // loadFirstFile() runs before isFirstConverted is set, but the flag is only
                    // read in the runnable that the loader posts back to the main thread. This
                    // callback is already on the main thread, so that runnable runs after this one
                    // finishes and sees true.
                    loadFirstFile();
                    isFirstConverted = true;
                } else if (rc == RETURN_CODE_CANCEL) {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MergeActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again));
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MergeActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again));
                }
            }
        });
    }

    /**
     * Pre-Q conversion of the first picked file through AudioConverter, reporting through
     * IConvertCallback.
     */
    private void convertFirstFile() {

        File inputPath = new File(fileNameFirst);
        // Same temp_<millis>.mp3 naming in the editor folder as the Q path.
        File resultFile = new File(filePath, "temp_" + System.currentTimeMillis() + ".mp3");

        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {

                firstNameConverted = convertedFile.getPath();
                // Here the flag is set before loadFirstFile, so the row label starts with
                // "converted - ".
                isFirstConverted = true;
                loadFirstFile();
            }

            @Override
            public void onFailure(Exception error) {
                // On failure only the spinner closes; the row stays unloaded.
                if (progressDialogSpinner != null) {
                    progressDialogSpinner.cancel();
                }
                Utils.showToast(MergeActivity.this, getString(R.string.not_converted)
                        + " " + getString(R.string.convert_again));
            }
        };
        // The converter is given the input, the output file and the callback, and convert() starts
        // the work.
        AudioConverter.with(this)
                .setFile(inputPath)
                .setResultFile(resultFile)
                .setCallback(callback)
                .convert();
    }


    /**
     * Reads the first slot's merge input and fills row one; called both for a picked mp3 and after
     * a conversion.
     */
    private void loadFirstFile() {
        // Closes the conversion or preparing spinner before the loading dialog opens.
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        // From here fileFirst is the file joined in the merge and the one deleted later if it is a
        // temporary copy.
        fileFirst = new File(firstNameConverted);
        // The title comes from the originally picked path, so a converted file still shows the
        // source's title.
        SongMetadataReader song = new SongMetadataReader(this, fileNameFirst);
        titleFirst = song.mTitle;
        // Resets the throttle clock and both cancel flags, which the three loaders share.
        loadingLastUpdateTime = getCurrentTime();
        isLoadingKeepGoing = true;
        isFinishActivity = false;
        // Shows read progress from 0 to 100.
        final ProgressDialogHorizontal progressDialogHorizontal = new ProgressDialogHorizontal(MergeActivity.this);
        progressDialogHorizontal.setTitleText(getString(R.string.loading));
        progressDialogHorizontal.setMessageText(titleFirst);
        progressDialogHorizontal.show();
        progressDialogHorizontal.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialogHorizontal.setCanceledOnTouchOutside(false);
        // Cancelling stops the read through the listener and, once the thread ends, finishes the
        // screen.
        progressDialogHorizontal.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLoadingKeepGoing = false;
                isFinishActivity = true;
            }
        });
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {

            // Called by SoundFile while it reads; the bar moves at most once every 100 ms, and
            // returning false asks the read to stop.
            public boolean reportProgress(double fractionComplete) {

                long now = getCurrentTime();
                if (now - loadingLastUpdateTime > 100) {
                    // The cast truncates, so a fraction of 0.437 gives 43.
                    progressDialogHorizontal.setProgress((int) (100 * fractionComplete));
                    loadingLastUpdateTime = now;
                }
                return isLoadingKeepGoing;
            }
        };
        // The read runs off the main thread; views are only touched through the handler.
        loadSoundFileThread = new Thread() {

            public void run() {
                try {
                    soundFile = SoundFile.create(fileFirst.getAbsolutePath(), listener);

                    // A null result closes the dialog and leaves the row unloaded.
                    if (soundFile == null) {
                        progressDialogHorizontal.cancel();
                        return;
                    }
                } catch (Exception e) {
                    // Any exception during the read is only printed; the row stays unloaded.
                    progressDialogHorizontal.cancel();
                    e.printStackTrace();
                    return;
                }
                // dismiss() does not run the cancel listener, so the flags set by the user stay as
                // they are.
                progressDialogHorizontal.dismiss();
                // False only when the user cancelled the dialog during the read.
                if (isLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            txtNameFirst.setText(titleFirst);
                            mWaveformView.setSoundFile(soundFile);
                            // The loaded file's width in pixels, which formatTime turns into
                            // seconds.
                            int maxPos = mWaveformView.maxPos();
                            String converted = "";
                            if (isFirstConverted) {
                                converted = "converted - ";
                            }
                            // Built as an optional "converted - " prefix, then file type, sample
                            // rate in Hz, average kbps and length in seconds.
                            fileInfoFirst = converted + soundFile.getFiletype() + ", " + soundFile.getSampleRate() + " Hz, "
                                    + soundFile.getAvgBitrateKbps() + " kbps, " + formatTime(maxPos) + " sec";
                            txtInfoFirst.setText(fileInfoFirst);
                            btnLoadFirst.setImageResource(R.drawable.ic_cancel32);
                            // Set last, once the row shows the file, so swap and merge only ever
                            // see a filled row.
                            isFirstLoaded = true;
                        }
                    };
                    handler.post(runnable);
                } else {
                    // The user cancelled: the screen closes instead of showing the row.
                    if (isFinishActivity) {
                        finish();
                    }
                }
            }
        };
        loadSoundFileThread.start();
    }

    /**
     * Same as the first slot's Q conversion, but for the second slot, and without the path toast.
     */
    private void convertSecondFileNewApi() {

        File inputPath = new File(fileNameSecond);
        // Same folder and temp_<millis>.mp3 naming, built by joining strings.
        final File resultFile = new File(filePath.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + ".mp3");

        FFmpeg.executeAsync(new String[]{"-y", "-i", inputPath.getPath(), resultFile.getPath()}, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int rc) {
                // Once the screen is destroyed, the result is ignored.
                if (isDestroyed()) {
                    return;
                }
                // Only success changes the second slot's inputs.
                if (rc == RETURN_CODE_SUCCESS) {
                    secondNameConverted = resultFile.getPath();
                    // loadSecondFile() runs before isSecondConverted is set, but the label that
                    // reads the flag is built in a runnable posted to the main thread, so it runs
                    // after this callback returns and sees true.
                    loadSecondFile();
                    isSecondConverted = true;
                } else if (rc == RETURN_CODE_CANCEL) {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MergeActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again));
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MergeActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again));
                }
            }
        });
    }

    /**
     * Pre-Q conversion of the second picked file through AudioConverter.
     */
    private void convertSecondFile() {

        File inputPath = new File(fileNameSecond);
        File resultFile = new File(filePath.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + ".mp3");

        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {
                secondNameConverted = convertedFile.getPath();
                // Set before loading, so row two's label gets the "converted - " prefix.
                isSecondConverted = true;
                loadSecondFile();
            }

            @Override
            public void onFailure(Exception error) {
                // On failure the spinner closes and row two stays unloaded.
                if (progressDialogSpinner != null) {
                    progressDialogSpinner.cancel();
                }
                Utils.showToast(MergeActivity.this, getString(R.string.not_converted)
                        + " " + getString(R.string.convert_again));
            }
        };
        AudioConverter.with(this)
                .setFile(inputPath)
                .setResultFile(resultFile)
                .setCallback(callback)
                .convert();
    }

    /**
     * Reads the second slot's merge input on a background thread and fills row two, mirroring
     * loadFirstFile.
     */
    private void loadSecondFile() {
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        // fileSecond now points at the file joined in the merge.
        fileSecond = new File(secondNameConverted);
        // Title taken from the picked file, not from any temporary copy.
        SongMetadataReader song = new SongMetadataReader(this, fileNameSecond);
        titleSecond = song.mTitle;
        // Resets the shared throttle clock and cancel flags.
        loadingLastUpdateTime = getCurrentTime();
        isLoadingKeepGoing = true;
        isFinishActivity = false;
        final ProgressDialogHorizontal progressDialogHorizontal = new ProgressDialogHorizontal(MergeActivity.this);
        progressDialogHorizontal.setTitleText(getString(R.string.loading));
        progressDialogHorizontal.setMessageText(titleSecond);
        progressDialogHorizontal.show();
        progressDialogHorizontal.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialogHorizontal.setCanceledOnTouchOutside(false);
        // Cancelling stops the read and closes the screen when the thread ends.
        progressDialogHorizontal.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLoadingKeepGoing = false;
                isFinishActivity = true;
            }
        });
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {

            // Moves the bar at most once per 100 ms; returning false asks the read to stop.
            public boolean reportProgress(double fractionComplete) {

                long now = getCurrentTime();
                if (now - loadingLastUpdateTime > 100) {
                    progressDialogHorizontal.setProgress((int) (100 * fractionComplete));
                    loadingLastUpdateTime = now;
                }
                return isLoadingKeepGoing;
            }
        };
        loadSoundFileThread = new Thread() {

            public void run() {
                try {
                    // Reads the slot-two input.
                    soundFile = SoundFile.create(fileSecond.getAbsolutePath(), listener);

                    // A null or failed read leaves row two unloaded.
                    if (soundFile == null) {
                        progressDialogHorizontal.cancel();
                        return;
                    }
                } catch (Exception e) {
                    progressDialogHorizontal.cancel();
                    e.printStackTrace();
                    return;
                }
                // dismiss() leaves the cancel flags untouched.
                progressDialogHorizontal.dismiss();
                if (isLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            txtNameSecond.setText(titleSecond);
                            mWaveformView.setSoundFile(soundFile);
                            int maxPos = mWaveformView.maxPos();
                            String converted = "";
                            if (isSecondConverted) {
                                converted = "converted - ";
                            }
                            // Same label layout as row one, with the "converted - " prefix only
                            // for a temporary copy.
                            fileInfoSecond = converted + soundFile.getFiletype() + ", " + soundFile.getSampleRate() + " Hz, "
                                    + soundFile.getAvgBitrateKbps() + " kbps, " + formatTime(maxPos) + " sec";
                            txtInfoSecond.setText(fileInfoSecond);
                            btnLoadSecond.setImageResource(R.drawable.ic_cancel32);
                            // Row two counts as loaded only after its label is filled.
                            isSecondLoaded = true;
                        }
                    };
                    handler.post(runnable);
                } else {
                    // The user cancelled, so the screen closes.
                    if (isFinishActivity) {
                        finish();
                    }
                }
            }
        };
        loadSoundFileThread.start();
    }

    /**
     * Concatenates the two inputs in the order the rows show them: n=2 segments, v=0 video streams
     * and a=1 audio stream. The joined stream, labelled [a], is mapped to the output and encoded as
     * mp3.
     */
    public void combineAudioFilesNewApi() {
        // The first output is always an mp3 named from the current millisecond.
        resultAudio = filePath.getAbsolutePath() + "/merged_" + System.currentTimeMillis() + ".mp3";

        File f = new File(resultAudio);
        // Removes any file already at that name.
        if (f.exists()) {
            f.delete();
        }

        // Both inputs are mp3 paths, either the picked file or its temporary copy.
        FFmpeg.executeAsync(new String[]{"-y", "-i", isChangeDirClicked ? secondNameConverted : firstNameConverted,
                "-i", isChangeDirClicked ? firstNameConverted : secondNameConverted, "-filter_complex",
                "[0:a] [1:a] concat=n=2:v=0:a=1 [a]", "-map", "[a]", "-c:a", "mp3", resultAudio}, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int rc) {
                // Once the screen is destroyed, the result is ignored.
                if (isDestroyed()) {
                    return;
                }
                if (rc == RETURN_CODE_SUCCESS) {
                    Utils.showToast(MergeActivity.this, getString(R.string.combined));
                    // For any target other than mp3, the merged mp3 stays as an intermediate file
                    // and is converted to a second file with the chosen extension. The screen
                    // counts as merged only once fileResult holds the file to play.
                    if (!extension.equals("mp3")) {
                        convertResultFileNewApi();
                    } else {
                        // With an mp3 target the merged file itself is the result.
                        fileResult = new File(resultAudio);
                        loadResultFile();
                        // Set after loadResultFile returns, without waiting for the read, so play
                        // is available even if the read fails.
                        isFilesMerged = true;
                    }
                } else if (rc == RETURN_CODE_CANCEL) {
                    // Cancelled and failed merges both close the spinner and show "cannot
                    // combine".
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MergeActivity.this, getString(R.string.cannot_combine));
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MergeActivity.this, getString(R.string.cannot_combine));
                }
            }
        });

    }

    /**
     * Pre-Q merge with the same concat command, run by the libffmpeg binary wrapper.
     */
    public void combineAudioFiles() {
        // Same merged_<millis>.mp3 naming as the Q path.
        resultAudio = filePath.getAbsolutePath() + "/merged_" + System.currentTimeMillis() + ".mp3";

        File f = new File(resultAudio);
        if (f.exists()) {
            f.delete();
        }

        // Input order follows the rows, as in combineAudioFilesNewApi.
        String[] command = new String[]{"-y", "-i", isChangeDirClicked ? secondNameConverted : firstNameConverted,
                "-i", isChangeDirClicked ? firstNameConverted : secondNameConverted, "-filter_complex",
                "[0:a] [1:a] concat=n=2:v=0:a=1 [a]", "-map", "[a]", "-c:a", "mp3", resultAudio};
        // The wrapper's shared instance; onDestroy uses it again to stop a running command.
        final com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
        try {
            // The load handlers are empty, so this step reports nothing to the user.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            Log.d("FFmpegNotException_", e.getMessage());
        }
        try {
            // Results come back through the handler callbacks below.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                    // FFmpeg's progress output is only logged.
                    Log.v("onProgress", message);
                }

                @Override
                public void onFailure(String message) {
                    // A failed run closes the spinner and shows "cannot combine".
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Log.v("onFailure", message);
                    Utils.showToast(MergeActivity.this, getString(R.string.cannot_combine));
                }

                @Override
                public void onSuccess(String message) {
                    Log.v("onSuccess", message);
                    // Non-mp3 targets go on to a second conversion of the merged mp3.
                    if (!extension.equals("mp3")) {
                        convertResultFile();
                    } else {
                        fileResult = new File(resultAudio);
                        loadResultFile();
                        // Set as soon as the result read has started, not when it ends.
                        isFilesMerged = true;
                    }

                    // Shown after the conversion or read has been started.
                    Utils.showToast(MergeActivity.this, getString(R.string.combined));
                }

                @Override
                public void onFinish() {
                    Log.v("finish", "finish");
                }
            });
        } catch (Exception e) {
            // If execute throws, the spinner closes and the same "cannot combine" toast is shown.
            Log.d("NotException_", e.getMessage());
            if (progressDialogSpinner != null) {
                progressDialogSpinner.cancel();
            }
            Utils.showToast(MergeActivity.this, getString(R.string.cannot_combine));
        }
    }

    /**
     * Reads fileResult for the result row, then enables play, share and delete.
     */
    private void loadResultFile() {
        // Closes the merge spinner before the loading dialog opens.
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        // The title comes from the result file's own metadata.
        SongMetadataReader song = new SongMetadataReader(this, fileResult.getPath());
        final String titleResult = song.mTitle;

        // For these targets the name and the play, share and delete controls appear at once,
        // before the read ends; for others they appear only after a successful read.
        if (extension.equals("mp4") || extension.equals("3gp") || extension.equals("amr") || extension.equals("flac")
                || extension.equals("ogg") || extension.equals("wma")) {
            txtNameResult.setText(titleResult);
            btnAccept.setImageResource(R.drawable.ic_play);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setClickable(true);
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setClickable(true);
        }

        // Resets the shared throttle clock and cancel flags for this read.
        loadingLastUpdateTime = getCurrentTime();
        isLoadingKeepGoing = true;
        isFinishActivity = false;
        final ProgressDialogHorizontal progressDialogHorizontal = new ProgressDialogHorizontal(MergeActivity.this);
        progressDialogHorizontal.setTitleText(getString(R.string.loading));
        progressDialogHorizontal.setMessageText(titleResult);
        progressDialogHorizontal.show();
        progressDialogHorizontal.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialogHorizontal.setCanceledOnTouchOutside(false);
        // Cancelling stops the read and finishes the screen when the thread ends.
        progressDialogHorizontal.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLoadingKeepGoing = false;
                isFinishActivity = true;
            }
        });
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {

            // Same 100 ms throttle and stop signal as the slot loaders.
            public boolean reportProgress(double fractionComplete) {

                long now = getCurrentTime();
                if (now - loadingLastUpdateTime > 100) {
                    progressDialogHorizontal.setProgress((int) (100 * fractionComplete));
                    loadingLastUpdateTime = now;
                }
                return isLoadingKeepGoing;
            }
        };
        loadSoundFileThread = new Thread() {

            public void run() {
                try {
                    // Reads the final file, which for non-mp3 targets is the converted copy.
                    soundFile = SoundFile.create(fileResult.getAbsolutePath(), listener);

                    // On a null result or an exception the result row is not filled, though
                    // callers still set isFilesMerged.
                    if (soundFile == null) {
                        progressDialogHorizontal.cancel();
                        return;
                    }
                } catch (Exception e) {
                    progressDialogHorizontal.cancel();
                    e.printStackTrace();
                    return;
                }
                // dismiss() leaves the cancel flags untouched.
                progressDialogHorizontal.dismiss();
                if (isLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            txtNameResult.setText(titleResult);
                            mWaveformView.setSoundFile(soundFile);
                            int maxPos = mWaveformView.maxPos();
                            // Type, sample rate, average kbps and length in seconds.
                            String fileInfoResult = soundFile.getFiletype() + ", " + soundFile.getSampleRate() + " Hz, "
                                    + soundFile.getAvgBitrateKbps() + " kbps, " + formatTime(maxPos) + " sec";
                            if (fileInfoResult != null) {
                                txtInfoResult.setText(fileInfoResult);
                            } else {
                                txtInfoResult.setText(extension);
                            }
                            // Accept now shows the play icon, matching isFilesMerged.
                            btnAccept.setImageResource(R.drawable.ic_play);
                            btnDelete.setVisibility(View.VISIBLE);
                            btnDelete.setClickable(true);
                            btnShare.setVisibility(View.VISIBLE);
                            btnShare.setClickable(true);
                        }
                    };
                    handler.post(runnable);
                } else {
                    // The user cancelled the dialog, so the screen closes.
                    if (isFinishActivity) {
                        finish();
                    }
                }
            }
        };
        loadSoundFileThread.start();
    }

    /**
     * Converts the merged mp3 to the chosen format with mobile-ffmpeg; the mp3 is kept.
     */
    private void convertResultFileNewApi() {

        File inputPath = new File(resultAudio);
        // FFmpeg picks the output format from this extension, so merged_1000.mp3 might become
        // merged_1005.ogg.
        final File resultFile = new File(filePath.getAbsolutePath() + "/merged_" + System.currentTimeMillis() + "." + extension);

        FFmpeg.executeAsync(new String[]{"-y", "-i", inputPath.getPath(), resultFile.getPath()}, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int rc) {
                // Once the screen is destroyed, the result is ignored.
                if (isDestroyed()) {
                    return;
                }
                if (rc == RETURN_CODE_SUCCESS) {
                    Utils.showToast(MergeActivity.this, getString(R.string.file_saved) + " - " + extension);

                    // The converted copy, not the mp3, becomes the file that play, share and
                    // delete use.
                    fileResult = resultFile;
                    loadResultFile();
                    // Set after loadResultFile returns, as in the mp3 branch.
                    isFilesMerged = true;
                } else if (rc == RETURN_CODE_CANCEL) {
                    // On a cancelled or failed conversion fileResult stays null and the screen
                    // does not count as merged.
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MergeActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.file_saved) + "mp3");
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MergeActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again) + "mp3");
                }
            }
        });
    }

    /**
     * Pre-Q conversion of the merged mp3 to the chosen format through AudioConverter.
     */
    private void convertResultFile() {

        File inputPath = new File(resultAudio);
        // Same merged_<millis>.<extension> naming as the Q path.
        File resultFile = new File(filePath.getAbsolutePath() + "/merged_" + System.currentTimeMillis() + "." + extension);

        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {
                // The converted file becomes the result; the intermediate mp3 stays in the folder.
                fileResult = convertedFile;
                loadResultFile();
                isFilesMerged = true;
                Utils.showToast(MergeActivity.this, getString(R.string.file_saved) + " - " + extension);
            }

            @Override
            public void onFailure(Exception error) {
                // On failure the spinner closes and the screen stays unmerged.
                if (progressDialogSpinner != null) {
                    progressDialogSpinner.cancel();
                }
                Utils.showToast(MergeActivity.this, getResources().getString(R.string.not_supported_format));
            }
        };
        AudioConverter.with(this)
                .setFile(inputPath)
                .setResultFile(resultFile)
                .setCallback(callback)
                .convert();
    }

    /**
     * Turns a width in pixels into a seconds string; until the waveform is initialized it returns
     * "", so a label then ends in just " sec".
     */
    private String formatTime(int pixels) {
        if (mWaveformView != null && mWaveformView.isInitialized()) {
            return formatDecimal(mWaveformView.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }

    /**
     * Formats a non-negative value with exactly two decimals, rounding half up: 7.5 gives "7.50",
     * and 3.996 gives 99.6 + 0.5, truncated to 100, which rolls over to "4.00".
     */
    private String formatDecimal(double x) {
        int xWhole = (int) x;
        int xFrac = (int) (100 * (x - xWhole) + 0.5);

        // The fraction is below 1, so xFrac can reach 100 at most, and after the roll-over it is
        // 0.
        if (xFrac >= 100) {
            xWhole++; //Round up
            xFrac -= 100;
            if (xFrac < 10) {
                xFrac *= 10; //we need a fraction that is 2 digits long
            }
        }

        // Pads single digits, so 5 hundredths gives ".05" and not ".5".
        if (xFrac < 10)
            return xWhole + ".0" + xFrac;
        else
            return xWhole + "." + xFrac;
    }

    /**
     * Monotonic milliseconds from nanoTime, suited to measuring intervals but not a wall-clock
     * time.
     */
    private long getCurrentTime() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Blocks the calling thread until the given thread ends; an interrupt ends the wait early and
     * is ignored.
     */
    private void closeThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stops and releases the current player, if any, and hides the controller; calling it twice is
     * harmless.
     */
    public void cancelMediaController() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    /**
     * getColor(int) is the deprecated overload, which the annotation quiets.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as prepare() completes.
        mp.start();

        // The controller drives playback through this activity's MediaPlayerControl methods below.
        mediaController.setMediaPlayer(MergeActivity.this);
        mediaController.setAnchorView(anchorView);
        // The controller's first child is cast to LinearLayout only to give it a half-transparent
        // black background.
        LinearLayout layout = (LinearLayout) mediaController.getChildAt(0);
        layout.setBackgroundColor(getResources().getColor(R.color.colorBlack_50));

        // Posted so the controller shows after the current message ends; show(0) keeps it up until
        // hide() is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show(0);
            }
        });
    }

    /**
     * The control methods pass straight through to the current mediaPlayer.
     */
    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * The file is local, so no buffering is reported.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Returning true enables the pause and seek buttons on the controller.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * At the end the player is released and nulled, so the next play click builds a new one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            mp.release();
            mediaPlayer = null;
        }
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume the AdView.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause the AdView.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onStop() {
        // Playback stops whenever the screen is no longer visible.
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    @Override
    public void onDestroy() {
        // Only temporary copies are deleted; a picked mp3 has its flag false and is left alone,
        // and merged results stay on disk.
        if (isFirstConverted) {
            if (fileFirst.exists()) {
                fileFirst.delete();
            }
            firstNameConverted = null;
        }
        if (isSecondConverted) {
            if (fileSecond.exists()) {
                fileSecond.delete();
            }
            secondNameConverted = null;
        }

        // Tells a running decode to stop, then waits on the main thread until it ends.
        isLoadingKeepGoing = false;
        closeThread(loadSoundFileThread);
        loadSoundFileThread = null;
        // Closes a spinner still showing so it does not outlive the screen.
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        // The pre-Q merge runs asynchronously, so a command still running is stopped only when the
        // screen goes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The wrapper's shared instance is the one combineAudioFiles used.
            com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
            if (ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
            }
        }
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
