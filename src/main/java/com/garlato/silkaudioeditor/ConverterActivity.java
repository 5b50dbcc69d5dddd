/*
 * Lets the user pick an audio file through another screen, shows its basic details, converts it
 * with FFmpeg to the extension chosen in the spinner, then plays, shares or deletes the result.
 * The load button starts the picker, and onActivityResult checks the returned path and hands it to
 * loadFile. The accept button then either starts a conversion or plays the converted file. Both
 * conversion paths end in loadResultFile, which fills the result views and sets resultAudio and
 * fileResult. The flags isFileLoaded and isFileConverted decide what the load and accept buttons
 * do, and unloading, deleting or changing the spinner clears the result state.
 */
package com.garlato.silkaudioeditor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.garlato.silkaudioeditor.convert.AudioConverter;
import com.garlato.silkaudioeditor.model.ConvertFormat;
import com.garlato.silkaudioeditor.model.MyPreferences;
import com.garlato.silkaudioeditor.ui.AudioLoadActivity;
import com.garlato.silkaudioeditor.utils.Constants;
import com.garlato.silkaudioeditor.utils.IConvertCallback;
import com.garlato.silkaudioeditor.utils.Utils;
import com.garlato.silkaudioeditor.views.ProgressDialogHorizontal;
import com.garlato.silkaudioeditor.views.ProgressDialogSpinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

/**
 * The activity acts as its own MediaPlayerControl, so the shared MediaController drives whichever
 * player is currently held in mediaPlayer through the overrides below.
 */
public class ConverterActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaController.MediaPlayerControl, MediaPlayer.OnCompletionListener {

    private AdView adView;
    /**
     * Request code for the picker launched by the load button; onActivityResult accepts a result
     * only when it matches this value.
     */
    public int RequestCode = 5;

    private static final String TAG = "Converter";

    /**
     * Absolute path of the source file returned by the picker; loadFile and both conversion
     * methods read it.
     */
    private String fileName;
    private ProgressDialogSpinner progressDialogSpinner;
    /**
     * Bound to the main looper, so the delayed conversion start and the controller's show call
     * both run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TextView txtFileName, txtFileInfo, txtNameResult, txtInfoResult;
    private ImageButton btnLoadFirst, btnAccept, btnShare, btnDelete;
    private View anchorView;

    /**
     * Toggles the load button between picking a file and unloading the current one.
     */
    private boolean isFileLoaded = false;

    /**
     * Path of the converted file, or null while there is no result; play and share read it.
     */
    private String resultAudio;
    private File fileResult;
    private MediaController mediaController;
    private MediaPlayer mediaPlayer = null;
    /**
     * Output folder for converted files, chosen per Android version in onCreate.
     */
    private File filePath;
    /**
     * Spinner text used as the output file suffix; the local variables named extension in loadFile
     * and loadResultFile shadow this field.
     */
    private String extension;
    private ConvertFormat convertFormat;
    /**
     * Decides whether the accept button plays the result or starts a new conversion.
     */
    private boolean isFileConverted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.converter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle(getString(R.string.converter));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One controller is created here and reused for every playback; only the player behind it
        // is replaced.
        mediaController = new MediaController(this);

        txtFileName = findViewById(R.id.txt_first);
        txtFileInfo = findViewById(R.id.first_info);

        txtNameResult = findViewById(R.id.txt_result);
        txtNameResult.setText(getString(R.string.not_converted));
        txtInfoResult = findViewById(R.id.result_info);

        btnLoadFirst = findViewById(R.id.load_first);
        btnLoadFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a file is loaded, the button works as unload. It clears both the source
                // and result views and flags, and hides share and delete. The converted file on
                // disk is left in place.
                if (isFileLoaded) {
                    txtFileName.setText(getString(R.string.file_not_loaded));
                    txtFileInfo.setText(null);
                    btnLoadFirst.setImageResource(R.drawable.ic_dots32);
                    isFileLoaded = false;
                    isFileConverted = false;

                    btnAccept.setImageResource(R.drawable.ic_accept32);
                    btnShare.setVisibility(View.INVISIBLE);
                    btnShare.setClickable(false);
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setClickable(false);

                    txtNameResult.setText(getString(R.string.not_converted));
                    txtInfoResult.setText(null);
                    resultAudio = null;
                    fileResult = null;
                } else {

                    // The picker returns its chosen path as the "filename" extra, which
                    // onActivityResult reads under RequestCode.
                    Intent intent = new Intent(ConverterActivity.this, AudioLoadActivity.class);
                    intent.putExtra("intent", "convertor");
                    startActivityForResult(intent, RequestCode);

                }
            }
        });

        btnAccept = findViewById(R.id.accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFileLoaded) {
                    if (isFileConverted) {
                        // Each press releases the last player and builds a new one. Playback and
                        // the controls start in onPrepared after prepare() completes.
                        cancelMediaController();
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnPreparedListener(ConverterActivity.this);
                        mediaPlayer.setOnCompletionListener(ConverterActivity.this);
                        try {
                            mediaPlayer.setDataSource(resultAudio);
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            Log.e(TAG, "prepare() failed");
                            cancelMediaController();
                            Utils.showToast(ConverterActivity.this, getString(R.string.file_not_found));
                        }
                    } else {
                        // Kept in a field so the conversion callbacks, loadResultFile and
                        // onDestroy can cancel it.
                        progressDialogSpinner = new ProgressDialogSpinner(ConverterActivity.this);
                        progressDialogSpinner.setTitleText(getString(R.string.converting));
                        progressDialogSpinner.setMessageText(getString(R.string.converting));
                        progressDialogSpinner.show();
                        // Widens the dialog window to the full screen width; touches outside it do
                        // not dismiss it.
                        progressDialogSpinner.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        progressDialogSpinner.setCanceledOnTouchOutside(false);

                        // Posted to the main looper one second later so the spinner dialog is
                        // drawn first. Both conversion paths then run FFmpeg off the main thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // On Android 10 and above, FFmpeg runs asynchronously and reports a
                                // return code. Older versions go through AudioConverter, which
                                // reports back through the callback.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    convertFileNewApi();
                                } else {
                                    convertFile();
                                }
                            }
                        }, 1000);
                    }
                } else {
                    Utils.showToast(ConverterActivity.this, getString(R.string.files_not_loaded));
                }
            }
        });

        btnShare = findViewById(R.id.share);
        // Share and delete stay hidden until loadResultFile reveals them, and every reset hides
        // them again, so resultAudio is set whenever they can be pressed.
        btnShare.setVisibility(View.INVISIBLE);
        btnShare.setClickable(false);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(resultAudio);
                if (file.exists()) {
                    // The authority string must match a FileProvider declared in the app manifest;
                    // the receiving app gets a content URI instead of a raw file path.
                    Uri uri = FileProvider.getUriForFile(ConverterActivity.this, "com.garlato.silkaudioeditor.provider", file);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("audio/*");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, getString(R.string.share_title)));
                } else {
                    Utils.showToast(ConverterActivity.this, getString(R.string.file_not_found));
                }
            }
        });

        btnDelete = findViewById(R.id.delete);
        btnDelete.setVisibility(View.INVISIBLE);
        btnDelete.setClickable(false);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the result views and flags, then removes the converted file. fileResult
                // was set by loadResultFile, the only code shown that makes this button visible.
                btnAccept.setImageResource(R.drawable.ic_accept32);
                btnShare.setVisibility(View.INVISIBLE);
                btnShare.setClickable(false);
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setClickable(false);

                txtNameResult.setText(getString(R.string.not_converted));
                txtInfoResult.setText(null);
                resultAudio = null;
                isFileConverted = false;
                if (fileResult.exists()) {
                    fileResult.delete();
                    Utils.showToast(ConverterActivity.this, getResources().getString(R.string.file_deleted));
                }
                fileResult = null;
            }
        });

        final Spinner spinner = findViewById(R.id.spinner);
        // Selects the sixth entry of the spinner's list as the starting format.
        spinner.setSelection(5);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The displayed item text becomes the output extension. Text that matches no case
                // still maps to MP3 in convertFormat, while extension keeps the text as it is.
                extension = spinner.getSelectedItem().toString();
                switch (extension) {
                    case "3gp":
                        convertFormat = ConvertFormat.THREE_GP;
                        break;
                    case "aac":
                        convertFormat = ConvertFormat.AAC;
                        break;
                    case "amr":
                        convertFormat = ConvertFormat.AMR;
                        break;
                    case "m4a":
                        convertFormat = ConvertFormat.M4A;
                        break;
                    case "mp3":
                        convertFormat = ConvertFormat.MP3;
                        break;
                    case "mp4":
                        convertFormat = ConvertFormat.MP4;
                        break;
                    case "ogg":
                        convertFormat = ConvertFormat.OGG;
                        break;
                    case "wav":
                        convertFormat = ConvertFormat.WAV;
                        break;
                    case "wma":
                        convertFormat = ConvertFormat.WMA;
                        break;
                    case "flac":
                        convertFormat = ConvertFormat.FLAC;
                        break;
                    default:
                        convertFormat = ConvertFormat.MP3;
                        break;
                }

                // Any new selection drops the reference to the current result without deleting its
                // file, so the next accept press converts again using the new extension.
                btnAccept.setImageResource(R.drawable.ic_accept32);
                btnShare.setVisibility(View.INVISIBLE);
                btnShare.setClickable(false);
                btnDelete.setVisibility(View.INVISIBLE);
                btnDelete.setClickable(false);

                txtNameResult.setText(getString(R.string.not_converted));
                txtInfoResult.setText(null);
                resultAudio = null;
                fileResult = null;
                isFileConverted = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        anchorView = findViewById(R.id.view_avchor);

        // From Android 10 the app-specific external directory is used. The folder constant is
        // appended to it as plain text, so it becomes a subfolder only if it begins with a path
        // separator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filePath = new File(getExternalFilesDir(null) + Constants.EDITOR_FOLDER);
        } else {
            filePath = new File(Environment.getExternalStorageDirectory(), Constants.EDITOR_FOLDER);
        }
        // Creates any missing parent folders as well; the return value, false when the folder
        // already exists, is ignored.
        filePath.mkdirs();

        LinearLayout llAdsBanner = findViewById(R.id.ll_ads_banner);
        // When ads are turned off, adView stays null and the lifecycle methods below skip it.
        if (MyPreferences.isAdsOff()) {
            llAdsBanner.setVisibility(View.GONE);
        } else {
            llAdsBanner.setVisibility(View.VISIBLE);

            //Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            //Loads an ad into the banner view.
            adView = findViewById(R.id.adView_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as backing out of the picker, shows the not-loaded toast
        // whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCode) {
                if (data.hasExtra("filename")) {
                    fileName = data.getExtras().getString("filename");

                    if (fileName != null) {
                        File file = new File(fileName);
                        // Integer division rounds down, so a file under 1024 bytes gives 0 and is
                        // rejected. For example, 900 bytes gives 0 and shows not_correct, while
                        // 2048 bytes gives 2 and loads.
                        long fileLengthInKB = file.length() / 1024;

                        if (fileLengthInKB > 0) {
                            loadFile();
                        } else {
                            Utils.showToast(this, getString(R.string.not_correct));
                        }
                    }
                }
            }
        } else {
            Utils.showToast(this, getString(R.string.file_not_loaded));
        }
    }

    private void loadFile() {
        File file = new File(fileName);

        // Takes the text between the last slash and the last dot, so "/sdcard/Music/song.mp3"
        // becomes "song". The path needs a dot after its last slash for this substring to work.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf('.'));

        final ProgressDialogHorizontal progressDialog = new ProgressDialogHorizontal(ConverterActivity.this);
        progressDialog.setTitleText(getString(R.string.loading));
        progressDialog.setMessageText(name);
        progressDialog.show();
        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialog.setCanceledOnTouchOutside(false);

        // The last dot-separated piece is shown as the type, such as "mp3".
        String[] result = fileName.split("\\.");
        String extension = result[result.length - 1];
        String size = String.valueOf(file.length() / 1024);
        int milliseconds;
        int second;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(fileName);
        // extractMetadata returns null when the key is absent, so a file without duration metadata
        // shows 0 sec.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String frequencyString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE);
        try {
            // release() is declared to throw IOException here; any such failure is ignored because
            // the needed values were already read.
            retriever.release();
        } catch (IOException e) {
        }
        milliseconds = duration != null ? Integer.parseInt(duration) : 0;
        // Keeps only the seconds within the current minute. For example, 125000 ms gives 125000 %
        // 3600000 = 125000, then % 60000 = 5000, then / 1000 = 5, so a 2:05 file shows "5 sec".
        second = milliseconds % (1000 * 60 * 60) % (1000 * 60) / 1000;

        txtFileName.setText(name);
        // If the sample rate is missing, Java string concatenation prints it as "null".
        String info = extension + ", " + size + " kb, " + frequencyString + " Hz, " + second + " sec";
        txtFileInfo.setText(info);

        btnLoadFirst.setImageResource(R.drawable.ic_cancel32);

        isFileLoaded = true;
        // The dialog is shown and cancelled within this same synchronous call.
        progressDialog.cancel();
    }

    /**
     * Conversion path for versions below Android 10. The output name carries the current time in
     * milliseconds plus the spinner extension, for example "converted_<millis>.mp3", so each run
     * writes a new file.
     */
    private void convertFile() {
        File src = new File(fileName);
        File result = new File(filePath.getAbsolutePath() + "/converted_" + System.currentTimeMillis() + "." + extension);

        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {
                // The path comes from the callback's file rather than the local result.
                // loadResultFile also cancels the spinner, and the flag is set only after the
                // result views are filled.
                resultAudio = convertedFile.getPath();
                loadResultFile();
                isFileConverted = true;
            }

            @Override
            public void onFailure(Exception error) {
                // On failure the spinner is closed and the result fields stay cleared, so pressing
                // accept again retries.
                if (progressDialogSpinner != null) {
                    progressDialogSpinner.cancel();
                }
                Utils.showToast(ConverterActivity.this, getResources().getString(R.string.not_converted) + " " + getString(R.string.convert_again));
            }
        };
        // The builder collects the source, the target and the callback; convert() starts the work,
        // and its outcome reaches only the callback above.
        AudioConverter.with(this)
                .setFile(src)
                .setResultFile(result)
                .setCallback(callback)
                .convert();

    }

    private void convertFileNewApi() {
        File src = new File(fileName);
        // Declared final so the anonymous callback can read the output path.
        final File result = new File(filePath.getAbsolutePath() + "/converted_" + System.currentTimeMillis() + "." + extension);

        // "-y" overwrites an existing output without asking. FFmpeg picks the output format from
        // the extension of the result path, so the spinner text decides the format here. It runs
        // off the main thread and hands its return code back on it; a screen gone by then takes
        // no result.
        FFmpeg.executeAsync(new String[]{"-y", "-i", src.getPath(), result.getPath()}, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int rc) {
                if (isDestroyed()) {
                    return;
                }
                // Only the success code fills the result. Cancel and every other code both close
                // the spinner and show the same not_converted toast.
                if (rc == RETURN_CODE_SUCCESS) {
                    Utils.showToast(ConverterActivity.this, getString(R.string.converted));
                    resultAudio = result.getPath();
                    loadResultFile();
                    isFileConverted = true;
                } else if (rc == RETURN_CODE_CANCEL) {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(ConverterActivity.this, getString(R.string.not_converted));
                } else {
                    if (progressDialogSpinner != null) {
                        progressDialogSpinner.cancel();
                    }
                    Utils.showToast(ConverterActivity.this, getString(R.string.not_converted));
                }
            }
        });
    }

    /**
     * Copies src to dst in 1 KB chunks until read returns no more bytes, then closes both streams.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inputStream = new FileInputStream(src);
        FileOutputStream outputStream = new FileOutputStream(dst);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);

        }
        inputStream.close();
        outputStream.close();
    }

    /**
     * Shared by both successful conversion paths. It closes the spinner and builds fileResult,
     * which the delete button depends on. It then reads the result's details in the same way as
     * loadFile, switches the accept icon to play, and reveals share and delete.
     */
    private void loadResultFile() {
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }

        fileResult = new File(resultAudio);
        // Uses the same slash and dot slicing as loadFile; the generated name always contains a
        // dot.
        String name = resultAudio.substring(resultAudio.lastIndexOf('/') + 1, resultAudio.lastIndexOf('.'));
        String[] result = resultAudio.split("\\.");
        String extension = result[result.length - 1];
        String size = String.valueOf(fileResult.length() / 1024);
        int milliseconds;
        int second;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(fileResult.getPath());
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String frequencyString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE);
        try {
            retriever.release();
        } catch (IOException e) {
        }
        // Same seconds-within-a-minute arithmetic as in loadFile.
        milliseconds = duration != null ? Integer.parseInt(duration) : 0;
        second = milliseconds % (1000 * 60 * 60) % (1000 * 60) / 1000;

        txtNameResult.setText(name);
        String info = extension + ", " + size + " kb, " + frequencyString + " Hz, " + second + " sec";
        txtInfoResult.setText(info);
        // Combined with isFileConverted, which the caller sets next, this icon marks that the
        // accept button now plays the result.
        btnAccept.setImageResource(R.drawable.ic_play);
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setClickable(true);
        btnShare.setVisibility(View.VISIBLE);
        btnShare.setClickable(true);
    }

    /**
     * Stops the player if it is playing, releases it and clears the field, then hides the
     * controls. It does nothing to the player when none is held, so it can be called before each
     * new playback.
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
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts playback first, then attaches this activity as the controller's control interface
        // and anchors the controls to the placeholder view.
        mediaPlayer.start();
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(anchorView);
        // Casts the controller's first child to LinearLayout to tint its background with
        // colorBlack_50.
        LinearLayout controlsView = (LinearLayout) mediaController.getChildAt(0);
        controlsView.setBackgroundColor(getResources().getColor(R.color.colorBlack_50));

        // Posted so the controls appear after this callback returns; show(0) keeps them on screen
        // until hide() is called.
        handler.post(new Runnable() {
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show(0);
            }
        });
    }

    /**
     * These overrides forward to mediaPlayer and need it non-null. onStop and onCompletion set it to
     * null.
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
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Returns 0 because the result is always a file on local storage, so there is no buffering to
     * report.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Returning true from this and both seek methods lets the controller show its pause and seek
     * buttons.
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

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Releases the finished player and clears the field, so the next accept press builds a
        // fresh one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    /**
     * Closes the screen directly; onStop and onDestroy then release the player, dialog and ad.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is non-null only when ads were loaded in onCreate.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Stops all ad activity, as well as reporting an app as inactive.
        if (adView != null) {
            // Pauses ad refresh while the screen is not in front.
            adView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is released on leaving the screen and is not rebuilt on return; the user
        // presses play again to start a new one.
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
        // Cancels an open spinner so no dialog stays attached to a finishing activity; a late
        // FFmpeg callback is ignored through isDestroyed.
        if (progressDialogSpinner != null) {
            progressDialogSpinner.cancel();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
