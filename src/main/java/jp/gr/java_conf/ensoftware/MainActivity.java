/*
 * Feeds live microphone audio to a CFFTWaveView drawn on a SurfaceView, and handles the screen's
 * buttons, menu, touch gestures and back key. onStart copies the saved settings into the view's
 * fields, opens a mono 16-bit AudioRecord at the chosen sampling rate and starts a reader thread.
 * That thread adds each block it reads to the view's ring buffer. onStop clears m_bDrawFlg to end
 * the reader loop, and the thread then stops and releases its own record and sets m_bStopFlg,
 * which onDestroy waits for. The UI thread and the reader share m_bDrawFlg, m_bStopFlg and
 * audioRec, all volatile, and the microphone permission request can restart recording when it is
 * granted.
 */
package jp.gr.java_conf.ensoftware;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    CFFTWaveView m_View;
    SurfaceView m_surfaceView;
    /**
     * Set true in onStart and false in onStop; the reader thread loops only while this is true, so
     * clearing it is how recording ends.
     */
    volatile boolean m_bDrawFlg;
    /**
     * True only during a one-finger touch; a second finger clears it, so lifting the last finger
     * after a pinch does not also cause a shift.
     */
    boolean m_bTouchFlg;
    /**
     * True before any reader thread starts and after a thread has stopped and released its record,
     * false while a thread is reading; onDestroy waits until it is true.
     */
    volatile boolean m_bStopFlg;

    /**
     * The newest record; a reader thread keeps running only while this still refers to its own
     * record, so assigning a new one retires older threads.
     */
    volatile AudioRecord audioRec = null;
    boolean bIsRecording = false;

    Button m_SettingBtn, m_ResetBtn, m_InfoBtn;

    /**
     * Minimum buffer size in bytes for the current sampling rate, used for the AudioRecord and
     * passed to the view through InitObj.
     */
    int bufSize;

    static final int REQUEST_CODE = 0;      // 設定画面起動のリクエストコード

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_MULTI_PERMISSIONS = 101;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_bTouchFlg = false;
        setContentView(R.layout.activity_main);

        // Asks for microphone access before the view exists; a grant arrives later through
        // onRequestPermissionsResult, which starts recording itself.
        CheckPermissionMain();

        //サーフェススビューの生成
        m_surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
        // The view is built before the button listeners are set, because they call into it.
        m_View = new CFFTWaveView(this, m_surfaceView);

        //ボタンを生成する。
        m_SettingBtn = (Button) findViewById(R.id.settings);
        m_SettingBtn.setOnClickListener(new View.OnClickListener() {	//設定ボタン
            public void onClick(View v) {
                DspSettings();
            }
        });

        m_ResetBtn = (Button) findViewById(R.id.reset);
        m_ResetBtn.setOnClickListener(new View.OnClickListener() {	//リセットボタン
            public void onClick(View v) {
                m_View.InitSpec();
            }
        });

        m_InfoBtn = (Button) findViewById(R.id.info_button);
        m_InfoBtn.setOnClickListener(new View.OnClickListener() {	//インフォメーションボタン
            public void onClick(View v) {
                Info_button();
            }
        });
    }

    // 2: 権限の確認
    public void CheckPermissionMain() {
    // Runtime permission requests exist only from API 23; below that, nothing is requested here.
    if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
        List<String> permissionList = new ArrayList<>();

        // 2-2: 権限が許可されているかの確認
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }

        // 許可されていない場合
        if (!permissionList.isEmpty()) {
            // 2-3: 許可を求めるダイアログを表示
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[]{}), REQUEST_MULTI_PERMISSIONS);
        }
    }

    }

    // 3: 権限許可のときの処理
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the microphone request is handled; any other request code just returns.
            case REQUEST_MULTI_PERMISSIONS: {
                // 3-1: 結果の確認
                if (0 < grantResults.length) {
                    // Each pass either returns at the first denied permission or, for a granted
                    // one, starts recording; with the single permission requested, StartSoundObj
                    // runs at most once.
                    for (int i = 0; i < permissions.length; i++) {
                        if (PackageManager.PERMISSION_GRANTED != grantResults[i]) {
                            // Stays true below API 23, so there a denial always leads to the retry
                            // dialog.
                            boolean showRationale = true;
                            // 3-2: permissionの再要求表示の確認
                            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                                showRationale = shouldShowRequestPermissionRationale(permissions[i]);
                                if (!showRationale) {
                                    // ユーザーが「もう許可なし」を許可への変更が不可能（権限がない）
                                    // 権限がない機能に対してのあきらめるような説明（アプリが使用不可になる）
                                    String strMsg = getString(R.string.permission_permissions);
                                    MessageBox(strMsg, this);
                                    return;
                                }
                            }

                            if (showRationale) {
                                // 権限の再要求
                                switch (permissions[i]) {
                                    case Manifest.permission.RECORD_AUDIO:
                                        // マイク、保存
                                        String strMsg = getString(R.string.permission_ALL);
                                        // Retry calls CheckPermissionMain again and repeats this
                                        // whole cycle; Cancel finishes the activity.
                                        MessageBoxPermission(strMsg);
                                        return;
                                }
                            }
                            return;
                        } else {
                            // Opens a fresh record; if onStart already started a reader thread,
                            // that thread sees audioRec change and stops and releases its own
                            // record.
                            StartSoundObj();
                        }
                    }
                }
                return;
            }
        }
    }

    //----------------------------------------------------------------
    //	メッセージ表示
    //----------------------------------------------------------------
    public void MessageBox(String strMsg, Context hIn) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(hIn);
        builder.setTitle(R.string.app_name);
        builder.setMessage(strMsg);
        // アラーとボタン設定
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        // Any error from creating or showing the dialog is swallowed, so the message is silently
        // skipped.
        try {
            AlertDialog alert = builder.create();	//作成
            alert.show();							//表示
        } catch (Exception e) {
        }
    }

    /**
     * Unlike MessageBox, this always uses this activity as the dialog's context.
     */
    public void MessageBoxPermission(String strMsg) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(strMsg);
        // アラーとボタン設定
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CheckPermissionMain();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        try {
            AlertDialog alert = builder.create();	//作成
            alert.show();							//表示
        } catch (Exception e) {
        }
    }

    //----------------------------------------------------------------
    //	メールボタン
    //----------------------------------------------------------------
    public void E_Mail_Button() {
        Intent intent =new Intent();
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps.
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@apps.example"));
        startActivity(intent);
    }

    //----------------------------------------------------------------
    //	インフォメーションボタン
    //----------------------------------------------------------------
    public void Info_button() {
        Uri uri = Uri.parse( "http://apps.example/info.html" );
        // Opens the information page in whichever app handles web links.
        Intent i = new Intent( Intent.ACTION_VIEW, uri );
        startActivity( i );

    }

    //---------------------------------------------------------
    //	Preferenceの値を読み出す
    //---------------------------------------------------------
    private void readPreferences() {
        // List preferences are stored as strings, so each value must hold a decimal integer for
        // Integer.parseInt; the two checkbox settings below are stored as booleans.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        //	サンプリング周波数
        String a = pref.getString("list_key", "11025");
        // Read first because StartSoundObj uses this rate for both the buffer-size query and the
        // AudioRecord.
        m_View.m_nSamplingRate	= Integer.parseInt ( a );

        //	窓関数の種類
        a = pref.getString("window_func_key", "0");
        m_View.m_nWindowFunc = Integer.parseInt ( a );

        //	周波数軸
        a = pref.getString("frequency_axis_key", "1");
        m_View.m_nFrequencyAxis = Integer.parseInt ( a );
        //	FFTのポイント
        a = pref.getString("fft_point_key", "4096");
        m_View.m_nFFTPoint = Integer.parseInt ( a );
        //	最小値、最大値グラフ
        a = pref.getString("graph_key", "0");
        m_View.m_nGraphFlg = Integer.parseInt ( a );
        //	トレースの残留
        m_View.m_nHoldSpecFlg = pref.getBoolean("hold_spec_key", true);
        //	スペクトラムの平均化
        m_View.m_nAveSpecFlg = pref.getBoolean("ave_spec_key", false);
        //	カップリングの切替え
        a = pref.getString("coupling_key", "0");
        m_View.m_nCouplingFlg = Integer.parseInt ( a );
        //	ピークピックの個数
        a = pref.getString("peak_pick_key", "1");
        m_View.m_nNoOfPeakPick = Integer.parseInt ( a );
        //	ピークピックのグラフ表示
        a = pref.getString("peak_pick_spec_key", "1");
        m_View.m_nPeakPickFlg = Integer.parseInt ( a );
    }

    //---------------------------------------------------------
    //	メニュー
    //---------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    //---------------------------------------------------------
    //	選択したメニューアイテムを処理します
    //---------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                DspSettings();
                break;

            // Same actions as the on-screen buttons; the mail action is reachable only from this
            // menu.
            case R.id.reset:
                m_View.InitSpec();
                break;

            case R.id.e_mail_button:
                E_Mail_Button();
                break;
            case R.id.info_button:
                Info_button();
                break;

            default:
                break;
        }
        // Every branch, handled or not, returns the base class's result.
        return super.onOptionsItemSelected(item);
    }

    //---------------------------------------------------------
    //	設定画面へ
    //---------------------------------------------------------
    protected void DspSettings() {
        Intent intent = new Intent(this, Settings.class);
        // Returning from the settings screen passes through onStart, whose StartSoundObj re-reads
        // the preferences, so new values take effect there.
        startActivityForResult(intent, REQUEST_CODE);		// 設定画面起動
    }

    //---------------------------------------------------------
    //	ボタンサイズの設定
    //---------------------------------------------------------
    void ChangeButtonSize(Button button, int TextSize) {
        //ボタンの文字サイズを設定する。
        button.setTextSize(TextSize);

        //ボタンの大きさを設定する。高さは文字サイズの4倍に50ピクセルを加える。
        ViewGroup.LayoutParams params = button.getLayoutParams();
        // The existing params object is changed in place; size 10 gives a height of 90 pixels and
        // size 14 gives 106.
        params.height = TextSize * 4 + 50;
    }

    //---------------------------------------------------------
    //	インチ算出
    //	返り値	画面の対角の大きさ（インチ）
    //---------------------------------------------------------
    private double getInch(){
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Pixels divided by dots per inch gives inches per side; e.g. 1080 px and 1920 px at 420
        // dpi give about 2.57 and 4.57 in, so the diagonal is about 5.24 in.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        double sc = Math.sqrt(x*x+y*y);
        Log.v("inch",""+sc+":"+x+":"+y);

        return sc ;
    }

    //-----------------------------------------------------//
    //	画面の大きさに合わせたボタンサイズの設定
    //-----------------------------------------------------//
    @Override
    protected void onResume() {
        super.onResume();

        double a = getInch();
        int nSize = 10;
        // Strictly greater, so a screen of exactly 7.0 inches keeps size 10.
        if (7.0 < a) {
            nSize = 14;
        }

        // Runs on every resume, so the sizes are applied again after coming back from another
        // screen.
        ChangeButtonSize(m_SettingBtn, nSize);
        ChangeButtonSize(m_ResetBtn, nSize);
        ChangeButtonSize(m_InfoBtn, nSize);
    }

    //-----------------------------------------------------//
    //	処理開始
    //	onStart()の前にonActivityResult()が呼ばれる
    //-----------------------------------------------------//
    @Override
    protected void onStart() {
        // Must be set before StartSoundObj, since the new thread checks it at the top of its loop
        // and would exit at once if it were still false from onStop.
        m_bDrawFlg = true;
        StartSoundObj();

        super.onStart();
    }

    //-----------------------------------------------------//
    //	処理停止
    //-----------------------------------------------------//
    @Override
    protected void onStop() {
        // Only ends the reader loop; the thread stops and releases its record after its current
        // read returns.
        m_bDrawFlg = false;
        super.onStop();
    }

    //-----------------------------------------------------//
    //	録音の開始
    //-----------------------------------------------------//
    public void StartSoundObj() {
        readPreferences();

        //-------------------------------//
        //サウンドの録音設定を行う//
        //-------------------------------//
        bufSize = AudioRecord.getMinBufferSize(m_View.m_nSamplingRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // Microphone source, mono, 16-bit PCM, the rate from preferences, and the minimum buffer
        // just queried.
        audioRec = new AudioRecord(MediaRecorder.AudioSource.MIC,
                m_View.m_nSamplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize);
        //microphoneより取り込む
        //モノラル指定
        //１サンプル当たりのビット数指定
        //バッファサイズ指定

        m_View.InitObj(bufSize);
        // Set true before any thread exists, so onDestroy does not wait if startRecording throws
        // and no thread is created.
        m_bStopFlg = true;
        // A failure to start is swallowed and no reader thread is created, while audioRec still
        // refers to the new record.
        try {
            // 録音の開始を行う
            audioRec.startRecording();
            // Each thread keeps its own record: one left from an earlier start ends once a newer
            // record replaces it, and stops and releases only its own.
            final AudioRecord rec = audioRec;
            // The reader fills m_buf2, adds it to the view's ring and counts it until drawing
            // stops or a newer record replaces rec.
            new Thread(new Runnable() {
                public void run() {
                    // 描画中は録音を続ける
                    while (m_bDrawFlg && rec == audioRec) {
                        // 録音されたデータをbuf2へ取り込む
                        rec.read(m_View.m_buf2, 0, m_View.m_buf2.length);
                        // AudioRecordオブジェクトの読み取り関数readを実行します。
                        // AudioRecordオブジェクトのread()は、第1引数として与えられたバッファにサウンドデータを読み込みます。
                        // 第2, 3引数には読み取った最初のサンプルを配置するバッファのインデックスと、読み取りたいサンプルデータの数を指定します。
                        m_View.m_Ring.AddBuffer(m_View.m_nOneData, m_View.m_buf2);
                        // Advanced once per block read.
                        m_View.m_nCount++;

                        // Cleared after the first completed read and kept false while reading, so
                        // from then on onDestroy waits for the final stop and release.
                        m_bStopFlg = false;
                    }
                    // Stop and release come before setting the flag, so onDestroy goes on only
                    // after the record has stopped.
                    rec.stop();// 録音停止
                    rec.release();
                    m_bStopFlg = true;
                }
            }).start();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Polls every 10 ms on the calling thread until the reader has released its record; if no
        // block was ever read, the flag is already true and there is no wait.
        while (m_bStopFlg == false) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        try {
            // Any exception here is ignored, including a null audioRec when recording never
            // started.
            audioRec.release();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        // Refreshes the surface view's screen position on every event, so the coordinates below
        // are relative to that view.
        m_surfaceView.getLocationOnScreen(m_View.m_GlobalPos);

        switch (action) {
            // A one-finger touch stores the same start point in both slots and marks a drag.
            case MotionEvent.ACTION_DOWN:		//タッチ開始
                m_bTouchFlg = true;
                m_View.m_zsx1 = m_View.m_zsx2 = event.getX() - m_View.m_GlobalPos[0];
                m_View.m_zsy1 = m_View.m_zsy2 = event.getY() - m_View.m_GlobalPos[1];
                break;
            // A second finger records the start points of pointers 0 and 1 and cancels the
            // one-finger drag, so the later ACTION_UP does nothing.
            case MotionEvent.ACTION_POINTER_DOWN:
                m_View.m_zsx1 = event.getX(0) - m_View.m_GlobalPos[0];
                m_View.m_zsx2 = event.getX(1) - m_View.m_GlobalPos[0];
                m_View.m_zsy1 = event.getY(0) - m_View.m_GlobalPos[1];
                m_View.m_zsy2 = event.getY(1) - m_View.m_GlobalPos[1];
                m_bTouchFlg = false;
                break;
            // Lifting one of two fingers records both current points as the ends and hands the
            // two-point gesture to TouchAction; e.g. a pinch ending with both fingers lifted calls
            // TouchAction once and TouchShift never.
            case MotionEvent.ACTION_POINTER_UP:
                m_bTouchFlg = false;
                m_View.m_zex1 = event.getX(0) - m_View.m_GlobalPos[0];
                m_View.m_zex2 = event.getX(1) - m_View.m_GlobalPos[0];
                m_View.m_zey1 = event.getY(0) - m_View.m_GlobalPos[1];
                m_View.m_zey2 = event.getY(1) - m_View.m_GlobalPos[1];
                m_View.TouchAction();
                m_bTouchFlg = false;
                break;
            // Only a touch still marked as one-finger ends here, with its end point copied into
            // both slots before TouchShift.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_bTouchFlg) {
                    m_View.m_zex1 = m_View.m_zex2 = event.getX() - m_View.m_GlobalPos[0];
                    m_View.m_zey1 = m_View.m_zey2 = event.getY() - m_View.m_GlobalPos[1];
                    m_View.TouchShift();
                    m_bTouchFlg = false;
                }
                break;
        }
        return super.onTouchEvent(event);

    }

    ////////////////////////////////////////////////////////////////////////
    ///	戻るボタンで終了確認
    ////////////////////////////////////////////////////////////////////////
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is intercepted; returning false without calling the base
        // class leaves finishing the activity to the dialog's end button.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // ダイアログ表示
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(getString(R.string.app_name));
                builder2.setMessage(getString(R.string.is_end));
                // アラーとボタン設定
                builder2.setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

                builder2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                // The dialog can also be dismissed with back, which acts like the cancel button.
                builder2.setCancelable(true);
                //ダイアログ表示
                AlertDialog alert2 = builder2.create();	//作成
                alert2.show();							//表示

                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
