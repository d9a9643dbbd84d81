package com.renralin.music.ui.mode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.ui.BaseAppCompatActivity;

import kotlin.Metadata;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

@Metadata(k = 1, mv = {1, 1, 11}, bv = {1, 0, 2}, d1 = "\0\u001c\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002J\u0006\u0010\u0003\u001a\u00020\u0004J\u0012\u0010\u0005\u001a\u00020\u00042\b\u0010\u0006\u001a\u0004\u0018\u00010\u0007H\u0014J\b\u0010\b\u001a\u00020\u0004H\u0014\u00a8\u0006\t", d2 = {"Lcom/renralin/music/ui/mode/ModeChooseActivity;", "Lcom/renralin/music/ui/BaseAppCompatActivity;", "()V", "initView", "", "onCreate", "savedInstanceState", "Landroid/os/Bundle;", "onDestroy", "app_release"})
public final class ModeChooseActivity extends BaseAppCompatActivity {
	private HashMap viewCache;

	public final void initView() {
		View view = this.findViewById(R.id.tv_title);
		((TextView)view).setText("高手");
		((ImageView)this.findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				onBackPressed();
			}
		});
		view = this.findViewById(R.id.fl_freedom);
		((FrameLayout)view).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				startActivity(new Intent(ModeChooseActivity.this, MusicFreedomActivity.class));
			}
		});
		view = this.findViewById(R.id.fl_chord_play);
		((FrameLayout)view).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				startActivity(new Intent(ModeChooseActivity.this, MasterSongsActivity.class));
			}
		});
		((ImageView)this.findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_mode_choose);
		this.initView();
	}

	public View getCachedView(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}

		View view = (View)this.viewCache.get(id);
		if (view == null) {
			view = this.findViewById(id);
			this.viewCache.put(id, view);
		}

		return view;
	}

	public void clearViewCache() {
		if (this.viewCache != null) {
			this.viewCache.clear();
		}

	}
}
