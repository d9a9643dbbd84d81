/*
 * Builds the playback side panel: a close button, four switches (main melody, accompaniment,
 * metronome, dynamics) and two horizontal pickers, one for practice mode and one for difficulty.
 * Its header rows show or hide each picker. The panel is inflated once in init, and the mode list
 * is filled there with TIME_LINE preselected. The difficulty list is filled later from file paths
 * through setDifficultList. Clicks on switches and list items are passed to SwitchChangeListener,
 * and each list pick also stores its position in PrefsUtils and closes the DrawerLayout given
 * through setDrawerLayout. Attach the listener early: a pick made while it is null is still
 * stored, but the label and callback are skipped.
 */
package com.renralin.music.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.common.listener.OnItemClickListener;
import com.renralin.music.bean.ModelItemBean;
import com.renralin.music.bean.PlayerModeEnum;
import com.renralin.music.ui.adapter.ModelSelectAdapter;
import com.renralin.music.util.DisplayUtils;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧边栏布局
 */

public class DrawerSideLayout extends FrameLayout implements View.OnClickListener{

    private Context context;

    /**
     * This is set from outside and may be null; every close call checks for that.
     */
    private DrawerLayout drawerLayout;  // 左/右侧滑控件布局
    private RecyclerView modelRecycler; // 练习模式列表
    private RecyclerView difficultRecycler; // 难度列表

    private Switch mainChordSwitch; // 主旋律开关
    private Switch accompanySwitch; // 伴奏开关
    private Switch meterSwitch;     // 节拍器开关
    private Switch dynamicsSwitch;  // 力度开关

    private ImageView modelArrow; // 模式下拉箭头
    private ImageView difficultArrow; // 难度下拉箭头

    private TextView modelNameText; // 练习模式名称文本
    private TextView difficultNameText; // 难度名称文本
    private RelativeLayout modelLayout; // 目标模式布局
    private RelativeLayout difficultLayout; // 难度布局

    /**
     * This flag must stay in step with the arrow rotation and list visibility; the expand and
     * collapse methods set all three together.
     */
    private boolean modelExpanded; // 模式下拉列表展开标志
    private boolean difficultExpanded;

    private String defaultModel = "练习"; // 默认模式

    // 左/右侧滑控件各开关对应下标值
    private int mainChordIndex = 1;
    /**
     * These values are passed to onSwitchChanged as `which`: 1 main melody, 2 accompaniment, 3
     * metronome, 4 dynamics.
     */
    private int accompanyIndex = 2;
    private int meterIndex = 3;
    private int dynamicsIndex = 4;

    private SwitchChangeListener switchChangeListener;

    public DrawerSideLayout(@NonNull Context context) {
        super(context);

        init(context);
    }

    public DrawerSideLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        this.context = context;

        // The layout is inflated without a parent, so the layout attributes of its XML root are
        // dropped, and addView at the end gives it default params.
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.part_music_play_side, null);

        ImageView closeView = (ImageView) rootView.findViewById(R.id.drawer_close);

        mainChordSwitch = (Switch) rootView.findViewById(R.id.switch_main_chord);
        accompanySwitch = (Switch) rootView.findViewById(R.id.switch_accompany);
        meterSwitch = (Switch) rootView.findViewById(R.id.switch_meter);
        dynamicsSwitch = (Switch) rootView.findViewById(R.id.switch_dynamics);

        modelArrow = (ImageView) rootView.findViewById(R.id.model_select_rotate);
        modelNameText = (TextView) rootView.findViewById(R.id.model_name);

        difficultNameText = (TextView) rootView.findViewById(R.id.difficult_name);
        difficultArrow = (ImageView) rootView.findViewById(R.id.model_select_diff_rotate);
        difficultRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view_difficult);

        closeView.setOnClickListener(this);
        mainChordSwitch.setOnClickListener(this);
        accompanySwitch.setOnClickListener(this);
        meterSwitch.setOnClickListener(this);
        dynamicsSwitch.setOnClickListener(this);

        modelLayout = (RelativeLayout) rootView.findViewById(R.id.relative_select_model);
        modelLayout.setOnClickListener(this); // 选择模式按钮

        difficultLayout = (RelativeLayout) rootView.findViewById(R.id.relative_select_difficult);
        difficultLayout.setOnClickListener(this); // 选择难度

        modelRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        setupModelList(); // 设置模式选择列表

        // The layout is attached only after every child is found and wired, so setupModelList
        // above can already set texts on the inflated views.
        addView(rootView);
    }

    /**
     * 设置模式选择列表
     */
    private void setupModelList(){
        final List<ModelItemBean> items = new ArrayList<>();
        // The list order fixes the positions reported by clicks: 0 TIME_LINE, 1 EXPERT, 2 PLAY, 3
        // AUDITION.
        items.add(new ModelItemBean(PlayerModeEnum.TIME_LINE.name, true)); // 默认选中TIME_LINE模式
        items.add(new ModelItemBean(PlayerModeEnum.EXPERT.name, false));
        items.add(new ModelItemBean(PlayerModeEnum.PLAY.name, false));
        items.add(new ModelItemBean(PlayerModeEnum.AUDITION.name, false));

        modelNameText.setText(PlayerModeEnum.TIME_LINE.name); // 初始状态显示TIME_LINE模式
        modelNameText.setContentDescription(PlayerModeEnum.TIME_LINE.name);
        // This toast appears each time the panel is constructed, not only when the user picks a
        // mode.
        ToastUtil.show(this.context, "您已选择"+ PlayerModeEnum.TIME_LINE.name +"模式");

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        modelRecycler.setLayoutManager(layoutManager);
        final ModelSelectAdapter adapter = new ModelSelectAdapter(this.context, items);
        modelRecycler.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // 点击了item
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers(); // 关闭抽屉
                }

                // The position is stored before the listener check, so it is saved even when no
                // listener is attached.
                PrefsUtils.getInstance().put("select_model", position);

                if (switchChangeListener != null) {
                    final String modelName = items.get(position).model;
                    Logger.log("选择了： " + modelName);
                    modelNameText.setText(modelName);
                    modelNameText.setContentDescription(modelName);
                    ToastUtil.show(context, "您已选择"+ modelName +"模式");
                    // The mode int comes from PlayerModeEnum.getModel, which looks it up by the
                    // item's display name.
                    switchChangeListener.onModelSelected(modelName, PlayerModeEnum.getModel(modelName));
                }
            }
        });
    }

    /**
     * 设置难度列表
     * 文件名按"-"分隔,第三段为难度名
     * @param filePaths 文件路径列表
     */
    public void setDifficultList(ArrayList<String> filePaths, int difficultPosition) {
        // A null or empty list leaves the existing difficulty list and label unchanged.
        if (null == filePaths || filePaths.isEmpty()) return;

        // 根据传进来的文件列表动态构造难度列表,以显示.
        final List<ModelItemBean> items = new ArrayList<>();
        for (String value : filePaths) {
            // If the path has no '/', lastIndexOf returns -1 and the whole string is kept. Every
            // ".txt", wherever it appears, is removed.
            String name = value.substring(value.lastIndexOf("/") + 1, value.length());
            name = name.replace(".txt", "");

            // Example: "/x/song-a-hard.txt" becomes "song-a-hard" and splits into three parts,
            // giving the label "hard". Any path with fewer than three '-' parts gets "正常".
            final String[] split = name.split("-");
            if (split.length > 2 ) {
                // 存在难度
                items.add(new ModelItemBean(split[2], false));

            } else {
                // One item is added per path, so item positions line up with the indexes in
                // filePaths.
                items.add(new ModelItemBean("正常", false));
            }
        }

        if (items.isEmpty()) return;

        // 选中difficultPosition对应的项
        items.get(difficultPosition).isSelect = true;
        // difficultPosition must be a valid index into filePaths; otherwise the get calls above
        // throw.
        difficultNameText.setText(items.get(difficultPosition).model); // 难度名
        difficultNameText.setContentDescription(items.get(difficultPosition).model);
        ToastUtil.show(this.context, "已选择"+ items.get(difficultPosition).model +"难度");

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        difficultRecycler.setLayoutManager(layoutManager);
        final ModelSelectAdapter adapter = new ModelSelectAdapter(this.context, items);
        difficultRecycler.setAdapter(adapter);

        // The position passed on is the index in filePaths, and it is also stored under
        // "select_difficult".
        adapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // 点击了item
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers(); // 关闭抽屉
                }

                // Unlike the mode picker, only the index is passed on; the label is used just for
                // display and the toast.
                PrefsUtils.getInstance().put("select_difficult", position);

                if (switchChangeListener != null) {
                    final String difficultName = items.get(position).model;
                    difficultNameText.setText(difficultName);
                    difficultNameText.setContentDescription(difficultName);
                    ToastUtil.show(context, "已选择"+ difficultName +"难度");
                    switchChangeListener.onDifficultSelected(difficultName, position);
                }
            }
        });
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawer_close: {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
            }
            break;
            case R.id.relative_select_model: {
                // The flag is toggled first, so the first tap on a collapsed list expands it.
                // Rotation 0 means open and 270 means closed.
                modelExpanded = !modelExpanded;
                if (modelExpanded) {
                    modelArrow.setRotation(0);
                    modelRecycler.setVisibility(VISIBLE); // 显示模式选择列表
                } else {
                    modelArrow.setRotation(270);
                    modelRecycler.setVisibility(GONE); // 隐藏模式列表
                }
            }
            break;
            case R.id.relative_select_difficult: {
                difficultExpanded = !difficultExpanded;
                if (difficultExpanded) {
                    difficultArrow.setRotation(0);
                    difficultRecycler.setVisibility(VISIBLE); // 显示难度选择列表
                } else {
                    difficultArrow.setRotation(270);
                    difficultRecycler.setVisibility(GONE); // 隐藏难度列表
                }
            }
            break;
            case R.id.switch_main_chord: { // 主旋律
                Logger.log("主旋律");

                // A Switch toggles itself before its click listener runs, so isChecked here is
                // already the new state.
                final boolean isChecked = mainChordSwitch.isChecked();
                updateSwitch(mainChordSwitch, isChecked);

                if (switchChangeListener != null) {
                    switchChangeListener.onSwitchChanged(mainChordIndex, isChecked);
                }
            }
            break;
            case R.id.switch_accompany: { // 伴奏
                Logger.log("伴奏");

                final boolean isChecked = accompanySwitch.isChecked();
                updateSwitch(accompanySwitch, isChecked);

                if (switchChangeListener != null) {
                    switchChangeListener.onSwitchChanged(accompanyIndex, isChecked);
                }
            }
            break;
            case R.id.switch_meter: { // 节拍器
                Logger.log("节拍器");

                final boolean isChecked = meterSwitch.isChecked();
                updateSwitch(meterSwitch, isChecked);

                if (switchChangeListener != null) {
                    switchChangeListener.onSwitchChanged(meterIndex, isChecked);
                }
            }
            break;
            case R.id.switch_dynamics: { // 力度
                Logger.log("力度");
                final boolean isChecked = dynamicsSwitch.isChecked();
                updateSwitch(dynamicsSwitch, isChecked);

                if (switchChangeListener != null) {
                    switchChangeListener.onSwitchChanged(dynamicsIndex, isChecked);
                }
            }
            break;
        }
    }

    /**
     * 展开模式选择列表
     */
    public void expandModelList(){
        modelExpanded = true;
        modelArrow.setRotation(0);
        modelRecycler.setVisibility(VISIBLE); // 显示模式选择列表
    }

    /**
     * 折叠模式选择列表
     */
    public void collapseModelList(){
        modelExpanded = false;
        modelArrow.setRotation(270);
        modelRecycler.setVisibility(GONE); // 隐藏模式选择列表
    }

    /**
     * 展开难度选择列表
     */
    public void expandDifficultList() {
        difficultExpanded = true;
        difficultArrow.setRotation(0);
        difficultRecycler.setVisibility(VISIBLE); // 显示难度选择列表
    }

    /**
     * 折叠难度选择列表
     */
    public void collapseDifficultList() {
        difficultExpanded = false;
        difficultArrow.setRotation(270);
        difficultRecycler.setVisibility(GONE); // 隐藏难度选择列表
    }

    /**
     * These setters change the switch silently; SwitchChangeListener is only notified from
     * onClick.
     */
    public void setMainChord(boolean b) {
        updateSwitch(mainChordSwitch, b);
    }

    public void setAccompany(boolean b) {
        updateSwitch(accompanySwitch, b);
    }

    public void setMeter(boolean b) {
        updateSwitch(meterSwitch, b);
    }

    public void setDynamics(boolean b){
        updateSwitch(dynamicsSwitch, b);
    }

    /**
     * 更新对应开关控件状态
     * @param switchControl 开关控件
     * @param isChecked 开关是否被选中
     */
    private void updateSwitch(Switch switchControl, boolean isChecked) {
        if ((isChecked)) {
            switchControl.setThumbDrawable(context.getResources().getDrawable(R.drawable.yellow_point));
        } else {
            switchControl.setThumbDrawable(context.getResources().getDrawable(R.drawable.gray_point));
        }

        // setChecked is called after the thumb swap so that programmatic calls also move the
        // switch. On a click, the value is the same as the current state.
        switchControl.setChecked(isChecked);
    }

    /**
     * 默认选择当前模式“练习”
     */
    public void selectDefaultModel(){
        // The fixed "练习" name is sent to the listener only; the mode label and the list selection
        // are not changed.
        if(switchChangeListener != null){
            switchChangeListener.onModelSelected(defaultModel, PlayerModeEnum.getModel(defaultModel));
        }
    }

    /**
     * 获取难度选择栏位置
     * @return y坐标
     */
    public int getDifficultLayoutHeight(){
        // getTop is measured from this view's parent and is 0 before layout. The status bar height
        // is added to give a y coordinate that includes it.
        return difficultLayout.getTop() + StatusBarUtils.getStatusBarHeight(context);
    }

    /**
     * 获取模式布局坐标
     * @return y坐标
     */
    public int getModelLayoutHeight(){
        return modelLayout.getTop() + StatusBarUtils.getStatusBarHeight(context);
    }

    /**
     * 获取抽屉布局宽度
     * @return 布局宽度
     */
    public int getDrawerLayoutWidth(){
        // This is the screen width not covered by this panel, so it is only meaningful after the
        // panel has been measured and laid out.
        return DisplayUtils.getScreenWidth(context) - getWidth();
    }

    public void setSwitchChangeListener(SwitchChangeListener l) {
        switchChangeListener = l;
    }

    /**
     * Callbacks run on the UI thread from click handling: a switch index with its new state, a
     * mode name with its getModel int, and a difficulty name with its index in the file list.
     */
    public interface SwitchChangeListener {
        void onSwitchChanged(int which, boolean isChecked);
        void onModelSelected(String modelName, int modelType);
        void onDifficultSelected(String difficultName, int difficultType);
    }
}
