/*
 * Shows one file named by the host activity's intent extras, where FILE_VIEWER_TYPE gives a MIME
 * type and FILE_VIEWER_PATH gives a path. onCreate maps the MIME prefix, or a .msg extension, to
 * one of five view kinds, and onCreateView inflates the matching layout. onActivityCreated fills
 * that layout: images load through an ImageLoader and can be dragged or pinch-zoomed via a matrix,
 * and audio and video play through a MediaPlayer tied to a SurfaceView's lifecycle. Text is read
 * as UTF-8, and .msg mail files are summarised with Apache POI. onDetach stops the player, and
 * onDestroyView deletes the file at the path.
 */
package com.bralaro.viewer;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralaro.qplatform.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;

import utils.ReusableUtil;

public class ShareFileViewerFragment extends Fragment
{
    public static final String TAG = ShareFileViewerFragment.class.getName();
    public static final String FRAGMENT_TAG = "ShareFileViewerImageFragment";
    /**
     * These keys are read from the host activity's intent; a missing type falls back to
     * application/octet-stream and so to the MSG or OTHER branch.
     */
    public static final String FILE_VIEWER_TYPE = "FILE_VIEWER_TYPE";
    public static final String FILE_VIEWER_PATH= "FILE_VIEWER_PATH";

    /**
     * Set in onActivityCreated and read by onDestroyView and the media callbacks; onCreate reads
     * the same extra into a local variable, not into this field.
     */
    private String filePath;

    public static final int FILE_TYPE_IMAGE = 0x00;
    public static final int FILE_TYPE_MEDIA = 0x01;
    public static final int FILE_TYPE_TEXT = 0x02;
    public static final int FILE_TYPE_MSG = 0x03;
    public static final int FILE_TYPE_OTHER = 0xFF;

    /**
     * Holds one of the FILE_TYPE_ values; it decides which layout is inflated and which views
     * exist, so only the fields for that kind are non-null.
     */
    private int _fileTypeOption;
    private ImageView _imageView;
    private ImageButton _imageButton;
    private TextView _msgTextView;
    private TextView _textView;
    private SurfaceView _surfaceView;

    /**
     * Touch states for the image: DRAG pans from _startPointF, and ZOOM scales around _midPointF
     * by the current distance over _oldDist.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_ZOOM = 2;
    /**
     * Created lazily from the ImageView's own matrix on the first touch, so gestures start from
     * the image's current fit; _savedMatrix holds the matrix at gesture start, and every move
     * recomputes from it.
     */
    private Matrix _matrix;
    private Matrix _savedMatrix = new Matrix();
    private int _currentTouchMode = TOUCH_NONE;
    private PointF _startPointF = new PointF();
    private Display _display;
    /**
     * Exists only between surfaceCreated and surfaceDestroyed; null otherwise.
     */
    private MediaPlayer _mediaPlayer;
    private PointF _midPointF = new PointF();
    /**
     * Finger spacing when the second pointer went down; the zoom scale is the current spacing
     * divided by this.
     */
    private float _oldDist = 1f;
    private ImageLoader _imageLoader;

    private Intent _intent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        _intent = getActivity().getIntent();
        String fileMimeType = _intent.getStringExtra(FILE_VIEWER_TYPE);
        if(fileMimeType == null)
        {
            fileMimeType = "application/octet-stream";
        }

        String filePath = _intent.getStringExtra(FILE_VIEWER_PATH);
        // The MIME prefix is tested in order, and anything that is not text, image, audio or video
        // is classified by file extension.
        if (fileMimeType.startsWith("text/"))/*文本*/
        {
            _fileTypeOption = FILE_TYPE_TEXT;
        }
        else if (fileMimeType.startsWith("image/"))/*图片*/
        {
            _fileTypeOption = FILE_TYPE_IMAGE;
            // The loader is sized to the longer screen side, and its processBitmap hook decodes
            // the given Uri through loadPhoto at the loader's image size.
            _imageLoader = new ImageLoader(getActivity(), getLargestScreenDimension())
            {
                @Override
                protected Bitmap processBitmap(Object data)
                {
                    return loadPhoto((Uri) data, getImageSize());
                }
            };
        }
        else if (fileMimeType.startsWith("audio/") || fileMimeType.startsWith("video/"))/*音频和视频*/
        {
            _fileTypeOption = FILE_TYPE_MEDIA;
        }
        else/*特殊处理*/
        {
            // The extension match is case-insensitive under Locale.US, so a name ending in .MSG
            // counts too; a null path falls to OTHER.
            if (filePath != null && filePath.toLowerCase(Locale.US).endsWith(".msg"))
            {
                _fileTypeOption = FILE_TYPE_MSG;
            } else {
                _fileTypeOption = FILE_TYPE_OTHER;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        Log.i(TAG, "onCreateView");
        View newView = null;

        // Each case also binds the widgets that onActivityCreated will use, while OTHER binds
        // none. An unknown value leaves newView null, giving a fragment with no view.
        switch (_fileTypeOption)
        {
            case FILE_TYPE_IMAGE:/*图片*/
            {
                newView = inflater.inflate(R.layout.file_viewer_image, container, false);
                _imageView = (ImageView) newView.findViewById(R.fileViewerImage.imageView);
            }
            break;
            case FILE_TYPE_MEDIA:/*音频和视频*/
            {
                newView = inflater.inflate(R.layout.file_viewer_media, container, false);
                _surfaceView = (SurfaceView) newView.findViewById(R.fileViewerAudio.surfaceView1);
                _imageButton = (ImageButton) newView.findViewById(R.fileViewerAudio.controlButton1);
            }
            break;
            case FILE_TYPE_TEXT:/*文本*/
            {
                newView = inflater.inflate(R.layout.file_viewer_text, container, false);
                _textView = (TextView) newView.findViewById(R.fileViewerText.textView);
            }
            break;
            case FILE_TYPE_MSG:
            {
                newView = inflater.inflate(R.layout.file_viewer_msg, container, false);
                _msgTextView = (TextView)newView.findViewById(R.fileViewerMsg.textView);
            }
            break;
            case FILE_TYPE_OTHER:/*特殊处理*/
            {
                newView = inflater.inflate(R.layout.file_viewer_other, container, false);
            }
            break;
        }

        return newView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        try
        {
            // Deletes the viewed file when the view is torn down; any exception on the way,
            // including from building the File, is only logged.
            File file = new File(filePath);
            if(file.exists())
            {
                file.delete();
            }
        }
        catch (Exception e)
        {
            ReusableUtil.Log("ShareFileViewerImageFragment", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Read here, after onCreateView, so the field is set before any branch below runs and
        // before onDestroyView uses it.
        filePath = _intent.getStringExtra(FILE_VIEWER_PATH);

        switch (_fileTypeOption)
        {
            case FILE_TYPE_IMAGE:/*图片*/
            {
                Log.i(TAG, "image");
                _imageView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        // Touches are ignored until the loader has set a drawable; true is still
                        // returned, so the view keeps receiving the gesture.
                        if (_imageView.getDrawable() != null)
                        {
                            // MATRIX scale type makes the ImageView draw with the matrix set at
                            // the end of this handler instead of its fit rule.
                            _imageView.setScaleType(ImageView.ScaleType.MATRIX);

                            if (_matrix == null)
                                _matrix = new Matrix(_imageView.getImageMatrix());

                            // Masking drops the pointer-index bits, so ACTION_POINTER_DOWN and
                            // ACTION_POINTER_UP match for any finger.
                            switch (event.getAction() & MotionEvent.ACTION_MASK)
                            {
                                case MotionEvent.ACTION_DOWN:
                                    // Saving the matrix and the start point lets each MOVE apply
                                    // the total offset since DOWN, rather than adding up small
                                    // steps.
                                    _savedMatrix.set(_matrix);
                                    _startPointF.set(event.getX(), event.getY());
                                    _currentTouchMode = TOUCH_DRAG;

                                    break;
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    _oldDist = spacing(event);
                                    // Fingers closer than 5 px are ignored, which keeps the scale
                                    // ratio away from a near-zero divisor.
                                    if (_oldDist > 5f)
                                    {
                                        _savedMatrix.set(_matrix);
                                        midPoint(_midPointF, event);
                                        _currentTouchMode = TOUCH_ZOOM;
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                // Lifting any finger ends the gesture; a remaining finger does not
                                // resume dragging until a new ACTION_DOWN.
                                case MotionEvent.ACTION_POINTER_UP:
                                    _currentTouchMode = TOUCH_NONE;
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    if (_currentTouchMode == TOUCH_DRAG)
                                    {
                                        _matrix.set(_savedMatrix);
                                        // Example: DOWN at (100, 200) and MOVE to (130, 180)
                                        // translate the saved matrix by (30, -20).
                                        _matrix.postTranslate(event.getX() - _startPointF.x, event.getY() - _startPointF.y);
                                    }
                                    else if (_currentTouchMode == TOUCH_ZOOM)
                                    {
                                        float newDist = spacing(event);
                                        Log.d(TAG, "newDist=" + newDist);
                                        if (newDist > 5f)
                                        {
                                            _matrix.set(_savedMatrix);
                                            // Example: fingers 100 px apart at POINTER_DOWN and
                                            // 150 px apart now give scale 1.5 about the midpoint
                                            // saved at POINTER_DOWN.
                                            float scale = (newDist / _oldDist);
                                            _matrix.postScale(scale, scale, _midPointF.x, _midPointF.y);
                                        }
                                    }
                                    break;
                            }
                            _imageView.setImageMatrix(_matrix);
                        }

                        return true;
                    }
                });

                _imageLoader.loadImage(Uri.fromFile(new File(filePath)), _imageView);
            }
            break;
            case FILE_TYPE_MEDIA:/*音频和视频*/
            {
                // The player is created and torn down with the surface because setDisplay needs a
                // live holder; a surface that comes back gets a fresh player that prepares and
                // starts again.
                SurfaceHolder holder = _surfaceView.getHolder();
                holder.addCallback(new SurfaceHolder.Callback()
                {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder)
                    {
                        _mediaPlayer = new MediaPlayer();
                        _mediaPlayer.setDisplay(_surfaceView.getHolder());
                        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer)
                            {
                                _imageButton.setImageResource(R.drawable.av_play_over_video);
                            }
                        });

                        // Once prepared, the button shows pause, the video is shrunk to fit if
                        // needed, and playback starts by itself.
                        _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                        {
                            @Override
                            public void onPrepared(MediaPlayer mp)
                            {
                                _imageButton.setImageResource(R.drawable.av_pause_over_video);
                                int videoWidth = mp.getVideoWidth();
                                int videoHeight = mp.getVideoHeight();

                                Point mPoint = new Point();
                                // _display is assigned at the end of onActivityCreated, before the
                                // view is attached, so it is set by the time this runs; mPoint is
                                // only logged, and sizing uses the layout instead.
                                _display.getSize(mPoint);

                                View layoutView = getView().findViewById(R.fileViewerAudio.LinearLayout);
                                View buttonView = getView().findViewById(R.fileViewerAudio.controlButton1);

                                int layoutViewWidth = layoutView.getWidth();
                                // The free area is the layout's height minus the control button's
                                // height, which is the space left above the button.
                                int layoutViewHeight = layoutView.getHeight() - buttonView.getHeight();

                                Log.i(TAG, layoutViewWidth + "," + layoutViewHeight);
                                Log.i(TAG, mPoint.x + "," + mPoint.y);

                                // Scale the video down to fit the area above the control button
                                if (videoWidth > layoutViewWidth || videoHeight > layoutViewHeight)
                                {
                                    // Example: a 1920x1080 video in a 1080x1500 area gives ratios
                                    // of about 1.78 and 0.72; dividing by the larger one yields
                                    // about 1080x608, which fits both sides and keeps the aspect.
                                    float wRatio = (float) videoWidth / layoutViewWidth;
                                    float hRatio = (float) videoHeight / layoutViewHeight;
                                    float ratio = Math.max(wRatio, hRatio);
                                    videoWidth = (int) Math.ceil(videoWidth / ratio);
                                    videoHeight = (int) Math.ceil(videoHeight / ratio);

                                    Log.i(TAG, videoWidth + "," + videoHeight);

                                    // The new size is applied only when shrinking; a video that
                                    // already fits keeps the surface's layout size.
                                    LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(videoWidth, videoHeight);
                                    mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                    _surfaceView.setLayoutParams(mLayoutParams);
                                }

                                mp.start();
                            }
                        });

                        try
                        {
                            // A failure to open or prepare is only logged, leaving the player
                            // unprepared and silent.
                            _mediaPlayer.setDataSource(filePath);
                            _mediaPlayer.prepare();
                        }
                        catch (Exception e)
                        {
                            Log.i(TAG, e.getMessage(), e);
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                    {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder)
                    {
                        // surfaceCreated makes a new player when the surface comes back
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                    }
                });

                _imageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The toggle reads the player's state and sets the icon to the action that
                        // the next tap will take.
                        if (_mediaPlayer.isPlaying())
                        {
                            _imageButton.setImageResource(R.drawable.av_play_over_video);
                            _mediaPlayer.pause();
                        }
                        else
                        {
                            _imageButton.setImageResource(R.drawable.av_pause_over_video);
                            _mediaPlayer.start();
                        }
                    }
                });

                _display = getActivity().getWindowManager().getDefaultDisplay();
            }
            break;
            case FILE_TYPE_TEXT:/*文本*/
            {
                // The whole file is read as UTF-8 into the TextView in one go.
                _textView.setText(ReusableUtil.readFileAsString(filePath, "UTF-8"));
            }
            break;
            case FILE_TYPE_MSG:
            {
                // Stays empty if the file cannot be opened, so the view then shows blank text.
                String mailBody = "";
                try {
                    MAPIMessage msg = new MAPIMessage(filePath);
                    StringBuffer buf = new StringBuffer();
                    // Each field is read in its own try, so a missing chunk drops only that line
                    // and the rest still print.
                    try {
                        String displayFrom = msg.getDisplayFrom();
                        buf.append("From: " + displayFrom + "\n");
                    } catch (ChunkNotFoundException e) {}
                    try {
                        String displayTo = msg.getDisplayTo();
                        buf.append("To: " + displayTo + "\n");
                    } catch (ChunkNotFoundException e) {}
                    try {
                        String displayCC = msg.getDisplayCC();
                        buf.append("CC: " + displayCC + "\n");
                    } catch (ChunkNotFoundException e) {}
                    try {
                        String displayBCC = msg.getDisplayBCC();
                        buf.append("BCC: " + displayBCC + "\n");
                    } catch (ChunkNotFoundException e) {}
                    try {
                        String subject = msg.getSubject();
                        // The blank line after Subject separates the headers from the body.
                        buf.append("Subject: " + subject + "\n\n");
                    } catch (ChunkNotFoundException e) {}
                    try {
                        // If there is no plain-text body, only the headers show and a note goes to
                        // stderr.
                        String body = msg.getTextBody();
                        buf.append(body + "\n");
                    } catch (ChunkNotFoundException e) {
                        System.err.println("No message body");
                    }
                    mailBody = buf.toString();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                _msgTextView.setText(mailBody);
            }
            break;
        }
    }


    /**
     * Returns the longer of the display's width and height in pixels, for example 2400 for a
     * 1080x2400 screen, so the size covers either orientation.
     */
    private int getLargestScreenDimension() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int height = displayMetrics.heightPixels;
        final int width = displayMetrics.widthPixels;
        return height > width ? height : width;
    }

    private Bitmap loadPhoto(Uri photoUri, int imageSize) {
        // Returns null once the fragment is detached, since the resolver comes from the activity.
        if (!isAdded() || getActivity() == null) {
            return null;
        }

        final ContentResolver resolver = getActivity().getContentResolver();

        Bitmap bitmap = null;

        AssetFileDescriptor afd = null;
        try {
            // Opens the file Uri built in onActivityCreated through the ContentResolver; a missing
            // file leaves the bitmap null, and the exception is swallowed.
            afd = resolver.openAssetFileDescriptor(photoUri, "r");
            if (afd != null) {
                bitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
                        afd.getFileDescriptor(), imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
        } finally {
            // The descriptor is closed whether or not decoding worked, and a close failure is
            // ignored.
            try {
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException e) {
            }
        }

        return bitmap;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Only the media kind holds a player that needs stopping and freeing here.
        switch (_fileTypeOption)
        {
            case FILE_TYPE_MEDIA:/*音频和视频*/
            {
                // No player exists before the surface is created or after it is destroyed
                if (_mediaPlayer != null)
                {
                    _mediaPlayer.stop();
                    _mediaPlayer.release();
                }
            }
            break;
            default:
                break;
        }
    }

    private float spacing(MotionEvent event)
    {
        // Distance between the first two pointers, used only while two fingers are down; for
        // example, pointers at (0,0) and (30,40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event)
    {
        // Sets point to the average of the first two pointers; for example, (0,0) and (30,40) give
        // (15,20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
