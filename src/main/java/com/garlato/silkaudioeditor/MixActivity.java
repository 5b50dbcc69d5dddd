/*
 * Lets the user pick two audio files, turns any pick that is not an mp3 into a temporary mp3,
 * mixes the two with FFmpeg's amix filter into one mp3, can convert that mix to the format chosen
 * in the spinner, and then plays, shares or deletes the result. A pick comes back through
 * onActivityResult and goes to a convert method (mobile-ffmpeg on Android Q and later,
 * AudioConverter or the libffmpeg binary before Q) and then to loadFirstFile or loadSecondFile.
 * Those methods decode the file on a background thread with SoundFile and post the file details to
 * the views through handler. The fields carry state between these steps: each input's picked path
 * and mp3 path, flags that mark temp copies to delete, whether the two rows are shown swapped, and
 * whether a result exists. Mixing needs both slots loaded, and clearing a slot or changing the
 * format drops the result. onDestroy deletes the temp copies, stops decoding and waits for the
 * loader thread.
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

public class MixActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl,
        MediaPlayer.OnCompletionListener {

    /**
     * Request codes that onActivityResult uses to tell which slot a returning pick belongs to, 104
     * for the first row and 105 for the second.
     */
    public int RequestCodeFirst = 104;
    public int RequestCodeSecond = 105;
    /**
     * Log tag, used when preparing the player for the mixed file fails.
     */
    private final static String TAG = "MixFiles";
    private TextView txtNameFirst;
    private TextView txtNameSecond;
    private TextView txtNameResult;
    private TextView txtInfoFirst;
    private TextView txtInfoSecond;
    private TextView txtInfoResult;
    private ImageButton btnLoadFirst;
    private ImageButton btnLoadSecond;
    private ImageButton btnAccept;
    private ImageButton btnShare;
    private ImageButton btnDelete;
    /**
     * Returned from every reportProgress call, so it is handed back to SoundFile while a file
     * decodes. A cancelled loading dialog sets it to false, and so does onDestroy. The loader
     * thread also reads it after decoding to decide whether to post the result to the views.
     */
    private boolean isLoadingKeepGoing;
    /**
     * Set only by a loading dialog's cancel listener. A loader thread that then finds
     * isLoadingKeepGoing false closes the whole activity instead of updating the views.
     */
    private boolean isFinishActivity;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the most recently started loader thread, so onDestroy can join it. A new load replaces
     * the reference without waiting for the previous thread.
     */
    private Thread loadSoundFileThread;
    /**
     * Time in milliseconds of the last progress bar update, used to limit how often the loading
     * dialog is redrawn.
     */
    private long loadingLastUpdateTime;
    /**
     * Written by the loader thread and read by the runnable it posts to the main thread. Each load
     * overwrites it, so it only describes the file decoded last.
     */
    private SoundFile soundFile;
    /**
     * One dialog field serves both conversion and mixing. A load method cancels it once its file
     * is ready, and every failure path cancels it before showing a toast.
     */
    private ProgressDialogSpinner progressDialogSpinner;
    private View anchorView;
    /**
     * Built in code and used only to turn a decoded file's length into seconds, through maxPos and
     * pixelsToSeconds in formatTime.
     */
    private WaveformView mWaveformView;
    private MediaController mediaController;
    /**
     * Set to true on the main thread only after a decode succeeds. Mixing checks these flags, and
     * each load button checks its own flag to decide between clearing the slot and opening the
     * picker.
     */
    private boolean isFirstLoaded = false;
    private boolean isSecondLoaded = false;
    /**
     * True while the rows show the files in swapped order. Only the row texts move. The slot
     * fields and the order of the mix inputs stay the same.
     */
    private boolean isChangeDirClicked = false;
    /**
     * Paths the picker returned. Titles are read from these original files even when a converted
     * copy is the one that gets decoded.
     */
    private String fileNameFirst;
    private String fileNameSecond;
    private String titleFirst;
    private String titleSecond;
    private String fileInfoFirst;
    private String fileInfoSecond;
    /**
     * The mp3 that is actually decoded and mixed for each slot. It is either the picked file
     * itself or a temp copy under filePath.
     */
    private File fileFirst;
    private File fileSecond;
    /**
     * True once fileResult names the final output. The accept button then plays the result instead
     * of mixing again.
     */
    private boolean isFilesMixed = false;
    private MediaPlayer mediaPlayer = null;
    /**
     * True only when the slot's mp3 was produced by conversion. The clear buttons and onDestroy
     * delete a slot's file only while this flag is true, so a picked mp3 is never removed.
     */
    private boolean isFirstConverted = false;
    private boolean isSecondConverted = false;
    /**
     * The mp3 paths passed to FFmpeg as the first and second mix inputs. For an mp3 pick they
     * equal the picked path.
     */
    private String firstNameConverted;
    private String secondNameConverted;
    private ConvertFormat convertFormat;
    /**
     * Text of the spinner item. It decides whether the mixed mp3 needs a second conversion and
     * which extension the converted file gets.
     */
    private String extension;
    /**
     * Folder for the temp_ and mixed_ files. onCreate sets it and creates it.
     */
    private File filePath;
    /**
     * The playable and shareable output. It is null until a mix, plus any conversion, succeeds,
     * and it is null again after delete, clear or a format change.
     */
    private File fileResult;
    /**
     * Path of the mixed mp3. It is kept even when a conversion then writes the final file under
     * another name.
     */
    private String resultAudio;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views, wires every button, chooses the working folder and sets up the ad
        // banner. No file work starts until the user picks something.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mix);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle(getString(R.string.mix));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // No loader thread or decoded file exists yet. onDestroy's closeThread call accepts the
        // null.
        loadSoundFileThread = null;
        soundFile = null;
        // One controller is created here and reused for every playback. onPrepared attaches it to
        // this activity.
        mediaController = new MediaController(MixActivity.this);

        txtNameFirst = findViewById(R.id.txt_first);
        txtInfoFirst = findViewById(R.id.first_info);
        txtNameSecond = findViewById(R.id.txt_second);
        txtInfoSecond = findViewById(R.id.second_info);
        txtNameResult = findViewById(R.id.txt_result);
        // The result row starts as not mixed.
        txtNameResult.setText(getString(R.string.not_mixed));
        txtInfoResult = findViewById(R.id.result_info);

        btnLoadFirst = findViewById(R.id.load_first);
        btnLoadFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same button has two jobs. With a file loaded it clears the slot, and with
                // the slot empty it opens the picker.
                if (isFirstLoaded) {
                    txtNameFirst.setText(getString(R.string.file_not_loaded));
                    txtInfoFirst.setText(null);
                    btnLoadFirst.setImageResource(R.drawable.ic_dots32);
                    isFirstLoaded = false;
                    // While the rows are swapped, the first row shows the second file. Clearing it
                    // then deletes the second file's temp copy, and the first file takes the
                    // second slot. Only files produced by conversion are deleted, and any mix
                    // result is dropped because it no longer matches the inputs.
                    if (!isChangeDirClicked) {
                        if (isFirstConverted && fileFirst.exists()) {
                            fileFirst.delete();
                        }
                        firstNameConverted = null;
                    } else {
                        if (isSecondConverted && fileSecond.exists()) {
                            fileSecond.delete();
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
                    // Resets the result row and hides share and delete, as delete and a format
                    // change also do, because a mix made from the old inputs no longer applies.
                    btnAccept.setImageResource(R.drawable.ic_accept32);
                    btnShare.setVisibility(View.INVISIBLE);
                    btnShare.setClickable(false);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setClickable(false);
                    txtNameResult.setText(getString(R.string.not_mixed));
                    txtInfoResult.setText(null);
                    resultAudio = null;
                    fileResult = null;
                    isFilesMixed = false;
                } else {
                    // Opens the picker with the extra "intent" set to "mix". The chosen path
                    // returns to onActivityResult under RequestCodeFirst.
                    Intent intent = new Intent(MixActivity.this, AudioLoadActivity.class);
                    intent.putExtra("intent", "mix");
                    startActivityForResult(intent, RequestCodeFirst);
                }
            }
        });

        btnLoadSecond = findViewById(R.id.load_second);
        btnLoadSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirror of the first row's handler with the slots' roles reversed.
                if (isSecondLoaded) {
                    txtNameSecond.setText(getString(R.string.file_not_loaded));
                    txtInfoSecond.setText(null);
                    btnLoadSecond.setImageResource(R.drawable.ic_dots32);
                    isSecondLoaded = false;
                    // Without a swap the second row shows the second file, so only that slot's
                    // temp copy is deleted and its mp3 path is forgotten.
                    if (!isChangeDirClicked) {
                        if (isSecondConverted && fileSecond.exists()) {
                            fileSecond.delete();
                        }
                        secondNameConverted = null;
                    } else {
                        if (isFirstConverted && fileFirst.exists()) {
                            fileFirst.delete();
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
                    btnAccept.setImageResource(R.drawable.ic_accept32);
                    btnShare.setVisibility(View.INVISIBLE);
                    btnShare.setClickable(false);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setClickable(false);
                    txtNameResult.setText(getString(R.string.not_mixed));
                    txtInfoResult.setText(null);
                    resultAudio = null;
                    fileResult = null;
                    isFilesMixed = false;
                } else {
                    // Opens the picker for the second slot, and the result returns under
                    // RequestCodeSecond.
                    Intent intent = new Intent(MixActivity.this, AudioLoadActivity.class);
                    intent.putExtra("intent", "mix");
                    startActivityForResult(intent, RequestCodeSecond);
                }
            }
        });

        // Swaps which row shows which file. Both slots must be loaded, because it copies the
        // stored titles and details between the rows.
        ImageButton btnChangeDir = findViewById(R.id.change_dir);
        btnChangeDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ((!isFirstLoaded) || (!isSecondLoaded)) {
                    Utils.showToast(MixActivity.this, getString(R.string.files_not_loaded));
                } else {
                    // A second press puts each file's title and details back in its own row.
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

        btnAccept = findViewById(R.id.accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Press with both slots loaded: if a result exists it plays, otherwise mixing
                // starts.
                if ((!isFirstLoaded) || (!isSecondLoaded)) {
                    Utils.showToast(MixActivity.this, getString(R.string.files_not_loaded));
                } else {
                    if (isFilesMixed) {
                        // Each press releases the last player and builds a new one. prepare() is
                        // synchronous, and onPrepared then starts playback.
                        cancelMediaController();
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnPreparedListener(MixActivity.this);
                        mediaPlayer.setOnCompletionListener(MixActivity.this);
                        try {
                            mediaPlayer.setDataSource(fileResult.getPath());
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            // On failure the new player is released, and the toast reports the
                            // file as not found.
                            Log.e(TAG, "prepare() failed");
                            cancelMediaController();
                            Utils.showToast(MixActivity.this, getString(R.string.file_not_found));
                        }
                    } else {
                        // The spinner stays up until loadResultFile cancels it or a failure path
                        // does.
                        progressDialogSpinner = new ProgressDialogSpinner(MixActivity.this);
                        progressDialogSpinner.setTitleText(getString(R.string.preparing));
                        progressDialogSpinner.setMessageText(getString(R.string.mix));
                        progressDialogSpinner.show();
                        progressDialogSpinner.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        progressDialogSpinner.setCanceledOnTouchOutside(false);
                        // The one-second delay lets the spinner dialog draw before mixing starts.
                        // FFmpeg then runs off the main thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Android Q and later mix through mobile-ffmpeg's executeAsync.
                                // Older versions use the libffmpeg binary in combineAudioFiles.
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

        btnShare = findViewById(R.id.share);
        btnShare.setVisibility(View.INVISIBLE);
        btnShare.setClickable(false);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share button is only clickable after loadResultFile has shown it, so
                // fileResult is set here. The file can still be gone from storage, which the
                // exists check covers.
                File fileNew = new File(fileResult.getPath());
                if (fileNew.exists()) {
                    // The authority string must match the FileProvider the app declares. The
                    // content URI is what the receiving app gets in EXTRA_STREAM.
                    Uri uri = FileProvider.getUriForFile(MixActivity.this,
                            "com.garlato.silkaudioeditor.provider", fileNew);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*"); // set mime type
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
                } else {
                    Utils.showToast(MixActivity.this, getString(R.string.file_not_found));
                }
            }
        });

        btnDelete = findViewById(R.id.delete);
        btnDelete.setVisibility(View.INVISIBLE);
        btnDelete.setClickable(false);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets the result row exactly as clearing an input does. After that only the
                // file fileResult points to is removed, and a toast appears only when a file was
                // actually there.
                btnAccept.setImageResource(R.drawable.ic_accept32);
                btnShare.setVisibility(View.INVISIBLE);
                btnShare.setClickable(false);
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setClickable(false);
                txtNameResult.setText(getString(R.string.not_mixed));
                txtInfoResult.setText(null);
                resultAudio = null;
                isFilesMixed = false;

                if (fileResult.exists()) {
                    fileResult.delete();
                    Utils.showToast(MixActivity.this, getResources().getString(R.string.file_deleted));
                }
                fileResult = null;
            }
        });

        // Index 5 of the spinner's entries is preselected. The selection listener also runs for
        // that initial choice once the spinner is laid out, which is what first sets extension.
        final Spinner spinner = findViewById(R.id.spinner);
        spinner.setSelection(5);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // The item text becomes extension, and the switch maps it to a ConvertFormat. Any
                // text not listed falls back to MP3.
                extension = spinner.getSelectedItem().toString();
                switch (extension) {
                    case "mp3":
                        convertFormat = ConvertFormat.MP3;
                        break;
                    case "m4a":
                        convertFormat = ConvertFormat.M4A;
                        break;
                    case "wav":
                        convertFormat = ConvertFormat.WAV;
                        break;
                    case "aac":
                        convertFormat = ConvertFormat.AAC;
                        break;
                    case "amr":
                        convertFormat = ConvertFormat.AMR;
                        break;
                    case "mp4":
                        convertFormat = ConvertFormat.MP4;
                        break;
                    case "3gp":
                        convertFormat = ConvertFormat.THREE_GP;
                        break;
                    case "flac":
                        convertFormat = ConvertFormat.FLAC;
                        break;
                    case "ogg":
                        convertFormat = ConvertFormat.OGG;
                        break;
                    case "wma":
                        convertFormat = ConvertFormat.WMA;
                        break;
                    default:
                        convertFormat = ConvertFormat.MP3;
                        break;
                }

                // A new output format makes an existing result outdated, so the result row is
                // reset and the user must mix again.
                btnAccept.setImageResource(R.drawable.ic_accept32);
                btnShare.setVisibility(View.INVISIBLE);
                btnShare.setClickable(false);
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setClickable(false);
                txtNameResult.setText(getString(R.string.not_mixed));
                txtInfoResult.setText(null);
                resultAudio = null;
                fileResult = null;
                isFilesMixed = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The media controller is anchored to this view when playback starts.
        anchorView = findViewById(R.id.view_avchor);
        mWaveformView = new WaveformView(this, null);

        // On Q and later the folder lives in the app's own external files directory. Before Q it
        // sits under the shared external storage root. Both append Constants.EDITOR_FOLDER.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filePath = new File(getExternalFilesDir(null)
                    + Constants.EDITOR_FOLDER);
        } else {
            filePath = new File(Environment.getExternalStorageDirectory()
                    + Constants.EDITOR_FOLDER);
        }
        filePath.mkdirs();

        // The banner is hidden when the ads-off preference is set. Otherwise the Mobile Ads SDK is
        // initialized and one banner request is loaded. adView stays null when ads are off, which
        // the lifecycle methods check.
        LinearLayout llAdsBanner = findViewById(R.id.ll_ads_banner);
        if (MyPreferences.isAdsOff()) {
            llAdsBanner.setVisibility(View.GONE);
        } else {
            llAdsBanner.setVisibility(View.VISIBLE);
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
        // Any result other than RESULT_OK, such as leaving the picker with back, only shows the
        // not-loaded toast and changes no state.
        if (resultCode == RESULT_OK) {
            // A first-slot pick is checked by size and then either loaded directly as an mp3 or
            // converted first.
            if (requestCode == RequestCodeFirst) {
                if (data.hasExtra("filename")) {
                    Bundle bundle = data.getExtras();
                    fileNameFirst = bundle.getString("filename");
                    // ext keeps the leading dot, so "song.mp3" gives ".mp3", and a name with no dot
                    // is taken whole. The comparison below is case-sensitive, so ".MP3" goes
                    // through conversion.
                    String ext = fileNameFirst.substring(Math.max(fileNameFirst.lastIndexOf("."), 0));

                    if (fileNameFirst != null) {
                        File file = new File(fileNameFirst);
                        // Integer division by 1024 rejects files smaller than 1 KB. A 900-byte
                        // file gives 0 and the not-correct toast, and so does a path that does not
                        // exist, since its length reads as 0.
                        long fileLengthInKB = file.length() / 1024;

                        if (fileLengthInKB > 0) {
                            // An mp3 is used in place: firstNameConverted points to the picked
                            // file and isFirstConverted is false, so it is never deleted. Any
                            // other format is first converted into a temp mp3 under filePath.
                            if (ext.equals(".mp3")) {
                                firstNameConverted = fileNameFirst;
                                isFirstConverted = false;
                                loadFirstFile();
                            } else {
                                progressDialogSpinner = new ProgressDialogSpinner(MixActivity.this);
                                progressDialogSpinner.setTitleText(getString(R.string.preparing));
                                progressDialogSpinner.setMessageText(getString(R.string.merge));
                                progressDialogSpinner.show();
                                progressDialogSpinner.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                progressDialogSpinner.setCanceledOnTouchOutside(false);
                                // Same delay as for mixing: the spinner is shown first, then
                                // conversion to mp3 runs off the main thread.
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
                            Utils.showToast(MixActivity.this, getString(R.string.not_correct));
                        }
                    }
                }
            }

            // Same flow for the second slot. An mp3 is used in place, and any other extension is
            // converted to a temp mp3 after the one-second spinner delay.
            if (requestCode == RequestCodeSecond) {
                if (data.hasExtra("filename")) {
                    Bundle bundle = data.getExtras();
                    fileNameSecond = bundle.getString("filename");
                    // Takes the extension with its dot, as for the first slot, so ".mp3" is the
                    // only value that skips conversion.
                    String ext = fileNameSecond.substring(Math.max(fileNameSecond.lastIndexOf("."), 0));

                    if (fileNameSecond != null) {
                        File file = new File(fileNameSecond);
                        long fileLengthInKB = file.length() / 1024;

                        if (fileLengthInKB > 0) {
                            if (ext.equals(".mp3")) {
                                secondNameConverted = fileNameSecond;
                                isSecondConverted = false;
                                loadSecondFile();
                            } else {
                                progressDialogSpinner = new ProgressDialogSpinner(MixActivity.this);
                                progressDialogSpinner.setTitleText(getString(R.string.preparing));
                                progressDialogSpinner.setMessageText(getString(R.string.merge));
                                progressDialogSpinner.show();
                                progressDialogSpinner.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                progressDialogSpinner.setCanceledOnTouchOutside(false);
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
                            Utils.showToast(MixActivity.this, getString(R.string.not_correct));
                        }
                    }
                }
            }
        } else {
            // Cancelling the picker lands here, and neither slot changes.
            Utils.showToast(MixActivity.this, getString(R.string.file_not_loaded));
        }
    }

    /**
     * For Android version >= Q
     */
    private void convertFirstFileNewApi() {
        // The temp name comes from the current time, for example temp_1700000000000.mp3 under
        // filePath. FFmpeg chooses the mp3 encoder from that extension, and -y lets it overwrite a
        // file of the same name.
        final File file = new File(fileNameFirst);
        final File firstFile = new File(filePath.getAbsolutePath() + "/temp_" +
                System.currentTimeMillis() + ".mp3");

        // FFmpeg runs off the main thread and hands its result back on it; a screen gone by then
        // takes no result.
        String[] command = {"-y", "-i", file.getPath(), firstFile.getPath()};
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int result) {
                if (isDestroyed()) {
                    return;
                }
                // On success the temp path becomes the first mix input, and loadFirstFile decodes
                // it. The slot is marked converted so the copy is deleted later.
                if (result == RETURN_CODE_SUCCESS) {
                    firstNameConverted = firstFile.getPath();
                    // The toast shows the full path of the new temp mp3.
                    Utils.showToast(MixActivity.this, firstNameConverted);
                    loadFirstFile();
                    isFirstConverted = true;
                } else if (result == RETURN_CODE_CANCEL) {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MixActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again));
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MixActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again));
                }
            }
        });
    }

    /**
     * The pre-Q path converts with AudioConverter into a temp mp3 named the same way as in
     * convertFirstFileNewApi. Its callback sets the converted flag before loading starts.
     */
    private void convertFirstFile() {
        final File file = new File(fileNameFirst);
        File firstFile = new File(filePath.getAbsolutePath() + "/temp_" +
                System.currentTimeMillis() + ".mp3");

        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {
                firstNameConverted = convertedFile.getPath();
                isFirstConverted = true;
                loadFirstFile();
            }

            @Override
            public void onFailure(Exception error) {
                // On failure the spinner closes and the slot stays empty. Nothing is recorded for
                // the temp path.
                if (progressDialogSpinner != null) {
                    progressDialogSpinner.cancel();
                }
                Utils.showToast(MixActivity.this, getString(R.string.not_converted)
                        + " " + getString(R.string.convert_again));
            }
        };
        AudioConverter.with(this)
                .setFile(file)
                .setResultFile(firstFile)
                .setCallback(callback)
                .convert();
    }

    private void loadFirstFile() {
        // Closes the conversion spinner, if there was one, before the loading dialog appears.
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        // fileFirst names the mp3 to decode, while the title below is read from the originally
        // picked file.
        fileFirst = new File(firstNameConverted);
        SongMetadataReader metadataReader = new SongMetadataReader(MixActivity.this, fileNameFirst);
        titleFirst = metadataReader.mTitle;

        // Resets the progress throttle and both loading flags for this new load.
        loadingLastUpdateTime = getCurrentTime();
        isLoadingKeepGoing = true;
        isFinishActivity = false;
        final ProgressDialogHorizontal progressDialogHorizontal = new ProgressDialogHorizontal(MixActivity.this);
        progressDialogHorizontal.setTitleText(getString(R.string.loading));
        progressDialogHorizontal.setMessageText(titleFirst);
        progressDialogHorizontal.show();
        progressDialogHorizontal.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialogHorizontal.setCanceledOnTouchOutside(false);
        // Cancelling the loading dialog does not just stop this load. After decoding returns, the
        // thread sees the flags and closes the activity.
        progressDialogHorizontal.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLoadingKeepGoing = false;
                isFinishActivity = true;
            }
        });
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {
                long now = getCurrentTime();
                // Redraws the bar at most once per 100 ms. A fraction of 0.37 shows 37 percent.
                if (now - loadingLastUpdateTime > 100) {
                    progressDialogHorizontal.setProgress((int) (100 * fractionComplete));
                    loadingLastUpdateTime = now;
                }
                // Returning isLoadingKeepGoing lets a cancel or onDestroy reach SoundFile while it
                // decodes.
                return isLoadingKeepGoing;
            }
        };

        // Create and start the thread that will load the audio file
        loadSoundFileThread = new Thread() {
            public void run() {
                try {
                    // Decoding runs on this background thread. SoundFile reports progress through
                    // listener as it goes.
                    soundFile = SoundFile.create(fileFirst.getAbsolutePath(), listener);
                    if (soundFile == null) {
                        // A null file or an exception closes the dialog with no message, and the
                        // slot remains not loaded.
                        progressDialogHorizontal.dismiss();
                        return;
                    }
                } catch (final Exception e) {
                    progressDialogHorizontal.cancel();
                    e.printStackTrace();
                    return;
                }
                progressDialogHorizontal.dismiss();
                // Views may only be changed on the main thread, so the result is posted through
                // handler.
                if (isLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            txtNameFirst.setText(titleFirst);
                            mWaveformView.setSoundFile(soundFile);
                            // maxPos gives the waveform length in pixels, and formatTime converts
                            // it to seconds. The details then read like "<type>, 44100 Hz, 128
                            // kbps, 12.35 sec".
                            int numFrames = mWaveformView.maxPos();
                            fileInfoFirst = soundFile.getFiletype() + ", " + soundFile.getSampleRate()
                                    + " Hz, " + soundFile.getAvgBitrateKbps() + " kbps, " + formatTime(numFrames) + " sec";
                            txtInfoFirst.setText(fileInfoFirst);
                            // The cancel icon means the next press of this button clears the slot.
                            btnLoadFirst.setImageResource(R.drawable.ic_cancel32);
                            isFirstLoaded = true;
                        }
                    };
                    handler.post(runnable);
                } else if (isFinishActivity) {
                    // Reached only after the user cancelled the loading dialog.
                    finish();
                }
            }
        };
        loadSoundFileThread.start();
    }

    /**
     * For Android version >= Q
     */
    private void convertSecondFileNewApi() {
        // Second-slot version of convertFirstFileNewApi, writing its own time-stamped temp mp3.
        final File file = new File(fileNameSecond);
        final File secondFile = new File(filePath.getAbsolutePath() + "/temp_" +
                System.currentTimeMillis() + ".mp3");

        String[] command = {"-y", "-i", file.getPath(), secondFile.getPath()};
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int result) {
                if (isDestroyed()) {
                    return;
                }
                // Stores the temp path as the second mix input and decodes it. The slot is flagged
                // as converted so the copy is deleted later.
                if (result == RETURN_CODE_SUCCESS) {
                    secondNameConverted = secondFile.getPath();
                    loadSecondFile();
                    isSecondConverted = true;
                } else if (result == RETURN_CODE_CANCEL) {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MixActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again));
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MixActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again));
                }
            }
        });
    }

    /**
     * Pre-Q conversion for the second slot through AudioConverter. Its callback mirrors
     * convertFirstFile.
     */
    private void convertSecondFile() {
        final File file = new File(fileNameSecond);
        File secondFile = new File(filePath.getAbsolutePath() + "/temp_" +
                System.currentTimeMillis() + ".mp3");

        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {
                secondNameConverted = convertedFile.getPath();
                isSecondConverted = true;
                loadSecondFile();
            }

            @Override
            public void onFailure(Exception error) {
                if (progressDialogSpinner != null) {
                    progressDialogSpinner.cancel();
                }
                Utils.showToast(MixActivity.this, getString(R.string.not_converted)
                        + " " + getString(R.string.convert_again));
            }
        };
        AudioConverter.with(this)
                .setFile(file)
                .setResultFile(secondFile)
                .setCallback(callback)
                .convert();
    }

    /**
     * Second-slot version of loadFirstFile. It shares soundFile, the loading flags and
     * loadSoundFileThread with the other loads.
     */
    private void loadSecondFile() {
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        fileSecond = new File(secondNameConverted);
        SongMetadataReader metadataReader = new SongMetadataReader(MixActivity.this, fileNameSecond);
        titleSecond = metadataReader.mTitle;

        loadingLastUpdateTime = getCurrentTime();
        isLoadingKeepGoing = true;
        isFinishActivity = false;
        final ProgressDialogHorizontal progressDialogHorizontal = new ProgressDialogHorizontal(MixActivity.this);
        progressDialogHorizontal.setTitleText(getString(R.string.loading));
        progressDialogHorizontal.setMessageText(titleSecond);
        progressDialogHorizontal.show();
        progressDialogHorizontal.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialogHorizontal.setCanceledOnTouchOutside(false);
        // Cancelling here also ends the activity once decoding returns.
        progressDialogHorizontal.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLoadingKeepGoing = false;
                isFinishActivity = true;
            }
        });
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {
                long now = getCurrentTime();
                // Same 100 ms throttle on progress updates as the first slot.
                if (now - loadingLastUpdateTime > 100) {
                    progressDialogHorizontal.setProgress((int) (100 * fractionComplete));
                    loadingLastUpdateTime = now;
                }
                return isLoadingKeepGoing;
            }
        };

        // Create and start the thread that will load the audio file
        loadSoundFileThread = new Thread() {
            public void run() {
                try {
                    soundFile = SoundFile.create(fileSecond.getAbsolutePath(), listener);
                    // A null decode cancels the dialog and leaves the second slot empty.
                    if (soundFile == null) {
                        progressDialogHorizontal.cancel();
                        return;
                    }
                } catch (final Exception e) {
                    progressDialogHorizontal.cancel();
                    e.printStackTrace();
                    return;
                }
                progressDialogHorizontal.dismiss();
                // The views are updated on the main thread, and isSecondLoaded becomes true there.
                if (isLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            txtNameSecond.setText(titleSecond);
                            mWaveformView.setSoundFile(soundFile);
                            // Duration is measured the same way as for the first slot, through the
                            // waveform's pixel length.
                            int numFrames = mWaveformView.maxPos();
                            fileInfoSecond = soundFile.getFiletype() + ", " + soundFile.getSampleRate()
                                    + " Hz, " + soundFile.getAvgBitrateKbps() + " kbps, " + formatTime(numFrames) + " sec";
                            txtInfoSecond.setText(fileInfoSecond);
                            btnLoadSecond.setImageResource(R.drawable.ic_cancel32);
                            isSecondLoaded = true;
                        }
                    };
                    handler.post(runnable);
                } else if (isFinishActivity) {
                    // Reached only after the user cancelled this load's dialog.
                    finish();
                }
            }
        };
        loadSoundFileThread.start();
    }

    /**
     * For Android version >= Q
     */
    public void combineAudioFilesNewApi() {
        // Each mix writes a new file such as mixed_1700000000000.mp3 in filePath.
        resultAudio = filePath.getAbsolutePath() + "/mixed_"
                + System.currentTimeMillis() + ".mp3";

        final File fileNew = new File(resultAudio);
        // Removes a file already at this exact path, in addition to the -y flag below.
        if (fileNew.exists()) {
            fileNew.delete();
        }
        // Two inputs. [0:0][1:0] takes the first stream of each, amix blends them, and
        // duration=longest makes the output as long as the longer input, so inputs of 30 s and 45
        // s give 45 s. The audio is encoded as mp3. Input order follows the slots, not the row
        // display.
        String[] command = {"-y", "-i", firstNameConverted, "-i", secondNameConverted,
                "-filter_complex", "[0:0][1:0] amix=inputs=2:duration=longest", "-c:a",
                "mp3", resultAudio};
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int result) {
                if (isDestroyed()) {
                    return;
                }
                // After a successful mix, only an mp3 target goes straight to loading. Any other
                // target is converted first.
                if (result == RETURN_CODE_SUCCESS) {
                    Utils.showToast(MixActivity.this, getString(R.string.combined));
                    // For another output format, the mixed mp3 is converted under a new "mixed_"
                    // name, and resultAudio keeps the path of the mp3. The screen counts as mixed
                    // only once fileResult holds the file to play.
                    if (!extension.equals("mp3")) {
                        convertResultFileNewApi();
                    } else {
                        fileResult = fileNew;
                        loadResultFile();
                        isFilesMixed = true;
                    }
                } else if (result == RETURN_CODE_CANCEL) {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MixActivity.this, getString(R.string.cannot_mix));
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MixActivity.this, getString(R.string.cannot_mix));
                }
            }
        });
    }

    /**
     * Pre-Q mixing with the libffmpeg binary. It builds the same file name and the same amix
     * command as combineAudioFilesNewApi.
     */
    public void combineAudioFiles() {
        resultAudio = filePath.getAbsolutePath() + "/mixed_"
                + System.currentTimeMillis() + ".mp3";

        final File fileNew = new File(resultAudio);
        if (fileNew.exists()) {
            fileNew.delete();
        }
        String[] cmd = {"-y", "-i", firstNameConverted, "-i", secondNameConverted,
                "-filter_complex", "[0:0][1:0] amix=inputs=2:duration=longest", "-c:a",
                "mp3", resultAudio};

        // loadBinary prepares the FFmpeg binary for this device. Its callbacks are empty, and an
        // unsupported device is only logged before execute is tried.
        com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess() {
                }
            });

        } catch (FFmpegNotSupportedException e) {
            Log.d("FFmpegNotException_", e.getMessage());
        }
        try {
            // execute runs the command asynchronously and reports through these handler callbacks.
            // An exception thrown by the call itself is caught below.
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    // A failed run closes the spinner and shows the cannot-mix toast, and
                    // isFilesMixed stays false.
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }

                    Log.v("onFailure", s);
                    Utils.showToast(MixActivity.this, getString(R.string.cannot_mix));
                }

                @Override
                public void onSuccess(String s) {
                    Log.v("onSuccess", s);

                    // As in the Q path, a target other than mp3 goes through convertResultFile,
                    // and an mp3 is loaded directly.
                    if (!extension.equals("mp3")) {
                        convertResultFile();
                    } else {
                        fileResult = new File(resultAudio);
                        loadResultFile();
                        isFilesMixed = true;
                    }
                    // This toast is shown whichever branch ran, including while a conversion is
                    // still going.
                    Utils.showToast(MixActivity.this, getString(R.string.mixed));
                }

                @Override
                public void onProgress(String s) {
                    Log.v("onProgress", s);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    Log.v("finish", "finish");
                }
            });
        } catch (Exception e) {
            // Covers an exception thrown by execute, for example when another command is already
            // running, by closing the spinner and reporting the mix as failed.
            Log.d("NotException_", e.getMessage());
            if (progressDialogSpinner != null) {
                progressDialogSpinner.cancel();
            }
            Utils.showToast(MixActivity.this, getString(R.string.cannot_mix));
        }
    }

    /**
     * Shows the result row for fileResult and decodes that file to fill in its details. Every
     * successful mix or conversion path ends here.
     */
    private void loadResultFile() {
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        // The title is read from the output file itself.
        SongMetadataReader metadataReader = new SongMetadataReader(MixActivity.this, fileResult.getPath());
        final String titleResult = metadataReader.mTitle;

        // For these six extensions, the title, play icon, share and delete are shown before
        // decoding starts. They stay available even if the decode below fails or returns null.
        if (extension.equals("mp4") || extension.equals("3gp") || extension.equals("amr")
                || extension.equals("flac") || extension.equals("ogg") || extension.equals("wma")) {
            txtNameResult.setText(titleResult);
            btnAccept.setImageResource(R.drawable.ic_play);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setClickable(true);
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setClickable(true);
        }

        // Uses the same loading flags and throttle as the input loads. Cancelling this dialog also
        // closes the activity.
        loadingLastUpdateTime = getCurrentTime();
        isLoadingKeepGoing = true;
        isFinishActivity = false;
        final ProgressDialogHorizontal progressDialogHorizontal = new ProgressDialogHorizontal(MixActivity.this);
        progressDialogHorizontal.setTitleText(getString(R.string.loading));
        progressDialogHorizontal.setMessageText(titleResult);
        progressDialogHorizontal.show();
        progressDialogHorizontal.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialogHorizontal.setCanceledOnTouchOutside(false);
        progressDialogHorizontal.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLoadingKeepGoing = false;
                isFinishActivity = true;
            }
        });
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {
                long now = getCurrentTime();
                // At most one progress redraw every 100 ms.
                if (now - loadingLastUpdateTime > 100) {
                    progressDialogHorizontal.setProgress((int) (100 * fractionComplete));
                    loadingLastUpdateTime = now;
                }
                return isLoadingKeepGoing;
            }
        };

        // Create and start the thread that will load the audio file
        loadSoundFileThread = new Thread() {
            public void run() {
                try {
                    // Decodes the output file only to get its type, rate, bitrate and length.
                    soundFile = SoundFile.create(fileResult.getAbsolutePath(), listener);
                    // On a null decode or an exception the dialog closes. For formats outside the
                    // list above, the play, share and delete buttons stay hidden.
                    if (soundFile == null) {
                        progressDialogHorizontal.cancel();
                        return;
                    }
                } catch (final Exception e) {
                    progressDialogHorizontal.cancel();
                    e.printStackTrace();
                    return;
                }
                progressDialogHorizontal.dismiss();
                // On success the main thread fills in the details and turns the accept button into
                // play, with share and delete shown.
                if (isLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            txtNameResult.setText(titleResult);
                            mWaveformView.setSoundFile(soundFile);
                            int numFrames = mWaveformView.maxPos();
                            String fileInfoResult = soundFile.getFiletype() + ", " + soundFile.getSampleRate()
                                    + " Hz, " + soundFile.getAvgBitrateKbps() + " kbps, " + formatTime(numFrames) + " sec";
                            txtInfoResult.setText(fileInfoResult);
                            btnAccept.setImageResource(R.drawable.ic_play);
                            btnDelete.setVisibility(View.VISIBLE);
                            btnDelete.setClickable(true);
                            btnShare.setVisibility(View.VISIBLE);
                            btnShare.setClickable(true);
                        }
                    };
                    handler.post(runnable);
                } else if (isFinishActivity) {
                    // Reached only after this dialog was cancelled.
                    finish();
                }
            }
        };
        loadSoundFileThread.start();
    }

    /**
     * For Android version >= Q
     */
    private void convertResultFileNewApi() {
        // Converts the mixed mp3 at resultAudio into a new mixed_<millis>.<extension> file, for
        // example mixed_1700000000000.wav. FFmpeg picks the encoder from that extension.
        final File file = new File(resultAudio);

        final File resultFile = new File(filePath.getAbsolutePath() + "/mixed_" +
                System.currentTimeMillis() + "." + extension);
        String[] command = {"-y", "-i", file.getPath(), resultFile.getPath()};
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int result) {
                if (isDestroyed()) {
                    return;
                }
                // Only the converted file becomes fileResult. resultAudio still names the mp3 it
                // came from.
                if (result == RETURN_CODE_SUCCESS) {
                    Utils.showToast(MixActivity.this, getString(R.string.file_saved) + " - " + extension);
                    fileResult = resultFile;
                    loadResultFile();
                    isFilesMixed = true;
                } else if (result == RETURN_CODE_CANCEL) {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MixActivity.this, getString(R.string.not_converted) +
                            " " + getString(R.string.file_saved) + "mp3");
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(MixActivity.this, getString(R.string.not_converted)
                            + " " + getString(R.string.convert_again) + "mp3");
                }
            }
        });
    }

    /**
     * Pre-Q conversion of the mixed mp3 through AudioConverter into the same kind of
     * mixed_<millis>.<extension> name.
     */
    private void convertResultFile() {
        final File file = new File(resultAudio);

        final File resultFile = new File(filePath.getAbsolutePath() + "/mixed_" +
                System.currentTimeMillis() + "." + extension);
        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {
                // The converted file becomes the result to load, play and share.
                fileResult = convertedFile;
                loadResultFile();
                isFilesMixed = true;
                Utils.showToast(MixActivity.this, getString(R.string.file_saved) + " - " + extension);
            }

            @Override
            public void onFailure(Exception error) {
                // On failure the spinner closes, a not-supported toast appears and no result is
                // recorded.
                if (progressDialogSpinner != null) {
                    progressDialogSpinner.cancel();
                }
                Utils.showToast(MixActivity.this, getResources().getString(R.string.not_supported_format));
            }
        };
        AudioConverter.with(this)
                .setFile(file)
                .setResultFile(resultFile)
                .setCallback(callback)
                .convert();
    }

    // Formats a timestamp in seconds in the form "n.nn".
    private String formatTime(int pixels) {
        // Returns an empty string until the waveform view is initialized, which leaves the details
        // ending in " sec" with no number.
        if (mWaveformView != null && mWaveformView.isInitialized()) {
            return formatDecimal(mWaveformView.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }

    /**
     * Formats x with two decimals, rounded half up. For 3.456: whole part 3, fraction (int)(45.6 +
     * 0.5) = 46, so the result is "3.46".
     */
    private String formatDecimal(double x) {
        int xWhole = (int) x;
        int xFrac = (int) (100 * (x - xWhole) + 0.5);

        // When rounding reaches 100 it carries into the whole part. For 2.996 the fraction is
        // (int)(99.6 + 0.5) = 100, so the result becomes 3 and 0, printed as "3.00".
        if (xFrac >= 100) {
            xWhole++; //Round up
            xFrac -= 100; //Now we need the remainder after the round up
            if (xFrac < 10) {
                xFrac *= 10; //we need a fraction that is 2 digits long
            }
        }

        // Pads a one-digit fraction, so 1.07 prints as "1.07" and not "1.7".
        if (xFrac < 10)
            return xWhole + ".0" + xFrac;
        else
            return xWhole + "." + xFrac;
    }

    /**
     * Milliseconds from System.nanoTime. It is only meaningful as a difference, which is how the
     * progress throttles use it, and it is not affected by wall-clock changes.
     */
    private long getCurrentTime() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Blocks the calling thread until thread has ended. An interrupt ends the wait early, and
     * nothing more is done about it.
     */
    private void closeThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    // MediaPlayer started
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called after prepare() succeeds. It starts playback, attaches this activity to the
        // controller as its player control, and anchors the controller to anchorView.
        mp.start();
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(anchorView);
        // Gives the controller's first child a half-transparent black background.
        LinearLayout llMedia = (LinearLayout) mediaController.getChildAt(0);
        llMedia.setBackgroundColor(getResources().getColor(R.color.colorBlack_50));
        // Posted so the controller is enabled and shown after the current step finishes. show(0)
        // keeps it visible until hide is called.
        handler.post(new Runnable() {
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show(0);
            }
        });
    }

    /**
     * These player-control methods pass straight through to the current mediaPlayer. The
     * controller calls them while it is shown.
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
     * Always 0. The player reads a local file and reports no buffering.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Returning true keeps the controller's pause and seek buttons enabled.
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
     * Stops the current player if it is playing, releases it and clears the field, then hides the
     * controller. The accept button calls it before building a new player.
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

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Frees the player once playback finishes. The next play press then builds a new one.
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
        // The banner is resumed and paused with the activity, and only when ads are on.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen releases the player and hides the controller, so playback does not
        // continue in the background.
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
        // Deletes only the temp copies made by conversion. The user's own mp3 picks are left
        // alone.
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
        // A running decode is told to stop, and the loader thread is joined before
        // super.onDestroy, so the main thread waits here until it ends.
        isLoadingKeepGoing = false;
        closeThread(loadSoundFileThread);
        loadSoundFileThread = null;

        // Closes a spinner still shown from a conversion or mix.
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        // The pre-Q mix runs asynchronously, so a command still running is stopped only when the
        // screen goes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
            if (ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
            }
        }

        // Frees the banner when ads are on, before the activity's own teardown.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
