/*
 * Shows a single-choice list of models as checkable text rows. Each row's checked state and text
 * color follow the record's isSelect flag. Tapping an unselected row moves the selection to it
 * through selectModel, redraws the list, and then reports the position to the item click listener.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import com.renralin.music.R;
import com.renralin.music.base.listener.OnItemClickListener;
import com.renralin.music.bean.ModelItemBean;

import java.util.List;

public class ModelSelectAdapter extends BaseAdapter<ModelItemBean> {

    private Context context;

    private OnItemClickListener itemClickListener;

    public OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public ModelSelectAdapter(Context context, List<ModelItemBean> list) {
        super(context, R.layout.item_model_select_layout, list);
        this.context = context;
        // The same list given to the base adapter is kept so that selectModel can clear every
        // record's flag.
        this.models = list;
    }

    private List<ModelItemBean> models;

    @Override
    public void convert(BaseHolder holder, final ModelItemBean bean, final int position) {
        holder.setText2(R.id.model_name, bean.model);
        CheckedTextView changeTextView = (CheckedTextView) holder.findView(R.id.model_name);
        changeTextView.setChecked(bean.isSelect);

        if (bean.isSelect) {
            changeTextView.setTextColor(context.getResources().getColor(R.color.common_black));
        } else {
            changeTextView.setTextColor(context.getResources().getColor(R.color.white_33));
        }

        holder.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the row that is already selected do nothing, and so does any tap while
                // no listener is set. As a result the selection never changes without the listener
                // hearing of it.
                if (itemClickListener != null && !bean.isSelect) {
                    selectModel(bean);
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    private void selectModel(ModelItemBean modelItemBean) {
        if (models == null) {
            return;
        }
        for (ModelItemBean bean : models) {
            bean.isSelect = false;
        }
        modelItemBean.isSelect = true;
        // Rebinding all rows makes the old row uncheck and the new one check. For example,
        // selecting index 2 after index 0 leaves only index 2 true.
        notifyDataSetChanged();
    }
}
