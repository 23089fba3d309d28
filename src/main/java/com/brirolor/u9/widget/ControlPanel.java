package com.brirolor.u9.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 设备控制面板（dev_* 布局的根），离开窗口时通知监听者
 */
public class ControlPanel extends RelativeLayout {
	private OnDetachedFromWindowListener detachedListener;

	public interface OnDetachedFromWindowListener {
		void onDetachedFromWindow();
	}

	public ControlPanel(Context context) {
		super(context);
	}

	public ControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDetachedFromWindowListener(OnDetachedFromWindowListener listener) {
		detachedListener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (detachedListener != null) {
			detachedListener.onDetachedFromWindow();
		}
	}

	public void removeFromParent() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}
}
