/*
 * Collects a suggestion or complaint with optional tag choices, contact text and up to three
 * images, and posts it as a report. Tags are fetched once in onCreate and shown as toggle views;
 * their checked sids are read back at commit time. selectedImages backs the image grid and ends
 * with an add-button placeholder, and onActivityResult refills it from the picker. On commit the
 * picked images are copied to temp files and uploaded, the returned object ids become the report's
 * media list, and sendReport posts it. onDestroy deletes the temp copies named in uploadedNames.
 */
package com.renralin.music.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.ProposeBean;
import com.renralin.music.bean.ProposeListBean;
import com.renralin.music.bean.UploadResultBean;
import com.renralin.music.bean.VoidBean;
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
import com.renralin.music.ui.adapter.BaseAdapter;
import com.renralin.music.ui.adapter.BaseHolder;
import com.renralin.music.util.FileCopyUtil;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PathUtil;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.AutoLinefeedLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceActivity extends BaseAppCompatActivity implements View.OnClickListener{

    /**
     * Request code passed to startActivityForResult by the add button; onActivityResult only
     * updates the grid for results carrying it.
     */
    public static final int REQUEST_IMAGE_PICK = 11;
    private TextView commitButton;

    private AutoLinefeedLayout tagLayout;
    private RecyclerView recyclerView;
    private EditText adviceInput;
    private EditText contactInput;
    /**
     * True when the feedback tab was tapped last; it starts false, so a commit without touching
     * either tab sends type 1.
     */
    private boolean isFeedback;
    /**
     * Backs the image grid: the picked images followed by one placeholder whose addTime is -1,
     * drawn as the add button.
     */
    private List<ImageItem> selectedImages;
    /**
     * Scratch copy of selectedImages without the placeholder, rebuilt on each commit.
     */
    private List<ImageItem> pendingImages;
    private ImageAdapter imageAdapter;
    /**
     * Temp-file names from the latest commit that had images; onDestroy deletes each one from the
     * temp dir.
     */
    private List<String> uploadedNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        // The picker is a shared instance, so these settings must be in place before any
        // ImageGridActivity is launched from the grid.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImagePickerLoader());

        imagePicker.setShowCamera(true);
        imagePicker.setCrop(false);
        imagePicker.setMultiMode(true);
        //最多上传3张图片
        imagePicker.setSelectLimit(3);
        imagePicker.setCropShape(CropImageView.CropShape.RECTANGLE);
        imagePicker.setCropWidth(800);
        imagePicker.setCropHeight(800);
        imagePicker.setOutputWidth(1000);
        imagePicker.setOutputHeight(1000);
        initViews();
        loadTags();

    }

    private void initViews() {
        commitButton = (TextView) findViewById(R.id.commit);
        tagLayout = (AutoLinefeedLayout) findViewById(R.id.layout_auto);
        adviceInput = (EditText) findViewById(R.id.edit_advice);
        contactInput = (EditText) findViewById(R.id.edit_contact);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        findViewById(R.id.commit).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.tab_say).setOnClickListener(this);
        findViewById(R.id.tab_feedback).setOnClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        pendingImages = new ArrayList<>();
        selectedImages = new ArrayList<>();
        //添加一个添加按钮
        ImageItem imageItem = new ImageItem();
        // addTime -1 marks the placeholder; ImageAdapter draws it as the add button, and
        // uploadImagesThenReport relies on it being the last item.
        imageItem.addTime = -1;
        selectedImages.add(imageItem);
        imageAdapter = new ImageAdapter(this, selectedImages);
        recyclerView.setAdapter(imageAdapter);
        adviceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Commit is enabled only while the advice text is non-empty, and is dimmed to 60%
                // alpha otherwise.
                if(TextUtils.isEmpty(adviceInput.getText().toString())) {
                    commitButton.setEnabled(false);
                    commitButton.setAlpha(0.6f);

                }else {
                    commitButton.setEnabled(true);
                    commitButton.setAlpha(1.0f);
                }

            }
        });
    }

    private void loadTags() {
        // Requests the first page of tags: offset 0, count 10.
        JSONObject json = new JSONObject();
        try {
            json.put("offset", 0);
            json.put("count", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest request = (PostRequest) HttpClient.post("https://api.music-app.example/app_api/user/propose/search_report_tags/")
                .upJson(json);
        request.execute(new JsonCallback<BaseBean<ProposeListBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<ProposeListBean>> response) {

                // Tags are shown only when both body and data are present; an error leaves the tag
                // area as laid out.
                if(response.body() != null) {
                    if(response.body().data != null) {
                        showTags(response.body().data);
                    }

                }

            }

            @Override
            public void onError(Response<BaseBean<ProposeListBean>> response) {
                super.onError(response);
            }
        });
    }

    private void showTags(ProposeListBean data) {
        // An empty tag list returns before removeAllViews, so views already in the layout stay.
        if(data.tags.isEmpty()) {
            return;
        }
        tagLayout.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        // Each tag's sid is stored as its view tag so getSelectedTagIds can read it back without a
        // separate list; a click toggles the checked state.
        for(final ProposeBean tagBean : data.tags) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_advice_tag, null);
            final CheckedTextView tagView = (CheckedTextView) view.findViewById(R.id.advice_tag);
            tagView.setText(tagBean.tag);
            tagView.setTag(tagBean.sid);
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("点击的tag: " + tagView.getTag());
                    tagView.setChecked(!tagView.isChecked());
                }
            });
            tagLayout.addView(view, lp);
        }
    }


    /**
     * Walks the tag layout's children in order and collects the sid of each checked tag; with no
     * tags or no checks it returns an empty array, which is still sent.
     */
    private JSONArray getSelectedTagIds() {
        JSONArray array = new JSONArray();
        if(tagLayout.getChildCount() > 0) {
            for(int i = 0; i < tagLayout.getChildCount(); i++) {
                // Each child is the root inflated from item_advice_tag, cast to LinearLayout, with
                // the CheckedTextView as its first child.
                LinearLayout layout = (LinearLayout) tagLayout.getChildAt(i);
                CheckedTextView tagText = (CheckedTextView) layout.getChildAt(0);
                // Unboxes the sid stored by showTags.
                int id = (int) tagText.getTag();
                if(tagText.isChecked()){
                    array.put(id);
                }
            }

        }
        return array;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_say:
                // The say tab shows the tags and the feedback tab hides them, but checked state is
                // kept and getSelectedTagIds reads hidden tags too.
                isFeedback = false;
                tagLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.tab_feedback:
                isFeedback = true;
                tagLayout.setVisibility(View.GONE);
                break;
            case R.id.back:
                finish();
                break;
            case R.id.commit:
                ToastUtil.show(this, "点击了提交");
                String content = adviceInput.getText().toString();
                String contact = contactInput.getText().toString();
                // Empty content stops here with a hint and nothing is uploaded or sent.
                if(TextUtils.isEmpty(content)) {
                    ToastUtil.show(this, "请填写意见和建议");
                    return;
                }else {
                    JSONArray tagIds = getSelectedTagIds();
                    // Feedback sends type 2 and the say tab type 1, matching the codes noted on
                    // sendReport.
                    if(isFeedback) {
                        uploadImagesThenReport(2, tagIds, content, contact);
                    }else {
                        uploadImagesThenReport(1, tagIds, content, contact);
                    }

                }


            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1004, together with REQUEST_IMAGE_PICK and non-null data, updates the
        // grid.
        if (resultCode == 1004) {
            //添加图片返回
            if (data != null && requestCode == REQUEST_IMAGE_PICK) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");//选中的图片
                // The placeholder is taken off the end, the list is replaced by the picker's
                // result, and the placeholder goes back last, so a new pick replaces the earlier
                // selection. Example: [A, B, add] with a pick of [C] gives [C, add].
                ImageItem imageItem = selectedImages.remove(selectedImages.size() - 1);
                selectedImages.clear();
                selectedImages.addAll(images);
                selectedImages.add(imageItem);
                imageAdapter.notifyDataSetChanged();
            } else {
                Logger.log("没有数据");
            }
        }

    }


    /**
     * Builds the report body from type, tag ids, text, optional phone and media, then posts it;
     * success shows a toast and closes the activity.
     */
    private void sendReport(int type, JSONArray tagIds, String content, String contact, JSONArray images) { // type 2-意见 1-吐槽

        JSONObject json = new JSONObject();

        try {
            json.put("type", type);
            json.put("tags_id", tagIds);
            json.put("text", content);
            // phone is omitted when the contact field is empty.
            if(!TextUtils.isEmpty(contact)) {
                json.put("phone", contact);
            }
            // media is always set, as an empty array when no images were picked.
            json.put("media", images);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest request = (PostRequest) HttpClient.post("https://api.music-app.example/app_api/user/propose/create_report_tags/")
                .upJson(json);
        // Only success is handled; a failed post leaves the form open for another commit.
        request.execute(new JsonCallback<BaseBean<VoidBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<VoidBean>> response) {
                ToastUtil.show(AdviceActivity.this, "反馈成功");
                finish();

            }
        });
    }

    /**
     * Sends the report from the upload callback, so with images it goes out only after an upload
     * whose response has a body and data; with no picked images it reports at once with empty
     * media.
     */
    private void uploadImagesThenReport(final int type, final JSONArray tagIds, final String content, final String contact) {
        if(selectedImages.isEmpty()) {
            return;
        }
        // Copies the grid list and drops its last item, the placeholder; e.g. [A, B, add] gives
        // [A, B].
        pendingImages.clear();
        pendingImages.addAll(selectedImages);
        pendingImages.remove(pendingImages.size() - 1);
        if(pendingImages.isEmpty()) {
            sendReport(type, tagIds, content, contact, new JSONArray());
            return;
        }
        // A new list is made per commit; commitNames pins this commit's list for the callback, so
        // a later commit that replaces uploadedNames cannot change which names this upload
        // resolves.
        uploadedNames = new ArrayList<>();
        final List<String> commitNames = uploadedNames;
        List<File> files = new ArrayList<>();
        for(ImageItem item : pendingImages) {
            // Each image is copied into the temp dir under a prefixed name, and that name is both
            // the uploaded file name and the key looked up in the response.
            String uploadFileName = PathUtil.filePrefix() + item.name;
            String uploadPath = StorageUtils.getTempDir() + "/" + uploadFileName;
            FileCopyUtil.copy(item.path ,uploadPath);
            uploadedNames.add(uploadFileName);
            Logger.log("path: " + item.path);
            files.add(new File(uploadPath));
       }
        // All copied files go in one multipart request under the files field, tagged with this
        // activity.
        PostRequest request = (PostRequest) HttpClient.post("https://api.music-app.example/app_api/oss/object/upload/")
                .isMultipart(true)
                .tag(this)
                .addFileParams("files",files);
        request.execute(new JsonCallback<BaseBean<UploadResultBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<UploadResultBean>> response) {
                Logger.log("上传图片成功");
                if(response.body() != null) {
                    if(response.body().data != null) {
                        UploadResultBean uploadResult = response.body().data;
                        JsonObject jsonObject = uploadResult.objects_id;
                        Logger.log("上传图片取值结果： " + jsonObject);
                        try {
                            final Gson gson = new Gson();
                            // objects_id maps uploaded file name to object id. Media entries
                            // follow this commit's names, i.e. the order of the selected images.
                            HashMap map = gson.fromJson(jsonObject, HashMap.class);
                            // One media entry is built per name in commit order, each with the
                            // fixed bucket and the id found for that name.
                            JSONArray jsonArray = new JSONArray();
                            for(String fileName : commitNames) {
                                String fileId = (String) map.get(fileName);
                                Logger.log("获取的object的id是  " + fileId);
                                JSONObject object = new JSONObject();
                                object.put("bucket", "aerovideo");
                                object.put("object", fileId);
                                jsonArray.put(object);
                            }

                            sendReport(type, tagIds, content, contact, jsonArray);

                        }catch (Exception e) {
                            // Any failure while reading ids or building JSON shows a failure toast
                            // and no report is sent.
                            e.printStackTrace();
                            ToastUtil.show(AdviceActivity.this, "上传建议/吐槽失败！！！");
                        }

                    }
                }

            }

            @Override
            public void onError(Response<BaseBean<UploadResultBean>> response) {
                // Upload failure is only logged; no report is sent and the form stays open.
                super.onError(response);
                Logger.log("上传图片失败");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing to delete when no commit with images ran; only names from the latest such commit
        // are removed.
        if(uploadedNames == null || uploadedNames.isEmpty()) {
            return;
        }
        for(String name : uploadedNames) {
            FileCacheUtils.deleteFile(StorageUtils.getTempDir() + "/" + name);
        }
    }

    /**
     * Grid adapter over selectedImages itself, so removing from images also changes what commit
     * uploads.
     */
    private class ImageAdapter extends BaseAdapter<ImageItem> {

        private Context activityContext;
        private List<ImageItem> images;

        public ImageAdapter(Context context, List<ImageItem> items) {
            super(context, R.layout.item_select_image,items);
            this.images = items;
            this.activityContext = context;
        }

        @Override
        public void bindView(BaseHolder holder, final ImageItem item,final int position) {

            SimpleDraweeView img = (SimpleDraweeView) holder.findView(R.id.item_img);
            ImageView delete = (ImageView) holder.findView(R.id.item_delete);
            // The placeholder shows the add image without a delete icon; tapping it opens the
            // picker unless the list already holds four items, three images plus the placeholder.
            if(item.addTime == -1) {
                ImageLoader.loadResource(img, R.drawable.add_img);
                delete.setVisibility(View.GONE);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(images.size() == 4){
                            ToastUtil.show(activityContext, "最多选择3张");
                            return;
                        }
                        Intent intent = new Intent(activityContext, ImageGridActivity.class);
                        startActivityForResult(intent, REQUEST_IMAGE_PICK);
                    }
                });
            }else {
                ImageLoader.loadPath(img, item.path);
                delete.setVisibility(View.VISIBLE);
                // Image cells clear the click listener because holders are reused and may still
                // carry the add button's listener.
                img.setOnClickListener(null);
            }

            // notifyDataSetChanged rebinds every cell, so after a removal each delete icon gets a
            // listener holding its new position.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // images is selectedImages, so the removed image is also left out of the next
                    // upload.
                    images.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
    }

}
