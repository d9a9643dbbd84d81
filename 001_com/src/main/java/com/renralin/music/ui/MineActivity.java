/*
 * Shows the signed-in user's profile screen. It fills the nickname and avatar from values cached
 * in PrefsUtils and sends each tap to another screen. A nickname edit goes from an input dialog
 * straight to updateProfile. An avatar edit runs as a chain: the image picker returns one cropped
 * image, onActivityResult copies it into the image directory under a prefixed name, uploadAvatar
 * uploads that copy, and the object id returned for that name is passed to updateProfile. Only
 * updateProfile's success handler writes the server's values back to preferences and the views,
 * and imagePath holds the copy so onDestroy can delete it.
 */
package com.renralin.music.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.callback.dialog.InputCallback;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.UploadResultBean;
import com.renralin.music.bean.UserBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.http.utils.FileCacheUtils;
import com.renralin.music.imagepicker.ImagePicker;
import com.renralin.music.imagepicker.loader.ImagePickerLoader;
import com.renralin.music.imagepicker.bean.ImageItem;
import com.renralin.music.imagepicker.ui.ImageGridActivity;
import com.renralin.music.imagepicker.view.CropImageView;
import com.renralin.music.util.DialogUtils;
import com.renralin.music.util.FileCopyUtil;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PathUtil;
import com.renralin.music.util.PasswordValidator;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends BaseAppCompatActivity implements
        View.OnClickListener {

    private TextView nickView;
    private SimpleDraweeView avatarView;
    /**
     * Kept so the input callback can dismiss the dialog only once a valid name is entered; an
     * invalid or empty entry leaves it open for another try.
     */
    private Dialog nickDialog;
    /**
     * Path of the local avatar copy, set in onActivityResult and read in onDestroy; only the most
     * recently picked copy is held here.
     */
    private String imagePath;

    /**
     * Matched in onActivityResult to recognise the picker's result among other activity results.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 10;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        // The picker singleton is configured here, before the avatar tap can open the grid.
        setupImagePicker();
        initViews();
    }

    private void initViews() {
        nickView = (TextView) findViewById(R.id.mine_nick);
        avatarView = (SimpleDraweeView) findViewById(R.id.mine_img);
        findViewById(R.id.relative_bind).setOnClickListener(this);
        findViewById(R.id.relative_teach).setOnClickListener(this);
        findViewById(R.id.relative_record).setOnClickListener(this);
        findViewById(R.id.relative_setting).setOnClickListener(this);
        findViewById(R.id.linear_advice).setOnClickListener(this);
        findViewById(R.id.linear_advice).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.mine_img).setOnClickListener(this);
        // A GONE view takes no clicks, so the rl_debug case in onClick cannot fire while this row
        // stays hidden.
        findViewById(R.id.rl_debug).setVisibility(View.GONE);
        nickView.setOnClickListener(this);
        // Cached values are shown at once without a network call; empty values leave the layout's
        // default text and image in place.
        String nickName = PrefsUtils.getInstance().getNickName();
        if (!TextUtils.isEmpty(nickName)) {
            nickView.setText(nickName);
            nickView.setContentDescription(nickName);
        }
        String headUrl = PrefsUtils.getInstance().getHeadUri();
        if (!TextUtils.isEmpty(headUrl)) {
            // The stored head uri is a relative key, and the media host prefix is prepended to it,
            // the same way updateProfile does after a change.
            String finalUrl = "http://media.example/" + headUrl;
            ImageLoader.load(avatarView, finalUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.mine_img:
                // The picked image comes back through onActivityResult under
                // REQUEST_CODE_PICK_IMAGE.
                startActivityForResult(new Intent(this, ImageGridActivity.class), REQUEST_CODE_PICK_IMAGE);
                break;
            case R.id.mine_nick:
                nickDialog = DialogUtils.showInputDialog(MineActivity.this, "请输入昵称", "",
                        "请输入昵称", new InputCallback() {
                            @Override
                            public void onInput(String nick) {
                                if (!TextUtils.isEmpty(nick)) {
                                    // Trims the name and removes every plain space before
                                    // validating, so " a b " becomes "ab"; other whitespace such
                                    // as tabs is kept.
                                    String trimmedNick = nick.trim().replaceAll(" ", "");
                                    if (PasswordValidator.isValidName(trimmedNick)) {
                                        if (nickDialog != null) {
                                            nickDialog.dismiss();
                                        }
                                        // Sends only the nickname; the null signature and head url
                                        // are skipped by updateProfile's empty checks.
                                        updateProfile(trimmedNick, null, null);
                                    } else {
                                        ToastUtil.show(MineActivity.this, "请输入正确的昵称");
                                    }
                                }
                            }
                        }, null);
                break;
            case R.id.relative_bind:
                Intent intent = new Intent(this, MultiBluetoothSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.relative_teach:
                Intent coursesIntent = new Intent(this, UserCourseActivity.class);
                startActivity(coursesIntent);
                break;
            case R.id.relative_record:
                intent = new Intent(this, UserRecordActivity.class);
                startActivity(intent);
                break;
            case R.id.linear_advice:
                Intent adviceIntent = new Intent(this, AdviceActivity.class);
                startActivity(adviceIntent);
                break;
            case R.id.relative_setting:
                Intent settingIntent = new Intent(this, SettingActivity.class);
                startActivity(settingIntent);
                break;
            case R.id.rl_debug:
                Intent debugIntent = new Intent(this, DebugActivity.class);
                startActivity(debugIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a partial update: user_id is always included, and each other key is added only when
     * it is non-empty, so each caller sends just the field it changes. A JSONException is only
     * printed, and the request still goes out with whatever fields were added before it.
     */
    private void updateProfile(String nick, String signature, String headUrl) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("user_id", PrefsUtils.getInstance().getUserId());
            if (!TextUtils.isEmpty(nick)) {
                requestObject.put("user_name", nick);
            }
            if (!TextUtils.isEmpty(signature)) {
                requestObject.put("desc", signature);
            }
            if (!TextUtils.isEmpty(headUrl)) {
                requestObject.put("head_uri", headUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest request = HttpClient.post("http://api.example/api/user/update_user_profile/").upJson(requestObject);
        // Only onSuccess is overridden, so failures get JsonCallback's default handling and no
        // message from this screen.
        request.execute(new JsonCallback<BaseBean<UserBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<UserBean>> response) {

                // The UI and preferences are updated from the returned UserBean rather than from
                // the values sent. A null body or null data changes nothing and shows no toast.
                if (response.body() != null
                        && response.body().data != null) {
                    UserBean bean = response.body().data;
                    if (!TextUtils.isEmpty(bean.user_name)) {
                        PrefsUtils.getInstance().setNickName(bean.user_name);
                        nickView.setText(bean.user_name);
                        nickView.setContentDescription(bean.user_name);
                    }
                    if (!TextUtils.isEmpty(bean.head_uri)) {
                        PrefsUtils.getInstance().setHeadUri(bean.head_uri);
                        ImageLoader.load(avatarView, "http://media.example/" + bean.head_uri);
                    }
                    ToastUtil.show(MineActivity.this, "修改成功");
                }
            }
        });

    }

    /**
     * Configures the picker for a single image, offers the camera, and crops with a rectangular
     * 800 by 800 focus box and an output size of 1000 by 1000.
     */
    private void setupImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImagePickerLoader());
        imagePicker.setShowCamera(true);
        imagePicker.setMultiMode(false);
        imagePicker.setCrop(true);
        imagePicker.setSelectLimit(1);
        imagePicker.setStyle(CropImageView.CropShape.RECTANGLE);
        imagePicker.setFocusWidth(800);
        imagePicker.setFocusHeight(800);
        imagePicker.setOutPutX(1000);
        imagePicker.setOutPutY(1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1004 is handled, and any other result code does nothing. Within it, the
        // debug log runs when data is null or the request code differs.
        if (resultCode == 1004) {
            if (data != null && requestCode == REQUEST_CODE_PICK_IMAGE) {
                ArrayList<ImageItem> imagesItems =
                        (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                // Exactly one item is expected, which matches setSelectLimit(1).
                if (imagesItems != null && imagesItems.size() == 1) {
                    ImageItem oriImageItem = imagesItems.get(0);
                    String originUrl = oriImageItem.name;
                    // The upload key is filePrefix() followed by the picked image's name. If the
                    // prefix were "p_" and the name "a.jpg", the key would be "p_a.jpg". That same
                    // key is looked up later in the upload response's id map.
                    String targetUrl = PathUtil.filePrefix() + originUrl;
                    imagePath = StorageUtils.getImageDir() + "/" + targetUrl;
                    // The picked file is copied so that compression and upload in uploadAvatar are
                    // given the copy's path rather than the picked file's.
                    FileCopyUtil.copy(imagesItems.get(0).path, imagePath);
                    uploadAvatar(targetUrl, imagePath);
                }
            } else {
                Logger.debug("没有数据");
            }
        }
    }

    /**
     * key must equal the file name the server uses as the entry in objects_id; the success handler
     * reads the new object id under it.
     */
    private void uploadAvatar(final String key, String imagePath) {
        File file = new File(imagePath);
        // A failed compression only shows a toast, and the upload still proceeds with the file as
        // it stands.
        if (!FileCacheUtils.compress(imagePath)) {
            ToastUtil.show(this, "压缩文件失败，请重新压缩");
        }
        // A multipart request is needed for the file part, and tag(this) marks the request with
        // this activity.
        PostRequest request = HttpClient.post("http://api.example/api/oss/object/upload/").isMultipart(true).tag(this);
        request.params("files", file);
        request.execute(new JsonCallback<BaseBean<UploadResultBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<UploadResultBean>> response) {
                Logger.debug("上传图片成功");
                if (response.body() != null && response.body().data != null) {
                    JsonObject idsObject = response.body().data.objects_id;
                    Logger.debug("上传图片取值结果： " + idsObject);
                    try {
                        Gson gson = new Gson();
                        // Gson turns objects_id into a map. A missing key yields null, which
                        // updateProfile drops, so only user_id would be sent. A non-string value
                        // makes the cast throw, which is caught and reported with a toast.
                        HashMap idsMap = gson.fromJson(idsObject, HashMap.class);
                        String headObjectId = (String) idsMap.get(key);
                        Logger.debug("头像的objectsId为 " + headObjectId);
                        updateProfile(null, null, headObjectId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.show(MineActivity.this, "修改头像失败，请重新上传");
                    }
                } else {
                    ToastUtil.show(MineActivity.this, "上传头像失败，请重新上传");
                }
            }

            @Override
            public void onError(Response<BaseBean<UploadResultBean>> response) {
                // An upload error is only logged here, beyond the callback's default handling.
                super.onError(response);
                Logger.debug("上传图片失败");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the local avatar copy when the screen closes; nothing is deleted if no image was
        // picked.
        if (!TextUtils.isEmpty(imagePath)) {
            Logger.debug("删除的文件为： " + imagePath);
            FileCacheUtils.delete(imagePath);
        }
    }
}
