/*
 * Account settings screen that replaces the signed-in user's avatar, opens the name, sign and
 * password editors, and logs out. An avatar change runs as a chain: gallery pick or camera
 * capture, then a crop activity, then showResizeImage saves the cropped bitmap and sends message 1
 * to the handler. handleMessage then uploads the file on MainService.mThreadPool and gets the
 * result back as message 2 or 3 on the UI thread. Logging out clears the shared static state in
 * MainService, broadcasts an action, and finishes the screen half a second later.
 */
package com.misatro.mitun.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AccountActivity extends BaseActivity {
    private ImageView avatarIV;
    private LinearLayout logoutLayout, avatarLayout, nameLayout, pwdLayout;
    private ProgressDialog proDialog;
    /**
     * File path of the last saved cropped avatar. showResizeImage sets it, and both the upload and
     * the message 2 branch read it.
     */
    private String avatar;
    private Dialog image_dialog;

    /**
     * The request codes tell apart the activities that report back to onActivityResult.
     */
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESIZE_REQUEST_CODE = 2;
    private static final int UPDATE_PWD = 3;
    /**
     * One file under MainService.codeTempFile serves as the camera output, the crop output and the
     * saved avatar, so each new pick overwrites it.
     */
    private static final String IMAGE_FILE_NAME = "avatar.jpg";

    /**
     * Upload results come back through this handler so that the UI work after the background
     * thread runs on the main thread.
     */
    private BaseActivity.IncomingHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setBarTitle("个人设置");
        setBarColor(getResources().getColor(R.color.orange));
        handler = new BaseActivity.IncomingHandler(this);
        setView();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Messages may arrive after the upload thread finishes and the screen is closing, so they
        // are dropped rather than touching views or dialogs.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case 1://upload avatar
                showPro(this, false);
                // Needs a signed-in MainService.USER. The avatar row is hidden when USER is null,
                // so this path is normally reached only while signed in.
                final Map<String, String> par = new HashMap<>();
                par.put("email", MainService.USER.getUser_email());
                par.put("pwd", MainService.USER.getUser_pwd());

                MainService.mThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocking network call, which is why it runs on the pool thread and
                            // not on the UI thread.
                            String str = HttpConnUtil.uploadFile(HttpConnUtil.getUrl("avatar", par), avatar);
                            // Success is judged by a substring of the raw response: a body
                            // containing "return":1 gives message 2, and any other body or an
                            // exception gives message 3.
                            if (str.contains("\"return\":1")) {
                                handler.sendEmptyMessage(2);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        } catch (Exception e) {
                            handler.sendEmptyMessage(3);
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case 2://avatar uploaded
                // Reloads the bitmap from the saved file so the cached user logo and the image
                // view show what was uploaded.
                Bitmap bitmap = BitmapFactory.decodeFile(avatar);
                MainService.USER.setLogo(bitmap);
                avatarIV.setImageBitmap(bitmap);
                stopPro();
                break;
            case 3:
                showToast(this, "上传失败!");
                stopPro();
                break;
        }
    }

    private void showDialog() {
        image_dialog = new Dialog(this, R.style.MyDialogStyle);
        image_dialog.setContentView(R.layout.update_image_dialog);
        Window window = image_dialog.getWindow();
        image_dialog.setCanceledOnTouchOutside(true);
        // Bottom gravity plus cancel-on-outside-touch makes the picker act like a sheet that
        // slides up from the screen edge.
        window.setGravity(Gravity.BOTTOM);
        TextView dialog_camera = (TextView) image_dialog.findViewById(R.id.dialog_camera);
        TextView dialog_photo = (TextView) image_dialog.findViewById(R.id.dialog_photo);
        TextView dialog_cancel = (TextView) image_dialog.findViewById(R.id.dialog_cancel);

        // Going by the code, the view with id dialog_camera opens the gallery picker, and
        // dialog_photo opens the camera.
        dialog_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //从相册选择图片
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, IMAGE_REQUEST_CODE);
                image_dialog.dismiss();
            }
        });
        dialog_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 通过相机拍摄图片
                if (isSdcardExisting()) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full photo to the temp file URI, so the
                    // CAMERA_REQUEST_CODE branch reads the file and not the result intent.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            getImageUri());
                    cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                } else {
                    showToast(AccountActivity.this, "请插入sd卡");
                }
                image_dialog.dismiss();
            }
        });
        dialog_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                image_dialog.dismiss();
            }
        });
        image_dialog.show();
    }

    private void setView() {
        avatarIV = (ImageView) findViewById(R.id.account_avatar_img);
        // A logo is shown only when a user exists and has one loaded; otherwise the layout's
        // default image stays.
        if (MainService.USER != null && MainService.USER.getLogo() != null) {
            avatarIV.setImageBitmap(MainService.USER.getLogo());
        }
        logoutLayout = (LinearLayout) findViewById(R.id.setting_logout);
        avatarLayout = (LinearLayout) findViewById(R.id.account_avatar);
        nameLayout = (LinearLayout) findViewById(R.id.account_name);
        pwdLayout = (LinearLayout) findViewById(R.id.account_pwd);
        // Without a user, the logout, avatar, name and password rows are hidden; the sign row
        // stays visible.
        if (MainService.USER == null) {
            logoutView();
        }
    }

    private void logoutView() {
        logoutLayout.setVisibility(View.GONE);
        avatarLayout.setVisibility(View.GONE);
        nameLayout.setVisibility(View.GONE);
        pwdLayout.setVisibility(View.GONE);
    }

    /**
     * Dispatches clicks by view id to the matching editor or action.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.account_avatar:
                showDialog();
                break;
            case R.id.account_sign:
                Intent intent = new Intent(AccountActivity.this,
                        UpdateSignActivity.class);
                startActivity(intent);
                break;
            case R.id.account_name:
                Intent intent1 = new Intent(AccountActivity.this,
                        UpdateNameActivity.class);
                startActivity(intent1);
                break;
            case R.id.account_pwd:
                Intent intent0 = new Intent(AccountActivity.this,
                        UpdatePwdActivity.class);
                // Started for a result so that a completed password change lands in the UPDATE_PWD
                // branch, which forces a logout.
                startActivityForResult(intent0, UPDATE_PWD);
                break;
            case R.id.setting_logout:
                // Logout happens only after the user confirms in the dialog.
                dialogShow(R.layout.dialog_white, "是否退出此账户？", "", true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        proDialog = ProgressDialog.show(AccountActivity.this, "",
                                "正在退出...", false, true);
                        logout();
                    }
                }, null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code, including UPDATE_PWD.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                if (data != null) {
                    Uri uri = data.getData();
                    String path = "";
                    // A URI with an authority is a content URI, so the real file path is looked up
                    // through the DATA column. A URI without one is treated as a plain file path.
                    if (!TextUtils.isEmpty(uri.getAuthority())) {
                        Cursor cursor = this.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                                null, null, null);
                        if (null == cursor) {
                            showToast(this, "图片没找到");
                            return;
                        }
                        int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // Yields null when the cursor is empty or lacks the DATA column, which the
                        // empty-path check below catches.
                        path = cursor.moveToFirst() && index != -1 ? cursor.getString(index) : null;
                        cursor.close();
                    } else {
                        path = uri.getPath();
                    }
                    if (TextUtils.isEmpty(path)) {
                        showToast(this, "图片没找到");
                        return;
                    }
                    // The picked image is cropped into the shared temp file, leaving the original
                    // untouched.
                    resizeImage(Uri.fromFile(new File(path)), getImageUri());
                } else {
                    showToast(this, "图片没找到");
                    return;
                }
                break;
            case CAMERA_REQUEST_CODE:
                if (isSdcardExisting()) {
                    // Crops the captured photo in place: input and output are the same temp file
                    // URI.
                    resizeImage(getImageUri(), getImageUri());
                } else {
                    showToast(this, "未找到存储卡，无法存储照片");
                }
                break;
            case RESIZE_REQUEST_CODE:
                if (data != null) {
                    showResizeImage(data);
                }
                break;
            // A changed password invalidates the stored credentials, so the session is cleared and
            // the login screen opened.
            case UPDATE_PWD:
                proDialog = ProgressDialog.show(AccountActivity.this, "",
                        "正在退出...", false, true);
                logout();
                Intent intent = new Intent(AccountActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests a square 1:1 crop scaled to 200 x 200 pixels, with the result sent back to
     * onActivityResult under RESIZE_REQUEST_CODE.
     */
    public void resizeImage(Uri inUri, Uri outUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(inUri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // With return-data set, the cropped bitmap comes back in the "data" extra, which
        // showResizeImage reads.
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, RESIZE_REQUEST_CODE);
    }

    private void showResizeImage(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            // The bitmap is written to disk before message 1 is sent, because the upload reads the
            // file at that path and not the bitmap.
            Bitmap photo = extras.getParcelable("data");
            avatar = saveImg(photo);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory, then writes the bytes to the shared
     * temp file. Returns that file's path, or "" if any step throws.
     */
    public String saveImg(Bitmap bitmap) {
        String str = "";
        //下面3行先把将Bitmap转化成字节流
        ByteArrayOutputStream baos = null;
        BufferedOutputStream bos = null;
        FileOutputStream ostream = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bytes = baos.toByteArray();

            File f = new File(MainService.codeTempFile, IMAGE_FILE_NAME);
            // Deletes any previous avatar so the new file starts empty.
            f.delete();
            if (!f.exists()) {
                f.createNewFile();
            }
            ostream = new FileOutputStream(f);
            bos = new BufferedOutputStream(ostream);
            bos.write(bytes);
            // The path is set only after the write call, so a failure earlier leaves the result as
            // "".
            str = f.getPath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //做个异常处理
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closing the buffered stream flushes its buffer into ostream. It has to close before
            // ostream, or the buffered bytes would never reach the file.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }

    private Uri getImageUri() {
        return Uri.fromFile(new File(MainService.codeTempFile, IMAGE_FILE_NAME));
    }

    private boolean isSdcardExisting() {
        final String state = Environment.getExternalStorageState();
        // Only a fully mounted, writable state counts; a read-only mount returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Ends the session by clearing the static user, the saved settings and the cached short URLs.
     * This runs both from the logout dialog and after a password change.
     */
    public void logout() {
        MainService.USER = null;
        // commit() writes synchronously, so the cleared settings are on disk before the broadcast
        // goes out.
        MainService.USER_SETTING.edit().clear().commit();
        MainService.SHORT_URL_FRIEND = null;
        MainService.SHORT_URL_PHONE = null;

        // Other screens can listen for this action to react to the logout.
        Intent stickyIntent = new Intent("action_activity_logout");
        sendBroadcast(stickyIntent);
        // The 500 ms delay keeps the progress dialog visible briefly. It then dismisses any open
        // dialogs and finishes the screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (proDialog != null)
                    proDialog.dismiss();
                if (dialog != null)
                    dialog.dismiss();
                finish();
            }
        }, 500);
    }

    /**
     * Forwards messages to the activity through a weak reference so that queued messages do not
     * keep a destroyed activity alive. Messages arriving after the activity is collected are
     * dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<AccountActivity> mActivity;

        IncomingHandler(AccountActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
